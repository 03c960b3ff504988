/*
 * Opens a video file with MediaMetadataRetriever, reads its duration once at construction, and
 * keeps the retriever open so width, height and rotation can be read later; release closes it. An
 * empty path, a missing file or a failed read leaves the duration at 0.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.uc.vadda.util.log.Logger;

import java.io.File;

public class VideoDurationReader {
    private MediaMetadataRetriever retriever;
    private long duration = 0;

    public VideoDurationReader(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(file.getAbsolutePath());
                    String d = extractDurationString();
                    // Non-numeric duration text makes Long.valueOf throw; the catch logs it and
                    // duration stays 0.
                    duration = !TextUtils.isEmpty(d) ? Long.valueOf(d) : 0;
                } catch (Exception e) {
                    Logger.logTaggedWithThrowable(this, "error", e);
                }
            }
        }
    }

    public String extractDurationString() {
        // Returns null when no retriever was created, that is, for an empty path or a missing
        // file.
        return retriever == null ? null : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    public long getDuration() {
        return duration;
    }

    private int intMetadata(int key) {
        // The value is trimmed before parsing; having no retriever, no value or unparseable text
        // all give 0.
        String value = retriever == null ? null : retriever.extractMetadata(key);
        try {
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getWidth() {
        return intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    }

    public int getHeight() {
        return intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    /**
     * Clockwise degrees the video is shown turned by: 0, 90, 180 or 270.
     */
    public int getRotation() {
        return intMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
    }

    /**
     * Failures while releasing are swallowed.
     */
    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
