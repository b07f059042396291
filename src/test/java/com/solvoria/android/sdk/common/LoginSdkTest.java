/*
 * Robolectric tests of the login SDK's authorization and custom dialogs, token refresh, single
 * sign-on tickets and scheme handling. A LoginServer runs at Config.SERVER_URL for every test and
 * is stopped after it. Tests drive the fragments through LoginPlay's helpers: follow fetches the
 * server's redirect for a page, visit hands that URL to the fragment as if the WebView had started
 * it, and the result is read from an Outcome callback. The Solvoria singleton carries the user and
 * the token between steps, so setUp clears them first.
 */
package com.solvoria.android.sdk.common;

import android.content.Intent;

import com.solvoria.android.sdk.common.core.SsoTicket;
import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.AmebaOfficialNotInstalledException;
import com.solvoria.android.sdk.common.exception.ConflictAuthorizationException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.util.UrlParams;
import com.solvoria.stub.LoginServer;
import com.unity3d.player.UnityPlayerActivity;

import jp.co.cyberagent.alternajp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static com.solvoria.android.sdk.common.LoginPlay.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The LastWebView shadow records the WebView that last loaded a URL, which is how tokenRefresh
 * reaches the off-screen view that a refresh creates.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = LastWebView.class)
public class LoginSdkTest {

