/*
 * Public switch for the package-private flag that Logger checks.
 */
package com.garbeto.media.utils;

public class LogUtil {
    public static void setDebugMode(boolean debug) {
        Logger.debug = debug;
    }
}
