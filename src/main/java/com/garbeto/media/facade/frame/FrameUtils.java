/*
 * Each extractFrame call starts a new thread that runs makeFrame and posts the result to the main
 * looper. A null result becomes onFrameFailed, and a bitmap becomes onFrameReady. makeFrame
 * fetches the nearest key frame and copies it into a mutable ARGB bitmap. It then applies the
 * lookup filter if given, stretches the cover over the whole frame, and writes a quality-90 JPEG
 * when a path is given.
 */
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
        // With no cover and no lookup, this gives the plain video frame.
        extractFrame(videoFile, imageFile, milSeconds, null, null, false, callback);
    }

    /**
     * The cover screen hands in its sticker layer (cover), its filter's lookup image (lookup)
     * and whether the layer spans the whole view (global, for duets), as CoverFrameView shows them.
     */
    public static void extractFrame(final String videoFile, final String imageFile,
                                    final long milSeconds, final Bitmap cover, final Bitmap lookup,
                                    final boolean global, final FrameCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = makeFrame(videoFile, imageFile, milSeconds, cover, lookup, global);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null callback the work still runs and the file is still written;
                        // only the report is skipped.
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
                            Bitmap lookup, boolean global) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            retriever.setDataSource(videoFile);
            // The time is converted from milliseconds to the microseconds the retriever expects;
            // 1500 ms becomes 1500000.
            frame = retriever.getFrameAtTime(milSeconds * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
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
        // Drawing and setPixels need a mutable bitmap, so the frame is copied with isMutable true
        // before it is changed.
        Bitmap result = frame.copy(Bitmap.Config.ARGB_8888, true);
        if (lookup != null && !lookup.isRecycled()) {
            applyLookup(result, lookup);
        }
        if (cover != null && !cover.isRecycled()) {
            // A null source rect takes the whole cover, and the destination is the whole frame, so
            // the cover is scaled to the frame's size.
            new Canvas(result).drawBitmap(cover, null, new Rect(0, 0, result.getWidth(), result.getHeight()), null);
        }
        if (imageFile == null) {
            // the upload's own cover checks take the frame without saving it
            return result;
        }
        // If writing fails the result is null, so the callback gets onFrameFailed even though a
        // frame was made.
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return result;
    }

    /**
     * The colour filter of GlUtil.FRAGMENT_LOOKUP on the CPU: blue picks two of the lookup's 8x8
     * tiles, red and green the place in them, and the two samples mix by blue's fraction.
     */
    static void applyLookup(Bitmap frame, Bitmap lookup) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int lw = lookup.getWidth();
        int lh = lookup.getHeight();
        // Both images are read whole into int arrays, which takes 4 bytes per pixel of each.
        int[] pixels = new int[w * h];
        int[] table = new int[lw * lh];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        lookup.getPixels(table, 0, lw, 0, 0, lw, lh);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // Blue becomes a tile number from 0 to 63. Blue 128 gives 128 / 255 * 63 = 31.62, so
            // tiles 31 and 32 mix with f = 0.62.
            float b = (c & 0xff) / 255f * 63f;
            // The offset inside a tile runs from half a texel in to half a texel short of the
            // tile's edge on a 512-wide lookup. Red 0 gives about 0.00098 and red 255 gives about
            // 0.12402.
            float u = 0.5f / 512f + (0.125f - 1f / 512f) * ((c >> 16 & 0xff) / 255f);
            float v = 0.5f / 512f + (0.125f - 1f / 512f) * ((c >> 8 & 0xff) / 255f);
            int q1 = (int) Math.floor(b);
            int q2 = (int) Math.ceil(b);
            // Tile q sits in column q % 8 and row q / 8: tile 31 is at column 7, row 3, and tile
            // 32 at column 0, row 4. The table index is x + y * lw.
            int m1 = table[sample(q1 % 8 * 0.125f + u, lw) + sample(q1 / 8 * 0.125f + v, lh) * lw];
            int m2 = table[sample(q2 % 8 * 0.125f + u, lw) + sample(q2 / 8 * 0.125f + v, lh) * lw];
            float f = b - q1;
            // Alpha is kept from the source pixel; only the colour channels are replaced.
            int out = c & 0xff000000;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int a = m1 >> shift & 0xff;
                // Shifts 16, 8 and 0 mix red, green and blue linearly between the two samples. The
                // mix of two bytes stays within 0..255, so no clamping is needed.
                out |= Math.round(a + ((m2 >> shift & 0xff) - a) * f) << shift;
            }
            pixels[i] = out;
        }
        frame.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static int sample(float coordinate, int size) {
        // The coordinate truncates to the lower texel, with no filtering between texels. The min
        // keeps a coordinate of 1.0 inside the image: 0.12402 * 512 = 63.5 becomes texel 63.
        return Math.min(size - 1, (int) (coordinate * size));
    }
}
