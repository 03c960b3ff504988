package com.garbeto.media.facade.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes cover images: the video frame at a time, with the cover overlays (text, stickers) drawn on
 * top, saved as a JPEG. Work runs on a worker thread, results come on the main thread.
 */
public class FrameUtils {
    public interface FrameCallback {
        void onFrameReady(Bitmap bitmap);

        void onFrameFailed();
    }

    public static void extractFrame(String videoFile, String imageFile, long milSeconds,
                                    FrameCallback callback) {
        extractFrame(videoFile, imageFile, milSeconds, null, null, false, callback);
    }

    /**
     * With revert the video plays backwards, so the frame shown at milSeconds is taken that long
     * before the end.
     */
    public static void extractFrame(final String videoFile, final String imageFile,
                                    final long milSeconds, final Bitmap cover, final Bitmap animBitmap,
                                    final boolean revert, final FrameCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = makeFrame(videoFile, imageFile, milSeconds, cover, animBitmap, revert);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (bitmap != null) {
                            callback.onFrameReady(bitmap);
                        } else {
                            callback.onFrameFailed();
                        }
                    }
                });
            }
        }, "lf-cover").start();
    }

    static Bitmap makeFrame(String videoFile, String imageFile, long milSeconds, Bitmap cover,
                            Bitmap animBitmap, boolean revert) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            retriever.setDataSource(videoFile);
            long timeMs = milSeconds;
            if (revert) {
                String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                timeMs = Math.max(0, (d == null ? 0 : Long.parseLong(d)) - milSeconds);
            }
            frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (frame == null) {
            return null;
        }
        Bitmap result = frame.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Rect all = new Rect(0, 0, result.getWidth(), result.getHeight());
        for (Bitmap layer : new Bitmap[]{animBitmap, cover}) {
            if (layer != null && !layer.isRecycled()) {
                canvas.drawBitmap(layer, null, all, null);
            }
        }
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return result;
    }
}
