/*
 * Holds one ticket string, read back through getTicket; nothing in the class assigns it.
 */
package com.solvoria.android.sdk.common.core;

/**
 * サーバから受け取った SSO チケットです.
 */
public class SsoTicket {

	private String ticket;

	public String getTicket() {
		return ticket;
	}
}
