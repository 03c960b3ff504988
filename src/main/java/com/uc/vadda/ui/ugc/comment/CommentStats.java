/*
 * Static analytics helper for the comment area of the video detail scene. setCommonParams stores
 * the video id, refer, abtag and zipper in static fields that every report reads, so it has to be
 * called before the reports for a video, and its values stay until the next call. Several actions
 * are logged twice: once under "ugc_video" with fewer fields, and once under "ugc_video_comment"
 * with scene, abtag and zipper added. The editor, request, fail-click, emoji, ipl and entrance
 * reports go only to "ugc_video_comment". Booleans are sent as "1" or "0", and message_type is 0
 * for a null or empty message and 1 otherwise.
 */
package com.uc.vadda.ui.ugc.comment;

import android.text.TextUtils;

import com.uc.vadda.common.Analytics;

import java.util.HashMap;
import java.util.Map;

public class CommentStats {

    /**
     * These four fields are shared by all report methods and are replaced together by
     * setCommonParams, so each report uses whatever the most recent call set.
     */
    private static String videoId = "";
    private static String refer = "";
    private static String abtag = "";
    private static String zipper = "";

    public static void setCommonParams(String videoId, String refer, String abtag, String zipper) {
        CommentStats.videoId = videoId;
        CommentStats.refer = refer;
        CommentStats.abtag = abtag;
        CommentStats.zipper = zipper;
    }

    //点赞评论，并上传点赞评论的结果（成功与否）
    public static void reportOperate(String item, boolean fail) {
        // A null or empty item logs nothing, in either event.
        if (TextUtils.isEmpty(item)) {
            return;
        }
        Analytics.getInstance().logEvent("ugc_video",
                "action", "ugc_operate_comment",
                "item", item,
                "refer", refer,
                "video_id", videoId,
                "fail_trig", fail ? "1" : "0"
        );

        Analytics.getInstance().logEvent("ugc_video_comment",
                "action", "ugc_operate_comment",
                "item", item,
                "refer", refer,
                "scene", "UGCVideoDetail",
                "video_id", videoId,
                "abtag", abtag,
                "zipper", zipper,
                "fail_trig", fail ? "1" : "0"
        );

    }

    //点击键盘上面的‘发评论’浮层，进入‘发评论’Layout
    public static void reportStartComment(String way) {

        // The "ugc_video" copy leaves out scene, abtag and zipper; the second copy carries them.
        Analytics.getInstance().logEvent("ugc_video",
                "action", "ugc_start_comment",
                "refer", refer,
                "video_id", videoId,
                "way", way
        );

        Analytics.getInstance().logEvent("ugc_video_comment",
                "action", "ugc_start_comment",
                "refer", refer,
                "scene", "UGCVideoDetail",
                "video_id", videoId,
                "abtag", abtag,
                "zipper", zipper,
                "way", way
        );

    }

    //点击输入浮层的‘send’按钮，立刻上传
    public static void reportSendComment(String message, int characterLength) {
        // Delegates to reportComment with the action "ugc_send_comment". Only whether a message is
        // present and its length are logged, never the message text.
        reportComment("ugc_send_comment", message, characterLength);
    }

    //评论成功后上传
    public static void reportSendSuccess(String message, int characterLength, boolean isEmoji, boolean isIpl) {
        // characterLength is sent exactly as the caller passes it, not computed from message;
        // emoji and ipl flags go as "1" or "0".
        Analytics.getInstance().logEvent("ugc_video",
                "action", "ugc_succ_send_comment",
                "refer", refer,
                "video_id", videoId,
                "message_type", TextUtils.isEmpty(message) ? 0 : 1,
                "Character_length", characterLength,
                "emoji", isEmoji ? "1" : "0",
                "ipl", isIpl ? "1" : "0"
        );
        Analytics.getInstance().logEvent("ugc_video_comment",
                "action", "ugc_succ_send_comment",
                "refer", refer,
                "video_id", videoId,
                "scene", "UGCVideoDetail",
                "message_type", TextUtils.isEmpty(message) ? 0 : 1,
                "Character_length", characterLength,
                "abtag", abtag,
                "zipper", zipper,
                "emoji", isEmoji ? "1" : "0",
                "ipl", isIpl ? "1" : "0"
        );
    }

