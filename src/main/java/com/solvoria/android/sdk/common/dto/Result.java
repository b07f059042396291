package com.solvoria.android.sdk.common.dto;

/**
 * ログインダイアログの結果です.
 */
public class Result {

	/**
	 * True when the login included a new registration.
	 */
	public boolean isRegister;
}
