/*
 * Counts started activities in one process-wide instance and turns the count's edges into
 * app-level foreground and background events for the registered callbacks. The count only moves
 * while this instance receives the Application's lifecycle calls; the other lifecycle methods do
 * nothing.
 */
package com.uc.vadda.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities and tells its callbacks when one starts or stops, and when the app
 * comes to the foreground (first started activity) or goes to the background (last one stopped).
 */
public class ActivityLifecycle implements Application.ActivityLifecycleCallbacks {

    public interface ActivityLifecycleCallback {
        default void onActivityStarted(Activity activity) {
        }

        default void onActivityStopped(Activity activity) {
        }

        default void onForeground(Activity activity) {
        }

        default void onBackground(Activity activity) {
        }
    }

    private static final ActivityLifecycle instance = new ActivityLifecycle();
    /**
     * Copy-on-write, so a callback may be added while an event is being dispatched; a loop already
     * running keeps iterating its old snapshot.
     */
    private final List<ActivityLifecycleCallback> callbacks = new CopyOnWriteArrayList<ActivityLifecycleCallback>();
    private int startedCount;

    public static ActivityLifecycle getInstance() {
        return instance;
    }

    public void addCallback(ActivityLifecycleCallback callback) {
        // Null and already-present callbacks are ignored, so adding one twice never doubles its
        // events.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void registerCallback(ActivityLifecycleCallback callback) {
        addCallback(callback);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Incremented before the loop, so the app's first start sees 1 and each callback gets
        // onForeground and then onActivityStarted. Example: A starts (1, foreground), B starts
        // (2), A stops (1), B stops (0, background).
        startedCount++;
        for (ActivityLifecycleCallback callback : callbacks) {
            if (startedCount == 1) {
                callback.onForeground(activity);
            }
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero, so a stop without a matching start cannot drive the count negative.
        if (startedCount > 0) {
            startedCount--;
        }
        for (ActivityLifecycleCallback callback : callbacks) {
            callback.onActivityStopped(activity);
            // Here the order is reversed: each callback gets onActivityStopped first, then
            // onBackground once the last started activity has stopped.
            if (startedCount == 0) {
                callback.onBackground(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
