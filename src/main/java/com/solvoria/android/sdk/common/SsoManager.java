/*
 * Saves, fetches and clears the SSO ticket shared with the official app, through an SsoTicketStore
 * keyed by this client id. Save and fetch first require the official app to be installed. Inside
 * the official app itself they use the local store; in any other app they go through the store's
 * remote calls. requestRemoteTicket asks the server for a new ticket, and the response ends in
 * saveTicket through TicketResponseListener. The Async variants run save or fetch on a new thread,
 * so the checks and the call run off the caller's thread.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.core.SsoTicketStore;
import com.solvoria.android.sdk.common.exception.AmebaOfficialNotInstalledException;

/**
 * SSOチケットの取扱いを定義するクラスです.
 * 
 */
public class SsoManager {

	static final String TAG = SsoManager.class.getSimpleName();

	final Context appContext;
	private Solvoria solvoria;
	private SsoTicketStore ssoTicketStore;

	/**
	 * イベントコールバックとして利用するインタフェースです.
	 * 
	 */
	public interface TicketCallback {
		public void onTicket(String ticket);

		void onError(Exception exception);
	}

	/**
	 * コンストラクタです.
	 * 
	 */
	public SsoManager(Context context, Solvoria solvoria) {
		// The application context is kept for the package checks, while the store is built from
		// the context passed in.
		this.appContext = context.getApplicationContext();
		this.solvoria = solvoria;
		this.ssoTicketStore = new SsoTicketStore(context, solvoria.getClientId());
	}

	/**
	 * チケットを登録します.
	 * 
	 * @param twoLeggedTicket チケット
	 * @param callback コールバック
	 */
	public void saveTicket(String twoLeggedTicket, TicketCallback callback) {
		// 公式アプリのインストール状態を確認
		if (!OfficialAppChecker.isOfficialAppInstalled(appContext)) {
			// When the app is absent, or its version or signature is not accepted, the callback
			// gets an error and the store is never touched.
			callback.onError(new AmebaOfficialNotInstalledException());
			return;
		}

		if (OfficialAppChecker.isOfficialAppValid(appContext)) {
			// 公式アプリ自身の場合は直接保存
			ssoTicketStore.saveTicket(twoLeggedTicket);
			// A local save reports success with a null ticket.
			callback.onTicket(null);
		} else {
			// それ以外はストア側の処理に渡す
			ssoTicketStore.saveTicketRemote(twoLeggedTicket, callback);
		}
	}

	/**
	 * チケットを取得します.
	 * 
	 * @param callback チケット取得時に呼び出されるコールバック
	 */
	void fetchTicket(TicketCallback callback) {

		// 公式アプリのインストール状態を確認
		if (!OfficialAppChecker.isOfficialAppInstalled(appContext)) {
			callback.onError(new AmebaOfficialNotInstalledException());
			return;
		}

		if (OfficialAppChecker.isOfficialAppValid(appContext)) {
			// 公式アプリ自身の場合は直接取得
			callback.onTicket(ssoTicketStore.getTicket());
		} else {
			// それ以外はストア側の処理に渡す
			ssoTicketStore.fetchTicketRemote(callback);
		}

	}

	/**
	 * チケットのクリア
	 */
	void clearTicket() {
		ssoTicketStore.clearTicket();
	}

	/**
	 * 端末に保持しているチケットの取得
	 * 
	 * @return チケット
	 */
	String getTicket() {
		return ssoTicketStore.getTicket();
	}

	/**
	 * チケットがあるかを返します.
	 * 
	 * @return チケットの有無
	 */
	boolean hasTicket() {
		// True only for a non-empty stored ticket; null or empty means none.
		return !TextUtils.isEmpty(getTicket());
	}

	/**
	 * 新規チケットを取得して、保存します.
	 */
	void requestRemoteTicket() {
		// The result goes to TicketResponseListener, which saves a non-empty ticket and only logs
		// failures.
		Solvoria.internalApi().getTicket(solvoria, new TicketResponseListener(this));
	}

	/**
	 * 非同期に ticket を保存します.
	 * 
	 * @param ticket
	 */
	void saveTicketAsync(final String ticket, final TicketCallback callback) {
		// スレッド処理でチケット保存を行う
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				saveTicket(ticket, callback);
			}
		});
		// Each call starts its own plain thread, which nothing joins or cancels.
		thread.start();
	}

	/**
	 * 非同期に ticket を取得します.
	 */
	void fetchTicketAsync(final TicketCallback callback) {
		// スレッド処理でチケット取得を行う
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				fetchTicket(callback);
			}
		});
		thread.start();
	}

}
