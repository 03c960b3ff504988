/*
 * Static checks on the API level and one config flag that decide which media paths may be taken.
 */
package com.garbeto.media.capability;

import android.os.Build;

import com.garbeto.media.utils.Config;

/**
 * What this device's media stack can do.
 */
public class Capability {
    /**
     * MediaCodec with surfaces and MediaMuxer need API 18.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 18;
    }

    /**
     * Muxing copies the recorded video track unless a step flagged ("force-reencode" = "1") that
     * its samples can't be copied as they are.
     */
    public static boolean needsReencode() {
        // Comparing from the literal side means a null value reads as false rather than throwing.
        return "1".equals(Config.getInstance().get("force-reencode"));
    }

    /**
     * AAC decoders read the "is-adts" format key from API 16 on.
     */
    public static boolean supportsAdtsMix() {
        return Build.VERSION.SDK_INT >= 16;
    }
}
