/*
 * Subclasses get a ready AlertDialog.Builder and return the dialog they build from it, instead of
 * overriding the Bundle variant.
 */
package com.solvoria.android.sdk.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * AlertDialog を表示する DialogFragment です. 作成したビルダーを onCreateDialog(AlertDialog.Builder) に渡します.
 */
public abstract class AlertDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The builder is bound to the hosting activity, so this must only run while the fragment
		// is attached.
		return onCreateDialog(new AlertDialog.Builder(getActivity()));
	}

	public abstract Dialog onCreateDialog(AlertDialog.Builder builder);
}
