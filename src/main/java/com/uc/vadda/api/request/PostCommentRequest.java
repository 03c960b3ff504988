/*
 * Posts a comment on a video. create sends the video and uploader ids, the comment body with a b64
 * flag of 1, and the recommendation id, play id and category, using the NO_CACHE_ONLY_NETWORK
 * mode. parse hands the reply to CommentParser.parseCommentStatus.
 */
package com.uc.vadda.api.request;

import android.text.TextUtils;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.comment.CommentParser;

import org.json.JSONException;

public class PostCommentRequest extends RequestTask {

    public PostCommentRequest(RequestConfig config) {
        super(config);
    }

    public static PostCommentRequest create(String vid, String vuid, String source, String content,
                                             String cid, String recoId, String playId, String category,
                                             ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("vid", vid);
        params.addUrlParam("vuid", vuid);
        params.addUrlParam("body", content);
        // b64 is always 1, and create passes content on without changing it.
        params.addIntParam("b64", 1);
        // ref is added only when cid is neither null nor empty. Without a cid the parameter is
        // left out; with one, the cid is sent as ref.
        if (!TextUtils.isEmpty(cid)) {
            params.addUrlParam("ref", cid);
        }
        params.addUrlParam("reco_id", recoId);
        params.addUrlParam("play_id", playId);
        params.addUrlParam("cdata", category);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.commentSetPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
                .setParams(params)
                .setMethod(2)
                .setListener(listener);

        return new PostCommentRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return CommentParser.parseCommentStatus(data);
    }
}
