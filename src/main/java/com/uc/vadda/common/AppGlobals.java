/*
 * Holds a process-wide context and debug flag, both set by init, plus one shared NamedHandler;
 * getContext returns null until init has run.
 */
package com.uc.vadda.common;

import android.content.Context;
import android.os.Handler;

public class AppGlobals {

	private static Context appContext = null;
	private static boolean debugMode;

	public static void init(Context context, boolean is_debug) {
		appContext = context;
		debugMode = is_debug;
	}

	/**
	 * Built when the class loads, so the handler binds to the looper of the thread that first
	 * touches AppGlobals.
	 */
	protected static Handler mainHandler = new NamedHandler(
			"BaseApplicationHandler");

	public static Context getContext() {
		return appContext;
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}
}
