/*
 * Parses JSON responses from the comment endpoints into RequestTask.ParsedResult objects and posts
 * comment-count updates on the default EventBus. All three parsers read "status" the same way: a
 * missing field counts as "1", and optString turns a numeric status into its text form.
 * parseCommentStatus keeps the numeric status, while the two list parsers collapse it to 1 for "1"
 * and 0 for anything else. The list parsers read "data" as text and parse it again as a JSONArray,
 * so data that is not an array throws JSONException to the caller.
 */
package com.uc.vadda.ui.ugc.comment;

import android.text.TextUtils;

import com.uc.vadda.entity.UGCComment;
import com.uc.vadda.entity.event.UGCCommentEvent;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser {

    /**
     * Sets status, puts "msg" in data and "cid" in extra; optString gives an empty string for a
     * missing key. Example: {"status":"-2","msg":"x"} yields status -2 and data "x".
     */
    public static RequestTask.ParsedResult<String> parseCommentStatus(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        RequestTask.ParsedResult<String> result = new RequestTask.ParsedResult<>();
        String status;
        if(object.has("status")) {
            status = object.optString("status");
        } else {
            status = "1";
        }
        if("1".equals(status)) {
            result.status = 1;
        } else {
            // A status that is not a whole number, such as "ok", makes Integer.valueOf throw
            // NumberFormatException, which is not a JSONException.
            result.status = Integer.valueOf(status);

        }
        result.data = object.optString("msg");
        result.extra = object.optString("cid");
        return result;
    }

    public static RequestTask.ParsedResult<List<UGCComment>> parseCommentList(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        RequestTask.ParsedResult<List<UGCComment>> result = new RequestTask.ParsedResult<>();
        String status;
        if(object.has("status")) {
            status = object.optString("status");
        } else {
            status = "1";
        }
        if("1".equals(status)) {
            result.status = 1;
        } else {
            result.status = 0;
        }
        String data = object.optString("data");
        List<UGCComment> list = new ArrayList<>();

        if (!TextUtils.isEmpty(data)) {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                UGCComment item = UGCComment.parserUGCCommentFromJson(array.optJSONObject(i));
                // Entries the UGCComment parser rejects come back as null and are skipped, so the
                // list can be shorter than the array.
                if (null != item) {
                    list.add(item);
                }
            }

        }

        result.data = list;

        return result;

    }

    public static RequestTask.ParsedResult<List<Comment>> parseTreeCommentList(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        RequestTask.ParsedResult<List<Comment>> result = new RequestTask.ParsedResult<>();
        String status;
        if (object.has("status")) {
            status = object.optString("status");
        } else {
            status = "1";
        }
        if ("1".equals(status)) {
            result.status = 1;
        } else {
            result.status = 0;
        }

        List<Comment> list = new ArrayList<>();
        String data = object.optString("data");
        if (!TextUtils.isEmpty(data)) {
            JSONArray array = new JSONArray(data);
            // Each array element may expand into several Comment objects, and they are appended in
            // array order into one flat list.
            for (int i = 0; i < array.length(); i++) {
                //解析comment
                list.addAll(com.uc.vadda.ui.ugc.comment.treecomment.model.CommentParser.parse(array.optJSONObject(i)));
            }
        }

        result.data = list;

        return result;

    }

    /**
     * 发送消息，刷新评论数量
     */
    public static void postCommentEvent(String vid, int count) {
        // Subscribers to UGCCommentEvent receive the video id together with the new count.
        UGCCommentEvent event = new UGCCommentEvent();
        event.mVideoID = vid;
        event.mCommentCount = count;
        EventBus.getDefault().post(event);
    }

}
