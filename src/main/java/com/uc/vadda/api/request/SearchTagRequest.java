/*
 * Fetches hashtag suggestions for a query string. The query is the only extra parameter, and the
 * request uses the NETWORK_FIRST_CACHE_AFTER mode with 24 hours set on it. UgcUtils.parseTagList
 * reads the reply as a tag list.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class SearchTagRequest extends RequestTask {

    public SearchTagRequest(RequestConfig config) {
        super(config);
    }

    public static SearchTagRequest create(String query, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("query", query);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.searchHashtagSuggPath))
            .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
            .setParams(params)
            .setMethod(2)
            .setListener(listener);

        return new SearchTagRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        // Uses the same parser as SearchUserRequest2, so both yield results in one format.
        return UgcUtils.parseTagList(data);
    }
}