    //评论返回失败后，上传
    public static void reportSendFail(String message, String errorMessage) {
        // errorMessage is sent as "msg" unchanged, while the comment itself is reduced to
        // message_type.
        Analytics.getInstance().logEvent("ugc_video",
                "action", "ugc_fail_send_comment",
                "refer", refer,
                "video_id", videoId,
                "message_type", TextUtils.isEmpty(message) ? 0 : 1,
                "msg", errorMessage
        );
        Analytics.getInstance().logEvent("ugc_video_comment",
                "action", "ugc_fail_send_comment",
                "refer", refer,
                "scene", "UGCVideoDetail",
                "video_id", videoId,
                "message_type", TextUtils.isEmpty(message) ? 0 : 1,
                "msg", errorMessage,
                "abtag", abtag,
                "zipper", zipper
        );
    }

    /**
     * Shared body for send-style actions: both events carry the given action name, whether a
     * message is present, and characterLength.
     */
    private static void reportComment(String action, String message, int characterLength) {
        Analytics.getInstance().logEvent("ugc_video",
                "action", action,
                "refer", refer,
                "video_id", videoId,
                "message_type", TextUtils.isEmpty(message) ? 0 : 1,
                "Character_length", characterLength
        );

        Analytics.getInstance().logEvent("ugc_video_comment",
                "action", action,
                "refer", refer,
                "video_id", videoId,
                "scene", "UGCVideoDetail",
                "message_type", TextUtils.isEmpty(message) ? 0 : 1,
                "Character_length", characterLength,
                "abtag", abtag,
                "zipper", zipper
        );
    }


    //点击评论后，且弹出的键盘显示出现时
    public static void reportEditorShow() {
        Analytics.getInstance().logEvent("ugc_video_comment",
                "action", "ugc_editor_show",
                "refer", refer,
                "video_id", videoId,
                "scene", "UGCVideoDetail",
                "abtag", abtag,
                "zipper", zipper
        );
    }

    //点击加载刚出来后，上传此事件
    public static void reportRequest(long duration, String way) {
        // duration is forwarded as the caller measured it, with no clamping or unit change.
        Analytics.getInstance().logEvent("ugc_video_comment",
                "action", "request",
                "refer", refer,
                "video_id", videoId,
                "scene", "UGCVideoDetail",
                "abtag", abtag,
                "zipper", zipper,
                "duration", duration,
                "way", way
        );
    }

    //点击出现的fail按钮，上传此事件
    public static void reportFailClick(boolean isReply) {
        // is_reply tells a failed reply apart from a failed top-level comment, sent as "1" or "0".
        Analytics.getInstance().logEvent("ugc_video_comment",
                "action", "fail_click",
                "is_reply", isReply ? "1" : "0",
                "refer", refer,
                "video_id", videoId,
                "scene", "UGCVideoDetail",
                "abtag", abtag,
                "zipper", zipper
        );
    }

    /**
     * Builds one flat parameter map: the common fields first, then one entry per datas key with
     * its count as text. Because datas entries are added last, a key such as "refer" in datas
     * replaces the common value. Example: {"smile":3,"heart":1} adds smile="3" and heart="1". An
     * empty map logs nothing, and a null map throws NullPointerException at isEmpty.
     */
    public static void reportEmoji(Map<String, Integer> datas) {
        if (datas.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "emoji");
        params.put("refer", refer);
        params.put("video_id", videoId);
        params.put("scene", "UGCVideoDetail");
        params.put("abtag", abtag);
        params.put("zipper", zipper);
        for (String key : datas.keySet()) {
            params.put(key, String.valueOf(datas.get(key)));
        }
        Analytics.getInstance().logEventMap("ugc_video_comment", params);
    }

    /**
     * Same construction as reportEmoji, with the action set to "ipl" and the same override order.
     */
    public static void reportIpl(Map<String, Integer> datas) {
        if (datas.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "ipl");
        params.put("refer", refer);
        params.put("video_id", videoId);
        params.put("scene", "UGCVideoDetail");
        params.put("abtag", abtag);
        params.put("zipper", zipper);
        for (String key : datas.keySet()) {
            params.put(key, String.valueOf(datas.get(key)));
        }
        Analytics.getInstance().logEventMap("ugc_video_comment", params);
    }

    public static void reportClassicalEntrance() {
        // Only the entrance_click key is sent; none of the common params are attached.
        Analytics.getInstance().logEvent("ugc_video_comment",
                "entrance_click", "classical");
    }

    public static void reportIplEntrance() {
        Analytics.getInstance().logEvent("ugc_video_comment",
                "entrance_click", "ipl");
    }


}
