/*
 * Handles an incoming scheme intent whose host is bootstrap. It stores the frm_id query parameter
 * in SchemePreferences, relaunches the app through the configured start scheme, and finishes the
 * receiving activity. getFrmId reads the stored value back. Any other intent is left to the caller
 * by returning false.
 */
package com.solvoria.android.sdk.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.ErrorNotifier;
import com.solvoria.android.sdk.common.util.StringUtil;

class SchemeHandler {

	private static final String TAG = SchemeHandler.class.getSimpleName();

	private final Context context;

	SchemeHandler(Context context) {
		// Keeps the application context so the handler does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * SchemeIntentを受け取ったときに判断します. <br>
	 * frm_idを保存する.
	 */
	boolean handleSchemeIntent(Activity activity, Intent schemeIntent) {
		Uri uri = schemeIntent.getData();
		AmLog.d(TAG, "received scheme Uri : %s", uri);

		// スキーマがbootstrapの場合は、アプリを起動して画面終了させる
		if (uri != null && "bootstrap".equals(uri.getHost())) {
			// getQueryParameter gives null when frm_id is absent, and that null is still passed to
			// saveFrmId.
			String frmId = uri.getQueryParameter("frm_id");
			saveFrmId(frmId);
			startApp(activity);
			// The activity finishes even when startApp could not launch anything.
			activity.finish();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * frm_idを保存します.
	 */
	void saveFrmId(String frmId) {
		new SchemePreferences(context).setFrmId(frmId);
		AmLog.d(TAG, "saved frm_id : %s", frmId);
	}

	/**
	 * 保存しているfrm_idを取得します.
	 */
	static String getFrmId(Context context) {
		String frmId = new SchemePreferences(context).getFrmId();
		// A value that isNotBlank rejects comes back as null, so callers only need a null check.
		return (StringUtil.isNotBlank(frmId) ? frmId : null);
	}

	/**
	 * アプリをScheme越しに起動させます.
	 */
	private static void startApp(Activity activity) {
		AmLog.d(TAG, "startApp from %s", activity);

		// アプリを起動させる
		String schemeUrl = TextUtils.isEmpty(Config.SCHEME_START_APP) ? null : Config.SCHEME_START_APP + "://";
		if (startActivityForScheme(activity, schemeUrl)) {
			return;
		}

		// When nothing was launched, the message is shown and logged only when IS_DEBUG is set;
		// otherwise the failure passes silently.
		if (Config.IS_DEBUG) {
			ErrorNotifier.show(activity, "can't start app. Do you set SCHEME_START_APP in solvoria.properties?");
			AmLog.e(TAG, "can't start app. Do you set SCHEME_START_APP in solvoria.properties?");
		}
	}

	/**
	 * SchemeUrl からActivityを開始させます. 開始できた場合は trueを返します.
	 */
	private static boolean startActivityForScheme(Activity activity, String schemeUrl) {
		if (TextUtils.isEmpty(schemeUrl)) {
			return false;
		}

		Uri uri = Uri.parse(schemeUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// CLEAR_TOP together with SINGLE_TOP clears the activities above an existing instance of
		// the target, and that instance receives the intent instead of a new one being created.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			// 起動先が見つからない場合は false を返す
			AmLog.d(TAG, e);
			return false;
		}
	}

}
