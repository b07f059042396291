/*
 * Robolectric tests of SsoWebDialogFragment, the login dialog: normal login, registration, single
 * sign-on through the browser and through the official app, change of user, the back key, logout,
 * and the support and register-cancel dialogs. Each test opens the dialog through showLoginDialog,
 * whose flags choose the logout prompt, whether SSO is skipped and registration mode, then feeds
 * it pages the way the WebView would. A LoginServer runs for every test, and tearDown restores
 * BOOTSTRAP_AUTO_EXECUTE, which registration turns off.
 */
package com.solvoria.android.sdk.common;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.webkit.WebSettings;

import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.AmebaOfficialNotInstalledException;
import com.solvoria.android.sdk.common.exception.SsoInvalidAppException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.strings.DialogStrings;
import com.solvoria.stub.LoginServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static com.solvoria.android.sdk.common.LoginPlay.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SsoWebDialogFragmentTest {

	/**
	 * The plain login page, which the dialog loads first when SSO is skipped and falls back to
	 * when a step fails or times out.
	 */
	private static final String START = SsoUrls.getStartUrl();
	private LoginServer server;
	private HostActivity host;

	@Before
	public void setUp() throws Exception {
		server = new LoginServer(Config.SERVER_URL);
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
		// Restored because registration sets it to false and the flag is static.
		Config.BOOTSTRAP_AUTO_EXECUTE = true;
	}

	private SsoWebDialogFragment open(Outcome<Result> outcome, boolean withLogout, boolean disableSso, boolean register) {
		Solvoria.getInstance().showLoginDialog(host, null, withLogout, disableSso, register, outcome);
		// dialog idles the main looper, so the fragment has been added before it is looked up by
		// tag.
		return dialog(host, SsoWebDialogFragment.TAG);
	}

	private void click(String tag, int button) {
		DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getButton(button).performClick();
		// Idled so that the click's effects, such as a new fragment or a cleared user, have run
		// before the test asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void normalLoginAndWebViewSetUp() throws Exception {
		Outcome<Result> ok = new Outcome<>();
		// With disableSso true, the dialog goes straight to START without the SSO pages.
		SsoWebDialogFragment fragment = open(ok, false, true, false);
		assertEquals(START, shown(fragment));
		WebSettings settings = fragment.getWebView().getSettings();
		// JavaScript, window opening and DOM storage are on; form saving, file access and zoom are
		// off; the user agent ends with the app's and the SDK's identifiers.
		assertTrue(settings.getJavaScriptEnabled() && settings.getJavaScriptCanOpenWindowsAutomatically());
		assertTrue(settings.getDomStorageEnabled() && settings.getLoadWithOverviewMode() && settings.getUseWideViewPort());
		assertFalse(settings.getSaveFormData() || settings.getAllowFileAccess() || settings.supportZoom());
		assertTrue(settings.getUserAgentString(),
				settings.getUserAgentString().endsWith(" alterna/1.0.0 CaWebApp/1.1 (alterna;1.0.0;ja) AmbSdk/1.1 (1.0.0)"));
		// login_id makes the server redirect with tokens; the dialog stores them, reports a result
		// that is not a registration and removes itself.
		visit(fragment, follow(START + "&login_id=alice"));
		await(() -> ok.done);
		assertFalse(ok.result.isRegister);
		assertEquals("alice", Solvoria.getInstance().loginUserId);
		assertNotNull(Solvoria.getInstance().oauthToken.refreshToken);
		assertFalse(fragment.isAdded());

		Outcome<Result> denied = new Outcome<>();
		// START without login_id redirects with access_denied, which fails the callback with the
		// OAuth error text.
		visit(open(denied, false, true, false), follow(START));
		assertEquals("OAuth error : access_denied", denied.error.getMessage());
		Outcome<Result> noToken = new Outcome<>();
		// A redirect that carries a refresh token but no access token fails with
		// UnauthorizedException.
		visit(open(noToken, false, true, false), Config.SERVER_URL + "/oauth/redirect#refresh_token=r&expires_in=60");
		assertTrue(noToken.error instanceof UnauthorizedException);
	}

	@Test
	public void registration() throws Exception {
		Outcome<Result> registered = new Outcome<>();
		SsoWebDialogFragment fragment = open(registered, false, true, false);
		// Starting the register URL first marks the login that follows as a registration.
		visit(fragment, SsoUrls.getRegisterUrl());
		visit(fragment, follow(START + "&login_id=frank"));
		await(() -> registered.done);
		assertTrue(registered.result.isRegister);

		Outcome<Result> bootstrapped = new Outcome<>();
		// With auto-execute on, /profile/completed finishes only after a later asynchronous step,
		// so the callback is not done yet right after the visit.
		visit(open(bootstrapped, false, true, false), Config.SERVER_URL + "/profile/completed");
		assertFalse(bootstrapped.done);
		await(() -> bootstrapped.done);
		assertTrue(bootstrapped.result.isRegister);

		Config.BOOTSTRAP_AUTO_EXECUTE = false;
		Outcome<Result> atOnce = new Outcome<>();
		visit(open(atOnce, false, true, false), Config.SERVER_URL + "/profile/completed");
		// With auto-execute off, the same page completes at once as a registration.
		assertTrue(atOnce.result.isRegister);
	}

	@Test
	public void ssoThroughBrowserAndOfficialApp() throws Exception {
		// browser SSO: DSSO page, sso/login, sso/_lg, browser, scheme start, sso/_code, hand stamp
		Outcome<Result> ok = new Outcome<>();
		// With SSO enabled, the dialog first loads a /sso page on DSSO_SERVER_URL.
		SsoWebDialogFragment fragment = open(ok, false, false, false);
		await(() -> shown(fragment).startsWith(Constants.DSSO_SERVER_URL + "/sso?"));
		visit(fragment, follow(shown(fragment)));
		// That page's redirect makes the dialog start an outside activity; following its data URL
		// with login_id gives the app-scheme URI that is handed back through handleSchemeIntent.
		await(() -> shadowOf(host.getApplication()).peekNextStartedActivity() != null);
		String back = follow(shadowOf(host.getApplication()).getNextStartedActivity().getDataString() + "&login_id=bob");
		assertTrue(Solvoria.getInstance().handleSchemeIntent(host, view(back)));
		// The dialog then shows the hand_stamp page, whose redirect ends the login.
		await(() -> shown(fragment).startsWith(Constants.DSSO_SERVER_URL + "/hand_stamp"));
		visit(fragment, follow(shown(fragment)));
		await(() -> ok.done);
		assertEquals("bob", Solvoria.getInstance().loginUserId);

		// a failed step: the error shows and normal login loads
		SsoWebDialogFragment forged = open(new Outcome<Result>(), false, false, false);
		await(() -> shown(forged).startsWith(Constants.DSSO_SERVER_URL));
		// Changing the sig value makes the step fail, so the dialog shows the SSO error toast and
		// loads START.
		Solvoria.getInstance().handleSchemeIntent(host, view(back.replace("sig=", "sig=0")));
		await(() -> START.equals(shown(forged)));
		assertEquals(DialogStrings.getSsoErrorMessage(), ShadowToast.getTextOfLatestToast());

		// no page within 10 s
		SsoWebDialogFragment slow = open(new Outcome<Result>(), false, false, false);
		await(() -> shown(slow).startsWith(Constants.DSSO_SERVER_URL));
		// Advancing the looper by 10 s with no page visit makes the dialog fall back to START.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(START, shown(slow));

		// the official app has a user, but its signature is not the genuine one
		installOfficialApp(host, "carol");
		Outcome<Result> app = new Outcome<>();
		open(app, false, false, false);
		assertTrue(app.error.getCause() instanceof AmebaOfficialNotInstalledException);
		assertEquals(DialogStrings.getLoginErrorMessage(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changeOfUserAndConnectCallback() throws Exception {
		SsoWebDialogFragment fragment = open(new Outcome<Result>(), false, true, false);
		// With an old token and a user id set, a bare /oauth/redirect clears the user id and loads
		// the change-user URL.
		Solvoria.getInstance().setOAuthToken(new OAuthToken("old", null, 0L));
		Solvoria.getInstance().setLoginUserId("dave");
		visit(fragment, Config.SERVER_URL + "/oauth/redirect");
		assertNull(Solvoria.getInstance().loginUserId);
		assertEquals(SsoUrls.getChangeUserUrl(), shown(fragment));

		Outcome<Result> connected = new Outcome<>();
		// /oauth/connect with a state in the fragment completes as a login, not a registration.
		visit(open(connected, false, true, false), Config.SERVER_URL + "/oauth/connect#state=linked");
		assertFalse(connected.result.isRegister);
	}

	@Test
	public void backKeyLogoutAndInvalidApp() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		Outcome<Result> canceled = new Outcome<>();
		SsoWebDialogFragment fragment = open(canceled, false, true, false);
		// On the register-complete page, the back key shows RegisterMailDialogFragment instead of
		// closing the dialog.
		fragment.loadUrl(Constants.AMEBA_REGISTER_MAIL_INPUT_COMPLETE_URL);
		assertTrue(fragment.onKey(fragment.getDialog(), KeyEvent.KEYCODE_BACK, back));
		ShadowLooper.idleMainLooper();
		assertNotNull(host.getSupportFragmentManager().findFragmentByTag(RegisterMailDialogFragment.TAG));

		// With two history entries, the back key goes back one page in the WebView.
		shadowOf(fragment.getWebView()).pushEntryToHistory(START);
		shadowOf(fragment.getWebView()).pushEntryToHistory(Config.SERVER_URL + "/register");
		assertTrue(fragment.onKey(fragment.getDialog(), KeyEvent.KEYCODE_BACK, back));
		assertEquals(START, fragment.getWebView().getUrl());

		Solvoria.getInstance().setLoginUserId("erin");
		// With no history left, the back key cancels the dialog and clears the logged-in user; in
		// register mode the user stays.
		fragment.onKey(fragment.getDialog(), KeyEvent.KEYCODE_BACK, back);
		assertEquals("canceled.", canceled.error.getMessage());
		assertNull(Solvoria.getInstance().loginUserId);
		Solvoria.getInstance().setLoginUserId("erin");
		SsoWebDialogFragment register = open(new Outcome<Result>(), false, true, true);
		register.onKey(register.getDialog(), KeyEvent.KEYCODE_BACK, back);
		assertEquals("erin", Solvoria.getInstance().loginUserId);

		SsoWebDialogFragment logout = open(new Outcome<Result>(), true, true, false);
		// With withLogout true, nothing loads until the logout dialog's positive button clears the
		// user, and START loads after that.
		assertNull(shown(logout));
		click("dialog_logout", AlertDialog.BUTTON_POSITIVE);
		assertNull(Solvoria.getInstance().loginUserId);
		assertEquals(START, shown(logout));

		Outcome<Result> invalid = new Outcome<>();
		SsoWebDialogFragment app = open(invalid, false, true, false);
		// A SecurityException from the SSO start shows the support contact dialog and fails the
		// callback with SsoInvalidAppException.
		new SsoStartListener(app.ssoHelper).onError(new SecurityException("signature"));
		ShadowLooper.idleMainLooper();
		assertNotNull(host.getSupportFragmentManager().findFragmentByTag(SupportContactDialogFragment.TAG));
		assertTrue(invalid.error instanceof SsoInvalidAppException);
	}

	@Test
	public void supportMailAndRegisterCancel() throws Exception {
		SupportContactDialogFragment.newInstance().show(host.getSupportFragmentManager(), SupportContactDialogFragment.TAG);
		ShadowLooper.idleMainLooper();
		// The positive button starts an ACTION_SENDTO intent whose text includes the DeviceInfo
		// summary.
		click(SupportContactDialogFragment.TAG, AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(com.solvoria.android.sdk.common.util.DeviceInfo.getSummary(host)));

		RegisterMailDialogFragment.newInstance().show(host.getSupportFragmentManager(), RegisterMailDialogFragment.TAG);
		ShadowLooper.idleMainLooper();
		// The register-cancel positive button reaches the host activity's RegisterCancelListener.
		click(RegisterMailDialogFragment.TAG, AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.registerCanceled);
	}
}
