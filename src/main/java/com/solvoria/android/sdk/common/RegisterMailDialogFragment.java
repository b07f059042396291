/*
 * Confirmation dialog shown when the registration flow reaches the mail-input-complete URL, asking
 * whether to cancel registration. The hosting activity must implement RegisterCancelListener.
 * showIfMailInputComplete refuses to show the dialog otherwise, and onAttach stores the activity
 * so the positive button can reach it through RegisterCancelClickListener. The negative button
 * only dismisses the dialog.
 */
package com.solvoria.android.sdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.dialog.AlertDialogFragment;
import com.solvoria.android.sdk.common.strings.DialogStrings;

public class RegisterMailDialogFragment extends AlertDialogFragment {

	public static final String TAG = RegisterMailDialogFragment.class.getSimpleName();

	/**
	 * Package-visible so RegisterCancelClickListener can read it; stays null if the activity does
	 * not implement the interface.
	 */
	RegisterCancelListener listener;

	public interface RegisterCancelListener {
		void onAmebaRegisterCancelPositiveClicked();
	}

	public static RegisterMailDialogFragment newInstance() {
		return new RegisterMailDialogFragment();
	}

	/**
	 * Returns true only when the dialog was shown, which needs a listener activity and a url
	 * starting with the mail-input-complete URL; a null url gives false.
	 */
	public static boolean showIfMailInputComplete(FragmentActivity activity, String url) {
		if (!(activity instanceof RegisterCancelListener)) {
			return false;
		}
		if (url != null && url.startsWith(Constants.AMEBA_REGISTER_MAIL_INPUT_COMPLETE_URL)) {
			newInstance().show(activity.getSupportFragmentManager(), TAG);
			return true;
		}
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof RegisterCancelListener) {
			listener = (RegisterCancelListener) activity;
		}
	}

	@Override
	public Dialog onCreateDialog(AlertDialog.Builder builder) {
		builder.setTitle(DialogStrings.registerCancelTitle()).setMessage(DialogStrings.registerCancelMessage())
				.setNegativeButton(DialogStrings.registerCancelNegativeButton(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(DialogStrings.registerCancelPositiveButton(), new RegisterCancelClickListener(this))
				.setCancelable(true);
		return builder.create();
	}
}
