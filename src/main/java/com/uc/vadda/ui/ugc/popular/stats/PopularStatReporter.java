/*
 * Sends popular-feed monitoring events through the shared Analytics instance. Every event carries
 * channel "popular" and the network type read from NetStateChangeReceiver at the moment of
 * sending. Request events share the name "ugc_video_request" and differ by request_state: "trig",
 * "fail" or "suc". The feed-data events carry the caller's first-load flag as "1" or "0" and
 * cost_time as a decimal string.
 */
package com.uc.vadda.ui.ugc.popular.stats;

import com.uc.network.lib.NetStateChangeReceiver;
import com.uc.vadda.common.Analytics;

/**
 * 上传popular feed的监测数据
 */

class PopularStatReporter {


    /**
     * Sent for every request start, before its result is known, so the "trig" count can be
     * compared with the "suc" and "fail" counts.
     */
    static void reportRequestTrigger(String requestWay) {
        Analytics.getInstance().logEvent("ugc_video_request",
                "channel", "popular",
                "request_state", "trig",
                "request_way", requestWay,
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }


    static void reportRequestFail(String requestWay, String msg) {
        Analytics.getInstance().logEvent("ugc_video_request",
                "channel", "popular",
                "request_state", "fail",
                "msg",msg,
                "request_way",requestWay,
                "network", NetStateChangeReceiver.currentNetworkType.toString());

    }


    /**
     * One batch from PopularFailTracker, where total is the sum of success, fail and cancel.
     */
    static void reportImageSuccessRate(int total, int success, int fail, int cancel) {
        Analytics.getInstance().logEvent("ugc_feed_image_success_rate",
                "channel", "popular",
                "total", total,
                "success", success,
                "fail", fail,
                "cancel", cancel,
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }


    /**
     * msg is the failure cause's message, or empty when no cause was given.
     */
    static void reportImageFailReason(String msg) {
        Analytics.getInstance().logEvent("ugc_feed_image_fail_reason",
                "channel", "popular",
                "msg", msg,
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }


    /**
     * Sent when the feed data arrives; cost_time is clamped by the caller to 0 when below 0 or
     * above 30000 ms.
     */
    static void reportFeedDataRequest(long cost_time, boolean is_first, String request_way) {
        Analytics.getInstance().logEvent("ugc_feed_data_request",
                "channel", "popular",
                "is_first", is_first ? "1" : "0",
                "request_way", request_way,
                "cost_time", String.valueOf(cost_time),
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }

    static void reportRequestSuccess(String requestWay) {
        Analytics.getInstance().logEvent("ugc_video_request",
                "channel", "popular",
                "request_state", "suc",
                "request_way", requestWay,
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }


    /**
     * Sent once per cycle when an image of a just-loaded item succeeds; is_first is 1 only for the
     * first cycle after the feed is displayed.
     */
    static void reportFeedDataRefresh(long cost_time, boolean is_first, String request_way) {
        Analytics.getInstance().logEvent("ugc_feed_data_refresh",
                "channel", "popular",
                "is_first", is_first ? "1" : "0",
                "request_way", request_way,
                "cost_time", String.valueOf(cost_time),
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }
}
