/*
 * Receives the server response for a new SSO ticket, requested by SsoManager.requestRemoteTicket,
 * and hands a non-empty ticket to the owner's saveTicket. Every other outcome is only logged or
 * dropped. A missing or empty ticket returns silently, save errors and HTTP failures are logged,
 * and the success callback does nothing.
 */
package com.solvoria.android.sdk.common;

import android.text.TextUtils;

import com.solvoria.android.sdk.common.core.SsoTicket;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.AmLog;

/**
 * チケットを取得するためのリスナクラスです.
 * 
 */
class TicketResponseListener implements AsyncResponseListener<SsoTicket> {

	final SsoManager owner;

	TicketResponseListener(SsoManager owner) {
		this.owner = owner;
	}

	@Override
	public void onSuccess(SsoTicket object, Response response) {
		handleTicketResponse(object, response);
	}

	/**
	 * SsoTicketを取得後のメソッドです. <br>
	 * 取得したチケットを保存します.
	 */
	public void handleTicketResponse(SsoTicket ssoTicket, Response response) {
		// A null response object and an empty ticket string both stop here, before any save.
		if (ssoTicket == null || TextUtils.isEmpty(ssoTicket.getTicket())) {
			// 値が設定されてない場合は、何もしない
			return;
		}

		// 実際に保存を行う
		AmLog.d(SsoManager.TAG, "saveRemoteSsoTicket");
		// The save outcome is not passed on to anyone; an error only produces a warning log.
		owner.saveTicket(ssoTicket.getTicket(), new SsoManager.TicketCallback() {
			@Override
			public void onTicket(String twoLeggedTicket) {
			}

			@Override
			public void onError(Exception exception) {
				// 失敗時は何もしない
				AmLog.w(SsoManager.TAG, "failed to save ticket.", exception);
			}
		});
	}

	@Override
	public void onFailure(HttpRequestException exception) {
		// チケット取得に失敗した時のエラーは無視
		AmLog.d(SsoManager.TAG, "saveRemoteSSoTicket : failed get new ticket", exception);
	}
}
