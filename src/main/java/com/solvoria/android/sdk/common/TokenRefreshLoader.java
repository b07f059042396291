/*
 * Loads a URL in a WebView that is never added to a screen, so the page runs unseen and only its
 * navigation events reach the given WebViewClient.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 画面に出さない WebView でURLを読み込み, 遷移をリスナに渡します.
 */
class TokenRefreshLoader {

	private final Context context;
	private final WebViewClient listener;

	TokenRefreshLoader(Context context, WebViewClient listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Must be called on the UI thread.
	 */
	void load(String url) {
		// A new WebView is created on every call; the shared settings and the SDK user agent are
		// applied before the client is attached and the URL loaded.
		WebView webView = new WebView(context);
		WebViewConfigurer.setupWebView(webView, UserAgentBuilder.buildUserAgent(context));
		webView.setWebViewClient(listener);
		webView.loadUrl(url);
	}
}
