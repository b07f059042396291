package com.solvoria.android.sdk.common;

import android.content.Context;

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

	private final Map<Long, Callback<?>> callbacks = new ConcurrentHashMap<Long, Callback<?>>();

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
		long id = lastCallbackId.incrementAndGet();
		callbacks.put(id, callback);
		return id;
	}

	/**
	 * Each id is notified once: the callback is removed here, so later notifications are dropped.
	 */
	@SuppressWarnings("unchecked")
	void notifyCallbackSuccess(long id, Object result) {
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
		oauthToken = null;
		loginUserId = null;
	}

	String getClientId() {
		return Config.CLIENT_ID;
	}
}
