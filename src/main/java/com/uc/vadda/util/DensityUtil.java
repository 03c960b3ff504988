/*
 * Static helpers that read the context's DisplayMetrics for dp conversion and screen size, and the
 * WindowManager for the full display height. Several names are aliases of the same conversion.
 */
package com.uc.vadda.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Converts dp to pixels and reads the screen size.
 */
public class DensityUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * dipToPx, dip2px and dp2px all delegate here, so they always return the same result.
     */
    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Full height of the display, system bars included. */
    public static int getDisplayHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        android.view.WindowManager wm = (android.view.WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager it falls back to the metrics height, which can leave out the
        // system bars.
        if (wm == null) {
            return getScreenHeight(context);
        }
        // getRealMetrics fills the metrics with the physical display size rather than the app
        // window size.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform's own dimen by name; an id of 0 means it was not found, and the
        // height is reported as 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The camera preview runs in portrait, so its width is the short side of the screen. */
    public static int getCameraWidth(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return Math.min(m.widthPixels, m.heightPixels);
    }

    public static int getCameraHeight(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        // The long side of the screen, whatever the current orientation.
        return Math.max(m.widthPixels, m.heightPixels);
    }
}
