/*
 * Builds the login server's page URLs from Config.SERVER_URL and the client id, and recognises the
 * pages the dialogs must react to. Builders percent-encode every query value with Uri.encode,
 * nested redirect URLs included. The matchers compare through matches against the same base, so a
 * URL on any other base never matches. Config values are read on every call, not cached.
 */
package com.solvoria.android.sdk.common;

import android.net.Uri;

/**
 * ログインサーバの各ページのURLです. Config.SERVER_URL を基にします.
 */
final class SsoUrls {

	private static final String REDIRECT = "/oauth/redirect";

	private SsoUrls() {
	}

	/**
	 * Plain concatenation, so path must start with '/'.
	 */
	private static String url(String path) {
		return Config.SERVER_URL + path;
	}

	/**
	 * The page itself, with or without a query or fragment; deeper paths do not match.
	 */
	private static boolean matches(String url, String page) {
		// Example: with P the base plus "/login", the URLs P, P + "?a=1" and P + "#x" match, while
		// P + "/next" and P + "in" do not.
		return url.equals(page) || url.startsWith(page + "?") || url.startsWith(page + "#");
	}

	static String getAppId() {
		return Config.CLIENT_ID;
	}

	/**
	 * ログインの開始ページ. ログイン後は oauth/redirect に戻ります.
	 */
	static String getStartUrl() {
		// The whole redirect URL is encoded as one value; its ':' and '/' become %3A and %2F, so
		// it cannot split into extra parameters.
		return url("/oauth/login?client_id=" + Uri.encode(Config.CLIENT_ID) + "&redirect_uri=" + Uri.encode(url(REDIRECT)));
	}

	static String getChangeUserUrl() {
		return url("/login/change_user?client_id=" + Uri.encode(Config.CLIENT_ID));
	}

	static String getSsoUserChoiceUrl() {
		return url("/sso/user_choice?client_id=" + Uri.encode(Config.CLIENT_ID));
	}

	/**
	 * The page that logs the hand stamp's user in and redirects with the token.
	 */
	static String getHandStampUrl(String handStamp) {
		// Sent to the DSSO base, but it redirects back to the main server's oauth/redirect, which
		// isRedirectUrl recognises.
		return Constants.DSSO_SERVER_URL + "/hand_stamp?hand_stamp=" + Uri.encode(handStamp) + "&redirect_uri="
				+ Uri.encode(url(REDIRECT));
	}

	/**
	 * ブラウザSSOを始めるDSSOのページ
	 */
	static String getDSsoUrl(String ssoKey) {
		// ssoKey is the random hex key that BrowserSsoThread creates.
		return Constants.DSSO_SERVER_URL + "/sso?client_id=" + Uri.encode(Config.CLIENT_ID) + "&sso_key="
				+ Uri.encode(ssoKey);
	}

	/**
	 * 会員登録のページ. 登録後は register/next に戻ります.
	 */
	static String getRegisterUrl() {
		return url("/register?client_id=" + Uri.encode(Config.CLIENT_ID) + "&next=" + Uri.encode(url("/register/next")));
	}

	/**
	 * 認証 (アプリの許可) のページ. 許可すると authorize/callback に戻ります.
	 */
	static String getAuthorizeUrl() {
		return url("/oauth/authorize?client_id=" + Uri.encode(Config.CLIENT_ID) + "&redirect_uri="
				+ Uri.encode(url("/oauth/authorize/callback")));
	}

	/**
	 * ログイン中のユーザーのリフレッシュトークンでトークンを更新するページ
	 */
	static String getRefreshTokenUrl() {
		OAuthToken token = Solvoria.getInstance().oauthToken;
		// With no token, or no refresh token, the parameter is sent empty rather than left out.
		String refreshToken = token == null || token.refreshToken == null ? "" : token.refreshToken;
		return url("/oauth/refresh?client_id=" + Uri.encode(Config.CLIENT_ID) + "&refresh_token=" + Uri.encode(refreshToken));
	}

	static boolean isAuthorizeCallbackUrl(String url) {
		return matches(url, url("/oauth/authorize/callback"));
	}

	static boolean isRefreshTokenRedirectUrl(String url) {
		return matches(url, url("/oauth/refresh/redirect"));
	}

	static boolean isSuccessCallbackUrl(String url) {
		return matches(url, url("/callback/success"));
	}

	static boolean isCompleteCallbackUrl(String url) {
		return matches(url, url("/callback/complete"));
	}

	static boolean isSsoChangeUserUrl(String url) {
		return matches(url, url("/sso/change_user"));
	}

	static boolean isDSsoChangeUserUrl(String url) {
		// Checked against the DSSO base, unlike isSsoChangeUserUrl, which checks /sso/change_user
		// on the main server.
		return matches(url, Constants.DSSO_SERVER_URL + "/change_user");
	}

	static boolean isSsoLoginUrl(String url) {
		return matches(url, url("/sso/login"));
	}

	static boolean isSsoDownloadUrl(String url) {
		return matches(url, url("/sso/download"));
	}

	static boolean isRedirectUrl(String url) {
		return matches(url, url(REDIRECT));
	}

	static boolean isConnectCallbackUrl(String url) {
		return matches(url, url("/oauth/connect"));
	}

	static boolean isProfileCompletedUrl(String url) {
		return matches(url, url("/profile/completed"));
	}

	static boolean isRegisterUrl(String url) {
		// Matches only /register itself, with or without a query or fragment; /register/next is
		// checked separately.
		return matches(url, url("/register"));
	}

	static boolean isRegisterNextUrl(String url) {
		return matches(url, url("/register/next"));
	}

	/**
	 * The site's own login page (not the OAuth start).
	 */
	static boolean isLoginUrl(String url) {
		// /login/change_user and /login/next do not match here.
		return matches(url, url("/login"));
	}

	static boolean isLoginNextUrl(String url) {
		return matches(url, url("/login/next"));
	}
}
