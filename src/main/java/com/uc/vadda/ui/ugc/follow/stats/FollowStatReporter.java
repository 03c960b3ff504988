/*
 * Sends follow-feed monitoring events through the shared Analytics instance. Every event carries
 * channel "follow" and the network type read from NetStateChangeReceiver at the moment of sending.
 * is_first is fixed at "0" in both feed-data events, because this channel keeps no first-load
 * flag. Counts are sent as ints, while cost_time is sent as a decimal string.
 */
package com.uc.vadda.ui.ugc.follow.stats;

import com.uc.network.lib.NetStateChangeReceiver;
import com.uc.vadda.common.Analytics;

/**
 * 关注列表上传数据
 *
 */

class FollowStatReporter {

    /**
     * Sent once per cycle when an image of a just-loaded item succeeds, so cost_time runs from the
     * request start to that image, clamped by the caller.
     */
    static void reportFeedDataRefresh(long costTime, String requestWay) {
        Analytics.getInstance().logEvent("ugc_feed_data_refresh",
                "channel", "follow",
                "is_first", "0",
                "request_way", requestWay,
                "cost_time", String.valueOf(costTime),
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }

    /**
     * Sent when the feed data arrives; cost_time covers only the time from the request start to
     * the data.
     */
    static void reportFeedDataRequest(long costTime, String requestWay) {
        Analytics.getInstance().logEvent("ugc_feed_data_request",
                "channel", "follow",
                "is_first", "0",
                "request_way", requestWay,
                "cost_time", String.valueOf(costTime),
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }

    /**
     * One batch from FollowFailTracker. Here total counts image starts, and the batch is sent only
     * after all of them have completed.
     */
    static void reportImageSuccessRate(int total, int success, int fail, int cancel) {
        Analytics.getInstance().logEvent("ugc_feed_image_success_rate",
                "channel", "follow",
                "total", total,
                "success", success,
                "fail", fail,
                "cancel", cancel,
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }


    /**
     * msg is the failure cause's message; it is empty when no cause was given.
     */
    static void reportImageFailReason(String msg) {
        Analytics.getInstance().logEvent("ugc_feed_image_fail_reason",
                "channel", "follow",
                "msg", msg,
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }


    /**
     * request_state "fail" plus the caller's message, tagged with the most recently started way.
     */
    static void reportRequestFail(String requestWay, String msg) {
        Analytics.getInstance().logEvent("ugc_video_request",
                "channel", "follow",
                "request_state", "fail",
                "msg", msg,
                "request_way", requestWay,
                "network", NetStateChangeReceiver.currentNetworkType.toString());

    }

    /**
     * Same event name as the failure report, told apart by request_state "suc".
     */
    static void reportRequestSuccess(String requestWay) {
        Analytics.getInstance().logEvent("ugc_video_request",
                "channel", "follow",
                "request_state", "suc",
                "request_way", requestWay,
                "network", NetStateChangeReceiver.currentNetworkType.toString());
    }

}
