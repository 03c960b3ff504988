/*
 * Loads one page of a profile's list on the path in ApiUrls.followFollowHimListPath. The caller
 * supplies the profile id, page, page size and cache lifetime. The mode is NO_CACHE_ONLY_NETWORK,
 * and the reply goes to UgcUtils.parseFollowList with its flag false.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class UgcListByIdRequest extends RequestTask {

    public UgcListByIdRequest(RequestConfig config) {
        super(config);
    }

    public static UgcListByIdRequest create(int cacheHours, String profileId, int page, int pageSize, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        // Matches IdPagedListRequest except for the path and a caller-chosen page size in place of
        // the fixed 20.
        params.addUrlParam("id", profileId);
        params.addIntParam("page", page);
        params.addIntParam("pagesize", pageSize);

        // The cacheHours value is passed to setCacheHours after the mode's own 24 hours.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.followFollowHimListPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK.setCacheHours(24))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);

        return new UgcListByIdRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return UgcUtils.parseFollowList(data, false);
    }
}
