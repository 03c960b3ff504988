/*
 * Sends a follow action for a user, with optional context from an item. create puts the followed
 * id, recommendation tag, item id, play id, category and an integer source into the URL
 * parameters. It uses the NO_CACHE_ONLY_NETWORK mode, and parse delegates to
 * UgcUtils.parseFollowResult. createForUser is the short form for callers that have only a user id
 * and a source.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UgcUtils;

import org.json.JSONException;

public class FollowRequest extends RequestTask {

    public FollowRequest(RequestConfig config) {
        super(config);
    }

    public static FollowRequest create(String uid, String tag, String id, String playId, String category,
                                       int source, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("following_id", uid);
        params.addUrlParam("reco_id", tag);
        params.addUrlParam("id", id);
        params.addUrlParam("play_id", playId);
        params.addUrlParam("cdata", category);
        params.addIntParam("follow_source", source);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.followAddPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK.setCacheHours(24))
                .setParams(params)
                .setMethod(2)
                .setListener(listener);

        return new FollowRequest(config);
    }

    public static FollowRequest createForUser(String uid, int source, ResultListener listener) {
        // Passes empty strings for the tag, item id, play id and category, so only following_id
        // and follow_source carry real values.
        return create(uid, "", "", "", "", source, listener);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return UgcUtils.parseFollowResult(data);
    }
}
