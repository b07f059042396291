package com.solvoria.android.sdk.common.http;

/**
 * リクエストの失敗 (通信エラーまたはエラーステータス) を表す例外です.
 */
public class HttpRequestException extends Exception {

	/**
	 * -1 when no response arrived.
	 */
	public final int statusCode;

	public HttpRequestException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public HttpRequestException(Throwable cause) {
		super(cause.toString(), cause);
		this.statusCode = -1;
	}
}
