/*
 * Loads one page of the list on the path in ApiUrls.followIFollowListPath. It takes the page
 * number, page size and cache lifetime from the caller and uses the NO_CACHE_ONLY_NETWORK mode.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class PagedSearchRequest extends RequestTask {

    public PagedSearchRequest(RequestConfig config) {
        super(config);
    }

    public static PagedSearchRequest create(int cacheHours, int page, int pageSize, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addIntParam("page", page);
        params.addIntParam("pagesize", pageSize);

        // cacheHours is passed on to setCacheHours, replacing the 24 given to the cache mode.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.followIFollowListPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK.setCacheHours(24))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);

        return new PagedSearchRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        // Passes true to UgcUtils.parseFollowList, where the otherwise identical PagedListRequest
        // passes false. Apart from the path, this flag is the only difference between the two
        // classes.
        return UgcUtils.parseFollowList(data, true);
    }
}
