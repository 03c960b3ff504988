/*
 * Searches on the path in ApiUrls.searchIFollowUserPath with a query string and a caller-chosen
 * cache lifetime, using the NO_CACHE_ONLY_NETWORK mode. No page parameters are sent. The reply is
 * parsed by UgcUtils.parseFollowList with its flag true, as in PagedSearchRequest.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class SearchTopicRequest extends RequestTask {

    public SearchTopicRequest(RequestConfig config) {
        super(config);
    }

    public static SearchTopicRequest create(int cacheHours, String query, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        // The query string is sent as given, with no trimming or empty check here.
        params.addUrlParam("query", query);

        // cacheHours goes to setCacheHours after the 24 hours set on the mode.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.searchIFollowUserPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK.setCacheHours(24))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);

        return new SearchTopicRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return UgcUtils.parseFollowList(data, true);
    }
}
