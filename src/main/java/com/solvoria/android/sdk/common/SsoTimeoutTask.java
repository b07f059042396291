package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.util.AmLog;

/**
 * ブラウザSSOを始めてからページが読み込まれなかった場合に, エラーを表示して通常ログインにします.
 */
class SsoTimeoutTask implements Runnable {

	final SsoLoginHandler owner;

	SsoTimeoutTask(SsoLoginHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Nothing to do once a page has finished or the dialog has closed.
		if (owner.pageFinished || !owner.fragment.isAdded()) {
			return;
		}
		AmLog.d(SsoLoginHandler.TAG, "browser SSO timeout.");
		owner.fragment.hideLoading();
		owner.showSsoError();
	}
}
