/*
 * Logs the app's open source type and info to analytics on the first startup of each day, using a
 * dated preferences flag.
 */
package com.uc.vadda.manager.startup;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.manager.OpenSourceHolder;
import com.uc.vadda.util.DateUtils;
import com.uc.vadda.util.SharedPrefsHelper;

public class StartupSource {

    /**
     * report startup source
     * at most once per day
     */
    public static void reportStartupSource() {
        if (!isSourceReported()) {
            // The day is marked before the event is logged, so a failed log is not retried that
            // day.
            markSourceReported();
            Analytics.getInstance().logEvent("startup", "source", OpenSourceHolder.getSourceType(), "info", OpenSourceHolder.getSource());
        }
    }

    private static boolean isSourceReported() {
        // Each day gets a fresh key built from the date, so the check resets every day without any
        // cleanup.
        return SharedPrefsHelper.getBoolean("start_source_" + DateUtils.today(), false);
    }

    private static void markSourceReported() {
        SharedPrefsHelper.putBoolean("start_source_" + DateUtils.today(), true);
    }
}
