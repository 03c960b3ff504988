/*
 * Hooks the Stetho debugging library into the app and into an OkHttp client, but only when
 * AppConfig.debugEnabled is set. Both classes are loaded by name through reflection, so this code
 * builds and runs without Stetho present. Any Throwable, including a missing class, is logged as a
 * warning and ignored.
 */
package com.uc.vadda.util;

import android.content.Context;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.log.Logger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class StethoUtils {
    private static final String TAG = "StethoUtils";

    public static void initStetho(Context context) {
        if (AppConfig.debugEnabled) {
            try {
                Class<?> clazz = Class.forName("com.facebook.stetho.Stetho");
                java.lang.reflect.Method initialize = clazz.getMethod("initializeWithDefaults", Context.class);
                // initializeWithDefaults is static, so the invoke receiver is null.
                initialize.invoke(null, context);
                Logger.logError(TAG, "installStetho install stetho finished.");
            } catch (Throwable t) {
                Logger.logWarning(TAG, "installStetho error:" + t.getMessage());
            }
        }
    }

    public static void addStethoInterceptor(OkHttpClient.Builder builder) {
        if (AppConfig.debugEnabled) {
            try {
                Class<?> clazz = Class.forName("com.facebook.stetho.okhttp3.StethoInterceptor");
                Object instance = clazz.newInstance();
                builder.addInterceptor((Interceptor) instance);
                Logger.logError(TAG, "addOkHttpInterceptor finished.");
            } catch (Throwable t) {
                Logger.logWarning(TAG, "addOkHttpInterceptor error:" + t.getMessage());
            }
        }
    }
}
