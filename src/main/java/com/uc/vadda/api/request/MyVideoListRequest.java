/*
 * Fetches a page from the my-video list path. create sends only the page number, with no slot,
 * location or refresh flag, using a network-first cache and the caller's hours, and parse reads
 * the body with UgcUtils.parseFeedPage.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.RequestConfig;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class MyVideoListRequest extends RequestTask {

    public static MyVideoListRequest create(int hours, int page, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();

        // Page is the only parameter added beyond what RequestParams.createDefault supplies.
        params.addIntParam("page", page);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcMyVideoListPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setCacheHours(hours)
                .setMethod(2)
                .setListener(listener);
        return new MyVideoListRequest(config);
    }

    public MyVideoListRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseString) throws JSONException {
        return UgcUtils.parseFeedPage(responseString);
    }
}
