/*
 * Counts preload image requests, successes, failures and cancels in shared static state and sends
 * them as one success-rate batch through PreloadReporter. The check runs at the start of
 * recordRequest. So a batch goes out only when a new request arrives after at least 10 requests
 * and no URL is still pending.
 */
package com.uc.vadda.ui.ugc.latest.preload;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.HashSet;

/**
 * 预加载图片加载统计
 */
public class ImageLoadStats {
    private static int total = 0;
    private static int success = 0;
    private static int fail = 0;
    private static int cancel = 0;
    /**
     * Requested URLs not yet finished. Being a set, a URL requested twice adds 2 to total, but a
     * single success removes it.
     */
    private static HashSet<String> pendingUrls = new HashSet();


    /**
     * 当已请求的图片个数达到10个且所有的任务都完成时，
     * 上报此次结果并重置计数
     * 
     * 然后记录本次请求的图片
     * 
     * @param url 图片路径
     */
    static void recordRequest(String url) {
        // Example: ten requests all finish. The eleventh call reports total 10, resets the
        // counters, then counts itself, so total becomes 1. pendingUrls needs no reset because it
        // is empty whenever this branch runs.
        if (shouldReport()) {
            reportCounters();
            resetCounters();
        }

        total++;
        pendingUrls.add(url);
    }

    /**
     * 记录下载成功的图片路径
     * 
     * @param url 图片路径
     */
    static void recordSuccess(String url) {
        success++;
        pendingUrls.remove(url);
    }

    /**
     * 记录下载失败的图片路径。
     * 
     * 同时上报失败的原因
     * 
     * @param url 图片路径
     * @param failReason 失败原因
     */
    static void recordFailure(String url, FailReason failReason) {
        fail++;
        pendingUrls.remove(url);

        // Sends the cause's message, or "" when the reason or its cause is null.
        PreloadReporter.reportImageFailReason(failReason != null && failReason.getCause() != null ?
                failReason.getCause().getMessage() : "");
    }

    /**
     * 记录取消的图片路径
     * 
     * @param url 图片路径
     */
    static void recordCancel(String url) {
        cancel++;
        pendingUrls.remove(url);
    }


    /**
     * 仅当请求的图片个数达到10个并且无pending图片时，才进行上报操作
     */
    private static boolean shouldReport() {
        return total >= 10 && pendingUrls.isEmpty();
    }

    private static void resetCounters() {
        total = 0;
        success = 0;
        fail = 0;
        cancel = 0;
    }

    private static void reportCounters() {
        PreloadReporter.reportSuccessRate(total, success, fail, cancel);
    }
}
