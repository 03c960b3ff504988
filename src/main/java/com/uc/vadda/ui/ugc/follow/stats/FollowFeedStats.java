/*
 * Public entry point for follow-feed monitoring. Every hook does nothing until enable() is called
 * or after disable(); otherwise it routes to the package trackers. Request hooks go to
 * FollowRequestTracker for success and fail events and to FollowImageTracker for refresh-cycle
 * timing. Image hooks go to FollowFailTracker for success-rate batches, and an image success also
 * lets FollowImageTracker close a cycle. The expected order for one cycle is onRequestStart, then
 * onDataLoaded, then onItemUrlResolved for the items, then onImageSuccess.
 */
package com.uc.vadda.ui.ugc.follow.stats;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.List;

/**
 * Follow Feed监测入口
 * <p>
 * Threading: Do not access from multi threads!
 */

public class FollowFeedStats {

    private static boolean enabled = false;

    /**
     * 启动follow feed监测
     */
    public static void enable() {
        enabled = true;
    }

    /**
     * 停止follow feed监测，同时清除所有未上传的监测信息
     */
    public static void disable() {
        enabled = false;
        // Only the refresh-cycle state is cleared here; FollowFailTracker's counters and pending
        // URLs, and FollowRequestTracker's way, are left as they are.
        FollowImageTracker.reset();
    }

    /**
     * 请求follow数据时调用
     * <p>
     *
     * @param way normal/pull
     */
    public static void onRequestStart(String way) {
        if (!enabled) {
            return;
        }
        // The way is stored for request events even when it is not "normal" or "pull"; in that
        // case the image tracker ignores the start.
        FollowImageTracker.startRequest(way);
        FollowRequestTracker.setRequestWay(way);
    }

    /**
     * 请求follow数据失败时调用
     * <p>
     *
     * @param msg 失败信息
     */
    public static void onRequestFail(String msg) {
        if (!enabled) {
            return;
        }
        FollowRequestTracker.reportRequestFail(msg);
    }

    /**
     * 请求follow数据成功时调用
     * <p>
     *
     */
    public static void onDataLoaded(String way, List<UgcVideo> data) {
        if (!enabled) {
            return;
        }
        // The success event uses the way stored by the last onRequestStart, not this method's
        // argument, and is sent before the cycle bookkeeping.
        FollowRequestTracker.reportRequestSuccess();
        FollowImageTracker.onItemsLoaded(way, data);
    }

    /**
     * 图片请求开始时调用
     *
     * @param url img url
     */
    public static void onImageStart(String url) {
        if (!enabled) {
            return;
        }
        FollowFailTracker.addPending(url);
    }

    /**
     * 图片请求成功时调用
     *
     * @param url img url
     */
    public static void onImageSuccess(String url) {
        if (!enabled) {
            return;
        }
        // The success-rate counters are updated first; then the image tracker checks whether this
        // URL belongs to an item of the current cycle.
        FollowFailTracker.markSuccess(url);
        FollowImageTracker.onItemImageSuccess(url);
    }

    /**
     * 图片请求失败时调用
     *
     * @param reason see {@link FailReason}
     */
    public static void onImageFail(String url, FailReason reason) {
        if (!enabled) {
            return;
        }
        // Failures and cancels never end a refresh cycle; only a matching success does.
        FollowFailTracker.markFail(url, reason);

    }

    /**
     * 图片请求取消时调用
     *
     * @param url img url
     */
    public static void onImageCancel(String url) {
        if (!enabled) {
            return;
        }
        FollowFailTracker.markCancel(url);
    }

    /**
     * feed展示时调用
     */
    public static void onFeedDisplayed() {
        if (!enabled) {
            return;
        }
        // Ends any open cycle without reporting, so later image successes are ignored until the
        // next onRequestStart.
        FollowImageTracker.onRefresh();
    }

    public static void onItemUrlResolved(String id, String url) {
        if (!enabled) {
            return;
        }
        FollowImageTracker.onItemUrlSet(id, url);
    }
}
