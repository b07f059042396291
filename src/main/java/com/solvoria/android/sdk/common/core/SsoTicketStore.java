/*
 * Keeps the ticket under the key "ticket" in the private preferences file "sso_ticket", and reads
 * or writes the remote store by content-resolver query and insert, using the client id as the row
 * key. The remote methods report through a TicketCallback on the caller's thread. They catch only
 * SecurityException; any other exception propagates to the caller.
 */
package com.solvoria.android.sdk.common.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solvoria.android.sdk.common.SsoManager;
import com.solvoria.android.sdk.common.util.PreferenceStore;

/**
 * SSO チケットの保存先です. 公式アプリ自身は端末内に, それ以外のアプリは公式アプリのチケットストア (ContentProvider) に保存します.
 */
public class SsoTicketStore extends PreferenceStore {

	/**
	 * The official app's ticket store; rows are keyed by client_id.
	 */
	static final Uri REMOTE_TICKETS = Uri.parse("content://jp.ameba.sso/tickets");

	private final Context context;
	private final String clientId;

	public SsoTicketStore(Context context, String clientId) {
		// Private mode: only this app can read the file.
		super(context, "sso_ticket", Context.MODE_PRIVATE);
		// Holds the application context, so the store does not keep the passed-in activity alive.
		this.context = context.getApplicationContext();
		this.clientId = clientId;
	}

	public void saveTicket(String ticket) {
		putString("ticket", ticket);
	}

	public String getTicket() {
		return getString("ticket", null);
	}

	public void clearTicket() {
		// Writing null removes the key (see PreferenceStore.putString), so getTicket then returns
		// null.
		putString("ticket", null);
	}

	/**
	 * A SecurityException from the store (the app is not allowed) reaches onError.
	 */
	public void saveTicketRemote(String ticket, SsoManager.TicketCallback callback) {
		ContentValues values = new ContentValues();
		values.put("client_id", clientId);
		values.put("ticket", ticket);
		try {
			// The inserted row's Uri is ignored; success is judged only by the absence of a
			// SecurityException.
			context.getContentResolver().insert(REMOTE_TICKETS, values);
			// The callback gets the ticket that was passed in, not a value read back from the
			// store.
			callback.onTicket(ticket);
		} catch (SecurityException e) {
			callback.onError(e);
		}
	}

	/**
	 * Without a stored ticket onTicket gets null.
	 */
	public void fetchTicketRemote(SsoManager.TicketCallback callback) {
		String ticket = null;
		try {
			// Only the ticket column is selected, for rows whose client_id equals this store's id;
			// if several match, only the first is read.
			Cursor cursor = context.getContentResolver().query(REMOTE_TICKETS, new String[] {"ticket"},
					"client_id = ?", new String[] {clientId}, null);
			// A null cursor, like an empty one, leaves ticket null, and onTicket then receives
			// null.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					ticket = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (SecurityException e) {
			callback.onError(e);
			// Returning here stops onTicket from also being called after onError.
			return;
		}
		callback.onTicket(ticket);
	}
}
