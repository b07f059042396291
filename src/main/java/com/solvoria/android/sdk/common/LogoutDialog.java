package com.solvoria.android.sdk.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solvoria.android.sdk.common.dialog.AlertDialogFragment;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.strings.DialogStrings;

/**
 * ログアウトを確認するダイアログです. ログアウトするとログイン中のユーザーを削除して成功を, やめると失敗を通知します.
 */
public class LogoutDialog extends AlertDialogFragment {

	/**
	 * The callback id goes into the arguments so it survives recreation of the fragment. The
	 * cancelable flag decides whether Back or an outside tap can close the dialog.
	 */
	static LogoutDialog newInstance(boolean cancelable, long callbackId) {
		LogoutDialog dialog = new LogoutDialog();
		Bundle args = new Bundle();
		args.putLong("callback_id", callbackId);
		dialog.setArguments(args);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(AlertDialog.Builder builder) {
		final long callbackId = getArguments().getLong("callback_id");
		builder.setTitle(DialogStrings.logoutTitle()).setMessage(DialogStrings.logoutMessage())
				.setNegativeButton(DialogStrings.logoutNegativeButton(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						// Negative button: the user stays logged in, and this is reported as a
						// failure.
						Solvoria.getInstance().notifyCallbackFailure(callbackId,
								new SolvoriaException("logout canceled."));
					}
				}).setPositiveButton(DialogStrings.logoutPositiveButton(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						// The user is cleared before success is reported, so the callback already
						// sees no token and no user id.
						Solvoria.getInstance().deleteCurrentUser();
						// Success carries a null result.
						Solvoria.getInstance().notifyCallbackSuccess(callbackId, null);
					}
				});
		return builder.create();
	}
}
