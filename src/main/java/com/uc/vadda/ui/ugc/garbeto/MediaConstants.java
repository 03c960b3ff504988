/*
 * Shared media limits, sizes and folder names used by the video features; every field is public,
 * static and not final, so any code can change them at runtime.
 */
package com.uc.vadda.ui.ugc.garbeto;

public class MediaConstants {
    /**
     * 5 * 60 * 1000 = 300000 ms, or five minutes; the other durations here follow the same
     * millisecond form.
     */
    public static long VIDEO_MAX_DURATION = 5 * 60 * 1000;
    public static long VIDEO_MIN_DURATION = 3  * 1000;
    public static long RECORD_MAX_DURATION = 60 * 1000;
    public static long RECORD_MIN_DURATION = 3 * 1000;

    public static int PREVIEW_WIDTH = 360;
    public static int PREVIEW_HEIGHT = 640;

    public static int BITRATE_HIGH = 4000;
    /**
     * Milliseconds: the duet recorder's minimum and limit for a take when the source clip's length
     * is unknown.
     */
    public static int DUET_MIN_DURATION = 3000;
    public static int DUET_MAX_DURATION = 15000;

    public static int OUTPUT_WIDTH = 640;
    public static int OUTPUT_HEIGHT = 360;
    public static int OUTPUT_BITRATE = 4000;

    /**
     * 50 << 20 = 52,428,800, that is 50 × 1024 × 1024.
     */
    public static int MAX_FILE_SIZE = (50 << 20);

    public static String APP_DIR_NAME = "lfvideo";
    /**
     * These paths are built once when the class loads, so later changes to APP_DIR_NAME do not
     * reach them.
     */
    public static String VIDEO_DIR = "/" + APP_DIR_NAME + "/Video/";
    public static String AUDIO_DIR = "/" + APP_DIR_NAME + "/Audio/";
    public static String IMAGE_DIR = "/" + APP_DIR_NAME + "/Image/";
    public static String SAVE_DIR = "/" + APP_DIR_NAME + "/Save/";

}
