/*
 * Gives an activity a light status bar with dark icons, using one route per device. The route is a
 * vendor extra flag set by reflection when DisplayUtil.isMIUI holds, a hidden LayoutParams field
 * when the second vendor check holds, and otherwise the API 23 system flags. The first route also
 * applies the API 23 flags on systems new enough; the second does not. Reflection failures are
 * caught, leaving the bar unchanged.
 */
package com.uc.vadda.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.ui.ugc.author.UGCAuthorActivity;
import com.uc.vadda.ui.ugc.topic.TopicActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    public static void applyStatusBarStyle(Activity activity) {
        if (activity != null) {
            if (isMiui()) {
                applyMiuiStatusBar(activity);
            } else if (DisplayUtil.isMeizuMXSeries()) {
                applyMeizuStatusBar(activity);
            } else if (Build.VERSION.SDK_INT > 22) {
                applyMarshmallowStatusBar(activity);
            }
        }
    }

    @TargetApi(23)
    private static void applyMarshmallowStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // Translucent status must be cleared and system-bar background drawing enabled, or
        // setStatusBarColor has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // LAYOUT_FULLSCREEN lets content draw under the status bar. This call replaces all earlier
        // system UI visibility flags rather than adding to them.
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // These two screens get a transparent bar so their content shows through it; every other
        // activity gets white behind the dark icons.
        if ((activity instanceof UGCAuthorActivity) || (activity instanceof TopicActivity)) {
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.setStatusBarColor(Color.WHITE);
        }
    }

    private static void applyMiuiStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                extraFlagField.invoke(window, darkModeFlag, darkModeFlag);

                //同时应用系统API的浅色状态栏
                if (Build.VERSION.SDK_INT > 22) {
                    applyMarshmallowStatusBar(activity);
                }
            } catch (Exception e) {
            }
        }
    }

    private static void applyMeizuStatusBar(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The flag constant is static, hence getInt(null). Its bit is ORed into this
                // window's flag field and written back through setAttributes so the window picks
                // up the change.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                value |= bit;
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
            } catch (Exception e) {
            }
        }
    }

    private static boolean isMiui() {
        return DisplayUtil.isMIUI();
    }
}
