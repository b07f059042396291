/*
 * Dialog offering to contact support. Its message embeds a device summary, the negative button
 * dismisses the dialog, and the positive button opens a mail composer to the support address. The
 * mail has a localized subject and a body that holds the device summary and this app's package
 * name.
 */
package com.solvoria.android.sdk.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.solvoria.android.sdk.common.dialog.AlertDialogFragment;
import com.solvoria.android.sdk.common.strings.DialogStrings;
import com.solvoria.android.sdk.common.util.DeviceInfo;
import com.solvoria.android.sdk.common.util.MailIntents;

public class SupportContactDialogFragment extends AlertDialogFragment {

	public static final String TAG = SupportContactDialogFragment.class.getSimpleName();

	public static SupportContactDialogFragment newInstance() {
		return new SupportContactDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(AlertDialog.Builder builder) {
		// The device summary is passed as the format argument of the localized message.
		String message = String.format(DialogStrings.supportDialogMessage(), DeviceInfo.getSummary(getActivity()));
		builder.setTitle(DialogStrings.supportDialogTitle()).setMessage(message)
				.setNegativeButton(DialogStrings.supportDialogNegativeButton(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(DialogStrings.supportDialogPositiveButton(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						sendSupportMail();
					}
				}).setCancelable(true);
		return builder.create();
	}

	/**
	 * Reached from the positive button; getActivity is used for the intent, the summary and the
	 * package name, so the fragment must still be attached.
	 */
	void sendSupportMail() {
		Intent sendIntent = MailIntents.createMailIntent(getActivity(), "support@mail.example");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, DialogStrings.supportMailSubject());
		// The body pattern receives two arguments in order: first the device summary, then the
		// package name.
		sendIntent.putExtra(
				Intent.EXTRA_TEXT,
				String.format(DialogStrings.supportMailBody(), DeviceInfo.getSummary(getActivity()), getActivity()
						.getPackageName()));
		startActivity(sendIntent);
	}
}
