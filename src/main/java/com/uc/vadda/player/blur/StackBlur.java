/*
 * Scales the bitmap into a mutable ARGB copy, then passes its pixel array back and forth with a
 * scratch array. Each round blurs rows into the scratch array and columns back, so the result
 * always ends in the first array before setPixels. boxBlur keeps running channel sums, while clamp
 * and index turn a position on a row or column into an array slot and repeat edge pixels past the
 * border. blurWithColor only paints over blur's result.
 */
package com.uc.vadda.player.blur;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Blurred backgrounds for the editing screens: the picture is scaled to width x height and
 * blurred with a box blur of the radius run three times each way, which comes close to a
 * Gaussian blur.
 */
public class StackBlur {
    public static Bitmap blur(Bitmap source, int radius, int width, int height) {
        // A null source or a non-positive size yields null, and blurWithColor passes that null on
        // without drawing.
        if (source == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] tmp = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, width, height, radius, true);
            boxBlur(tmp, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Like blur, with a colour (ARGB, alpha used) laid over the result, e.g. 0x80000000 darkens by
     * half.
     */
    public static Bitmap blurWithColor(Bitmap source, int radius, int width, int height, int color) {
        Bitmap bitmap = blur(source, radius, width, height);
        if (bitmap != null) {
            new Canvas(bitmap).drawColor(color);
        }
        return bitmap;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, averaging each channel over the
     * 2 * radius + 1 pixels around a pixel, edges clamped.
     */
    static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // E.g. radius 2 gives a window of 5, so each channel sum is divided by 5 and the integer
        // division drops the remainder.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            long a = 0, r = 0, g = 0, b = 0;
            // Seeds the sums with the window centred on position 0; clamping counts the first
            // pixel once per out-of-range slot, so with radius 2 it is summed three times.
            for (int k = -radius; k <= radius; k++) {
                int p = in[index(line, clamp(k, length), width, horizontal)];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, width, horizontal)] = (int) ((a / window) << 24 | (r / window) << 16
                        | (g / window) << 8 | (b / window));
                // Slides the window one step: adding slot i+radius+1 and dropping slot i-radius
                // leaves the sums covering i+1, so a line costs one pass whatever the radius.
                int add = in[index(line, clamp(i + radius + 1, length), width, horizontal)];
                int drop = in[index(line, clamp(i - radius, length), width, horizontal)];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
