/*
 * Prints a throwable's trace into one string, then prints each getCause() in turn through the same
 * writer. A null throwable, or any throwable raised while printing, returns null.
 */
package com.uc.vadda.mediaplayer.network;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraces {
	public static String stackTraceToString(Throwable throwable) {
		String sStackTrace = null;
		if (throwable != null) {
			try {
				StringWriter info = new StringWriter();
				PrintWriter printWriter = new PrintWriter(info);
				throwable.printStackTrace(printWriter);
				Throwable cause = throwable.getCause();
				while (cause != null) {
					cause.printStackTrace(printWriter);
					cause = cause.getCause();
				}
				printWriter.close();
				sStackTrace = info.toString();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return sStackTrace;
	}
}
