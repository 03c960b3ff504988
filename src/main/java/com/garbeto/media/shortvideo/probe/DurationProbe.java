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
            if (swapForRotation && (rotation == 90 || rotation == 270)) {
                int w = width;
                width = height;
                height = w;
            }
        } catch (RuntimeException e) {
            durationMs = 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static long parse(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        try {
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

    public int getBitrate() {
        return bitrate;
    }
}
