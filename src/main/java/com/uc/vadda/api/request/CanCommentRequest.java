/*
 * Asks the server whether an item, given with its uploader, can take comments. create puts id and
 * uploader_id into the URL parameters and uses the NO_CACHE_ONLY_NETWORK mode. parse reads the
 * JSON reply into a status code and a CommentPermission. That object is set as the result data
 * even when the reply has no data object.
 */
package com.uc.vadda.api.request;

import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.network.RequestTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CanCommentRequest extends RequestTask {
    public static CanCommentRequest create(String id, String uploaderId, ResultListener listener) {
        RequestParams params = RequestParams.createDefault();
        params.addUrlParam("id", id);
        params.addUrlParam("uploader_id", uploaderId);

        RequestConfig config = new RequestConfig()
                .setUrl(ApiUrls.buildConfiguredUrl("/v1/ugc/iscancomment"))
                .setCacheMode(HttpManager.CacheMode.NO_CACHE_ONLY_NETWORK)
                .setParams(params)
                .setMethod(2)
                .setListener(listener);
        return new CanCommentRequest(config);
    }

    private CanCommentRequest(RequestConfig config) {
        super(config);
    }

    @Override
    protected ParsedResult parse(String data) throws JSONException {
        ParsedResult result = new ParsedResult();
        JSONObject object = new JSONObject(data);
        result.status = parseStatus(object);
        result.data = parseInfo(object);
        return result;
    }

    private int parseStatus(JSONObject object) {
        // Yields -1 when status is missing or not numeric.
        return object.optInt("status", -1);
    }

    private CommentPermission parseInfo(JSONObject object) {
        CommentPermission permission = new CommentPermission();
        JSONObject data = object.optJSONObject("data");
        // Without a data object the defaults stay, an empty message and canComment true. With one,
        // a missing can_comment reads as false and a missing msg as an empty string.
        if (data != null) {
            permission.message = data.optString("msg");
            permission.canComment = data.optBoolean("can_comment");
        }
        return permission;
    }

    /**
     * This is an inner, non-static class, so instances are made from inside a CanCommentRequest,
     * as parseInfo does.
     */
    public class CommentPermission {
        public String message = "";
        public boolean canComment = true;
    }
}
