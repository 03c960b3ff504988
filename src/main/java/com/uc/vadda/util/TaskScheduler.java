/*
 * Runs Runnables in order on one background thread named ScheduledTask, shared across the process
 * through a lazily created singleton. removeTask cancels only pending posts of the same Runnable
 * instance.
 */
package com.uc.vadda.util;

import android.os.Handler;
import android.os.HandlerThread;

public class TaskScheduler {

    private static TaskScheduler instance = null;
    private HandlerThread handlerThread;
    private Handler handler;

    private TaskScheduler() {
        handlerThread = new HandlerThread("ScheduledTask");
        handlerThread.start();
        // getLooper blocks until the started thread has prepared its looper, so the Handler runs
        // work on that thread, not on the caller's.
        handler = new Handler(handlerThread.getLooper());
    }

    public static TaskScheduler getInstance() {
        if (null == instance) {
            synchronized (TaskScheduler.class) {
                if (null == instance) {
                    instance = new TaskScheduler();
                }
            }
        }
        return instance;
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    public void removeTask(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
