/*
 * Times one follow-feed refresh cycle in static state. startRequest arms the cycle for "normal" or
 * "pull". onItemsLoaded reports request latency and records the loaded item ids, and onItemUrlSet
 * attaches image URLs to those ids. The first onItemImageSuccess whose URL matches a recorded item
 * reports refresh latency and disarms the cycle. Latencies below 0 or above 30000 ms are sent as
 * 0.
 */
package com.uc.vadda.ui.ugc.follow.stats;

import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * follow feed 刷新次数监测
 * Threading: Do not access from multi threads!;
 */

class FollowImageTracker {

    //是否在请求监听中
    private static boolean active = false;
    //请求开始时间
    private static long startTime = 0;

    private static String requestWay = "";

    //<featured_item_id, featured_item_image_url> 用于记录一次刷新流程
    private static HashMap<String, String> itemUrls = new HashMap<>();
    /**
     * Only these two ways start a cycle; a start with any other way leaves the previous state
     * untouched.
     */
    private static HashSet<String> requestWays = new HashSet<>(2);

    static {
        requestWays.add("normal");
        requestWays.add("pull");
    }

    /**
     * feed真的刷新了，清空之前的item缓存
     */
    static void onRefresh() {
        reset();
    }


    /**
     * 请求开始，触发监听
     *  @param way normal/pull
     */
    static void startRequest(String way) {
        if (!requestWays.contains(way)) {
            return;
        }
        active = true;
        startTime = System.currentTimeMillis();
        requestWay = way;
        itemUrls.clear();
    }

    /**
     * 请求成功时调用
     *
     * @param data 包含所有item
     */
    static void onItemsLoaded(String way, List<UgcVideo> data) {
        // The way has to match the one that armed the cycle, so a response for a different kind of
        // request is not timed.
        if (!active || !requestWay.equals(way)) {
            return;
        }
        // Example: a start at 1000 ms and data at 2500 ms give 1500; a clock that stepped back, or
        // a 45000 ms wait, sends 0. The cycle stays active so the image step can still report.
        long costTime = System.currentTimeMillis() - startTime;
        //上传一次刷新流程
        FollowStatReporter.reportFeedDataRequest(costTime < 0 || costTime > 30000 ? 0 : costTime, requestWay);

        //记录本次刷新的item
        for (UgcVideo video : data) {
            // Each id starts with an empty URL placeholder, and duplicate ids collapse into one
            // entry.
            itemUrls.put(video.getId(), "");
        }
    }

    static void onItemUrlSet(String id, String url) {
        if (!active) {
            return;
        }
        // Ids not loaded in this cycle are ignored, so URLs for older items cannot close the
        // cycle.
        if (!itemUrls.containsKey(id)) {
            return;
        }
        itemUrls.put(id, url);
    }

    static void onItemImageSuccess(String url) {
        if (!active) {
            return;
        }
        // With no recorded items, the cycle ends here without a report.
        if (itemUrls.isEmpty()) {
            reset();
        }
        if (itemUrls.containsValue(url)) {
            long costTime = System.currentTimeMillis() - startTime;
            //上传一次有效刷新流程
            FollowStatReporter.reportFeedDataRefresh(costTime < 0 || costTime > 30000 ? 0 : costTime, requestWay);
            reset();
        }
    }

    /**
     * Clears every field; with active false, later hooks do nothing until startRequest arms a new
     * cycle.
     */
    static void reset() {
        active = false;
        requestWay = "";
        startTime = 0;
        itemUrls.clear();
    }
}
