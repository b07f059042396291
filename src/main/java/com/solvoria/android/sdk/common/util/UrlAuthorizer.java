package com.solvoria.android.sdk.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * URL を外部のアプリ (ブラウザなど) で開きます.
 */
public final class UrlAuthorizer {

	private UrlAuthorizer() {
	}

	/**
	 * @return false when the URL is empty or no app can open it
	 */
	public static boolean openBrowser(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
