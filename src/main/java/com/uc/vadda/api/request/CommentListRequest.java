/*
 * Loads one page of a video's comments as a tree. create sets the video id, the comment id to
 * start from, a fixed count of 10 and the caller's start flag. It then builds a
 * NETWORK_FIRST_CACHE_AFTER config whose cache lifetime comes from the caller. parse passes the
 * body to CommentParser.parseTreeCommentList.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.comment.CommentParser;

import org.json.JSONException;

public class CommentListRequest extends RequestTask {

    public CommentListRequest(RequestConfig config) {
        super(config);
    }

    public static CommentListRequest create(int cacheHours, String vid, String lastCommentId, int start, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("vid", vid);
        // Paging goes by comment id rather than page number. lastCommentId marks where the page
        // begins, and cid_start_include carries the caller's start value.
        params.addUrlParam("cid_start", lastCommentId);
        params.addIntParam("num", 10);
        params.addIntParam("cid_start_include", start);

        // Network first with a 24-hour cache; cacheHours then replaces that value through
        // setCacheHours.
        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl(ApiUrls.commentListStackPath))
                .setCacheMode(HttpManager.CacheMode.NETWORK_FIRST_CACHE_AFTER.setCacheHours(24))
                .setParams(params)
                .setCacheHours(cacheHours)
                .setMethod(2)
                .setListener(listener);

        return new CommentListRequest(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        return CommentParser.parseTreeCommentList(data);
    }
}
