package com.solvoria.android.sdk.common.util;

/**
 * 文字列の判定です.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * False for null, empty and whitespace-only strings.
	 */
	public static boolean isNotBlank(String value) {
		return value != null && value.trim().length() > 0;
	}
}
