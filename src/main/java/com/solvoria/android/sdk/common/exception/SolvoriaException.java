/*
 * The SDK's base checked exception; the two-argument form keeps the underlying failure as its
 * cause.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * SDK の処理が失敗したことを表す例外です.
 */
public class SolvoriaException extends Exception {

	public SolvoriaException(String message) {
		super(message);
	}

	public SolvoriaException(String message, Throwable cause) {
		super(message, cause);
	}
}
