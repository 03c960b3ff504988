/*
 * Static wrappers around android.util.Log, gated by one public switch.
 */
package com.lanreza.rainbow.util;

import android.util.Log;

/**
 * Log output of the upload library; debug and info lines only when debug is on.
 */
public class Logger {
    /**
     * Global switch; setting it to true turns on log, debug and info output.
     */
    public static boolean debug = false;

    public static void log(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        if (debug) Log.i(tag, msg);
    }

    /**
     * Errors bypass the switch and are always written.
     */
    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
