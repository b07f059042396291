package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * メール送信用の Intent を作成します.
 */
public final class MailIntents {

	private MailIntents() {
	}

	/**
	 * Only mail apps answer ACTION_SENDTO with a mailto: address.
	 */
	public static Intent createMailIntent(Context context, String address) {
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
	}
}
