/*
 * Web dialog fragment that loads the authorize URL once and watches navigation. Non-http URLs and
 * the password-reset link are sent to the external browser, and reaching the authorize callback
 * URL stops loading and reports success. newInstance stores the callback id that will receive the
 * result in the fragment's arguments.
 */
package com.solvoria.android.sdk.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.util.AmLog;

/**
 * 認証ダイアログフラグメントです.
 * 
 */
public class AuthorizeDialogFragment extends AbstractOAuthDialogFragment {

	public static final String TAG = AuthorizeDialogFragment.class.getSimpleName();

	/**
	 * フラグメントのインスタンスを作成します.
	 */
	static AuthorizeDialogFragment newInstance(long callbackId) {
		AuthorizeDialogFragment newFragment = new AuthorizeDialogFragment();
		Bundle args = new Bundle();
		// Stored under callback_id, the same key CustomAuthDialogFragment uses.
		args.putLong("callback_id", callbackId);
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public WebDialog onCreateWebDialog(Bundle savedInstanceState) {
		// No start URL is passed here; the page is loaded in onActivityCreated instead.
		return createWebDialog(null, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		AmLog.d(TAG, "onResume Intent = %s", getActivity().getIntent());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A restored fragment does not load the authorize page again; only a fresh creation loads
		// it.
		if (savedInstanceState != null) {
			return;
		}
		loadUrl(SsoUrls.getAuthorizeUrl());
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AmLog.d(TAG, "shouldOverrideUrlLoading url : %s", url);
		// Once loading has been stopped, every later navigation is swallowed, because returning
		// true keeps the WebView from loading it.
		if (mIsStopLoading) {
			// 停止中はリダイレクトを無視する
			AmLog.d(TAG, "shouldOverrideUrlLoading : stopLoading");
			return true;
		}

		// リンクハンドリング
		if (!url.startsWith("http") && !url.startsWith("https")) {
			// A URL such as mailto:x does not start with http, so it leaves the WebView for the
			// browser.
			startBrowser(url);
			return true;
		} else if (url.startsWith(Constants.PASSWORD_RESET_LINK_SENDER_URL)) {
			startBrowser(url);
			return true;
		}
		// false lets the WebView load the http(s) URL itself.
		return false;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		AmLog.d(TAG, "onPageStarted url : %s", url);

		// リンクハンドリング
		if (!url.startsWith("http") && !url.startsWith("https")) {
			// The WebView has already begun this load, so it is stopped before the URL is handed
			// to the browser.
			view.stopLoading();
			startBrowser(url);
			return;
		} else if (SsoUrls.isAuthorizeCallbackUrl(url)) {
			// Reaching the callback URL ends the flow: loading stops and success is reported
			// without the URL's parameters being read.
			stopLoading();
			notifySuccess();
			return;
		} else if (url.startsWith(Constants.PASSWORD_RESET_LINK_SENDER_URL)) {
			view.stopLoading();
			startBrowser(url);
			return;
		}
	}

}
