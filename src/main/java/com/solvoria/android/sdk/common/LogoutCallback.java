/*
 * Receives the result of the logout confirmation shown from the SSO dialog. Confirming restarts
 * login through the dialog's SSO helper. Declining cancels the dialog, so its own callback
 * receives a failure.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.exception.SolvoriaException;

/**
 * ログアウトダイアログの結果: ログアウトしたらログインを始め, やめたらログインをキャンセルします.
 */
class LogoutCallback implements Solvoria.Callback<Object> {

	final SsoWebDialogFragment owner;

	LogoutCallback(SsoWebDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onSuccess(Object result) {
		owner.ssoHelper.startLogin();
	}

	@Override
	public void onFailure(SolvoriaException exception) {
		owner.notifyCancel();
	}
}
