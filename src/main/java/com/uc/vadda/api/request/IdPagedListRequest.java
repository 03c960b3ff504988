/*
 * Loads one page of a profile's list on the path in ApiUrls.followHeFollowListPath. create sends
 * the profile id, the page number and a fixed page size of 20 with the NO_CACHE_ONLY_NETWORK mode
 * and a caller-chosen cache lifetime. parse reads the body with UgcUtils.parseFollowList, passing
 * false as its flag.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class IdPagedListRequest extends RequestTask {

    public IdPagedListRequest(RequestConfig config) {
        super(config);
    }

    public static IdPagedListRequest create(int cacheHours, String profileId, int page, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("id", profileId);
        params.addIntParam("page", page);
        // The page size is fixed at 20 here, while PagedListRequest and UgcListByIdRequest take it
        // from the caller.
        params.addIntParam("pagesize", 20);

        // The cacheHours value is passed to setCacheHours after the cache mode was given 24 hours.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.followHeFollowListPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK.setCacheHours(24))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);

        return new IdPagedListRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return UgcUtils.parseFollowList(data, false);
    }
}
