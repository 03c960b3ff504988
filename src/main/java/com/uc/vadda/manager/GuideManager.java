package com.uc.vadda.manager;

import com.uc.vadda.util.SharedPrefsHelper;

/**
 * Remembers which first-use guides were shown: a guide is needed until it is marked shown.
 */
public class GuideManager {

    private static final String LIKE = "guide_like_shown";
    private static final String COMMENT = "guide_comment_shown";
    private static final String FOLLOW = "guide_follow_shown";
    private static final String FOLLOW_AGAIN = "guide_follow_again_shown";
    private static final String RECORD_BTN = "guide_record_btn_shown";
    private static final String ALBUM_DOT = "guide_album_dot_clicked";
    private static final String RECORD_COUNT = "guide_record_count";

    public static boolean isLikeGuideNeeded() {
        return !SharedPrefsHelper.getBoolean(LIKE, false);
    }

    public static void setLikeGuideShown(boolean shown) {
        SharedPrefsHelper.putBoolean(LIKE, shown);
    }

    public static boolean isCommentGuideNeeded() {
        return !SharedPrefsHelper.getBoolean(COMMENT, false);
    }

    public static void setCommentGuideShown(boolean shown) {
        SharedPrefsHelper.putBoolean(COMMENT, shown);
    }

    public static boolean isFollowGuideNeeded() {
        return !SharedPrefsHelper.getBoolean(FOLLOW, false);
    }

    public static void setFollowGuideShown(boolean shown) {
        SharedPrefsHelper.putBoolean(FOLLOW, shown);
    }

    public static boolean isFollowAgainGuideNeeded() {
        return !SharedPrefsHelper.getBoolean(FOLLOW_AGAIN, false);
    }

    public static void setFollowAgainGuideShown(boolean shown) {
        SharedPrefsHelper.putBoolean(FOLLOW_AGAIN, shown);
    }

    public static boolean isRecordBtnGuideNeeded() {
        return !SharedPrefsHelper.getBoolean(RECORD_BTN, false);
    }

    public static void setRecordBtnGuideShown(boolean shown) {
        SharedPrefsHelper.putBoolean(RECORD_BTN, shown);
    }

    public static boolean shouldShowAlbumDot() {
        return !SharedPrefsHelper.getBoolean(ALBUM_DOT, false);
    }

    public static void setAlbumDotClicked(boolean clicked) {
        SharedPrefsHelper.putBoolean(ALBUM_DOT, clicked);
    }

    public static int getRecordGuideCount() {
        return SharedPrefsHelper.getInt(RECORD_COUNT, 0);
    }

    /** Counts one more showing of the record guide. */
    public static void saveRecordGuideCount() {
        SharedPrefsHelper.putInt(RECORD_COUNT, getRecordGuideCount() + 1);
    }
}
