/*
 * Stores frm_id in the private preference file scheme_datas under key_frm_id; reading it returns
 * null when nothing was saved.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;

import com.solvoria.android.sdk.common.util.PreferenceStore;

/**
 * Schemeデータの内部保存を扱うクラスです.
 * 
 */
class SchemePreferences extends PreferenceStore {

	SchemePreferences(Context context) {
		super(context, "scheme_datas", Context.MODE_PRIVATE);
	}

	/**
	 * frm_id を保存します.
	 */
	public void setFrmId(String frmId) {
		putString("key_frm_id", frmId);
	}

	/**
	 * frm_id を取得します.
	 */
	public String getFrmId() {
		return getString("key_frm_id", null);
	}

}
