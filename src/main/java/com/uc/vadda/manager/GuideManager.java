/*
 * Stores one boolean per first-use guide in AppConfig, false until set, and a count of
 * record-guide showings in SharedPrefsHelper. Each is*Needed method negates its flag, so a guide
 * is needed while the flag is unset or false.
 */
package com.uc.vadda.manager;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.SharedPrefsHelper;

/**
 * Remembers which first-use guides were shown: a guide is needed until it is marked shown.
 */
public class GuideManager {

    /**
     * Stored key strings; changing one would lose the saved state for users who already saw that
     * guide.
     */
    private static final String LIKE = "guide_ugc_video_like";
    private static final String COMMENT = "guide_ugc_video_comment";
    private static final String FOLLOW = "guide_ugc_video_follow";
    private static final String FOLLOW_AGAIN = "guide_ugc_video_follow_again";
    private static final String RECORD_BTN = "guide_ugc_video_record_btn";
    private static final String ALBUM_DOT = "guide_ugc_record_album";
    private static final String RECORD_COUNT = "guide_record_count";

    public static boolean isLikeGuideNeeded() {
        return !AppConfig.getBoolean(LIKE, false);
    }

    /**
     * Passing false to a set*Shown method makes the matching guide needed again.
     */
    public static void setLikeGuideShown(boolean shown) {
        AppConfig.putBoolean(LIKE, shown);
    }

    public static boolean isCommentGuideNeeded() {
        return !AppConfig.getBoolean(COMMENT, false);
    }

    public static void setCommentGuideShown(boolean shown) {
        AppConfig.putBoolean(COMMENT, shown);
    }

    public static boolean isFollowGuideNeeded() {
        return !AppConfig.getBoolean(FOLLOW, false);
    }

    public static void setFollowGuideShown(boolean shown) {
        AppConfig.putBoolean(FOLLOW, shown);
    }

    public static boolean isFollowAgainGuideNeeded() {
        return !AppConfig.getBoolean(FOLLOW_AGAIN, false);
    }

    public static void setFollowAgainGuideShown(boolean shown) {
        AppConfig.putBoolean(FOLLOW_AGAIN, shown);
    }

    public static boolean isRecordBtnGuideNeeded() {
        return !AppConfig.getBoolean(RECORD_BTN, false);
    }

    public static void setRecordBtnGuideShown(boolean shown) {
        AppConfig.putBoolean(RECORD_BTN, shown);
    }

    /**
     * Same pattern under other names: the dot shows until setAlbumDotClicked(true).
     */
    public static boolean shouldShowAlbumDot() {
        return !AppConfig.getBoolean(ALBUM_DOT, false);
    }

    public static void setAlbumDotClicked(boolean clicked) {
        AppConfig.putBoolean(ALBUM_DOT, clicked);
    }

    /**
     * Starts at 0 when nothing was stored.
     */
    public static int getRecordGuideCount() {
        return SharedPrefsHelper.getInt(RECORD_COUNT, 0);
    }

    /** Counts one more showing of the record guide. */
    public static void saveRecordGuideCount() {
        // Reads, adds one and writes back: a stored 2 becomes 3.
        SharedPrefsHelper.putInt(RECORD_COUNT, getRecordGuideCount() + 1);
    }
}
