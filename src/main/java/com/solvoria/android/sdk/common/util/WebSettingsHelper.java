/*
 * One static helper that sets shared options on a WebView's WebSettings.
 */
package com.solvoria.android.sdk.common.util;

import android.webkit.WebSettings;

/**
 * WebView の共通設定です.
 */
public final class WebSettingsHelper {

	private WebSettingsHelper() {
	}

	/**
	 * ログイン画面では入力内容を保存せず, ローカルファイルを読ませず, ズームもさせません.
	 */
	public static void applyDefaults(WebSettings settings) {
		// These three settings are set explicitly and are not left to the WebView defaults.
		settings.setSaveFormData(false);
		settings.setAllowFileAccess(false);
		settings.setSupportZoom(false);
	}
}
