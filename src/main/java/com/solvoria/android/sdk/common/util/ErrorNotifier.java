package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.widget.Toast;

/**
 * エラーメッセージをユーザーに表示します.
 */
public final class ErrorNotifier {

	private ErrorNotifier() {
	}

	/**
	 * Must be called on the UI thread.
	 */
	public static void show(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
