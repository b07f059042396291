/*
 * WebViewClient that hands every navigation from the refresh page to TokenRefreshHandler. It
 * returns true, so the WebView never loads those URLs by itself.
 */
package com.solvoria.android.sdk.common;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * リフレッシュURLからの遷移 (リダイレクト) をすべて TokenRefreshHandler に渡します.
 */
class RefreshRedirectListener extends WebViewClient {

	final TokenRefreshHandler owner;

	RefreshRedirectListener(TokenRefreshHandler owner) {
		this.owner = owner;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		owner.handleRedirectUrl(view, url);
		return true;
	}
}
