package com.solvoria.android.sdk.common.http;

/**
 * 受信したレスポンスです.
 */
public class Response {
}
