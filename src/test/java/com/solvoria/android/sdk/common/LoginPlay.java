package com.solvoria.android.sdk.common;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.exception.SolvoriaException;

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
}
