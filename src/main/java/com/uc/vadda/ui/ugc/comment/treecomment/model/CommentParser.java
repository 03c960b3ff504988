/*
 * Turns one JSON comment object into a flat list: the top comment first, with type 0, followed by
 * each entry of its "replys" array as a Reply with type 1 whose root id is the top comment's cid.
 * Fields are read with optString, so missing keys give empty strings, and a missing "userinfo" or
 * "replyto" object leaves the defaults. Any exception is printed and the items built up to that
 * point are returned, so a bad reply entry cuts the list short instead of failing the whole call.
 */
package com.uc.vadda.ui.ugc.comment.treecomment.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser {

    /**
     * A null body gives an empty list; otherwise the top comment must be added first, because
     * addReplies reads the root id from index 0.
     */
    public static List<Comment> parse(JSONObject body) {
        List<Comment> result = new ArrayList<Comment>();
        if (body != null) {
            try {
                addTopComment(result, body);
                addReplies(result, body);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static void addTopComment(List<Comment> comments, JSONObject body) {
        comments.add(createTopComment(body));
    }

    private static void addReplies(List<Comment> comments, JSONObject body)
            throws JSONException {
        JSONArray replies = body.optJSONArray("replys");
        if (replies != null && replies.length() > 0) {
            String rootId = comments.get(0).getCid();
            for (int i = 0; i < replies.length(); i++) {
                // getJSONObject throws when an entry is not an object, which ends the loop and
                // leaves only the replies parsed before it.
                JSONObject wrapper = replies.getJSONObject(i);
                comments.add(createReply(wrapper, rootId));
            }
        }
    }

    private static Comment createTopComment(JSONObject object) {
        Comment comment = new Comment();
        fillComment(comment, object);
        return comment;
    }

    private static Reply createReply(JSONObject object, String rootId) {
        Reply reply = new Reply();
        fillComment(reply, object);
        fillReply(reply, object, rootId);
        return reply;
    }

    private static void fillComment(Comment comment, JSONObject object) {
        // Replies get type 0 here as well; createReply runs fillReply afterwards and changes it to
        // 1, so that call order matters.
        comment.setType(0);
        comment.setVid(object.optString("vid"));
        comment.setCid(object.optString("cid"));
        comment.setBody(object.optString("body"));
        comment.setTime(object.optString("tm"));

        JSONObject user = object.optJSONObject("userinfo");
        if (user != null) {
            comment.setUid(user.optString("uid"));
            comment.setNick(user.optString("nick"));
            comment.setAvatar(user.optString("avatar"));
        }
    }

    private static void fillReply(Reply reply, JSONObject object, String rootId) {
        reply.setType(1);
        reply.setRootId(rootId);

        JSONObject replyTo = object.optJSONObject("replyto");
        if (replyTo != null) {
            reply.setReplyToNick(replyTo.optString("nick"));
            reply.setReplyToUid(replyTo.optString("uid"));
        }
    }
}
