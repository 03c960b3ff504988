/*
 * Throttles sync wake-ups of PushService with one timestamp shared across the whole process.
 */
package com.uc.base.push.sync;

import android.content.Context;
import android.content.Intent;

import com.uc.base.push.PushService;

/**
 * Wakes PushService with source "sync", so its notice and trumpet polls run again. Without force
 * it does so at most once an hour.
 */
public class SyncManager {
    private static final long MIN_INTERVAL_MS = 60 * 60 * 1000L;
    /**
     * Static and zero at start, so the first call in a process always goes through.
     */
    private static long lastSync;

    public static void sync(Context context, boolean force) {
        long now = System.currentTimeMillis();
        // Example: a call 30 minutes after the last one is dropped unless force is set; a call 61
        // minutes later starts the service.
        if (!force && now - lastSync < MIN_INTERVAL_MS) {
            return;
        }
        // The time is stored before startService, so a forced call also restarts the hour.
        lastSync = now;
        context.startService(new Intent(context, PushService.class).putExtra("source", "sync"));
    }
}
