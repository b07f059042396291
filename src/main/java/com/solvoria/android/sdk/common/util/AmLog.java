package com.solvoria.android.sdk.common.util;

import android.util.Log;

import com.solvoria.android.sdk.common.Config;

/**
 * SDK のログ出力です. Config.IS_DEBUG が true の時だけ出力します.
 */
public final class AmLog {

	private AmLog() {
	}

	public static boolean isLoggable() {
		return Config.IS_DEBUG;
	}

	/**
	 * A Throwable given as the last argument is logged with its stack trace.
	 */
	public static void d(String tag, String format, Object... args) {
		if (!isLoggable()) {
			return;
		}
		Object last = args.length > 0 ? args[args.length - 1] : null;
		Log.d(tag, String.format(format, args), last instanceof Throwable ? (Throwable) last : null);
	}

	public static void d(String tag, Throwable throwable) {
		if (isLoggable()) {
			Log.d(tag, "", throwable);
		}
	}

	public static void w(String tag, String message, Throwable throwable) {
		if (isLoggable()) {
			Log.w(tag, message, throwable);
		}
	}

	public static void e(String tag, String message) {
		if (isLoggable()) {
			Log.e(tag, message);
		}
	}
}
