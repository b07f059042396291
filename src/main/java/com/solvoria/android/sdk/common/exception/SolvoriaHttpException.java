/*
 * Wraps an HttpRequestException, taking its message and keeping it as the cause, so callers handle
 * a single SDK exception type.
 */
package com.solvoria.android.sdk.common.exception;

import com.solvoria.android.sdk.common.http.HttpRequestException;

/**
 * サーバへのリクエストが失敗したことを表す例外です.
 */
public class SolvoriaHttpException extends SolvoriaException {

	public SolvoriaHttpException(HttpRequestException cause) {
		super(cause.getMessage(), cause);
	}
}
