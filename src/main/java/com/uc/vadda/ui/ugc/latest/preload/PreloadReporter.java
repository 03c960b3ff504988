/*
 * Turns preload events into Analytics.logEvent calls: an event name followed by key/value pairs.
 * Every event is tagged with the channel and with the network type read from
 * NetStateChangeReceiver.currentNetworkType at call time. Trigger, failure and success of the data
 * request share one event name and differ only in the request_state value.
 */
package com.uc.vadda.ui.ugc.latest.preload;

import com.uc.network.lib.NetStateChangeReceiver;
import com.uc.vadda.common.Analytics;

class PreloadReporter {

    private static final String EVENT_KEY_CHANNEL = "channel";
    private static final String CHANNEL_LATEST = "lastest";

    private static final String UGC_VIDEO_REQUEST = "ugc_video_request";
    private static final String EVENT_KEY_REQUEST_STATE = "request_state";
    private static final String EVENT_KEY_REQUEST_TRIG = "trig";
    /**
     * The same "fail" string serves as a request_state value here and as a count key in the
     * success-rate event.
     */
    private static final String EVENT_KEY_REQUEST_ERROR = "fail";
    private static final String EVENT_KEY_REQUEST_SUC = "suc";

    private static final String UGC_FEED_DATA_REFRESH = "ugc_feed_data_refresh";
    private static final String EVENT_KEY_IS_FIRST = "is_first";
    private static final String EVENT_KEY_REQUEST_WAY = "request_way";
    private static final String EVENT_KEY_COST_TIME = "cost_time";

    private static final String EVENT_KEY_MSG = "msg";

    private static final String UGC_FEED_IMAGE_FAIL_REASON = "ugc_feed_image_fail_reason";
    private static final String SUCCESS_RATE = "ugc_feed_image_success_rate";
    private static final String EVENT_KEY_TOTAL = "total";
    private static final String EVENT_KEY_SUCCESS = "success";
    private static final String EVENT_KEY_FAIL = "fail";
    private static final String EVENT_KEY_CANCEL = "cancel";

    private static final String EVENT_KEY_NETWORKS = "network";


    /**
     * Reports the time from PreloadSession.begin to the first matching image load. is_first is
     * always sent as "0", and request_way carries the trigger reason.
     */
    static void reportRefresh(long elapsedTime, String why) {
        Analytics.getInstance().logEvent(
                UGC_FEED_DATA_REFRESH,
                EVENT_KEY_CHANNEL, CHANNEL_LATEST,
                EVENT_KEY_IS_FIRST, "0",
                EVENT_KEY_REQUEST_WAY, why,
                EVENT_KEY_COST_TIME, String.valueOf(elapsedTime),
                EVENT_KEY_NETWORKS, NetStateChangeReceiver.currentNetworkType.toString()
        );
    }

    /**
     * msg is the failure cause text, or "" when ImageLoadStats had no cause to read.
     */
    static void reportImageFailReason(String msg) {
        Analytics.getInstance().logEvent(
                UGC_FEED_IMAGE_FAIL_REASON,
                EVENT_KEY_CHANNEL, CHANNEL_LATEST,
                EVENT_KEY_MSG, msg,
                EVENT_KEY_NETWORKS, NetStateChangeReceiver.currentNetworkType.toString()
        );
    }

    /**
     * Unlike the other events, the four counts are passed as ints rather than converted to
     * strings.
     */
    static void reportSuccessRate(int total, int success, int fail, int cancel) {
        Analytics.getInstance().logEvent(
                SUCCESS_RATE,
                EVENT_KEY_CHANNEL, CHANNEL_LATEST,
                EVENT_KEY_TOTAL, total,
                EVENT_KEY_SUCCESS, success,
                EVENT_KEY_FAIL, fail,
                EVENT_KEY_CANCEL, cancel,
                EVENT_KEY_NETWORKS, NetStateChangeReceiver.currentNetworkType.toString()
        );
    }

    /**
     * Sends request_state "trig". RequestTracker calls this when a request starts and keeps why
     * for the later result events.
     */
    static void reportTrigger(String why) {
        Analytics.getInstance().logEvent(
                UGC_VIDEO_REQUEST,
                EVENT_KEY_CHANNEL, CHANNEL_LATEST,
                EVENT_KEY_REQUEST_STATE, EVENT_KEY_REQUEST_TRIG,
                EVENT_KEY_REQUEST_WAY, why,
                EVENT_KEY_NETWORKS, NetStateChangeReceiver.currentNetworkType.toString()
        );
    }

    /**
     * why is the reason stored at the most recent start, so a failure is attributed to the latest
     * trigger.
     */
    static void reportRequestFailure(String why, String msg) {
        Analytics.getInstance().logEvent(
                UGC_VIDEO_REQUEST,
                EVENT_KEY_CHANNEL, CHANNEL_LATEST,
                EVENT_KEY_REQUEST_STATE, EVENT_KEY_REQUEST_ERROR,
                EVENT_KEY_MSG, msg,
                EVENT_KEY_REQUEST_WAY, why,
                EVENT_KEY_NETWORKS, NetStateChangeReceiver.currentNetworkType.toString()
        );
    }

    static void reportRequestSuccess(String why) {
        Analytics.getInstance().logEvent(
                UGC_VIDEO_REQUEST,
                EVENT_KEY_CHANNEL, CHANNEL_LATEST,
                EVENT_KEY_REQUEST_STATE, EVENT_KEY_REQUEST_SUC,
                EVENT_KEY_REQUEST_WAY, why,
                EVENT_KEY_NETWORKS, NetStateChangeReceiver.currentNetworkType.toString()
        );
    }
}
