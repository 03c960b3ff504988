/*
 * Lazily creates a single process-wide HandlerThread on the first getInstance and queues runnables
 * onto its looper, so posted work runs one task at a time in posting order.
 */
package com.garbeto.media.render;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread for slow player calls (start, pause, release) off the GL thread.
 */
public class ThreadHelper {
    private static ThreadHelper instance;
    private final Handler handler;

    private ThreadHelper() {
        HandlerThread thread = new HandlerThread("lf-media-worker");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * synchronized so that concurrent first calls create only one thread.
     */
    public static synchronized ThreadHelper getInstance() {
        if (instance == null) {
            instance = new ThreadHelper();
        }
        return instance;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
