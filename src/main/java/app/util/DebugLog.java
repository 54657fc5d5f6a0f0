/*
 * Writes debug lines to Logcat under one tag, each followed by the calling class, method and line
 * number; every call does nothing until setEnabled(true).
 */
package app.util;

import android.util.Log;

public final class DebugLog {

	private static boolean enabled = false;
	private static String logTag = "XLog";

	public static void logDebug(String msg) {
		if (!enabled) {
			return;
		}

		StackTraceElement[] trace = (new Exception()).getStackTrace();
		// Index 0 is this method itself, so index 1 is the code that called it.
		StackTraceElement traceElement = trace[1];
		StringBuffer sb = new StringBuffer();
		sb.append(msg).append(" [at ").append(traceElement.getClassName()).append("#")
				.append(traceElement.getMethodName()).append("(").append(traceElement.getLineNumber()).append(")]");
		Log.d(logTag, sb.toString());
	}

	public static void logDebugFormat(String format, Object... args) {
		if (!enabled) {
			return;
		}
		// Formatting happens only after the enabled check, so disabled logging skips its cost.
		String msg = String.format(format, args);

		StackTraceElement[] trace = (new Exception()).getStackTrace();
		StackTraceElement traceElement = trace[1];
		StringBuffer sb = new StringBuffer();
		sb.append(msg).append(" [at ").append(traceElement.getClassName()).append("#")
				.append(traceElement.getMethodName()).append("(").append(traceElement.getLineNumber()).append(")]");
		Log.d(logTag, sb.toString());
	}

	public static void setEnabled(boolean enabled) {
		DebugLog.enabled = enabled;
	}

}
