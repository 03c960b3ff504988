/*
 * In debug builds only, finds the LeakCanary class by reflection and calls its static
 * install(Application) with context. Any failure, including an absent class or a context that is
 * not an Application, is logged and ignored.
 */
package com.uc.vadda.util;

import android.app.Application;
import android.content.Context;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.util.log.Logger;

import java.lang.reflect.Method;

public class LeakCanaryUtils {

	public static void install(Context context) {
		if (AppConfig.DEBUG) {

			try {
				Class<?> utilClz = Class.forName("com.squareup.leakcanary.LeakCanary");
				Method method = utilClz.getMethod("install", Application.class);
				method.invoke(null, context);
				Logger.logError("LeakCanaryUtils", "installLeakCanary install LeakCanary finished.");
			} catch (Throwable e) {
				Logger.logError("LeakCanaryUtils", "installLeakCanary error:" + e.getMessage());
			}
		}
	}
}
