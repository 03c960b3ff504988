/*
 * Requests comments for one comment id on a video. create sends vid and cid to the path in
 * ApiUrls.commentDelPath with the NO_CACHE_ONLY_NETWORK mode, and parse hands the body to
 * CommentParser.parseCommentList.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.comment.CommentParser;

import org.json.JSONException;

public class CommentDetailRequest extends RequestTask {

    public CommentDetailRequest(RequestConfig config) {
        super(config);
    }

    public static CommentDetailRequest create(String vid, String source, String cid, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("vid", vid);
        params.addUrlParam("cid", cid);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.commentDelPath))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
                .setParams(params)
                .setMethod(2)
                .setListener(listener);

        return new CommentDetailRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        // Parsing is left entirely to CommentParser, and any JSONException it throws propagates
        // out of parse.
        return CommentParser.parseCommentList(data);
    }
}
