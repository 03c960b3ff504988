/*
 * Wraps android.util.Log. Warnings and errors are always written, while log, i and w only forward
 * to debug, info and warn.
 */
package com.garbeto.media.utils;

import android.util.Log;

/**
 * Log output of the media library; debug and info lines show only in debug mode (LogUtil).
 */
public class Logger {
    /**
     * Starts false, so debug and info lines are dropped until LogUtil turns the flag on.
     */
    static boolean debug;

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
