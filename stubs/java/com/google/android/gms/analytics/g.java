// Stand-in for Google Analytics' tracker (obfuscated com.google.android.gms.analytics.g, Tracker).
// It keeps the app fields that the code sets (b: app id, a: app name, c: app version) and writes
// each hit, with those fields, to the log; c(boolean), exception reporting, has nothing to report to.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class g {

    private final Map<String, String> fields = new HashMap<String, String>();

    public void b(String appId) {
        fields.put("aid", appId);
    }

    public void a(String appName) {
        fields.put("an", appName);
    }

    public void c(String appVersion) {
        fields.put("av", appVersion);
    }

    public void c(boolean enableExceptionReporting) {
    }

    public void a(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.i("Analytics", all.toString());
    }
}
