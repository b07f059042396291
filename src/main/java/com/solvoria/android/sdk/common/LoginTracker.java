/*
 * Collects login events as strings in one shared in-memory list. On send, it writes them to the
 * debug log with a stored session id and then empties the list. Every method is synchronized on
 * the class, so events added from any thread are neither lost nor logged twice.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.util.AmLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * ログインのイベントを記録し, ログイン後にセッションIDを付けて送ります (ログ出力).
 */
final class LoginTracker {

	static final String TAG = LoginTracker.class.getSimpleName();

	enum Event {
		LOGIN_START, LOGIN_SUCCESS, LOGIN_FAILURE, PROFILE_COMPLETED
	}

	enum SsoEvent {
		SSO_STARTED, SSO_DIRECT
	}

	enum Route {
		NORMAL, SSO_AMEBA_APP, SSO_BROWSER
	}

	private static final List<String> events = new ArrayList<String>();

	private LoginTracker() {
	}

	static synchronized void track(Event event) {
		events.add(event.name());
	}

	static synchronized void trackRoute(Event event, Route route) {
		// Stored as "NAME:ROUTE"; for example, LOGIN_SUCCESS with SSO_BROWSER gives
		// "LOGIN_SUCCESS:SSO_BROWSER".
		events.add(event.name() + ":" + route.name());
	}

	static synchronized void trackSso(SsoEvent event, Route route) {
		events.add(event.name() + ":" + route.name());
	}

	/**
	 * 記録したイベントを送り, 消去します. セッションIDは初回に作成して保存します.
	 */
	static synchronized void send() {
		// Needs Solvoria's context, which the dialogs set when they attach.
		SessionPreferences session = new SessionPreferences(Solvoria.getInstance().context);
		// The id and boot time are created together, only when no id is stored; later sends reuse
		// the stored values.
		if (session.getSessionId() == null) {
			session.setSessionId(UUID.randomUUID().toString());
			session.setBootTime(System.currentTimeMillis());
		}
		AmLog.d(TAG, "session %s (since %d) : %s", session.getSessionId(), session.getBootTime(), events);
		events.clear();
	}
}
