package jp.ameba;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the official login app (package jp.ameba): its store of the signed-in user and of
 * the SSO tickets that it keeps for other apps, served as content://jp.ameba.sso/user (column
 * user_id; a row while someone is signed in) and content://jp.ameba.sso/tickets (columns client_id,
 * ticket). Tests and the example register it with Robolectric under that authority and sign a user
 * in by inserting a user_id.
 */
public class SsoProvider extends ContentProvider {

	private String userId;
	private final Map<String, String> tickets = new HashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if ("user".equals(uri.getLastPathSegment())) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"user_id"});
			if (userId != null) {
				cursor.addRow(new Object[] {userId});
			}
			return cursor;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] {"ticket"});
		String ticket = selectionArgs == null ? null : tickets.get(selectionArgs[0]);
		if (ticket != null) {
			cursor.addRow(new Object[] {ticket});
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if ("user".equals(uri.getLastPathSegment())) {
			userId = values.getAsString("user_id");
		} else {
			tickets.put(values.getAsString("client_id"), values.getAsString("ticket"));
		}
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
