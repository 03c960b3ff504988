/*
 * Logs hashtag suggestion request timings to analytics as "sugg" events, with status "1" for
 * success, "0" for failure, and the duration as text.
 */
package com.uc.vadda.ui.ugc.hashtag;

import com.uc.vadda.common.Analytics;

/**
 * 数据统计
 **/
public class HashtagStats {
    public static void reportSuggestSuccess(long duration) {
        Analytics.getInstance().logEvent("ugc_hash_tag", "action", "sugg", "time", String.valueOf(duration), "status", "1");
    }

    public static void reportSuggestFailure(long duration) {
        Analytics.getInstance().logEvent("ugc_hash_tag", "action", "sugg", "time", String.valueOf(duration), "status", "0");
    }
}
