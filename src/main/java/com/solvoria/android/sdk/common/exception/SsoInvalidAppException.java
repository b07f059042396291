/*
 * Only a caller-supplied message; no other data is kept.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * SSO を行うアプリの署名が正しくないことを表す例外です.
 */
public class SsoInvalidAppException extends SolvoriaException {

	public SsoInvalidAppException(String message) {
		super(message);
	}
}
