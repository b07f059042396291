/*
 * Builds a one-line device description from Build fields and the app version, for use in support
 * texts.
 */
package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.os.Build;

/**
 * 問い合わせ用の端末情報です.
 */
public final class DeviceInfo {

	private DeviceInfo() {
	}

	/**
	 * Example: "Google Pixel / Android 15 (API 35) / app 1.0.0".
	 */
	public static String getSummary(Context context) {
		// SDK_INT is an int, so it takes %d; the other four values are strings; an unreadable
		// version leaves "app " with nothing after it.
		return String.format("%s %s / Android %s (API %d) / app %s", Build.MANUFACTURER, Build.MODEL,
				Build.VERSION.RELEASE, Build.VERSION.SDK_INT, AppInfo.getVersionName(context));
	}
}
