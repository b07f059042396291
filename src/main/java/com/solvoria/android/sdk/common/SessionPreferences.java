/*
 * Keeps a boot time and a session id in the private preference file session_datas. When nothing
 * has been stored, the boot time reads as 0 and the session id reads as null.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;

import com.solvoria.android.sdk.common.util.PreferenceStore;

class SessionPreferences extends PreferenceStore {

	SessionPreferences(Context context) {
		super(context, "session_datas", Context.MODE_PRIVATE);
	}

	/**
	 * BootTimeを保存します.
	 */
	public void setBootTime(long bootTime) {
		putLong("key_boot_time", bootTime);
	}

	/**
	 * BootTimeを取得します.
	 */
	public long getBootTime() {
		return getLong("key_boot_time", 0L);
	}

	/**
	 * SessionIdを保存します.
	 */
	public void setSessionId(String sessionId) {
		putString("session_id", sessionId);
	}

	/**
	 * SessionIdを取得します.
	 */
	public String getSessionId() {
		return getString("session_id", null);
	}
}