	private LoginServer server;
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		server = new LoginServer(Config.SERVER_URL);
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
		// Solvoria is a singleton, so a user left over from an earlier test would change the
		// results; deleting it makes each test start logged out.
		Solvoria.getInstance().deleteCurrentUser();
	}

	@After
	public void tearDown() {
		server.stop();
		// IS_DEBUG is a static flag that the ticket test turns on; resetting it here keeps it from
		// reaching later tests.
		Config.IS_DEBUG = false;
	}

	private void logIn(String user) throws Exception {
		// The start URL with login_id added makes the server redirect with the tokens in the URL
		// fragment, which parseFragment splits into a map keyed by parameter name.
		Map<String, String> login = UrlParams.parseFragment(follow(SsoUrls.getStartUrl() + "&login_id=" + user));
		Solvoria.getInstance().setOAuthToken(new OAuthToken(login.get("access_token"), login.get("refresh_token"), 0L));
	}

	private void refresh(Outcome<Void> outcome) {
		Solvoria.getInstance().startTokenRefresh(host, outcome);
		// Idling runs the posted work that creates and loads the refresh WebView, so
		// LastWebView.view is set before redirect uses it.
		ShadowLooper.idleMainLooper();
	}

	private boolean scheme(String uri) {
		return Solvoria.getInstance().handleSchemeIntent(host, view(uri));
	}

	private String next() {
		// getNextStartedActivity removes the intent it returns, so each call checks the next
		// activity that was started.
		return shadowOf(host.getApplication()).getNextStartedActivity().getDataString();
	}

	@Test
	public void authorizationDialog() throws Exception {
		Outcome<Result> ok = new Outcome<>();
		Solvoria.getInstance().showAuthorizationDialog(host, ok);
		AuthorizeDialogFragment fragment = dialog(host, AuthorizeDialogFragment.TAG);
		assertEquals(SsoUrls.getAuthorizeUrl(), shown(fragment));
		Outcome<Result> second = new Outcome<>();
		Solvoria.getInstance().showAuthorizationDialog(host, second);
		// A second call while the first dialog is open fails at once with
		// ConflictAuthorizationException instead of opening another dialog.
		assertTrue(second.error instanceof ConflictAuthorizationException);

		// mailto links and the password-reset sender URL are passed to an outside activity and
		// return true; a page on the server itself returns false and stays in the WebView.
		assertTrue(fragment.shouldOverrideUrlLoading(fragment.getWebView(), "mailto:help@example.com"));
		assertEquals("mailto:help@example.com", next());
		String reset = Constants.PASSWORD_RESET_LINK_SENDER_URL + "?mail=a";
		assertTrue(fragment.shouldOverrideUrlLoading(fragment.getWebView(), reset));
		assertEquals(reset, next());
		assertFalse(fragment.shouldOverrideUrlLoading(fragment.getWebView(), Config.SERVER_URL + "/oauth/authorize/confirm"));
		// Following the authorize URL gives the callback redirect, and starting that page in the
		// dialog completes the first callback with a result.
		visit(fragment, follow(shown(fragment)));
		assertNotNull(ok.result);
		ShadowLooper.idleMainLooper();
		// Once the looper has run the dismissal, canOpenDialog is true again, so a new
		// authorization dialog may open.
		assertTrue(new AuthorizationDialogLogic().canOpenDialog());
	}

	@Test
	public void reauthCheck() throws Exception {
		Outcome<Boolean> reauth = new Outcome<>();
		Solvoria.getInstance().checkReauthRequired(reauth);
		// With no token after setUp, checkReauthRequired answers true; after logIn it answers
		// false. The answer comes from another thread, hence await.
		await(() -> reauth.done);
		assertTrue(reauth.result);
		logIn("ivan");
		Outcome<Boolean> fresh = new Outcome<>();
		Solvoria.getInstance().checkReauthRequired(fresh);
		await(() -> fresh.done);
		assertFalse(fresh.result);
	}

	private CustomAuthDialogFragment custom(Outcome<Result> outcome, CustomWebDialog layout) {
		Solvoria.getInstance().showCustomDialog(host, Config.SERVER_URL + "/campaign", layout, outcome);
		return dialog(host, CustomAuthDialogFragment.TAG);
	}

	@Test
	public void customDialog() {
		Outcome<Result> canceled = new Outcome<>();
		// A custom layout names its own web view, progress and cancel views; clicking the cancel
		// view fails the callback with the message "canceled.".
		CustomAuthDialogFragment own = custom(canceled, new CustomWebDialog(R.layout.custom_web_dialog,
				R.id.custom_web_view, R.id.custom_progress, R.id.custom_cancel));
		assertEquals(Config.SERVER_URL + "/campaign", shown(own));
		own.getDialog().findViewById(R.id.custom_cancel).performClick();
		assertEquals("canceled.", canceled.error.getMessage());

		Outcome<Result> success = new Outcome<>();
		// With a null layout the dialog uses its default layout. /callback/success with a state
		// query and /callback/complete with a state fragment both succeed, while an error query
		// fails with the OAuth error text.
		CustomAuthDialogFragment plain = custom(success, null);
		assertEquals(Config.SERVER_URL + "/campaign", shown(plain));
		visit(plain, Config.SERVER_URL + "/callback/success?state=s");
		assertNotNull(success.result);
		Outcome<Result> complete = new Outcome<>();
		visit(custom(complete, null), Config.SERVER_URL + "/callback/complete#state=s");
		assertNotNull(complete.result);
		Outcome<Result> error = new Outcome<>();
		visit(custom(error, null), Config.SERVER_URL + "/callback/complete?error=server_error");
		assertEquals("OAuth error : server_error", error.error.getMessage());
	}

	@Test
	public void tokenRefresh() throws Exception {
		logIn("gina");
		String oldToken = Solvoria.getInstance().oauthToken.accessToken;
		Outcome<Void> ok = new Outcome<>();
		refresh(ok);
		// The refresh loads a page in a WebView the test never sees; redirect fetches that page's
		// redirect and gives it to the view's client.
		redirect(LastWebView.view);
		await(() -> ok.done);
		assertNull(ok.error);
		assertEquals("gina", Solvoria.getInstance().loginUserId);
		// A successful refresh keeps the same user id but stores a new access token.
		assertNotEquals(oldToken, Solvoria.getInstance().oauthToken.accessToken);

		Outcome<Object> none = new Outcome<>();
		// GraphMeListener given a null response treats the refresh as failed: the stored token is
		// cleared and the registered callback gets UnauthorizedException.
		new GraphMeListener(new TokenRefreshHandler(host, Solvoria.getInstance().registCallback(none))).onSuccess(null, null);
		assertNull(Solvoria.getInstance().oauthToken);
		assertTrue(none.error instanceof UnauthorizedException);

		Outcome<Void> retried = new Outcome<>();
		refresh(retried);
		redirect(LastWebView.view);
		// With the token gone, the first redirect does not finish the refresh; only the second one
		// ends it with UnauthorizedException.
		assertFalse(retried.done);
		redirect(LastWebView.view);
		assertTrue(retried.error instanceof UnauthorizedException);

		Outcome<Void> other = new Outcome<>();
		refresh(other);
		// A redirect to /login instead of the expected page ends the refresh with an error other
		// than UnauthorizedException.
		shadowOf(LastWebView.view).getWebViewClient().shouldOverrideUrlLoading(LastWebView.view, Config.SERVER_URL + "/login");
		assertFalse(other.error instanceof UnauthorizedException);
		assertNotNull(other.error);
	}

	@Test
	public void ticketsStopAtTheSignatureCheck() throws Exception {
		// installOfficialApp signs the package with a key that is not the genuine one, so
		// saveTicket reports AmebaOfficialNotInstalledException and no ticket is kept.
		installOfficialApp(host, null);
		SsoManager manager = new SsoManager(host, Solvoria.getInstance());
		final Exception[] error = new Exception[1];
		manager.saveTicket("t1", new SsoManager.TicketCallback() {
			@Override
			public void onTicket(String ticket) {
			}

			@Override
			public void onError(Exception exception) {
				error[0] = exception;
			}
		});
		assertTrue(error[0] instanceof AmebaOfficialNotInstalledException);
		manager.clearTicket();
		assertFalse(manager.hasTicket());

		// Debug mode turns on SsoManager's logging, and the second log entry carries the exception
		// that requestRemoteTicket met.
		Config.IS_DEBUG = true;
		logIn("hana");
		manager.requestRemoteTicket();
		await(() -> ShadowLog.getLogsForTag(SsoManager.TAG).size() >= 2);
		assertTrue(ShadowLog.getLogsForTag(SsoManager.TAG).get(1).throwable instanceof AmebaOfficialNotInstalledException);
		assertFalse(manager.hasTicket());
		assertEquals(null, officialTicket(host));
		// A ticket response that arrives after the failure writes no further log entry, so the
		// count stays at two.
		new TicketResponseListener(manager).onSuccess(new SsoTicket(), null);
		assertEquals(2, ShadowLog.getLogsForTag(SsoManager.TAG).size());
	}

	@Test
	public void bootstrapScheme() {
		// A bootstrap URI with frm_id stores the id, starts the game activity through the
		// start-app scheme and finishes the host.
		assertTrue(scheme("alterna://bootstrap?frm_id=spring"));
		assertEquals("spring", SchemeHandler.getFrmId(host));
		Intent app = shadowOf(host.getApplication()).getNextStartedActivity();
		assertEquals(Config.SCHEME_START_APP + "://", app.getDataString());
		assertEquals(UnityPlayerActivity.class.getName(), host.getPackageManager().resolveActivity(app, 0).activityInfo.name);
		assertTrue(host.isFinishing());
		// Saving a blank id leaves getFrmId returning null.
		new SchemeHandler(host).saveFrmId(" ");
		assertNull(SchemeHandler.getFrmId(host));
		// Another host, or an intent without data, is not handled and stores nothing.
		assertFalse(scheme("alterna://login?frm_id=x"));
		assertFalse(Solvoria.getInstance().handleSchemeIntent(host, new Intent()));
		assertNull(SchemeHandler.getFrmId(host));
	}
}
