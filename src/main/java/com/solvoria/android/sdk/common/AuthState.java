/*
 * Holds two flags, initialized and enabled, both starting false.
 */
package com.solvoria.android.sdk.common;

public class AuthState {

	public static final String TAG = AuthState.class.getSimpleName();
	private boolean initialized = false;
	private boolean enabled = false;

	AuthState() {
	}
}
