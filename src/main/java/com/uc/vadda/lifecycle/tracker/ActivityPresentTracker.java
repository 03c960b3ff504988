/*
 * Keeps a set of names marked present and, each time the app goes to the background, logs an
 * action_bg event with the backgrounded activity's class name and those names joined by "|". The
 * singleton is built lazily through Holder and registers its callback with ActivityLifecycle in
 * its constructor. Logging and removals both run on the main looper after one second.
 */
package com.uc.vadda.lifecycle.tracker;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.uc.vadda.common.Analytics;
import com.uc.vadda.manager.ActivityLifecycle;

import java.util.HashSet;
import java.util.Set;

public class ActivityPresentTracker {
    private Set<String> presentNames;

    private Handler handler;

    public static ActivityPresentTracker getInstance() {
        return Holder.instance;
    }

    private ActivityPresentTracker() {
        ActivityLifecycle.getInstance().registerCallback(new ActivityLifecycle.ActivityLifecycleCallback() {
            @Override
            public void onForeground(Activity activity) {

            }

            @Override
            public void onBackground(final Activity activity) {
                // The names are captured now, not when the log runs; a set holding A and B gives
                // "A|B|" with a trailing bar, in HashSet order.
                final StringBuilder presents = new StringBuilder();
                for (String name : presentNames) {
                    presents.append(name).append("|");
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Analytics.getInstance().logEvent("action_bg", "act", activity.getClass().getSimpleName(), "presents", presents.toString());
                    }
                }, 1000);
            }
        });

        presentNames = new HashSet<>();
        handler = new Handler(Looper.getMainLooper());
    }

    public void addPresent(String name) {
        presentNames.add(name);
    }

    public void removePresent(final String name) {
        // Removal lags one second, so a name removed just before backgrounding still appears in
        // the snapshot.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                presentNames.remove(name);
            }
        }, 1000);
    }

    private static class Holder {
        private static ActivityPresentTracker instance = new ActivityPresentTracker();
    }


}
