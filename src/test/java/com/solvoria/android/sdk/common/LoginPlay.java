package com.solvoria.android.sdk.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.exception.SolvoriaException;

import jp.ameba.SsoProvider;
import jp.co.cyberagent.alternajp.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * For the tests and the README example: opens the SSO login dialog as the SDK's own start would, and
 * plays what the pages would do (the WebView loads none under Robolectric).
 */
public class LoginPlay {

	public static final String REDIRECT_URL = Config.SERVER_URL + "/oauth/redirect";
	public static final String START_URL = Config.SERVER_URL + "/oauth/login?client_id=" + Config.CLIENT_ID
			+ "&redirect_uri=" + Uri.encode(REDIRECT_URL);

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

	/** A callback registered with Solvoria, the fragment from newInstance, shown in the activity. */
	public static SsoWebDialogFragment openSsoLogin(FragmentActivity activity, Solvoria.Callback<?> callback,
			boolean withLogout, boolean disableSso, boolean register) {
		long id = Solvoria.getInstance().registCallback(callback);
		SsoWebDialogFragment fragment = SsoWebDialogFragment.newInstance(START_URL, id, null, withLogout, disableSso, register);
		fragment.show(activity.getSupportFragmentManager(), SsoWebDialogFragment.TAG);
		ShadowLooper.idleMainLooper();
		return fragment;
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

	/** As TokenRefreshHandler.startTokenRefresh does, keeping the loader to play its WebView's redirect. */
	public static TokenRefreshLoader refresh(Context context, Solvoria.Callback<?> callback) {
		TokenRefreshHandler handler = new TokenRefreshHandler(context, Solvoria.getInstance().registCallback(callback));
		TokenRefreshLoader loader = new TokenRefreshLoader(context, new RefreshRedirectListener(handler));
		loader.load(SsoUrls.getRefreshTokenUrl());
		return loader;
	}

	/** The refresh page redirects the loader's WebView to url. */
	public static void redirect(TokenRefreshLoader loader, String url) {
		shadowOf(loader.webView).getWebViewClient().shouldOverrideUrlLoading(loader.webView, url);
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

	/** README example, after the SSO login: one call of each of the SDK's other jobs, printed as "call -> result". */
	public static void otherCalls(FragmentActivity host) throws Exception {
		final Outcome<Object> authorized = new Outcome<>();
		new AuthorizationDialogLogic().showAuthorizationDialog(host.getSupportFragmentManager(),
				Solvoria.getInstance().registCallback(authorized));
		AuthorizeDialogFragment authorize = (AuthorizeDialogFragment) host.getSupportFragmentManager()
				.findFragmentByTag(AuthorizeDialogFragment.TAG);
		System.out.println("AuthorizationDialogLogic.showAuthorizationDialog loads -> " + shown(authorize));
		visit(authorize, follow(shown(authorize)));
		System.out.println("authorize callback -> " + authorized);

		Outcome<Object> custom = new Outcome<>();
		CustomAuthDialogFragment dialog = CustomAuthDialogFragment.newInstance(Config.SERVER_URL + "/campaign",
				Solvoria.getInstance().registCallback(custom), new CustomWebDialog(R.layout.custom_web_dialog,
						R.id.custom_web_view, R.id.custom_progress, R.id.custom_cancel));
		dialog.show(host.getSupportFragmentManager(), CustomAuthDialogFragment.TAG);
		ShadowLooper.idleMainLooper();
		visit(dialog, Config.SERVER_URL + "/callback/success");
		System.out.println("CustomAuthDialogFragment (custom layout) " + shown(dialog) + ", success URL -> " + custom);

		final Outcome<Object> refreshed = new Outcome<>();
		TokenRefreshLoader loader = refresh(host, refreshed);
		redirect(loader, follow(SsoUrls.getRefreshTokenUrl()));
		await(() -> refreshed.done);
		System.out.println("token refresh -> " + refreshed + ", user " + Solvoria.getInstance().loginUserId);

		new SsoManager(host, Solvoria.getInstance()).saveTicket("ticket", new SsoManager.TicketCallback() {
			@Override
			public void onTicket(String ticket) {
				System.out.println("SsoManager.saveTicket -> onTicket " + ticket);
			}

			@Override
			public void onError(Exception exception) {
				System.out.println("SsoManager.saveTicket -> onError " + exception);
			}
		});

		FragmentActivity schemed = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		boolean handled = new SchemeHandler(schemed).handleSchemeIntent(schemed,
				new Intent(Intent.ACTION_VIEW, Uri.parse("alterna://bootstrap?frm_id=spring")));
		System.out.println("SchemeHandler.handleSchemeIntent(alterna://bootstrap?frm_id=spring) -> " + handled
				+ ", frm_id " + SchemeHandler.getFrmId(schemed) + ", finishing " + schemed.isFinishing());

		System.out.println("WebView user agent -> " + Solvoria.getUserAgent());
	}
}
