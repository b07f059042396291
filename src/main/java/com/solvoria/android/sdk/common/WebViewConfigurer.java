package com.solvoria.android.sdk.common;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.WebSettingsHelper;

/**
 * {@link WebView} の設定を行うためのクラスです.
 * 
 */
public final class WebViewConfigurer {
	private static final String TAG = WebViewConfigurer.class.getSimpleName();
	/**
	 * Static helpers only; never instantiated.
	 */
	private WebViewConfigurer() {
	}

	/**
	 * {@link WebView} に適用する設定値を指定して, 初期化を行うためのメソッドです.
	 * <p>このメソッドは下記の項目の値の設定を行います.
	 * <ul>
	 * <li>{@link WebView#setVerticalScrollBarEnabled(boolean) スクロールバーの有効化 (false)}</li>
	 * <li>{@link WebView#setHorizontalScrollBarEnabled(boolean) スクロールバーの有効化 (false)}</li>
	 * <li>{@link WebSettings#setJavaScriptEnabled(boolean) JavaScript実行の許可 (true)}</li>
	 * <li>{@link WebSettings#setJavaScriptCanOpenWindowsAutomatically(boolean) Window.open()の許可 (true)}</li>
	 * <li>{@link WebSettings#setDomStorageEnabled(boolean) DOM Storageの許可 (true)}</li>
	 * <li>{@linkplain WebSettings#setAppCacheEnabled(boolean) Application Cacheの許可(true)}</li>
	 * <li>{@linkplain WebSettings#setCacheMode(int) Cacheモード(LOAD_DEFAULT)}</li>
	 * <li>{@linkplain WebSettings#setLoadWithOverviewMode(boolean) ターゲットコンテンツ(新しく表示されるページ)の設定値でWebViewの表示を変更する(true)}</li>
	 * <li>{@linkplain WebSettings#setUseWideViewPort(boolean) WebViewのビューポートサイズを変更可能にする(true)}</li>
	 * </ul>
	 * 
	 * @param webView
	 *          設定を適用する {@link WebView}
	 * @param userAgent 
	 * 	        {@link WebSettings#setUserAgentString(String)}で使用
	 */
	@SuppressLint("SetJavaScriptEnabled") 
	public static void setupWebView(WebView webView, String userAgent) {

		// スクロールバー削除
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// JavascriptやDOMStorage、AppCacheを許可
		WebSettings settings = webView.getSettings();
		settings.setUserAgentString(userAgent);
		AmLog.d(TAG, "UserAgent = %s", userAgent);
		settings.setJavaScriptEnabled(true);
		// Pages may open windows from scripts without a user gesture.
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// ページ幅に合わせて表示する
		settings.setLoadWithOverviewMode(true);
		// With both enabled, pages wider than the screen start zoomed out to fit its width.
		settings.setUseWideViewPort(true);

		// Runs last, so any setting it also touches keeps its value instead of the ones above.
		WebSettingsHelper.applyDefaults(settings);

	}
}
