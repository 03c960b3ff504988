/*
 * Builds a request on the path in ApiUrls.followDelPath for one user id, sent as following_id with
 * the NO_CACHE_ONLY_NETWORK mode. The reply goes to UgcUtils.parseFollowResult, the same parser
 * FollowRequest uses.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class FollowStatusRequest extends RequestTask {

    public FollowStatusRequest(RequestConfig config) {
        super(config);
    }

    public static FollowStatusRequest create(String uid, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        // The user id is the only parameter specific to this request; all others come from the
        // default set.
        params.addUrlParam("following_id", uid);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.followDelPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK.setCacheHours(24))
                .setParams(params)
                .setMethod(2)
                .setListener(listener);

        return new FollowStatusRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return UgcUtils.parseFollowResult(data);
    }
}
