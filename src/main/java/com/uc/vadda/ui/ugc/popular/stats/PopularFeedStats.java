/*
 * Public entry point for popular-feed monitoring. Every hook does nothing until enable() is called
 * or after disable(); otherwise it routes to the package trackers. Request hooks go to
 * PopularRequestTracker, which also logs a trigger event, and to PopularImageTracker for refresh
 * timing with a first-load flag. Image hooks go to PopularFailTracker for success-rate batches,
 * and an image success can also close a refresh cycle. The expected order for one cycle is
 * onFeedDisplayed or a previous cycle, then onRequestStart, onDataLoaded, onItemUrlResolved and
 * onImageSuccess.
 */
package com.uc.vadda.ui.ugc.popular.stats;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.List;

/**
 * Recommend Feed监测入口
 * <p>
 * Threading: Do not access from multi threads!
 */

public class PopularFeedStats {

    private static boolean enabled = false;

    /**
     * 启动recommend feed监测
     */
    public static void enable() {
        enabled = true;
    }

    /**
     * 停止recommend feed监测，同时清除所有未上传的监测信息
     */
    public static void disable() {
        enabled = false;
        // reset() also clears the first-load flag, so later cycles report is_first 0 until the
        // feed is displayed again. Fail-tracker counters are kept.
        PopularImageTracker.reset();
    }

    /**
     * 请求recommend数据时调用
     * <p>
     *
     * @param way normal/pull
     */
    public static void onRequestStart(String way) {
        if (!enabled) {
            return;
        }
        PopularImageTracker.startRequest(way);
        // This call also sends a "trig" request event, so every start is logged, even for ways the
        // image tracker ignores.
        PopularRequestTracker.setRequestWay(way);
    }

    /**
     * 请求recommend数据失败时调用
     * <p>
     *
     * @param msg 失败信息
     */
    public static void onRequestFail(String msg) {
        if (!enabled) {
            return;
        }
        PopularRequestTracker.reportRequestFail(msg);
    }

    /**
     * 请求recommend数据成功时调用
     * <p>
     *
     */
    public static void onDataLoaded(String way, List<UgcVideo> data) {
        if (!enabled) {
            return;
        }
        // The success event uses the way stored at the last onRequestStart; the argument is used
        // only for the cycle check.
        PopularRequestTracker.reportRequestSuccess();
        PopularImageTracker.onItemsLoaded(way, data);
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
        PopularFailTracker.addPending(url);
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
        // Counters first; then the image tracker checks whether this URL belongs to the current
        // cycle.
        PopularFailTracker.markSuccess(url);
        PopularImageTracker.onItemImageSuccess(url);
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
        // A failure never ends a refresh cycle; the tracker only counts it and reports its reason.
        PopularFailTracker.markFail(url, reason);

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
        PopularFailTracker.markCancel(url);
    }

    /**
     * feed展示时调用
     */
    public static void onFeedDisplayed() {
        if (!enabled) {
            return;
        }
        // Ends any open cycle without a report and sets the first-load flag, so the next cycle is
        // reported with is_first 1.
        PopularImageTracker.onRefresh();
    }

    public static void onItemUrlResolved(String id, String url) {
        if (!enabled) {
            return;
        }
        PopularImageTracker.onItemUrlSet(id, url);
    }
}
