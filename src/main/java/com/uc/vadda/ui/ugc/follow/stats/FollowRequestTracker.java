/*
 * Remembers the most recent request way, so follow-feed success and failure events are tagged with
 * it. setRequestWay has to run before those reports for them to carry the right way.
 */
package com.uc.vadda.ui.ugc.follow.stats;

/**
 * Threading: Do not access from multi threads!;
 */

class FollowRequestTracker {

    private static String requestWay = "";

    static void setRequestWay(String way) {
        requestWay = way;
    }

    static void reportRequestFail(String msg) {
        FollowStatReporter.reportRequestFail(requestWay, msg);
    }

    static void reportRequestSuccess() {
        FollowStatReporter.reportRequestSuccess(requestWay);
    }
}
