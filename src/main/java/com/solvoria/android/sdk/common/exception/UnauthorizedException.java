/*
 * Only a caller-supplied message; no other data is kept.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * 認証 (アクセストークンの取得) に失敗したことを表す例外です.
 */
public class UnauthorizedException extends SolvoriaException {

	public UnauthorizedException(String message) {
		super(message);
	}
}
