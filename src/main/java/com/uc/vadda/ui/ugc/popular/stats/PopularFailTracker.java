/*
 * Batches the popular feed's image-load outcomes into success-rate reports and reports every
 * failure reason at once. A URL counts only if onImageStart put it in the pending set. Its first
 * success, failure or cancel removes it and adds one to total and to its own counter. As soon as
 * total reaches 10, the batch is reported and zeroed. Here total counts completions, not starts,
 * and URLs still pending do not hold a report back.
 */
package com.uc.vadda.ui.ugc.popular.stats;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.HashSet;

/**
 *  recommend feed 图片请求失败监听
 * Threading: Do not access from multi threads!
 */

class PopularFailTracker {

    private static int total = 0;
    private static int success = 0;
    private static int fail = 0;
    private static int cancel = 0;
    private static HashSet<String> pendingUrls = new HashSet<>();

    /**
     * Adding a URL that is already pending changes nothing, so two starts of one URL give one
     * counted outcome.
     */
    static void addPending(String url) {
        pendingUrls.add(url);
    }

    static void markSuccess(String url) {
        if (!pendingUrls.contains(url)) {
            return;
        }
        success++;
        total++;
        pendingUrls.remove(url);
        reportIfReady();
    }

    static void markFail(String url, FailReason reason) {
        // Unknown or already completed URLs are not counted, but their failure reason below is
        // still reported.
        if (pendingUrls.contains(url)) {
            fail++;
            total++;
            pendingUrls.remove(url);
            reportIfReady();
        }
        String msg = "";
        if (reason != null && reason.getCause() != null) {
            msg = reason.getCause().getMessage();
        }
        PopularStatReporter.reportImageFailReason(msg);
    }

    static void markCancel(String url) {
        if (!pendingUrls.contains(url)) {
            return;
        }
        cancel++;
        total++;
        pendingUrls.remove(url);
        reportIfReady();
    }

    private static void resetCounters() {
        total = 0;
        success = 0;
        fail = 0;
        cancel = 0;
    }

    /**
     * Example: 7 successes, 2 fails and 1 cancel report 10, 7, 2, 1 and start the next batch from
     * zero; pending URLs carry over into it.
     */
    private static void reportIfReady() {
        if (total >= 10) {
            PopularStatReporter.reportImageSuccessRate(total, success, fail, cancel);
            resetCounters();
        }
    }
}
