/*
 * The cause form takes the cause's toString, its class name and message, as its own message.
 */
package com.solvoria.android.sdk.common.http;

/**
 * リクエストの失敗 (通信エラーまたはエラーステータス) を表す例外です.
 */
public class HttpRequestException extends Exception {

	public HttpRequestException(String message) {
		super(message);
	}

	public HttpRequestException(Throwable cause) {
		super(cause.toString(), cause);
	}
}
