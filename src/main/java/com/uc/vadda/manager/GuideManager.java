package com.uc.vadda.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.uc.vadda.common.BaseApplication;

/**
 * Remembers which first-use guides the user has already seen: the record button tip, the comment,
 * like, follow and follow-again tips of the video page, the album dot of the record page, and how
 * many record-page tips have been shown.
 */
public class GuideManager {
    private static final String PREFS = "ugc_guide";
    private static final String RECORD_BTN = "record_btn_guide_shown";
    private static final String COMMENT = "comment_guide_shown";
    private static final String LIKE = "like_guide_shown";
    private static final String FOLLOW = "follow_guide_shown";
    private static final String FOLLOW_AGAIN = "follow_again_guide_shown";
    private static final String ALBUM_DOT = "album_dot_clicked";
    private static final String RECORD_GUIDE_COUNT = "record_guide_count";

    private static SharedPreferences prefs() {
        return BaseApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean get(String key) {
        return prefs().getBoolean(key, false);
    }

    private static void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static boolean isRecordBtnGuideNeeded() {
        return !get(RECORD_BTN);
    }

    public static void setRecordBtnGuideShown(boolean shown) {
        set(RECORD_BTN, shown);
    }

    public static boolean isCommentGuideNeeded() {
        return !get(COMMENT);
    }

    public static void setCommentGuideShown(boolean shown) {
        set(COMMENT, shown);
    }

    public static boolean isLikeGuideNeeded() {
        return !get(LIKE);
    }

    public static void setLikeGuideShown(boolean shown) {
        set(LIKE, shown);
    }

    public static boolean isFollowGuideNeeded() {
        return !get(FOLLOW);
    }

    public static void setFollowGuideShown(boolean shown) {
        set(FOLLOW, shown);
    }

    public static boolean isFollowAgainGuideNeeded() {
        return !get(FOLLOW_AGAIN);
    }

    public static void setFollowAgainGuideShown(boolean shown) {
        set(FOLLOW_AGAIN, shown);
    }

    public static boolean shouldShowAlbumDot() {
        return !get(ALBUM_DOT);
    }

    public static void setAlbumDotClicked(boolean clicked) {
        set(ALBUM_DOT, clicked);
    }

    public static int getRecordGuideCount() {
        return prefs().getInt(RECORD_GUIDE_COUNT, 0);
    }

    /**
     * Counts one more record-page tip as shown.
     */
    public static void saveRecordGuideCount() {
        prefs().edit().putInt(RECORD_GUIDE_COUNT, getRecordGuideCount() + 1).apply();
    }
}
