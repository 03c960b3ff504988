package com.uc.vadda.ui.ugc.garbeto;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.uc.vadda.util.log.Logger;

import java.io.File;

/**
 * Duration in milliseconds is read once at construction. An empty or missing path, a failing data
 * source or absent metadata leave it 0. Errors are logged, not thrown.
 */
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
                    duration = !TextUtils.isEmpty(d) ? Long.valueOf(d) : 0;
                } catch (Exception e) {
                    Logger.logTaggedWithThrowable(this, "error", e, new Object[0]);
                }
            }
        }
    }

    /**
     * Returns null when no retriever was created.
     */
    public String extractDurationString() {
        return retriever == null ? null : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    /**
     * The retriever stays open until this is called; exceptions while releasing are ignored.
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
