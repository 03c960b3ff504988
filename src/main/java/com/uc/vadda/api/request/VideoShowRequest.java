/*
 * Reports that videos were shown. create sends the caller's id under reco_id_vids together with
 * position, cdata and slot to the show path using the network-only cache mode, and parse discards
 * the response by returning null.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.RequestConfig;
import com.uc.vadda.network.RequestTask.ResultListener;

/**
 * show上报请求
 */
public class VideoShowRequest extends RequestTask {

    public static VideoShowRequest create(String requestId, String pos, String cdata, String slot, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();

        // The requestId argument goes out under reco_id_vids, not under a request-id name.
        params.addUrlParam("reco_id_vids", requestId);
        params.addUrlParam("pos", pos);
        params.addUrlParam("cdata", cdata);
        params.addUrlParam("slot", slot);
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcShowPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
                .setParams(params)
                .setMethod(2)
                .setListener(listener);
        return new VideoShowRequest(config);
    }

    public VideoShowRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseString) {
        // Nothing from the response reaches the listener as parsed data.
        return null;
    }
}
