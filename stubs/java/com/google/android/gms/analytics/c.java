// Stand-in for Google Analytics' entry point (obfuscated com.google.android.gms.analytics.c,
// GoogleAnalytics), an analytics service that is not rebuilt: a(Context) gives the instance and
// a(xmlResId) a tracker; the trackers send their hits to the log only.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class c {

    private static c instance;

    private final Map<Integer, g> trackers = new HashMap<Integer, g>();

    public static synchronized c a(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    public synchronized g a(int configResId) {
        g tracker = trackers.get(configResId);
        if (tracker == null) {
            tracker = new g();
            trackers.put(configResId, tracker);
        }
        return tracker;
    }
}
