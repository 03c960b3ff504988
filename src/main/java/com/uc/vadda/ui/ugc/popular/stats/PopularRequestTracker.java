/*
 * Stores the most recent popular-feed request way and logs a "trig" event each time a way is set.
 * Later success and failure events are tagged with that stored way, so setRequestWay has to come
 * before them.
 */
package com.uc.vadda.ui.ugc.popular.stats;

/**
 * Threading: Do not access from multi threads!;
 */

class PopularRequestTracker {

    private static String requestWay = "";

    static void setRequestWay(String way) {
        requestWay = way;
        // The trigger event is logged on every call, with no check of the way.
        PopularStatReporter.reportRequestTrigger(requestWay);
    }

    static void reportRequestFail(String msg) {
        PopularStatReporter.reportRequestFail(requestWay, msg);
    }

    static void reportRequestSuccess() {
        PopularStatReporter.reportRequestSuccess(requestWay);
    }
}
