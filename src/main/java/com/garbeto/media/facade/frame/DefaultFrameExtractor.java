/*
 * Set the source, listener and count, then call start. A new thread reads the duration, fetches
 * the nearest key frame at each computed time and posts every bitmap to the main looper. release
 * sets a volatile flag that stops the loop before the next frame, suppresses posts still queued,
 * and drops the listener. The worker releases the retriever whether extraction succeeds or throws.
 */
package com.garbeto.media.facade.frame;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

/**
 * Takes count frames spread evenly over the video (the first at 0, the last before the end) on a
 * worker thread, and hands each to the listener on the main thread, then reports the end.
 */
public class DefaultFrameExtractor implements FrameExtractor {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String dataSource;
    private FrameListener listener;
    /**
     * The count is at least 1: it defaults to 1 and setFrameCount clamps to it.
     */
    private int count = 1;
    private volatile boolean released;
    private Thread thread;

    @Override
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void setFrameListener(FrameListener listener) {
        this.listener = listener;
    }

    @Override
    public void setFrameCount(int count) {
        // Zero or a negative count becomes one frame, taken at time 0.
        this.count = Math.max(1, count);
    }

    /**
     * Frame times in microseconds for a video of durationMs: index * duration / count.
     */
    static long[] frameTimes(long durationMs, int count) {
        long[] times = new long[count];
        for (int i = 0; i < count; i++) {
            // Times are in microseconds. For 10000 ms and count 4 they are 0, 2500000, 5000000 and
            // 7500000, so the last frame falls before the end. A duration of 0 puts every frame at
            // 0.
            times[i] = durationMs * 1000L * i / count;
        }
        return times;
    }

    @Override
    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                extract();
            }
        }, "lf-frame-extract");
        thread.start();
    }

    private void extract() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(dataSource);
            String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration becomes 0. A non-numeric one throws NumberFormatException, which
            // the catch below turns into no frames.
            long durationMs = d == null ? 0 : Long.parseLong(d);
            long[] times = frameTimes(durationMs, count);
            for (int i = 0; i < times.length && !released; i++) {
                // OPTION_CLOSEST_SYNC gives the nearest key frame, which may lie away from
                // times[i]. The bitmap can be null and is passed on as is.
                final Bitmap frame = retriever.getFrameAtTime(times[i], MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                final long time = times[i];
                final int index = i;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // released is checked again on the main thread because release may come
                        // after the post was queued.
                        if (!released && listener != null) {
                            listener.onFrameExtracted(frame, time, index);
                        }
                    }
                });
            }
        } catch (RuntimeException e) {
            // An unreadable file yields no frames; the end is still reported.
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // The main looper runs posts in order, so onFinished arrives after every frame posted
        // above, even after a failure.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!released && listener != null) {
                    listener.onFinished();
                }
            }
        });
    }

    @Override
    public void release() {
        // The worker is not interrupted: a fetch already under way finishes, and the flag stops
        // the loop after it.
        released = true;
        listener = null;
    }
}
