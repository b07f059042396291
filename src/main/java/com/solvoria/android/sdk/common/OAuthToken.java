package com.solvoria.android.sdk.common;

import android.text.TextUtils;

/**
 * OAuth のアクセストークンです.
 */
class OAuthToken {

	final String accessToken;
	/**
	 * May be null.
	 */
	final String refreshToken;
	/**
	 * Expiry in epoch milliseconds; 0 when unknown.
	 */
	final long expire;

	OAuthToken(String accessToken, String refreshToken, long expire) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.expire = expire;
	}

	/**
	 * expires_in (秒) から有効期限を計算します. 空または数値でない場合は 0 です.
	 */
	static long computeExpire(String expiresIn) {
		if (TextUtils.isEmpty(expiresIn)) {
			return 0L;
		}
		try {
			return System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
