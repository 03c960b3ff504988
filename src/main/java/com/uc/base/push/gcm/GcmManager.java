/*
 * Eager singleton whose start only writes an info log line and registers nothing.
 */
package com.uc.base.push.gcm;

import android.util.Log;

/**
 * Cloud-messaging registration. Google's push service is not part of this build, so start()
 * registers nothing and push arrives over the TCP connection of PushService alone.
 */
public class GcmManager {
    private static final GcmManager INSTANCE = new GcmManager();

    public static GcmManager getInstance() {
        return INSTANCE;
    }

    /**
     * Safe to call any number of times; it changes no state.
     */
    public void start() {
        Log.i("GcmManager", "no cloud messaging service; push uses TCP");
    }
}
