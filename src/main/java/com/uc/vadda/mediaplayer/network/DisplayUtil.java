/*
 * Reads the screen size, converts dp to pixels, detects two device families with probes cached in
 * static flags, and toggles immersive full-screen flags on an activity's window. Screen size goes
 * through Display.getSize by reflection and falls back to the older getWidth and getHeight.
 * isMeizuMXSeries and isMIUI run their probe on the first call only; later calls return the stored
 * answer.
 */
package com.uc.vadda.mediaplayer.network;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.uc.vadda.util.log.Logger;

import java.lang.reflect.Method;

public class DisplayUtil {

    /**
     * Set after the first isMeizuMXSeries call; from then on hasSmartBar is returned as stored.
     */
    private static boolean flymeChecked = false;

    private static boolean hasSmartBar = false;
    private static boolean flymeSdk16 = false;
    private static boolean flymeSdk17 = false;

    /**
     * Returns 0 for a null context. On a 1080x1920 screen held upright this gives 1080, and 1920
     * when rotated, because getSize follows the current rotation.
     */
    public static int getScreenWidth(Context context) {
        int widthPixels = 0 ;
        if(context != null){
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            try {
                Method method = Display.class.getMethod("getSize", new Class[] { Point.class });
                final Point point = new Point();
                method.invoke(display, point);
                widthPixels = point.x;
            } catch (Exception e) {
                widthPixels = display.getWidth();
            }
        }
        return widthPixels;
    }
    /**
     * Same lookup as getScreenWidth, reading the y side; a null context gives 0.
     */
    public static int getScreenHeight(Context context) {
        int heightPixels = 0;
        if(context != null){
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            try {
                Method method = Display.class.getMethod("getSize", new Class[] { Point.class });
                final Point point = new Point();
                method.invoke(display, point);
                heightPixels = point.y;
            } catch (Exception e) {
                heightPixels = display.getHeight();
            }
        }
        return heightPixels;
    }
    /*
     * dip ==> px
     */
    public static int dipToPx(Context mContext, float dipValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // The context must not be null. Adding 0.5 before the int cast rounds to nearest: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * A display string without the marker caches false; with the marker, checkFlyme sets
     * hasSmartBar before the flag is stored.
     */
    public static boolean isMeizuMXSeries() {
        if (flymeChecked) {
            return hasSmartBar;
        }
        if (!flymeChecked) {
            if (Build.DISPLAY.contains("Flyme")) {
                checkFlyme();
                if (!hasSmartBar) {
                    try {
                        final Class<?> clz = Build.class;
                        Method m = clz.getMethod("hasSmartBar");
                        hasSmartBar = (Boolean) m.invoke(null);
                    } catch (Exception e) {
                        Logger.logTaggedWithThrowable("SystemUtil", "isMeizuMXSeries error",e);
                    }
                }
            }
            flymeChecked = true;
        }
        return hasSmartBar;
    }

    /**
     * Sets hasSmartBar whenever Build.DISPLAY holds the marker, and records whether the SDK level
     * is exactly 16 or 17.
     */
    private static void checkFlyme() {
        if (Build.DISPLAY.contains("Flyme")) {
            if (Build.VERSION.SDK_INT == 16) {
                flymeSdk16 = true;
            } else if (Build.VERSION.SDK_INT == 17) {
                flymeSdk17 = true;
            }
            hasSmartBar = true;
        }

    }
    private static boolean miuiChecked = false;
    private static boolean miuiResult = false;

    /**
     * Reads a version-name property through reflection on android.os.SystemProperties, and a
     * non-empty value means true. A failed lookup leaves the value empty and gives false. That
     * answer is cached as well, so the probe is not retried.
     */
    public static boolean isMIUI() {
        if(miuiChecked) {
            return miuiResult;
        }
        String prop = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            prop = (String) get.invoke(c, "ro.miui.ui.version.name");
        } catch (Exception ex) {
            Logger.logTaggedWithThrowable("SystemUtil", "isMIUISystemV5OrAbove error",ex);
        }

        miuiResult = !TextUtils.isEmpty(prop);
        miuiChecked = true;
        return miuiResult;
    }

    /**
     * 无标题栏，全屏模式，隐藏底部按键栏
     * @param activity
     * @param requestCode   横竖屏标识。
     */
    @TargetApi(19)
    public static void toggleHideyBar(Activity activity,int requestCode) {

        // Below API 14 the window is left untouched.
        if (Build.VERSION.SDK_INT < 14) {
            return;
        }
        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
        Logger.logError("toggleHideyBar", "uiOptions = " + uiOptions);
        // The mode counts as on only when the sticky-immersive bit is set; the other two flags are
        // not checked.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Logger.logError("toggleHideyBar", "Turning immersive mode mode off. ");
        } else {
            Logger.logError("toggleHideyBar", "Turning immersive mode mode on.");
            // Turning the mode on is skipped for a landscape requestCode, while turning it off
            // always proceeds.
            if(requestCode == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                return;
            }
        }

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= 14) {
            // Each flag is flipped with XOR rather than set or cleared. With none set, one call on
            // API 18+ sets all three and the next call clears them. If only the fullscreen bit was
            // set beforehand, a call clears it and sets the other two.
            uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= 16) {
            uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Sticky immersive mode, toggled together with the two flags above.
        if (Build.VERSION.SDK_INT >= 18) {
            uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }
}
