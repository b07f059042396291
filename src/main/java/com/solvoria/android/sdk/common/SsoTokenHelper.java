package com.solvoria.android.sdk.common;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * ブラウザSSOで受け取ったトークンを, sso/_code に送るトークンにします.
 */
final class SsoTokenHelper {

	private SsoTokenHelper() {
	}

	/**
	 * このアプリの鍵 (クライアントID). 未設定の場合は空です.
	 */
	static String getKey() {
		return Solvoria.getInstance().getClientId();
	}

	/**
	 * "token.ssoKey.mac": mac is the hex HMAC-SHA256 of "token.ssoKey" under key, so the server can
	 * tell that this app (key) redeems the token of its own browser SSO (ssoKey).
	 * 
	 * @return null when the MAC cannot be computed
	 */
	static String createToken(String token, String key, String ssoKey) {
		String payload = token + "." + (ssoKey == null ? "" : ssoKey);
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder sb = new StringBuilder(payload).append('.');
			for (byte b : mac.doFinal(payload.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
			return null;
		}
	}
}
