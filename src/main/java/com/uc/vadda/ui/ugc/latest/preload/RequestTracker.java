package com.uc.vadda.ui.ugc.latest.preload;

/**
 * 预加载网络数据请求跟踪器。
 * 
 * 上报预加载网络请求的触发、失败和成功事件。
 */
class RequestTracker {
    /**
     * Holds the trigger reason passed to start. It is reused as request_way for the failure and
     * success events, and is "" before any start.
     */
    static private String requestWay = "";

    /**
     * 开始预加载请求
     * 
     * @param why 触发原因
     */
    static void startRequest(String why) {
        requestWay = why;
        PreloadReporter.reportTrigger(why);
    }

    /**
     * 预加载请求失败，上报失败原因
     * 
     * @param msg 失败原因
     */
    static void reportFailure(String msg) {
        PreloadReporter.reportRequestFailure(requestWay, msg);
    }

    /**
     * 预加载请求成功
     */
    static void reportSuccess() {
        PreloadReporter.reportRequestSuccess(requestWay);
    }
}
