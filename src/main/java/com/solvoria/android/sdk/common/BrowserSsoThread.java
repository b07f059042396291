/*
 * Runs off the UI thread to create a random SSO key. It then switches to the UI thread to store
 * the key on the owner, load the browser SSO page for that key, and start the timeout.
 */
package com.solvoria.android.sdk.common;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * ブラウザSSOを始めます: SSOキーを作り (乱数の初期化に時間がかかるため別スレッドで), DSSOのページを開いてタイムアウトを仕掛けます.
 */
class BrowserSsoThread implements Runnable {

	final SsoLoginHandler owner;

	BrowserSsoThread(SsoLoginHandler owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// The random value lies in the range 0 to 2^128 - 1 and is written in hex without padding,
		// so the key has at most 32 digits and can be shorter.
		final String ssoKey = new BigInteger(128, new SecureRandom()).toString(16);
		owner.fragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				owner.ssoKey = ssoKey;
				owner.fragment.loadUrl(SsoUrls.getDSsoUrl(ssoKey));
				owner.startSsoTimeout();
			}
		});
	}
}
