package com.uc.falcon.loader;

/**
 * Called in pairs around each decode in BitmapDecodeDispatcher.
 */
public class SectionTrace {
    // Trace hook around bitmap decoding; does nothing in this build.
    public static void beginSection() {
    }

    // Trace hook around bitmap decoding; does nothing in this build.
    public static void endSection() {
    }

}
