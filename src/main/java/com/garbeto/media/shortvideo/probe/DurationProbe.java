/*
 * Reads the metadata through MediaMetadataRetriever in the constructor and stores it in fields, so
 * the getters only return stored values. Each key is parsed as a whole number, and missing or
 * malformed values become 0. The frame rate is worked out from frame count and duration.
 */
package com.garbeto.media.shortvideo.probe;

import android.media.MediaMetadataRetriever;

/**
 * Reads a video file's duration, size, rotation and bitrate once, at construction.
 */
public class DurationProbe {
    private long durationMs;
    private int width;
    private int height;
    private int rotation;
    private int bitrate;
    private int frameRate;

    /**
     * With swapForRotation, width and height come back as shown, i.e. swapped for 90 / 270.
     */
    public DurationProbe(String path, boolean swapForRotation) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            durationMs = parse(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
            width = (int) parse(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            height = (int) parse(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            rotation = (int) parse(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            bitrate = (int) parse(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
            long frames = parse(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            // Frames per second, rounded: 300 frames over 10000 ms gives round(30.0) = 30. An
            // unknown duration gives 0 rather than dividing by zero.
            frameRate = durationMs > 0 ? (int) Math.round(frames * 1000.0 / durationMs) : 0;
            if (swapForRotation && (rotation == 90 || rotation == 270)) {
                int w = width;
                width = height;
                height = w;
            }
        } catch (RuntimeException e) {
            // Only duration is reset here; the other fields keep whatever was parsed before the
            // failure.
            durationMs = 0;
        } finally {
            try {
                // Release runs whether or not reading succeeded, and its own failure is swallowed
                // so the constructor doesn't throw from here.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static long parse(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        try {
            // Trimming lets padded values parse. A missing key or a non-integer such as "29.97"
            // gives 0.
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getDuration() {
        return durationMs;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public long getDurationUs() {
        // Milliseconds to microseconds: 15000 ms gives 15000000 us.
        return durationMs * 1000L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Frames per second over the whole video, rounded; 0 when unknown.
     */
    public int getFrameRate() {
        return frameRate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
