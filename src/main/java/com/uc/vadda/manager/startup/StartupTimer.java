/*
 * Measures app startup in static fields. A cold or hot start stamps the start time, the welcome
 * screen marks its own span, and reportStartup logs both durations once and then resets.
 */
package com.uc.vadda.manager.startup;

import com.uc.vadda.common.Analytics;

public class StartupTimer {

    private static long startTime;
    private static long welcomeStartTime;
    private static long welcomeEndTime;
    /**
     * -1 means no start has been recorded, 1 means a cold start and 2 means a hot start.
     */
    private static int startType = -1;

    public static void recordColdStart() {
        startTime = System.currentTimeMillis();
        startType = 1;
    }

    public static void recordHotStart() {
        // A hot start is ignored while a cold start is still pending a report.
        if (startType == -1) {
            startTime = System.currentTimeMillis();
            startType = 2;
        }
    }

    public static void markWelcomeStart() {
        welcomeStartTime = System.currentTimeMillis();
    }

    public static void markWelcomeEnd() {
        welcomeEndTime = System.currentTimeMillis();
    }

    public static void reportStartup() {
        // After reset, startTime is zero, so a second report logs nothing until a new start is
        // recorded.
        if (startTime != 0) {
            long welcomeTime = welcomeEndTime - welcomeStartTime;
            // Hot starts report a welcome time of zero, even if welcome marks were set.
            if (startType == 2) {
                welcomeTime = 0;
            }
            Analytics.getInstance().logEvent("start_time", "type", startType, "time", System.currentTimeMillis() - startTime, "welcome_time", welcomeTime);
            reset();
        }
    }

    private static void reset() {
        startType = -1;
        startTime = 0;
        welcomeStartTime = 0;
        welcomeEndTime = 0;
    }
}
