/*
 * Listener for the bootstrap/status request. On success it reports the registration outcome to the
 * owning SsoLoginHandler, along with the isRegister flag it was built with. On failure it wraps
 * the HTTP error in a SolvoriaHttpException. The response map itself is never read.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;

import java.util.Map;

/**
 * 会員登録後の bootstrap/status を受け取り, 登録の成功を通知します.
 */
@SuppressWarnings("rawtypes")
class BootstrapCallback implements AsyncResponseListener<Map> {

	final SsoLoginHandler owner;
	private final boolean isRegister;

	BootstrapCallback(SsoLoginHandler owner, boolean isRegister) {
		this.owner = owner;
		this.isRegister = isRegister;
	}

	@Override
	public void onSuccess(Map result, Response response) {
		owner.notifyRegisterSuccess(isRegister);
	}

	@Override
	public void onFailure(HttpRequestException exception) {
		owner.notifyError(new SolvoriaHttpException(exception));
	}
}
