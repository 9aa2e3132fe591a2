/*
 * Wraps android.util.Log under the fixed tag pplog or a caller's tag, gated by a static isdebug
 * flag that starts false. The two-argument d, both i methods and w log only while the flag is set.
 * Both e methods, the one-argument d and both Trace methods always log.
 */
package com.pp.sdk;

import android.util.Log;

public class PPLogUtil {

	public static final String LOG_TAG = "pplog";

	private static boolean isdebug = false;

	public static boolean isIsdebug() {
		return isdebug;
	}

	public static void setIsdebug(boolean isdebug) {
		PPLogUtil.isdebug = isdebug;
	}

	public static void d(String tag, String msg) {
		if (isdebug)
			Log.d(tag, msg);
	}

	public static void i(String message) {
		// A null message is replaced by an empty string before logging.
		if (message == null) {
			message = "";
		}
		if (isdebug)
			Log.i(LOG_TAG, message);
	}

	public static void e(String message) {
		if (message == null) {
			message = "";
		}
		Log.e(LOG_TAG, message);
	}

	public static void d(String message) {
		if (message == null) {
			message = "";
		}
		Log.d(LOG_TAG, message);
	}

	/**
	 * Each stack frame is written as its own error line in the form class-method-line.
	 */
	public static void Trace(String message, StackTraceElement[] st) {
		Log.e(LOG_TAG, message);
		for (StackTraceElement se : st) {
			Log.e(LOG_TAG, se.getClassName() + "-" + se.getMethodName() + "-"
					+ se.getLineNumber());
		}
	}

	public static void Trace(Exception ex) {
		// String.valueOf turns a null exception message into the text null.
		Log.e(LOG_TAG, String.valueOf(ex.getMessage()));
		StackTraceElement[] st = ex.getStackTrace();
		for (StackTraceElement s : st) {
			Log.e(LOG_TAG,
					s.getClassName() + " " + s.getMethodName() + ","
							+ s.getLineNumber());
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable throwable) {
		// Logs under LOG_TAG rather than the tag argument, and writes the stack frames of
		// throwable but not its message.
		Log.e(LOG_TAG, msg);
		StackTraceElement[] st = throwable.getStackTrace();
		for (StackTraceElement s : st) {
			Log.e(LOG_TAG,
					s.getClassName() + " " + s.getMethodName() + ","
							+ s.getLineNumber());
		}
	}

	public static void i(String tag, String msg) {
		if (isdebug)
			Log.i(tag, msg);
	}

	public static void w(String msg) {
		if (isdebug)
			Log.w(LOG_TAG, msg);
	}

}
