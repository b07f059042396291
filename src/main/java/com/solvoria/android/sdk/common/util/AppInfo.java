/*
 * Reads this app's version name from the PackageManager and never returns null.
 */
package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * アプリの情報を取得します.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * Empty when the version name cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName can be null when the manifest sets none, so it becomes an empty string,
			// the same result as a lookup failure.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
