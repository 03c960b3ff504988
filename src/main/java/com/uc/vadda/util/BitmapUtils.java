/*
 * Thin wrappers over Bitmap.createBitmap, plus a helper that scales a bitmap into a w x h bitmap
 * with only chosen corners rounded. The helper first draws an opaque mask into the new bitmap,
 * then paints the source through it with SRC_IN so only the masked area keeps the image.
 */
package com.uc.vadda.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap cutting and corner rounding.
 */
public class BitmapUtils {

    /**
     * Bit flags that can be OR-ed: TOP_LEFT | TOP_RIGHT = 3 rounds only the top corners.
     */
    public static final int CORNER_TOP_LEFT = 1;
    public static final int CORNER_TOP_RIGHT = 2;
    public static final int CORNER_BOTTOM_LEFT = 4;
    public static final int CORNER_BOTTOM_RIGHT = 8;

    /**
     * Plain pass-through to Bitmap.createBitmap with the same arguments.
     */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height) {
        return Bitmap.createBitmap(source, x, y, width, height);
    }

    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        return Bitmap.createBitmap(source, x, y, width, height, matrix, filter);
    }

    /**
     * Scales source to w x h and rounds the corners named by the CORNER_ flags (15 rounds all).
     */
    public static Bitmap createRoundedBitmap(Bitmap source, int w, int h, int radius, int corners) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, w, h);
        // The mask starts as a rectangle with all four corners rounded.
        canvas.drawRoundRect(rect, radius, radius, paint);
        // Each unflagged corner gets its quarter of the bitmap refilled as a square, which undoes
        // the rounding there; corners = 0 therefore leaves a plain rectangle.
        if ((corners & CORNER_TOP_LEFT) == 0) canvas.drawRect(0, 0, w / 2f, h / 2f, paint);
        if ((corners & CORNER_TOP_RIGHT) == 0) canvas.drawRect(w / 2f, 0, w, h / 2f, paint);
        if ((corners & CORNER_BOTTOM_LEFT) == 0) canvas.drawRect(0, h / 2f, w / 2f, h, paint);
        if ((corners & CORNER_BOTTOM_RIGHT) == 0) canvas.drawRect(w / 2f, h / 2f, w, h, paint);
        // SRC_IN keeps source pixels only where the mask is opaque, so rounded corners come out
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source is stretched into w x h without keeping its aspect ratio.
        canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()), rect, paint);
        return out;
    }
}
