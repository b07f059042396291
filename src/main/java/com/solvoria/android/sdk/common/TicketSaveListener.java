/*
 * Both callbacks post their work to the UI thread of the dialog fragment's activity before
 * touching the fragment or the owner. onTicket ignores the ticket value; its arrival alone moves
 * the dialog from its loading state to the user-choice page.
 */
package com.solvoria.android.sdk.common;

/**
 * 公式アプリのチケットを保存した後, UIスレッドでユーザー選択のページを開きます. 失敗は SsoStartListener に渡します.
 */
class TicketSaveListener implements SsoManager.TicketCallback {

	/**
	 * The dialog fragment is reached through owner.owner.fragment, and errors are handed back to
	 * this same owner.
	 */
	final SsoStartListener owner;

	TicketSaveListener(SsoStartListener owner) {
		this.owner = owner;
	}

	@Override
	public void onTicket(String ticket) {
		// Held in a final local so the posted Runnable uses the fragment read at callback time.
		final SsoWebDialogFragment fragment = owner.owner.fragment;
		fragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fragment.hideLoading();
				fragment.loadUrl(SsoUrls.getSsoUserChoiceUrl());
			}
		});
	}

	@Override
	public void onError(final Exception exception) {
		owner.owner.fragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				owner.onError(exception);
			}
		});
	}
}
