package com.solvoria.android.sdk.common;

public class AuthState {

	public static final String TAG = "bm";
	private boolean initialized = false;
	private boolean enabled = false;

	/**
	 * Package-private, so instances are created only within this package.
	 */
	AuthState() {
	}
}
