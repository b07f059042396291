/*
 * Takes its message from the caller and adds nothing beyond SolvoriaException.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * 別の認証ダイアログが表示中であることを表す例外です.
 */
public class ConflictAuthorizationException extends SolvoriaException {

	public ConflictAuthorizationException(String message) {
		super(message);
	}
}
