/*
 * Turns the oauth/reauth response into a Boolean for the caller's callback. An HTTP failure is
 * wrapped in a SolvoriaHttpException instead.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;

import java.util.Map;

/**
 * oauth/reauth の結果 (reauth_required) をコールバックに渡します.
 */
@SuppressWarnings("rawtypes")
class ReauthCheckListener implements AsyncResponseListener<Map> {

	private final Solvoria.Callback<Boolean> callback;

	ReauthCheckListener(AuthorizationDialogLogic owner, Solvoria.Callback<Boolean> callback) {
		this.callback = callback;
	}

	@Override
	public void onSuccess(Map result, Response response) {
		// Only a JSON true counts. A missing key, false, or the string "true" all give false.
		callback.onSuccess(Boolean.TRUE.equals(result.get("reauth_required")));
	}

	@Override
	public void onFailure(HttpRequestException exception) {
		callback.onFailure(new SolvoriaHttpException(exception));
	}
}
