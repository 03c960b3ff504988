/*
 * Renders a view into a new ARGB_8888 bitmap of its laid-out size by drawing it onto a canvas over
 * that bitmap.
 */
package com.uc.vadda.ui.ugc.paster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws the sticker layer into a bitmap of its size, for export and covers.
 */
public class PasterBitmapUtil {
    /**
     * The view as drawn now; null when it has no size or nothing visible to draw.
     */
    public static Bitmap capture(View view) {
        // A view not yet laid out has width or height 0, and createBitmap throws for such sizes.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // An empty group gives null even when it has a background of its own.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Like capture, but an empty layer still gives a transparent bitmap of its size.
     */
    public static Bitmap captureStickers(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        // A new ARGB_8888 bitmap starts fully transparent, so an empty layer draws as a clear
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
