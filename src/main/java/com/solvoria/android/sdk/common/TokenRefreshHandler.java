/*
 * Runs the refresh-token flow for one callback id. It loads the refresh URL in a
 * TokenRefreshLoader, reads the tokens from the redirect URL, stores a new OAuthToken and then
 * requests the user profile through GraphMeListener, which delivers the final result. Both success
 * and failure are reported to Solvoria under the callback id given at construction. A redirect
 * without an access token is retried once by reloading the refresh URL in the same WebView.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.util.UrlParams;

import java.util.Map;

/**
 * リフレッシュトークンの有効期限の延長を処理するクラスです.
 * 
 */
class TokenRefreshHandler {

	public static final String TAG = TokenRefreshHandler.class.getSimpleName();

	final Context context;
	private final long callbackId;
	/**
	 * Starts at 0 and is raised at most once, so a second missing access token ends in failure.
	 */
	private int retryCount;

	public TokenRefreshHandler(Context context, long callbackId) {
		this.context = context;
		this.callbackId = callbackId;
	}

	/**
	 * リフレッシュトークンの有効期限延長処理を行うメソッドです. <br>
	 * リフレッシュURLから token を受け取ります.
	 */
	public void startTokenRefresh() {
		RefreshRedirectListener listener = new RefreshRedirectListener(this);

		// リフレッシュURLの発行
		final String refreshTokenUrl = SsoUrls.getRefreshTokenUrl();

		// リフレッシュURLを読み込む
		TokenRefreshLoader req = new TokenRefreshLoader(context, listener);
		req.load(refreshTokenUrl);
	}

	/**
	 * リトライが可能か判定します.
	 * 
	 * @return true:リトライ可能、false:リトライ不能
	 */
	private boolean canRetry() {
		// Allows exactly one retry: true only while retryCount is still 0.
		return retryCount == 0;
	}

	/**
	 * リダイレクトURLからトークン情報を取り出して保存します. <br>
	 * アクセストークンが取得できない場合は一度だけリトライします.
	 * 
	 * @param redirectUrl リダイレクトURL
	 */
	final void handleRedirectUrl(WebView webView, String redirectUrl) {

		// リダイレクトURLの検証
		if (SsoUrls.isRefreshTokenRedirectUrl(redirectUrl) == false) {
			// Any URL that is not the refresh redirect fails at once.
			notifyFailure(new SolvoriaException("refreshToken failure. redirectUrl: " + redirectUrl));
			return;
		}

		Map<String, String> params = UrlParams.parse(redirectUrl);
		// A null or empty parameter map counts as unauthorized.
		if (params == null || params.isEmpty()) {
			notifyFailure(new UnauthorizedException(
					"refreshToken failure. redicret url dont contain parameter or fragment."));
			return;
		}

		// リダイレクトパラメータの抽出
		String accessToken = params.get("access_token");

		// Example: the first redirect lacks access_token, so retryCount goes from 0 to 1 and the
		// page reloads; if the second also lacks it, canRetry is false and failure is reported.
		if (TextUtils.isEmpty(accessToken)) {
			if (canRetry()) {
				retryCount++;
				webView.loadUrl(SsoUrls.getRefreshTokenUrl());
			} else {
				notifyFailure(new UnauthorizedException("Could not get an access_token parameter."));
			}
			return;
		}

		String refreshToken = params.get("refresh_token");
		// A missing refresh_token gives null from the map; expires_in is converted to an expiry by
		// OAuthToken.computeExpire.
		long expire = OAuthToken.computeExpire(params.get("expires_in"));

		// アカウント情報保持
		Solvoria.getInstance().setOAuthToken(new OAuthToken(accessToken, refreshToken, expire));

		// アカウント識別情報再取得
		GraphMeListener listener = new GraphMeListener(this);
		// The profile is requested after the token is stored, and the outcome is reported from
		// GraphMeListener rather than here.
		Solvoria.internalApi().graphMe(listener);
	}

	/**
	 * アクセストークンの取得に成功したことを通知するメソッドです.
	 */
	final void notifySuccess() {
		// Success carries no value; the result is the token stored on Solvoria.
		Solvoria.getInstance().notifyCallbackSuccess(callbackId, null);
	}

	/**
	 * アクセストークンの取得に失敗したことを通知するメソッドです.
	 */
	final void notifyFailure(SolvoriaException exception) {
		Solvoria.getInstance().notifyCallbackFailure(callbackId, exception);
	}
}
