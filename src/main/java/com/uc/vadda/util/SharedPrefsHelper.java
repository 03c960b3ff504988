/*
 * Static typed getters and setters over the default SharedPreferences of the application context
 * from AppGlobals. Each call looks up the preferences again, and each write is its own apply().
 */
package com.uc.vadda.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.uc.vadda.common.AppGlobals;

/**
 * The app's default SharedPreferences, read and written by key.
 */
public class SharedPrefsHelper {

    private static SharedPreferences prefs() {
        // Fetched on every call, so AppGlobals must already hold a context.
        return PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext());
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    /**
     * getLong and getFloat take no default and return 0 for a missing key.
     */
    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static float getFloat(String key) {
        return prefs().getFloat(key, 0f);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply() updates memory at once and writes to disk in the background; a read right after
        // sees the new value.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
