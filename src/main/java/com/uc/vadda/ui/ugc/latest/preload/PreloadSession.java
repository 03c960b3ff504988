/*
 * Times one preload, from begin until the first loaded image whose path was recorded for a
 * returned item, then reports that time once through PreloadReporter.reportRefresh. Calls must go
 * begin, registerItems, recordPath, then finish. Each call is ignored while the session is
 * inactive, and finish or abort ends the session.
 */
package com.uc.vadda.ui.ugc.latest.preload;

import com.uc.vadda.ui.ugc.UgcVideo;

import java.util.HashMap;
import java.util.List;

/**
 * 预加载Session
 * 
 * 统计单次预加载从开始到其中某个条目的图片下载完成所用的时间
 */
class PreloadSession {
    private static boolean active = false;

    private static long startTime = 0;

    private static String requestWay = "";

    /**
     * Maps item id to image path. "" means the id is registered but no path has been recorded yet.
     */
    private static HashMap<String, String> pendingImages = new HashMap();


    /**
     * 预加载开始，初始化一系列参数
     * 
     * @param why 触发原因
     */
    static void begin(String why) {
        active = true;
        startTime = System.currentTimeMillis();
        requestWay = why;
        pendingImages.clear();
    }

    /**
     * 加入待统计的条目
     * 
     * @param items 请求返回的条目
     */
    static void registerItems(List<UgcVideo> items) {
        if (active == false) return;

        for (UgcVideo item : items) {
            pendingImages.put(item.getId(), "");
        }
    }

    /**
     * 记录条目对应的图片路径
     * 
     * @param id 条目id
     * @param path 图片路径
     */
    static void recordPath(String id, String path) {
        // Paths are kept only for ids registered since begin, so images of other items cannot end
        // the session.
        if (active == false || !pendingImages.containsKey(id)) return;

        pendingImages.put(id, path);
    }

    /**
     * 确认图片已经下载，上报耗时并结束本次统计
     * 
     * @param path 图片路径
     */
    static void finish(String path) {
        if (active == false || !pendingImages.containsValue(path)) return;

        // startTime is 0 only after clear, giving 0 here instead of a time counted from the epoch.
        long elapsedTime = (startTime == 0 ? 0 : (System.currentTimeMillis() - startTime));
        PreloadReporter.reportRefresh(elapsedTime, requestWay);
        clear();
    }

    /**
     * 当前预加载不再进行下去了（reset）
     */
    static void abort() {
        clear();
    }

    private static void clear() {
        active = false;
        requestWay = "";
        startTime = 0;
        pendingImages.clear();
    }
}
