package com.solvoria.android.sdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.exception.SolvoriaException;

import jp.ameba.SsoProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the tests and the README example: plays the pages (the WebView loads none under Robolectric):
 * fetches from the stand-in what a page would load and hands the redirects on.
 */
public class LoginPlay {

	/** A test shadow of WebView: keeps the last one that loaded a URL (token refresh's is off-screen). */
	@Implements(WebView.class)
	public static class LastWebView extends ShadowWebView {
		public static WebView view;
		@RealObject
		private WebView real;

		@Override
		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			view = real;
		}
	}

	/** Keeps what a callback got. */
	public static class Outcome<T> implements Solvoria.Callback<T> {
		public T result;
		public SolvoriaException error;
		public boolean done;

		@Override
		public void onSuccess(T result) {
			this.result = result;
			done = true;
		}

		@Override
		public void onFailure(SolvoriaException exception) {
			error = exception;
			done = true;
		}

		@Override
		public String toString() {
			return !done ? "pending" : error != null ? "onFailure " + error : "onSuccess";
		}
	}

	/** A host that answers the register-cancel dialog. */
	public static class HostActivity extends FragmentActivity implements RegisterMailDialogFragment.RegisterCancelListener {
		public boolean registerCanceled;

		@Override
		public void onAmebaRegisterCancelPositiveClicked() {
			registerCanceled = true;
		}
	}

	/** The SDK's dialog with the tag, once a start has shown it. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T dialog(FragmentActivity host, String tag) {
		ShadowLooper.idleMainLooper();
		return (T) host.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The URL that the dialog's WebView was last told to load. */
	public static String shown(AbstractOAuthDialogFragment fragment) {
		return shadowOf(fragment.getWebView()).getLastLoadedUrl();
	}

	/** The page at url starts loading in the dialog. */
	public static void visit(AbstractOAuthDialogFragment fragment, String url) {
		fragment.onPageStarted(fragment.getWebView(), url, null);
	}

	/** Where the stand-in's page at url sends the WebView or browser (its redirect). */
	public static String follow(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return location;
	}

	/** Idles the main looper until the condition holds (the stand-in answers on other threads), 5 s at most. */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	/** What a redirect to uri (the app's scheme) sends to the app. */
	public static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/** The page last loaded in view redirects: the WebView's client gets the redirect. */
	public static void redirect(WebView view) throws Exception {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, follow(shadowOf(view).getLastLoadedUrl()));
	}

	/** The official app (its store and, unless null, a signed-in user), signed with a key that is not the genuine one. */
	public static void installOfficialApp(Context context, String user) {
		PackageInfo official = new PackageInfo();
		official.packageName = "jp.ameba";
		official.versionCode = 400;
		official.signatures = new Signature[] {new Signature("00")};
		shadowOf(context.getPackageManager()).installPackage(official);
		Robolectric.setupContentProvider(SsoProvider.class, "jp.ameba.sso");
		ContentValues values = new ContentValues();
		values.put("user_id", user);
		context.getContentResolver().insert(Uri.parse("content://jp.ameba.sso/user"), values);
	}

	/** The ticket that the official app's store keeps for this app, or null. */
	public static String officialTicket(Context context) {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://jp.ameba.sso/tickets"), null,
				"client_id = ?", new String[] {Config.CLIENT_ID}, null);
		String ticket = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return ticket;
	}
}
