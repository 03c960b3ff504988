/*
 * Reports a video share to the server. createDefault calls create with a null listener for callers
 * that need no callback, and create sends the share target, share type, video id, reco id, play id
 * and cdata to the share path with the network-only cache mode. parse ignores the body and returns
 * null, so a listener gets no parsed data.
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
 * 视频分享上报请求
 */
public class VideoShareRequest extends RequestTask {

    public static VideoShareRequest createDefault(String shareTo, int shareType, String recoId, String id, String playId, String cdata) {
        return create(shareTo, shareType, recoId, id, playId, cdata, null);
    }

    public static VideoShareRequest create(String shareTo, int shareType, String recoId, String id, String playId, String cdata,
                                           ResultListener listener) {
        RequestParams params = RequestParams.createDefault();

        params.addUrlParam("share_to", shareTo);
        // shareType is the only int parameter; the others go through addUrlParam as given,
        // including any nulls.
        params.addIntParam("shareType", shareType);
        params.addUrlParam("id", id);
        params.addUrlParam("reco_id", recoId);
        params.addUrlParam("play_id", playId);
        params.addUrlParam("cdata", cdata);
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcSharePath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
                .setParams(params)
                .setMethod(2)
                .setListener(listener);
        return new VideoShareRequest(config);
    }

    public VideoShareRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseString) {
        // The response is never parsed; the base receives a null ParsedResult for every share
        // report.
        return null;
    }
}
