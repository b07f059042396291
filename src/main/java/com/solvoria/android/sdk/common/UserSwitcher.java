/*
 * Static helpers that clear stored login state; both clear the SSO ticket through a new
 * SsoManager, and only onChangeUser also deletes the current user.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;

/**
 * ログインするユーザーが替わる時に, 前のユーザーの情報を削除します.
 */
final class UserSwitcher {

	private UserSwitcher() {
	}

	/**
	 * 別のユーザーに切り替える: ログイン中のユーザーと保存したSSOチケットを削除します.
	 */
	static void onChangeUser(Context context) {
		Solvoria.getInstance().deleteCurrentUser();
		// A fresh SsoManager is built for each call, so no manager state is kept between calls.
		new SsoManager(context, Solvoria.getInstance()).clearTicket();
	}

	/**
	 * ブラウザSSOのユーザーでログインし直す: 端末のSSOチケットは使わないので削除します.
	 */
	static void onBrowserSsoRedirect(Context context) {
		new SsoManager(context, Solvoria.getInstance()).clearTicket();
	}
}
