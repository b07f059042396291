/*
 * Process-wide singleton holding the logged-in user's token and id, the application context that
 * the dialogs set, and a table of pending callbacks. Each public entry point registers the
 * caller's callback, which yields a fresh id, and passes that id to the dialog or handler it
 * starts. Those report back through notifyCallbackSuccess or notifyCallbackFailure, which remove
 * the entry, so each id gets at most one result. All server calls share the single InternalApi.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.SolvoriaException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ログインSDKの中心となるクラスです. ログイン中のユーザーとトークン, 結果を待つコールバックを保持します.
 */
public class Solvoria {

	private static final String SDK_VERSION = "1.0.0";

	private static final Solvoria INSTANCE = new Solvoria();

	private static final InternalApi INTERNAL_API = new InternalApi();

	/**
	 * 結果通知のコールバックです.
	 */
	public interface Callback<T> {
		void onSuccess(T result);

		void onFailure(SolvoriaException exception);
	}

	/**
	 * The application context, handed on by the SDK's dialogs when they attach.
	 */
	Context context;

	/**
	 * Null when no user is logged in.
	 */
	OAuthToken oauthToken;

	String loginUserId;

	private String userAgent;

	/**
	 * A concurrent map and an atomic counter let callbacks be registered and completed from
	 * different threads without locking.
	 */
	private final Map<Long, Callback<?>> callbacks = new ConcurrentHashMap<Long, Callback<?>>();

	/**
	 * Starts at 0, so the first id is 1 and 0 is never handed out.
	 */
	private final AtomicLong lastCallbackId = new AtomicLong();

	public static Solvoria getInstance() {
		return INSTANCE;
	}

	static InternalApi internalApi() {
		return INTERNAL_API;
	}

	/**
	 * Built once, on the UI thread, from the context that the dialogs handed on.
	 */
	static synchronized String getUserAgent() {
		// synchronized, so two threads cannot both build and assign the agent.
		if (INSTANCE.userAgent == null) {
			INSTANCE.userAgent = UserAgentBuilder.buildUserAgent(INSTANCE.context);
		}
		return INSTANCE.userAgent;
	}

	static String getSdkVersion() {
		return SDK_VERSION;
	}

	/**
	 * コールバックを登録し, 結果の通知に使うIDを返します.
	 */
	public long registCallback(Callback<?> callback) {
		// Example: the first three registrations return 1, 2 and 3.
		long id = lastCallbackId.incrementAndGet();
		callbacks.put(id, callback);
		return id;
	}

	/**
	 * SSOログインのダイアログを表示します.
	 */
	public void showLoginDialog(FragmentActivity activity, CustomWebDialog customWebDialog, boolean withLogout,
			boolean disableSso, boolean isAmebaRegister, Callback<Result> callback) {
		SsoWebDialogFragment.newInstance(SsoUrls.getStartUrl(), registCallback(callback), customWebDialog, withLogout,
				disableSso, isAmebaRegister).show(activity.getSupportFragmentManager(), SsoWebDialogFragment.TAG);
	}

	/**
	 * アプリのスキームのIntentを処理します. ログインのダイアログを表示中ならダイアログ (ブラウザSSOの戻り) に,
	 * そうでなければ SchemeHandler (bootstrap) に渡します.
	 *
	 * @return true : 処理済み, false : 未処理
	 */
	public boolean handleSchemeIntent(FragmentActivity activity, Intent intent) {
		// The route is chosen by whether the login dialog is found by its tag. A dialog that is
		// present gets the intent even if it returns false; SchemeHandler is not tried then.
		SsoWebDialogFragment dialog = (SsoWebDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(SsoWebDialogFragment.TAG);
		if (dialog != null) {
			return dialog.handleNewIntent(intent);
		}
		return new SchemeHandler(activity).handleSchemeIntent(activity, intent);
	}

	/**
	 * 認証ダイアログを表示します.
	 */
	public void showAuthorizationDialog(FragmentActivity activity, Callback<Result> callback) {
		new AuthorizationDialogLogic().showAuthorizationDialog(activity.getSupportFragmentManager(),
				registCallback(callback));
	}

	/**
	 * reauth を行う必要があるか調べます.
	 */
	public void checkReauthRequired(Callback<Boolean> callback) {
		new AuthorizationDialogLogic().checkReauthRequired(callback);
	}

	/**
	 * url から始まるOAuthのダイアログを, webDialog のレイアウト (null なら標準) で表示します.
	 */
	public void showCustomDialog(FragmentActivity activity, String url, CustomWebDialog webDialog,
			Callback<Result> callback) {
		CustomAuthDialogFragment.newInstance(url, registCallback(callback), webDialog)
				.show(activity.getSupportFragmentManager(), CustomAuthDialogFragment.TAG);
	}

	/**
	 * リフレッシュトークンでトークンを更新します. 読み込みはUIスレッドで行います.
	 */
	public void startTokenRefresh(final Context context, Callback<Void> callback) {
		// The callback is registered on the calling thread, so the id exists before the refresh
		// starts on the UI thread.
		final long id = registCallback(callback);
		AbstractDialogLogic.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new TokenRefreshHandler(context, id).startTokenRefresh();
			}
		});
	}

	/**
	 * Each id is notified once: the callback is removed here, so later notifications are dropped.
	 */
	@SuppressWarnings("unchecked")
	void notifyCallbackSuccess(long id, Object result) {
		// remove takes the callback out, so of two notifications for one id only the first finds
		// it. Unknown ids are ignored.
		Callback<Object> callback = (Callback<Object>) callbacks.remove(id);
		if (callback != null) {
			callback.onSuccess(result);
		}
	}

	void notifyCallbackFailure(long id, SolvoriaException exception) {
		Callback<?> callback = callbacks.remove(id);
		if (callback != null) {
			callback.onFailure(exception);
		}
	}

	void setOAuthToken(OAuthToken token) {
		oauthToken = token;
	}

	void deleteOAuthToken() {
		oauthToken = null;
	}

	void setLoginUserId(String userId) {
		loginUserId = userId;
	}

	/**
	 * ログイン中のユーザー (トークンとユーザーID) を削除します.
	 */
	void deleteCurrentUser() {
		// Clears both fields, whereas deleteOAuthToken leaves the user id in place.
		oauthToken = null;
		loginUserId = null;
	}

	String getClientId() {
		// Empty when the properties set no CLIENT_ID.
		return Config.CLIENT_ID;
	}
}
