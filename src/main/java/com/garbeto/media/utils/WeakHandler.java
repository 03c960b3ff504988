/*
 * Handler that posts to the creating thread's looper, or to the main looper when that thread has
 * none.
 */
package com.garbeto.media.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the given looper (the calling thread's by default); owners clear it with
 * removeCallbacksAndMessages(null) when they go away.
 */
public class WeakHandler extends Handler {
    public WeakHandler() {
        super(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public WeakHandler(Looper looper) {
        super(looper);
    }
}
