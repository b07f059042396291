/*
 * Opens the authorization web dialog for a callback id, or fails that callback with a conflict
 * error when canOpenDialog reports that another dialog is already open. It also starts the reauth
 * check, whose result goes to a ReauthCheckListener that holds this logic and the caller's
 * callback.
 */
package com.solvoria.android.sdk.common;

import android.support.v4.app.FragmentManager;

import com.solvoria.android.sdk.common.exception.ConflictAuthorizationException;

/**
 * 認証ダイアログを表示するためのクラスです.
 * 
 */
final class AuthorizationDialogLogic extends AbstractDialogLogic {

	static final String TAG = AuthorizationDialogLogic.class.getSimpleName();

	void showAuthorizationDialog(final FragmentManager fm, final long callbackId) {

		// ダイアログ表示可否確認
		if (canOpenDialog() == false) {
			// 別のダイアログが表示済みの場合
			Solvoria.getInstance().notifyCallbackFailure(callbackId,
					new ConflictAuthorizationException("Authorization dialog conflicts."));
			// Nothing is created in the conflict case; the callback has already received its
			// failure.
			return;
		}

		// The fragment is built and shown inside the runnable handed to runOnUiThread, and the
		// callback id travels in its arguments.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AuthorizeDialogFragment newFragment = AuthorizeDialogFragment.newInstance(callbackId);
				showFragment(fm, AuthorizeDialogFragment.TAG, newFragment);
			}
		});
	}

	/**
	 * reauth を行う必要があるか調べるメソッドです.
	 * 
	 * @param callback 結果通知コールバック
	 */
	void checkReauthRequired(final Solvoria.Callback<Boolean> callback) {
		Solvoria.internalApi().checkReauth(new ReauthCheckListener(this, callback));
	}

}
