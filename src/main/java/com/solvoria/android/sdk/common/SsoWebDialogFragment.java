/*
 * Hosts the OAuth login WebView dialog and routes its page events to the SSO logic.
 * SsoLoginHandler handles SSO triggers, redirects and callbacks, while SsoStateSaver follows the
 * registration flow across page loads, saved state and new intents. The launch arguments from
 * newInstance are read back in onActivityCreated, which creates both helpers, so the URL hooks and
 * handleNewIntent depend on it having run. On a fresh start it resumes registration, starts login,
 * or first shows a logout dialog; after a restore it does nothing more. URL hooks are tried in a
 * fixed order, and the first one that claims a URL ends the handling.
 */
package com.solvoria.android.sdk.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.SsoInvalidAppException;
import com.solvoria.android.sdk.common.util.AmLog;

/**
 * SSOログインを実装したOAuthログイン用WebDialog
 */
public class SsoWebDialogFragment extends AbstractOAuthDialogFragment {

    public static final String TAG = SsoWebDialogFragment.class.getSimpleName();

    /**
     * SSO ログインのトリガーまたはハンドリングを行うヘルパクラス
     */
    SsoLoginHandler ssoHelper;

    /**
     * アカウント登録状態の保存・復旧処理を行うヘルパクラス
     */
    private SsoStateSaver stateSaver;

