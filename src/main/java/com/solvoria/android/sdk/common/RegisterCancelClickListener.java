/*
 * Positive-button handler for the registration-cancel dialog: it forwards the click to the owner
 * fragment's listener and does nothing when no listener was attached.
 */
package com.solvoria.android.sdk.common;

import android.content.DialogInterface;

class RegisterCancelClickListener implements DialogInterface.OnClickListener {

	final RegisterMailDialogFragment owner;

	RegisterCancelClickListener(RegisterMailDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(
			DialogInterface dialog,
			int which) {
		if (owner.listener == null) {
			return;
		}
		owner.listener.onAmebaRegisterCancelPositiveClicked();
	}
}
