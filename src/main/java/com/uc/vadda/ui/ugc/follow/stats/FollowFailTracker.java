/*
 * Batches the follow feed's image-load outcomes into success-rate reports and reports each failure
 * reason immediately. Each start adds one to total and puts the URL in a pending set; each
 * completion removes the URL and adds one to its own counter. A batch is sent only when the next
 * image starts, at least 10 starts have been counted and no URL is still pending; that new start
 * then opens a fresh batch.
 */
package com.uc.vadda.ui.ugc.follow.stats;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.HashSet;

/**
 * 图片请求失败监听
 * Threading: Do not access from multi threads!
 */

class FollowFailTracker {

    private static int total = 0;
    private static int success = 0;
    private static int fail = 0;
    private static int cancel = 0;
    private static HashSet<String> pendingUrls = new HashSet<>();

    /**
     * Example: after 10 starts that all completed, the 11th call reports total 10, resets the
     * counters and leaves total at 1. Since pendingUrls is a set, starting one URL twice counts 2
     * in total but leaves a single pending entry.
     */
    static void addPending(String url) {
        if (isReportReady()) {
            reportCounters();
            resetCounters();
        }
        total++;
        pendingUrls.add(url);
    }

    static void markSuccess(String url) {
        success++;
        pendingUrls.remove(url);
    }

    /**
     * The counter is bumped even if the URL was never pending. msg stays empty when there is no
     * cause, and is the cause's message otherwise.
     */
    static void markFail(String url, FailReason reason) {
        fail++;
        pendingUrls.remove(url);
        String msg = "";
        if (reason != null && reason.getCause() != null) {
            msg = reason.getCause().getMessage();
        }
        FollowStatReporter.reportImageFailReason(msg);
    }

    static void markCancel(String url) {
        cancel++;
        pendingUrls.remove(url);
    }


    private static boolean isReportReady() {
        return total >= 10 && pendingUrls.isEmpty();
    }

    private static void resetCounters() {
        total = 0;
        success = 0;
        fail = 0;
        cancel = 0;
    }

    private static void reportCounters() {
        FollowStatReporter.reportImageSuccessRate(total, success, fail, cancel);
    }
}
