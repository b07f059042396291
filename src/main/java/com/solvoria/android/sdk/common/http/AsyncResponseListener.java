/*
 * Success carries the result together with its Response; failure carries only the
 * HttpRequestException.
 */
package com.solvoria.android.sdk.common.http;

/**
 * 非同期リクエストの結果を UI スレッドで受け取るリスナです.
 */
public interface AsyncResponseListener<T> {

	void onSuccess(T result, Response response);

	void onFailure(HttpRequestException exception);
}
