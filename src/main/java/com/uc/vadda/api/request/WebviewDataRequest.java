/*
 * Fetches the content for one webview id, sent as webview_id. It uses the
 * NETWORK_FIRST_CACHE_AFTER mode with 24 hours set on it, and the reply is parsed as a single feed
 * item, as in HashtagRequest.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class WebviewDataRequest extends RequestTask {

    public WebviewDataRequest(RequestConfig config) {
        super(config);
    }

    public static WebviewDataRequest create(String webviewId, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("webview_id", webviewId);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcWebviewDetailPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setMethod(2)
                .setListener(listener);

        return new WebviewDataRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        // Any JSONException from the parser propagates out of parse unchanged.
        return UgcUtils.parseSingleFeedItem(data);
    }
}
