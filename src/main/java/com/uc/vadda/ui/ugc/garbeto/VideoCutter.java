/*
 * cut runs on the calling thread and sends one message per sample to the handler, so results
 * arrive on the handler's thread in index order. cancel may be called from another thread and
 * stops further frames and messages.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;

/**
 * Takes count thumbnails spread evenly from start to end (ms) of a video, scaled to the strip's
 * cell size, and posts each to the handler as what 0 with a FrameData, in order.
 */
public class VideoCutter {
    private final int width;
    private final int height;
    private final Handler handler;
    /**
     * Volatile, so a cancel from another thread is seen by the loop.
     */
    private volatile boolean cancelled;

    public VideoCutter(int width, int height, Handler handler) {
        this.width = width;
        this.height = height;
        this.handler = handler;
    }

    /**
     * outputDir is kept for callers that pass a scratch folder; frames stay in memory.
     */
    public void cut(String source, String outputDir, long start, long end, int count) {
        if (count <= 0 || end <= start) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source);
            // Integer step: 0..10000 with count 10 samples 0, 1000, ..., 9000, and end itself is
            // never sampled.
            long step = (end - start) / count;
            for (int i = 0; i < count && !cancelled; i++) {
                long timeMs = start + step * i;
                // The retriever takes microseconds and returns the sync frame closest to that
                // time, not the exact frame.
                Bitmap frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // A null frame is not scaled and is posted as is, with a null bitmap.
                if (frame != null && width > 0 && height > 0) {
                    frame = Bitmap.createScaledBitmap(frame, width, height, true);
                }
                if (!cancelled) {
                    handler.obtainMessage(0, new FrameData(frame, timeMs, i)).sendToTarget();
                }
            }
        } catch (RuntimeException e) {
            // An unreadable video gives an empty strip.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
