/*
 * Watches the URLs the SSO dialog navigates to and steers registration and login pages into the
 * dialog's own flow. The registering flag belongs to each instance and survives recreation through
 * saveState and the constructor's bundle. The last loaded page and the URL handed to an external
 * app are static, so all instances share them. Each handle method returns true when it has taken
 * over the navigation, so callers can chain them with ||. restoreFromIntent uses all three pieces
 * of state to resume a registration after the user returns from another app.
 */
package com.solvoria.android.sdk.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.UrlParams;

/**
 * 会員登録の状態を保存・復旧するヘルパクラスです. 登録・ログインのページから戻り先 (next) へ遷移した時に,
 * ダイアログのログインへつなぎます.
 */
class SsoStateSaver {

	static final String TAG = SsoStateSaver.class.getSimpleName();

	private static final String KEY_REGISTERING = "sso_state_registering";

	/**
	 * 最後に読み込んだページ
	 */
	private static String lastPage;

	/**
	 * 外部のアプリに渡したURL. Cleared when the flow is restored.
	 */
	private static String externalUrl;

	final AbstractOAuthDialogFragment owner;

	/**
	 * 会員登録の途中かどうか
	 */
	private boolean registering;

	SsoStateSaver(AbstractOAuthDialogFragment owner, Bundle savedInstanceState) {
		this.owner = owner;
		// A new dialog, with a null bundle, starts with registering false.
		if (savedInstanceState != null) {
			registering = savedInstanceState.getBoolean(KEY_REGISTERING);
		}
	}

	void saveState(Bundle outState) {
		outState.putBoolean(KEY_REGISTERING, registering);
	}

	static void savePage(WebView view, String url) {
		lastPage = url;
	}

	static void onExternalUrl(String url) {
		externalUrl = url;
	}

	/**
	 * 会員登録のページから始めます.
	 */
	void startAmebaRegister() {
		registering = true;
		owner.loadUrl(SsoUrls.getRegisterUrl());
	}

	/**
	 * 戻り先のない会員登録のページは, 登録後にダイアログへ戻る会員登録のページに替えます.
	 */
	boolean handleRegisterUrl(String url) {
		// Example: the register page with only client_id and no next is replaced. The URL from
		// getRegisterUrl carries next, so it passes through, which keeps this from looping.
		if (!SsoUrls.isRegisterUrl(url) || UrlParams.parseQuery(url).containsKey("next")) {
			return false;
		}
		registering = true;
		owner.loadUrl(SsoUrls.getRegisterUrl());
		return true;
	}

	/**
	 * 会員登録が終わったら, 登録したユーザーでログインします.
	 */
	boolean handleRegisterNextUrl(String url) {
		if (!SsoUrls.isRegisterNextUrl(url)) {
			return false;
		}
		// Reloads the start_url argument so the new user logs in. registering is left as it was.
		owner.loadUrl(owner.getArguments().getString("start_url"));
		return true;
	}

	/**
	 * サイトのログインページの代わりに SDK のログインを始めます.
	 */
	boolean handleLoginUrl(SsoLoginHandler handler, String url) {
		if (!SsoUrls.isLoginUrl(url)) {
			return false;
		}
		// Leaves registration, so a later return from another app no longer restores it.
		registering = false;
		handler.startLogin();
		return true;
	}

	/**
	 * サイトでログインした後は, 通常ログインでトークンを受け取ります.
	 */
	boolean handleLoginNextUrl(SsoLoginHandler handler, String url) {
		if (!SsoUrls.isLoginNextUrl(url)) {
			return false;
		}
		handler.loadNormalLogin();
		return true;
	}

	/**
	 * SSOログインのないダイアログで, 会員登録のページとその戻り先を扱います.
	 */
	boolean handleUrl(String url) {
		// matches never treats /register/next as /register, so at most one of the two applies.
		return handleRegisterUrl(url) || handleRegisterNextUrl(url);
	}

	/**
	 * ページの中でログインした後のリダイレクトは, ダイアログの最初のページに戻します.
	 */
	boolean handleRedirectUrl(String url) {
		if (!SsoUrls.isRedirectUrl(url)) {
			return false;
		}
		owner.loadUrl(owner.getArguments().getString("start_url"));
		return true;
	}

	/**
	 * 会員登録中に外部のアプリ (メールなど) から戻った場合, Intent の url パラメータ, なければ最後のページを開きます.
	 * 
	 * @return true : 復旧した
	 */
	boolean restoreFromIntent(Intent intent) {
		// All three must hold: a registration in progress, a URL handed outside, and a page to
		// fall back to.
		if (!registering || externalUrl == null || lastPage == null) {
			return false;
		}
		AmLog.d(TAG, "restore from %s after %s", intent, externalUrl);
		// Cleared before loading, so a second intent does not restore again.
		externalUrl = null;
		Uri data = intent.getData();
		// An intent without data, or whose data has no url query parameter, falls back to
		// lastPage.
		String next = data == null ? null : UrlParams.parseQuery(data.toString()).get("url");
		owner.loadUrl(next != null ? next : lastPage);
		return true;
	}
}
