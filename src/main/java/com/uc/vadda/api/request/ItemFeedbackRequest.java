/*
 * Reports a video as not interesting to a user. create copies the video's id, tag, category and
 * uuid into parameters, along with the user id and a reference string. The reply body is not used.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcVideo;

public class ItemFeedbackRequest extends RequestTask {

    public ItemFeedbackRequest(RequestConfig config) {
        super(config);
    }

    public static ItemFeedbackRequest create(UgcVideo video, String uid, String notInterestedRef) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("id", video.getId());
        params.addUrlParam("uid", uid);
        params.addUrlParam("reco_id", video.getTag());
        params.addUrlParam("cdata", video.getCategory());
        params.addUrlParam("play_id", video.getUuid());
        params.addUrlParam("not_interested_ref", notInterestedRef);

        // No listener is given to the config, so create takes none.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.ugcNotInterestedPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
                .setParams(params)
                .setMethod(2);

        return new ItemFeedbackRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) {
        // The body is not read, and an empty ParsedResult is returned whatever the server sends.
        return new ParsedResult();
    }
}
