/*
 * Gives subclasses typed get and put access to one named SharedPreferences file, with each put
 * committed by apply.
 */
package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences に値を保存する基底クラスです.
 */
public class PreferenceStore {

	private final SharedPreferences preferences;

	protected PreferenceStore(Context context, String name, int mode) {
		// Within one process, the same file name returns the same SharedPreferences instance, so
		// stores using one name share their values.
		preferences = context.getSharedPreferences(name, mode);
	}

	/**
	 * A null value removes the key.
	 */
	protected void putString(String key, String value) {
		// apply updates memory at once and writes to disk in the background, so a getString right
		// after sees the new value.
		preferences.edit().putString(key, value).apply();
	}

	protected String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	protected void putLong(String key, long value) {
		preferences.edit().putLong(key, value).apply();
	}

	protected long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}
}
