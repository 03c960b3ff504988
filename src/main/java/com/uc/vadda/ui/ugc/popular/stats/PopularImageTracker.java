/*
 * Times one popular-feed refresh cycle in static state and marks whether it is the first cycle
 * since the feed was displayed. startRequest arms the cycle for "normal" or "pull", and
 * onItemsLoaded reports request latency and records the loaded item ids. onItemUrlSet attaches
 * image URLs to those ids. The first onItemImageSuccess whose URL matches a recorded item reports
 * refresh latency and disarms the cycle. Latencies below 0 or above 30000 ms are sent as 0.
 * firstLoad is true at start and after onRefresh, and false after any reset.
 */
package com.uc.vadda.ui.ugc.popular.stats;

import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * recommend feed 刷新次数监测
 * Threading: Do not access from multi threads!;
 */

class PopularImageTracker {

    //是否在请求监听中
    private static boolean active = false;
    //请求开始时间
    private static long startTime = 0;
    //是否第一次加载
    private static boolean firstLoad = true;

    private static String requestWay = "";

    //<featured_item_id, featured_item_image_url> 用于记录一次刷新流程
    private static HashMap<String, String> itemUrls = new HashMap<>();
    /**
     * Only these two ways start a cycle; any other way leaves the previous state untouched.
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
        resetForFirstLoad();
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
        // A response whose way differs from the armed one is not timed.
        if (!active || !way.equals(requestWay)) {
            return;
        }
        // Example: 1000 ms to 2500 ms gives 1500, and 45000 ms gives 0; firstLoad is sent
        // unchanged, and the cycle stays active for the image step.
        long costTime = System.currentTimeMillis() - startTime;
        //上传一次刷新流程
        PopularStatReporter.reportFeedDataRequest(costTime < 0 || costTime > 30000 ? 0 : costTime, firstLoad, requestWay);

        //记录本次刷新的item
        for (UgcVideo video : data) {
            // Ids start with an empty URL placeholder, and duplicate ids collapse into one entry.
            itemUrls.put(video.getId(), "");
        }
    }

    static void onItemUrlSet(String id, String url) {
        if (!active) {
            return;
        }
        // Only ids loaded in this cycle accept a URL.
        if (!itemUrls.containsKey(id)) {
            return;
        }
        itemUrls.put(id, url);
    }

    static void onItemImageSuccess(String url) {
        if (!active) {
            return;
        }
        // With no items to wait for yet, this image is ignored and tracking stays active.
        if (itemUrls.isEmpty()) {
            return;
        }
        // Failures and cancels never reach this check, so only a successful image of a current
        // item closes the cycle.
        if (itemUrls.containsValue(url)) {
            long costTime = System.currentTimeMillis() - startTime;
            //上传一次有效刷新流程
            PopularStatReporter.reportFeedDataRefresh(costTime < 0 || costTime > 30000 ? 0 : costTime, firstLoad, requestWay);
            // reset turns firstLoad false, so only the first completed cycle after a display is
            // reported with is_first 1.
            reset();
        }
    }

    static void reset() {
        firstLoad = false;
        active = false;
        requestWay = "";
        startTime = 0;
        itemUrls.clear();
    }

    /**
     * reset must run first, because it clears firstLoad; setting the flag afterwards leaves it
     * true.
     */
    private static void resetForFirstLoad() {
        reset();
        firstLoad = true;
    }

}
