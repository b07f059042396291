/*
 * Handles the graph/me response after a login. A user object stores its id as the logged-in user
 * and reports a login success to the owner. A null body or an HTTP failure is reported as an error
 * instead.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;

/**
 * ログインのリダイレクト後に graph/me を受け取り, ログインユーザーIDを保持して成功を通知します.
 */
class GraphMeCallback implements AsyncResponseListener<GraphObject> {

	final SsoLoginHandler owner;

	GraphMeCallback(SsoLoginHandler owner) {
		this.owner = owner;
	}

	@Override
	public void onSuccess(GraphObject result, Response response) {
		// A null result is treated as unauthorized, and the stored token is dropped so that no
		// token is left without a user id.
		if (result == null) {
			// The token stored before the request is deleted again.
			Solvoria.getInstance().deleteOAuthToken();
			owner.notifyError(new UnauthorizedException("graph/me response is null."));
			return;
		}
		Solvoria.getInstance().setLoginUserId(result.id);
		// false marks this as a login, not a registration.
		owner.notifyRegisterSuccess(false);
	}

	@Override
	public void onFailure(HttpRequestException exception) {
		owner.notifyError(new SolvoriaHttpException(exception));
	}
}
