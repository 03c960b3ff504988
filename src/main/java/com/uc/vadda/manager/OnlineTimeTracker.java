/*
 * Measures each foreground stay from onForeground to onBackground and logs its length in whole
 * seconds, with the name of the activity that went to the background.
 */
package com.uc.vadda.manager;

import android.app.Activity;

import com.uc.vadda.common.Analytics;

/**
 * Reports how long each stay in the foreground lasted. lastMainActivityTime is when MainActivity
 * last came back; MainActivity compares it with the feed refresh interval.
 */
public class OnlineTimeTracker implements ActivityLifecycle.ActivityLifecycleCallback {

    public static long lastMainActivityTime;

    private long foregroundSince;

    @Override
    public void onForeground(Activity activity) {
        foregroundSince = System.currentTimeMillis();
    }

    @Override
    public void onBackground(Activity activity) {
        // Zero means no stay is open, so a background without a matching foreground logs nothing.
        // Example: 90,500 ms in the foreground gives 90 seconds, as integer division truncates.
        if (foregroundSince > 0) {
            long seconds = (System.currentTimeMillis() - foregroundSince) / 1000;
            Analytics.getInstance().logEvent("online_time", "duration", seconds, "act", activity.getClass().getSimpleName());
            foregroundSince = 0;
        }
    }
}
