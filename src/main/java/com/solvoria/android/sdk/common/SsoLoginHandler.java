/*
 * Drives SSO login inside the web login dialog by choosing between normal login, app SSO using a
 * ticket from SsoManager, and browser SSO, and by reacting to the URLs the dialog's WebView
 * visits. The fragment calls the handle* methods in a fixed order from its URL hooks, and each
 * returns true when it has consumed the URL. Asynchronous steps hand control to listener objects
 * (ticket, logout, code, graph-me and bootstrap callbacks) that call back into this handler
 * through its package-visible fields and methods. The ssoInProgress and browserSsoLogin flags are
 * set as the flow advances, and they decide which route is reported when login succeeds.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.strings.DialogStrings;
import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.UnauthorizedException;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.ErrorNotifier;
import com.solvoria.android.sdk.common.util.UrlParams;

import java.util.Map;

class SsoLoginHandler {

    public static final String TAG = SsoLoginHandler.class.getSimpleName();

    /**
     * ログイン画面を開いたFragment
     */
    final SsoWebDialogFragment fragment;

    /**
     * ログイン開始URL
     */
    final String startUrl;

    /**
     * Taken from the fragment's activity when the handler is built; used for error dialogs, the
     * app checks and opening the browser.
     */
    final Context context;

    /**
     * SSOのログイン処理を強制的に行なわないためのフラグ
     */
    private final boolean ssoDisabled;

    /**
     * SSOチケットを保存・取得するオブジェクト
     */
    final SsoManager ticketFetcher;

    /**
     * SSO情報を格納する変数
     */
    String ssoKey;

    /**
     * アプリSSOのログインを実行中かどうか
     */
    boolean ssoInProgress;

    /**
     * Webページの読み込みが完了しているかどうか
     */
    boolean pageFinished;

    /**
     * Set through setRegister once a register page is seen; notifyRegisterSuccess ORs it in, so an
     * earlier registration is still reported.
     */
    private boolean isRegister;

    /**
     * ブラウザでのSSOログインを実行中かどうか
     */
    private boolean browserSsoLogin;

    /**
     * ssoDisabled comes from the fragment's disable_sso argument; when it is true, startLogin goes
     * straight to normal login.
     */
    SsoLoginHandler(SsoWebDialogFragment owner, String startUrl, boolean ssoDisabled) {
        this.context = owner.getActivity();
        this.fragment = owner;
        this.startUrl = startUrl;
        this.ssoDisabled = ssoDisabled;
        this.ticketFetcher = new SsoManager(context, Solvoria.getInstance());
    }

    void prepareSso(FragmentActivity activity) {
        if (!Config.SSO_ENABLE) {
            return;
        }
    }

    /**
     * Only an intent whose URI has host authorize and path /sso_browser is consumed. For that
     * intent, true is returned even when token or sig is missing, because handleDSsoScheme reports
     * that case itself. A null intent, null data or any other URI gives false, so the fragment can
     * try restoring registration state instead.
     */
    boolean handleIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        final Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        final String host = uri.getHost();
        final String path = uri.getPath();
        AmLog.d(TAG, "onNewIntent host = %s , path = %s", host, path);
        // SSOブラウザログインのトリガ
        if ("authorize".equals(host) && "/sso_browser".equals(path)) {
            final String token = uri.getQueryParameter("token");
            final String sig = uri.getQueryParameter("sig");
            handleDSsoScheme(token, sig);
            return true;
        }
        return false;
    }

    /**
     * ユーザ切替確認画面を表示するためのトリガ処理を実装する
     */
    boolean handleSsoChangeUser(String url) {
        if (!SsoUrls.isSsoChangeUserUrl(url)) {
            return false;
        }
        AmLog.d(TAG, "hookSsoChangeUser");
        // Cleared so that success after a user change is not reported as app SSO, and so that an
        // empty redirect is treated as a user change.
        ssoInProgress = false;
        // SsoTicketListener ignores the ticket value and only loads the user choice page when the
        // fetch reports back.
        ticketFetcher.fetchTicketAsync(new SsoTicketListener(this));
        LoginTracker.trackSso(LoginTracker.SsoEvent.SSO_DIRECT, LoginTracker.Route.SSO_AMEBA_APP);
        return true;
    }

    /**
     * DSSOユーザ切替画面を表示するためのトリガ処理
     */
    boolean handleDSsoChangeUser(String url) {
        if (!SsoUrls.isDSsoChangeUserUrl(url)) {
            return false;
        }
        AmLog.d(TAG, "hookDSsoChangeUser");
        LoginTracker.trackSso(LoginTracker.SsoEvent.SSO_DIRECT, LoginTracker.Route.SSO_BROWSER);
        loadNormalLogin();
        return true;
    }

    /**
     * DSSOログインの開始・ユーザ確認画面を表示するための処理
     */
    boolean handleUserCheck(String url) {
        // Both query parameters must be present, otherwise the URL belongs to another hook.
        // Boolean.parseBoolean is true only for a case-insensitive "true", so isAuthenticated=yes
        // counts as false and starts browser SSO.
        Map<String, String> params = UrlParams.parseQuery(url);
        if (!params.containsKey("isAuthenticated") || !params.containsKey("isApproved")) {
            return false;
        }
        boolean isAuthenticated = Boolean.parseBoolean(params.get("isAuthenticated"));
        boolean isApproved = Boolean.parseBoolean(params.get("isApproved"));
        AmLog.d(TAG, "hookUserCheck isAuthenticated = %s, isApproved = %s", isAuthenticated, isApproved);
        if (!isAuthenticated) {
            // DSSOログインを行う
            startBrowserSso();
        }
        else {
            // Already authenticated, so login restarts at the start URL and is tracked as the app
            // SSO route.
            fragment.loadUrl(startUrl);
            LoginTracker.trackRoute(LoginTracker.Event.LOGIN_START, LoginTracker.Route.SSO_AMEBA_APP);
        }
        return true;
    }

    boolean handleSsoStarted(String url) {
        if (!SsoUrls.isSsoLoginUrl(url)) {
            return false;
        }
        // SSO_LOGIN用URLを認証後に再ログインを行う
        fragment.showLoading();
        LoginTracker.trackSso(LoginTracker.SsoEvent.SSO_STARTED, LoginTracker.Route.SSO_BROWSER);
        Solvoria.internalApi().ssolg(new SsoLogoutListener(this));
        return true;
    }

    /**
     * AMEBA SSOで認証後に利用されるカスタムスキームの処理
     */
    private void handleDSsoScheme(String token, String sig) {
        AmLog.d(TAG, "hookDSsoScheme : token = %s sig = %s", mask(token), mask(sig));
        // Each missing value (token, sig, the helper key or the derived t) shows the SSO error and
        // falls back to normal login. The code request is sent only when all of them are present,
        // and SsoCodeListener handles its result.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(sig)) {
            showSsoError();
            return;
        }
        fragment.showLoading();
        String key = SsoTokenHelper.getKey();
        AmLog.d(TAG, "key = %s", mask(key));
        if (TextUtils.isEmpty(key)) {
            showSsoError();
            return;
        }
        // ssoKey, a package-visible field, is passed as the third input to the token derivation.
        String t = SsoTokenHelper.createToken(token, key, ssoKey);
        AmLog.d(TAG, "t = %s", mask(t));
        if (TextUtils.isEmpty(t)) {
            showSsoError();
            return;
        }
        Solvoria.internalApi().ssocode(t, sig, new SsoCodeListener(this));
    }

    /**
     * SSO初期化エラー用のメソッド
     */
    void showSsoError() {
        // Shared fallback for every SSO failure: the error dialog is shown, then loadNormalLogin
        // reloads the start URL and clears both SSO flags.
        ErrorNotifier.show(context, DialogStrings.getSsoErrorMessage());
        loadNormalLogin();
    }

    /**
     * ログインを開始する
     */
    void startLogin() {
        // SSOログイン開始フラグがない場合はSSOログインを開始しない
        if (!Config.SSO_ENABLE || ssoDisabled) {
            loadNormalLogin();
            return;
        }
        // SSO_LOGINができる場合
        startSsoLogin();
    }

    /**
     * 通常ログインを行う
     */
    public void loadNormalLogin() {
        // Clearing both flags here means a success after any fallback is tracked as the NORMAL
        // route.
        ssoInProgress = false;
        fragment.loadUrl(startUrl);
        LoginTracker.trackRoute(LoginTracker.Event.LOGIN_START, LoginTracker.Route.NORMAL);
        browserSsoLogin = false;
    }

    /**
     * SSO_APPのログインを起動する
     */
    private void startSsoLogin() {
        ssoInProgress = true;
        fragment.showLoading();
        // Browser SSO is used when the device has no SSO user, or when the official app is
        // reported valid. For example, hasSsoUser false gives true whatever the second check says.
        // Only a device with an SSO user and no valid official app fetches a ticket.
        boolean isBrowserSso = !OfficialAppChecker.hasSsoUser(context) || OfficialAppChecker.isOfficialAppValid(context);
        AmLog.d(TAG, "startSsoLogin isBrowserSso = %s", isBrowserSso);
        if (isBrowserSso) {
            startBrowserSso();
        } else {
            // SsoStartListener receives the ticket and either saves it or, if it is empty, drops
            // to browser SSO.
            ticketFetcher.fetchTicket(new SsoStartListener(this));
        }
    }

    /**
     * ブラウザでのログインを開始する
     */
    final void startBrowserSso() {
        if (!Config.BROWSER_SSO_ENABLE) {
            loadNormalLogin();
            return;
        }
        // The browser SSO work runs on a new thread. browserSsoLogin is set afterwards so that
        // reportLoginSuccess tracks SSO_BROWSER.
        Thread thread = new Thread(new BrowserSsoThread(this));
        thread.start();
        LoginTracker.trackRoute(LoginTracker.Event.LOGIN_START, LoginTracker.Route.SSO_BROWSER);
        browserSsoLogin = true;
    }

    /**
     * ブラウザSSOのタイムアウト処理を行う
     */
    final void startSsoTimeout() {
        // pageFinished is cleared before the task is scheduled; it becomes true again only when
        // onPageFinished calls markPageFinished.
        pageFinished = false;
        SsoTimeoutTask task = new SsoTimeoutTask(this);
        Handler handler = new Handler(Looper.getMainLooper());
        // 10L * 1000L gives 10000 ms; the long literals keep the product in long arithmetic.
        final long DELAY_TIME = 10L * 1000L;//10秒タイムアウトと判断する
        handler.postDelayed(task, DELAY_TIME);
    }

    void markPageFinished() {
        pageFinished = true;
    }

    boolean handleRedirectUrl(String url) {
        if (!SsoUrls.isRedirectUrl(url)) {
            return false;
        }
        Map<String, String> params = UrlParams.parseFragment(url);
        // A redirect without fragment parameters carries no token. During SSO it reloads the start
        // URL with type=sso_browser; otherwise it is treated as a user change and the change-user
        // page is loaded. Both cases return false, so the fragment does not stop loading.
        if (params == null || params.size() == 0) {
            if (ssoInProgress) {
                UserSwitcher.onBrowserSsoRedirect(context);
                fragment.loadUrl(UrlParams.addParameter(startUrl, "type", "sso_browser"));
            } else {
                AmLog.d(TAG, "hookRedirectUrl change ameba user.");
                UserSwitcher.onChangeUser(context);
                fragment.loadUrl(SsoUrls.getChangeUserUrl());
            }
            return false;
        }
        if (AmLog.isLoggable()) {
            logParams(params);
        }
        // When the fragment's validateError returns true, the URL counts as handled and no token
        // is stored.
        if (fragment.validateError(params)) {
            return true;
        }
        String accessToken = params.get("access_token");
        // A redirect without access_token fails the login with an UnauthorizedException passed to
        // the fragment.
        if (TextUtils.isEmpty(accessToken)) {
            notifyError(new UnauthorizedException("Could not get an access_token Parameter."));
            return true;
        }
        String refreshToken = params.get("refresh_token");
        // refresh_token and expires_in may be absent from the map; params.get then yields null for
        // them.
        long expire = OAuthToken.computeExpire(params.get("expires_in"));

        AmLog.d(TAG, "onHookRedirectUrl accessToken : %s", mask(accessToken));

        // The token is stored on the Solvoria instance before graphMe is requested, and
        // GraphMeCallback continues the flow with this handler.
        Solvoria.getInstance().setOAuthToken(new OAuthToken(accessToken, refreshToken, expire));
        Solvoria.internalApi().graphMe(new GraphMeCallback(this));

        return true;
    }

    /**
     * The url is not inspected and the result is always true. With BOOTSTRAP_AUTO_EXECUTE the
     * bootstrap status is requested first, passing isRegister true; otherwise success is reported
     * at once as a registration.
     */
    boolean handleProfileCompleted(String url) {
        LoginTracker.track(LoginTracker.Event.PROFILE_COMPLETED);
        if (Config.BOOTSTRAP_AUTO_EXECUTE) {
            startBootstrap(true);
        } else {
            notifyRegisterSuccess(true);
        }
        return true;
    }

    boolean handleConnectCallbackUrl(String url) {
        if (!SsoUrls.isConnectCallbackUrl(url)) {
            return false;
        }
        // A connect callback counts as handled only if it has parameters, passes validateError,
        // and carries neither access_token nor code. That case is treated as already connected.
        Map<String, String> params = UrlParams.parseFragment(url);
        // With no parameters and no SSO in progress, the change-user page is loaded, but false is
        // still returned.
        if (params == null || params.size() == 0) {
            if (ssoInProgress) {
                // 処理不要
                return false;
            } else {
                AmLog.d(TAG, "hookConnectCallbackUrl change ameba user.");
                UserSwitcher.onChangeUser(context);
                fragment.loadUrl(SsoUrls.getChangeUserUrl());
            }
            return false;
        }
        if (AmLog.isLoggable()) {
            logParams(params);
        }
        if (fragment.validateError(params)) {
            return true;
        }
        String accessToken = params.get("access_token");
        String code = params.get("code");
        if (!TextUtils.isEmpty(accessToken) || !TextUtils.isEmpty(code)) {
            // 想定外の遷移
            return false;
        }

        AmLog.d(TAG, "onHookConnectCallbackUrl url : %s", url);
        onConnectSuccess();
        return true;
    }

    private void logParams(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            AmLog.d(TAG, "key : %s , value : %s", entry.getKey(), mask(entry.getValue()));
        }
    }

    /**
     * ログ出力用に値を伏せる
     */
    static String mask(String value) {
        // Null or empty values are returned unchanged so the log shows they were missing. For
        // example, mask("abc") is "***" while mask("") is "".
        return TextUtils.isEmpty(value) ? value : "***";
    }

    private void startBootstrap(boolean isRegister) {
        // handleProfileCompleted passes true here, so the callback is built for the registration
        // case.
        Solvoria.internalApi().bootstrapStatus(new BootstrapCallback(this, isRegister));
    }

    void onConnectSuccess() {
        // Unlike notifyRegisterSuccess, no Result is built; the fragment's plain notifySuccess is
        // used.
        reportLoginSuccess();
        // すでに連携済みの場合にはSuccessを返す
        fragment.notifySuccess();
    }

    void notifyRegisterSuccess(boolean isRegister) {
        reportLoginSuccess();
        Result result = new Result();
        // True if either the caller or an earlier setRegister(true) says so. For example, caller
        // false after setRegister(true) still gives true.
        result.isRegister = (isRegister || this.isRegister);
        fragment.notifySuccess(result);
    }

    private void reportLoginSuccess() {
        // browserSsoLogin takes precedence, so both flags true reports SSO_BROWSER; neither flag
        // set reports NORMAL.
        LoginTracker.Route route;
        if (browserSsoLogin) {
            route = LoginTracker.Route.SSO_BROWSER;
        } else {
            if (this.ssoInProgress) {
                route = LoginTracker.Route.SSO_AMEBA_APP;
            } else {
                route = LoginTracker.Route.NORMAL;
            }
        }
        LoginTracker.trackRoute(LoginTracker.Event.LOGIN_SUCCESS, route);
        // ログイン後に呼び出す
        LoginTracker.send();
    }

    void notifyError(SolvoriaException exception) {
        fragment.notifyFailure(exception);
    }

    void setRegister(boolean isRegister) {
        this.isRegister = isRegister;
    }
}
