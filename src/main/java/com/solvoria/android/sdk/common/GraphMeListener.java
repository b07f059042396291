/*
 * Receives the user-profile response that TokenRefreshHandler requests after storing a new token,
 * and turns it into the refresher's final result. A null profile deletes the stored OAuth token
 * and reports an unauthorized failure. Otherwise the login user id is saved, the official app also
 * requests a fresh SSO ticket, and success is reported. HTTP failures are wrapped in
 * SolvoriaHttpException and reported as failures.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;

/**
 * oauth/graph/me/を取得するためのリスナクラスです.
 * 
 */
class GraphMeListener implements AsyncResponseListener<GraphObject> {

	/**
	 * Supplies the context for the official-app check and reports success or failure under its own
	 * callback id.
	 */
	final TokenRefreshHandler refresher;

	GraphMeListener(TokenRefreshHandler refresher) {
		this.refresher = refresher;
	}

	@Override
	public void onSuccess(GraphObject object, Response response) {
		handleGraphMe(object, response);
	}

	/**
	 * graph/me を呼び出した後のコールバックメソッドです. <br>
	 * ログインユーザーIDを保持します.
	 * 
	 * @param object ユーザー情報
	 */
	public void handleGraphMe(GraphObject object, Response response) {
		if (object == null) {
			// 正常でない場合
			Solvoria.getInstance().deleteOAuthToken();
			// The token is deleted before failing, so a null profile leaves no stored token
			// behind.
			refresher.notifyFailure(new UnauthorizedException("graph/me response is null."));

		} else {
			// ログインID保持
			Solvoria.getInstance().setLoginUserId(object.id);

			// 公式アプリの場合だけチケット更新チェックを行う
			if (OfficialAppChecker.isOfficialAppValid(refresher.context)) {
				// 公式アプリのチケットを取得
				SsoManager ssoManager = new SsoManager(refresher.context, Solvoria.getInstance());
				// The ticket result goes to TicketResponseListener and has no effect on the
				// success reported below.
				ssoManager.requestRemoteTicket();
			}

			refresher.notifySuccess();
		}
	}

	@Override
	public void onFailure(HttpRequestException exception) {
		refresher.notifyFailure(new SolvoriaHttpException(exception));
	}

}