    /**
     * All launch parameters go into the fragment arguments so they survive recreation;
     * onActivityCreated and onPressedBackKey read them back under the same keys.
     */
    static SsoWebDialogFragment newInstance(String startUrl, long callbackRequestId, CustomWebDialog customWebDialog,
                                            boolean withLogout, boolean disableSSO, boolean isAmebaRegister) {
        SsoWebDialogFragment fragment = new SsoWebDialogFragment();
        Bundle args = new Bundle();
        args.putString("start_url", startUrl);
        args.putLong("callback_id", callbackRequestId);
        args.putParcelable("custom_dialog", customWebDialog);
        args.putBoolean("with_logout", withLogout);
        args.putBoolean("disable_sso", disableSSO);
        args.putBoolean("is_ameba_register", isAmebaRegister);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public WebDialog onCreateWebDialog(Bundle savedInstanceState) {
        // Without a custom dialog, the base class builds the default WebDialog. With one, the
        // layout, WebView id, progress layout and cancel button come from it.
        CustomWebDialog customDialog = getArguments().getParcelable("custom_dialog");
        if (customDialog == null)
        {
            return createWebDialog(null, savedInstanceState);
        }
        return new WebDialog.Builder(getActivity(), Solvoria.getUserAgent())
                .setSavedInstanceState(savedInstanceState)
                .setFullScreen(Config.IS_FULL_SCREEN)
                .setOnShouldOverrideUrlLoadingListener(this)
                .setOnPageStartedListener(this)
                .setOnReceivedErrorListener(this)
                .setLayoutResource(customDialog.getLayoutResId(), customDialog.getWebViewId())
                .setProgressLayoutId(customDialog.getProgressLayoutId())
                .setCancelButton(customDialog.getCancelButtonId(), new CancelButtonListener(this))
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 登録状態の遷移を保存・復旧
        stateSaver.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AmLog.d(TAG, "onResume Intent = %s", getActivity().getIntent());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fragmentの起動パラメータの取得
        Bundle args = getArguments();
        boolean withLogout = args.getBoolean("with_logout", false);
        boolean disableSSO = args.getBoolean("disable_sso", false);
        boolean isAmebaRegister = args.getBoolean("is_ameba_register", false);
        // 登録状態の遷移を保存・復旧
        stateSaver = new SsoStateSaver(this, savedInstanceState);
        // 起動時のUIを制御する
        ssoHelper = new SsoLoginHandler(this, args.getString("start_url"), disableSSO);
        ssoHelper.prepareSso(getActivity());
        // After recreation, login is not restarted; the WebView was given the saved state in
        // onCreateWebDialog.
        if (savedInstanceState != null) {
            // 何もしない
            return;
        } else if (isAmebaRegister) {
            stateSaver.startAmebaRegister();
        } else if (!withLogout) {
            ssoHelper.startLogin();
        } else {
            // The logout callback is registered with Solvoria, and only the returned id is passed
            // to the dialog.
            LogoutCallback listener = new LogoutCallback(this);
            // The logout dialog receives only the registered callback id.
            LogoutDialog dialogFragment =
                    LogoutDialog.newInstance(false, Solvoria.getInstance().registCallback(listener));
            dialogFragment.show(getFragmentManager(), "dialog_logout");
        }
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Only key releases are handled, so each back press acts once rather than on both down and
        // up.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        // On back, a completed mail input page is handed to RegisterMailDialogFragment first, then
        // the WebView history is stepped back. Only with no history does onPressedBackKey run, and
        // false is then returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (RegisterMailDialogFragment.showIfMailInputComplete(getActivity(), getWebView().getUrl())) {
                return true;
            } else if (canGoBack()) {
                goBack();
                return true;
            } else {
                onPressedBackKey();
            }
        }
        return false;
    }

    @Override
    protected void onPressedBackKey() {
        // Outside registration, backing out of the dialog deletes the current user before the base
        // class handling.
        if (!getArguments().getBoolean("is_ameba_register", false)) {
            Solvoria.getInstance().deleteCurrentUser();
        }
        super.onPressedBackKey();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AmLog.d(TAG, "shouldOverrideUrlLoading url : %s", url);
        // 強制終了が実行されている場合は遷移しない
        if (mIsStopLoading) {
            AmLog.d(TAG, "shoudOverrideUrlLoading : stopLoading");
            return true;
        }
        // 外部ブラウザを対応
        if (!url.startsWith("http") && !url.startsWith("https")) {
            SsoStateSaver.onExternalUrl(url);
            startBrowser(url);
            return true;
        }

        // 各Hook毎にtrueが帰った場合は処理を終了する
        if (ssoHelper.handleSsoChangeUser(url)
                || ssoHelper.handleUserCheck(url)
                || ssoHelper.handleDSsoChangeUser(url)
                || ssoHelper.handleSsoStarted(url)
                || stateSaver.handleRegisterUrl(url)
                || stateSaver.handleLoginUrl(ssoHelper, url)
                || stateSaver.handleRegisterNextUrl(url)
                || stateSaver.handleLoginNextUrl(ssoHelper, url)) {
            return true;
        }
        // SSOアプリがダウンロードされているかチェック
        else if (SsoUrls.isSsoDownloadUrl(url)) {
            startBrowser("market://details?id=jp.ameba");
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        AmLog.d(TAG, "onPageStarted url : %s", url);
        // 外部ブラウザを対応
        if (!url.startsWith("http") && !url.startsWith("https")) {
            // 途中のブラウザ表示を止める
            view.stopLoading();
            SsoStateSaver.onExternalUrl(url);
            startBrowser(url);
            return;
        }
        else if (ssoHelper.handleSsoChangeUser(url)
                || ssoHelper.handleUserCheck(url)
                || ssoHelper.handleDSsoChangeUser(url)
                || ssoHelper.handleSsoStarted(url)) {
            return;
        }
        else if (ssoHelper.handleRedirectUrl(url)) {
            stopLoading();
            return;
        }
        else if (ssoHelper.handleConnectCallbackUrl(url)) {
            stopLoading();
            return;
        }
        // 各Hook毎にtrueが帰った場合は処理を終了する
        if (stateSaver.handleRegisterUrl(url)
                || stateSaver.handleLoginUrl(ssoHelper, url)
                || stateSaver.handleRegisterNextUrl(url)
                || stateSaver.handleLoginNextUrl(ssoHelper, url)) {
            return;
        }

        // SSOアプリがダウンロードされているかチェック
        if (SsoUrls.isSsoDownloadUrl(url)) {
            // 途中のブラウザ表示を止める
            AmLog.d(TAG, "isSsoDownload");
            view.stopLoading();
            startBrowser("market://details?id=jp.ameba");
            return;
        }

        // handleProfileCompleted always returns true, so a profile-completed URL always stops
        // loading here.
        if (SsoUrls.isProfileCompletedUrl(url)) {
            if (ssoHelper.handleProfileCompleted(url)) {
                stopLoading();
                return;
            }
        }

        // A register page marks the flow as a registration for the later success result, without
        // stopping the load.
        if (SsoUrls.isRegisterUrl(url)) {
            ssoHelper.setRegister(true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The page is marked finished for the browser SSO timeout before the registration state
        // for this page is saved.
        ssoHelper.markPageFinished();
        // 各ページロード毎に登録状態の保存を行う
        SsoStateSaver.savePage(view, url);
        super.onPageFinished(view, url);
    }

    /**
     * DSSOサーバへのアクセスでエラーになった場合は、通常ログインを行う
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        AmLog.d(TAG, "onReceivedError() failingUrl = %s", failingUrl);
        // Only errors from URLs under DSSO_SERVER_URL fall back to normal login; an empty failing
        // URL and all other URLs get the base class handling.
        if (TextUtils.isEmpty(failingUrl) || !failingUrl.startsWith(Constants.DSSO_SERVER_URL)) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            ssoHelper.loadNormalLogin();
        }
    }

    @Override
    void notifyFailure(SolvoriaException exception) {
        // LOGIN_FAILURE is tracked before the base class delivers the failure; showInvalidAppError
        // calls super directly and so skips this event.
        LoginTracker.track(LoginTracker.Event.LOGIN_FAILURE);
        super.notifyFailure(exception);
    }

    /**
     * AMEBA SSOから外部ブラウザの来た場合の処理を実装する
     *
     * @return true : 処理済み, false : 未処理
     */
    boolean handleNewIntent(Intent intent) {

        AmLog.d(TAG, "onNewIntent : %s", intent);

        // SSO custom-scheme intents are tried first, and anything else goes to the state saver.
        if (ssoHelper.handleIntent(intent)) {
            return true;
        }

        // 登録状態の復旧
        return stateSaver.restoreFromIntent(intent);
    }

    /**
     * SsoManagerからinvalid applicationエラーの場合に表示する
     */
    void showInvalidAppError() {
        // The support contact dialog is shown and the login fails with SsoInvalidAppException.
        SupportContactDialogFragment fragment = SupportContactDialogFragment.newInstance();
        fragment.show(getFragmentManager(), SupportContactDialogFragment.TAG);
        super.notifyFailure(new SsoInvalidAppException("SSO login : invalid application signature."));
    }

}
