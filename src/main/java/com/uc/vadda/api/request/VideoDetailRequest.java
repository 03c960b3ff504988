/*
 * Loads a single video's detail by id with the network-only cache mode. create puts the id into
 * the params and targets the video-detail path, and parse converts the body with
 * UgcUtils.parseSingleFeedItem.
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

public class VideoDetailRequest extends RequestTask {

    public static VideoDetailRequest create(String videoId, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();

        params.addUrlParam("id", videoId);

        // No cache hours are set on the config, matching the network-only mode chosen here.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcVideoDetailPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
                .setParams(params)
                .setMethod(2)
                .setListener(listener);
        return new VideoDetailRequest(config);
    }

    public VideoDetailRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String responseString) throws JSONException {
        return UgcUtils.parseSingleFeedItem(responseString);
    }
}
