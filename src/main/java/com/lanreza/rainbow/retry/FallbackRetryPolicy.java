/*
 * Decides whether upload steps are retried. It counts attempts per key in one map, checks the
 * network before anything else, and blocks the calling thread for delayMs before it allows a
 * retry.
 */
package com.lanreza.rainbow.retry;

import android.os.SystemClock;

import com.lanreza.rainbow.UploadConfig;
import com.lanreza.rainbow.service.ConnectChangedReceiver;
import com.lanreza.rainbow.upload.UploadException;
import com.lanreza.rainbow.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Grants each step (key) MAX_RETRIES retries, one second apart. Without a network, as the
 * UploadConfig checker tells, nothing is retried: the task fails and ConnectChangedReceiver
 * restarts it when a network comes back. The checker may find none while the receiver still holds
 * the network the task ran on (Wi-Fi up, the server down): the receiver then counts as offline, so
 * the next broadcast of a connected network is a change and restarts the task.
 */
public class FallbackRetryPolicy implements RetryPolicy {
    public static final int MAX_RETRIES = 3;
    static long delayMs = 1000L;
    /**
     * Entries are never removed, so once a key reaches MAX_RETRIES it gets false for as long as
     * this object lives.
     */
    private final Map<String, Integer> counts = new HashMap<>();

    @Override
    public synchronized boolean shouldRetry(String key, UploadException error) {
        // The network test comes first, so failures while offline use up none of a key's retries.
        if (!UploadConfig.getInstance().getChecker().check()) {
            Logger.error("UploadRetry", key + " no network, code " + (error == null ? 0 : error.getCode()));
            ConnectChangedReceiver.lastNetworkType = -1;
            return false;
        }
        Integer times = counts.get(key);
        int n = times == null ? 0 : times;
        // Example: the first three calls for one key store 1, 2 and 3 and return true; the fourth
        // finds 3 and returns false without sleeping.
        if (n >= MAX_RETRIES) {
            return false;
        }
        counts.put(key, n + 1);
        Logger.debug("UploadRetry", key + " retry " + (n + 1) + " of " + MAX_RETRIES);
        SystemClock.sleep(delayMs);
        return true;
    }
}
