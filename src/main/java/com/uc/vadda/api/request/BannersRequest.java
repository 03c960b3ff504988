/*
 * Sends the default parameters to the /v2/ugc/getbanners path with the NO_CACHE_ONLY_NETWORK cache
 * mode, and its parse step passes the response body through unchanged.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;

public class BannersRequest extends RequestTask {

    public BannersRequest(RequestConfig config) {
        super(config);
    }

    public static BannersRequest create(ResultListener listener) {
        RequestParams params = RequestParams.createDefault();

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl("/v2/ugc/getbanners"))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
                .setParams(params)
                .setMethod(2)
                .setListener(listener);

        return new BannersRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) {
        // No JSON is parsed and no status is set, so listeners receive the raw body string as data
        // and must read it themselves.
        ParsedResult result = new ParsedResult();
        result.data = data;
        return result;
    }
}
