/*
 * Keeps the rating prompt's state in shared preferences: a like counter per calendar day and a
 * single flag that the dialog was shown.
 */
package com.uc.vadda.rating;

import com.uc.vadda.util.SharedPrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class RatingStorage {

    void increaseLikeCount() {
        // The key holds today's date, so each day starts a fresh count from 0.
        int count = SharedPrefsHelper.getInt("video_like_count_" + getTodayKey(), 0);
        ++count;
        SharedPrefsHelper.putInt("video_like_count_" + getTodayKey(), count);
    }

    void decreaseLikeCount() {
        int count = SharedPrefsHelper.getInt("video_like_count_" + getTodayKey(), 0);
        --count;
        // Clamped so unlikes never push the count below zero.
        count = Math.max(0, count);
        SharedPrefsHelper.putInt("video_like_count_" + getTodayKey(), count);
    }

    int getLikeCount() {
        return SharedPrefsHelper.getInt("video_like_count_" + getTodayKey(), 0);
    }

    void markDialogShown() {
        SharedPrefsHelper.putBoolean("five_star_dialog_show_state", true);
    }

    boolean isDialogShown() {
        return SharedPrefsHelper.getBoolean("five_star_dialog_show_state", false);
    }

    private String getTodayKey() {
        // Formats the current clock time as yyyy-MM-dd in the default locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return df.format(new Date(System.currentTimeMillis()));
    }

}
