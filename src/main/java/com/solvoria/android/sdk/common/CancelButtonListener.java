/*
 * Click handler that cancels the owning OAuth dialog. This sends a "canceled." failure to its
 * callback and dismisses it.
 */
package com.solvoria.android.sdk.common;

import android.view.View;

/**
 * キャンセルボタンでダイアログをキャンセルします.
 */
class CancelButtonListener implements View.OnClickListener {

	final AbstractOAuthDialogFragment owner;

	CancelButtonListener(AbstractOAuthDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.notifyCancel();
	}
}
