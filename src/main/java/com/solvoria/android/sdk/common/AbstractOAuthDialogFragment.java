/*
 * Hosts an OAuth web page in a WebDialog and turns how that page ends into a notification to the
 * callback registered under the callback_id argument. Subclasses supply the dialog through
 * onCreateWebDialog, typically with createWebDialog, which makes this fragment the URL, page-start
 * and error listener; onCreateDialog then adds the key and page-finished listeners. Success,
 * failure, error pages and cancellation all notify through Solvoria and then dismiss the dialog.
 * Solvoria removes the callback on the first notification, so later ones are dropped. Helpers that
 * may run off the UI thread post their WebDialog work through AbstractDialogLogic.runOnUiThread.
 */
package com.solvoria.android.sdk.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.util.UrlAuthorizer;

import java.util.Map;

/**
 * OAuth のページを WebDialog で表示する DialogFragment の基底クラスです. 結果は引数 callback_id の
 * コールバックに一度だけ通知し, ダイアログを閉じます.
 */
public abstract class AbstractOAuthDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener,
		WebDialog.OnShouldOverrideUrlLoadingListener, WebDialog.OnPageStartedListener,
		WebDialog.OnPageFinishedListener, WebDialog.OnReceivedErrorListener {

	/**
	 * stopLoading が実行されたかどうか. 以降の遷移はすべて止めます.
	 */
	boolean mIsStopLoading;

	/**
	 * 表示する WebDialog を作成します.
	 */
	public abstract WebDialog onCreateWebDialog(Bundle savedInstanceState);

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Puts the application context on the shared Solvoria instance. This runs before
		// onCreateDialog, which matters because createWebDialog calls Solvoria.getUserAgent, and
		// that reads this context the first time it builds the agent.
		Solvoria.getInstance().context = context.getApplicationContext();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		WebDialog dialog = onCreateWebDialog(savedInstanceState);
		// These two listeners are set here rather than in createWebDialog, so they are attached
		// even when a subclass builds its WebDialog another way.
		dialog.setOnKeyListener(this);
		dialog.setOnPageFinishedListener(this);
		return dialog;
	}

	/**
	 * 標準のレイアウトの WebDialog を作成します. url は null なら読み込みません.
	 */
	WebDialog createWebDialog(String url, Bundle savedInstanceState) {
		return new WebDialog.Builder(getActivity(), Solvoria.getUserAgent())
				.setSavedInstanceState(savedInstanceState)
				.setFullScreen(Config.IS_FULL_SCREEN)
				.setOnShouldOverrideUrlLoadingListener(this)
				.setOnPageStartedListener(this)
				.setOnReceivedErrorListener(this)
				.setUrl(url)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the WebView history into the same bundle that onCreateDialog receives on
		// recreation. getWebView casts getDialog(), so this assumes the dialog exists.
		getWebView().saveState(outState);
	}

	WebView getWebView() {
		return ((WebDialog) getDialog()).getWebView();
	}

	/**
	 * May be called from any thread.
	 */
	void loadUrl(final String url) {
		// WebView calls must run on the UI thread. On that thread the URL loads at once; from any
		// other thread it is posted to the main looper.
		AbstractDialogLogic.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWebView().loadUrl(url);
			}
		});
	}

	void stopLoading() {
		mIsStopLoading = true;
		getWebView().stopLoading();
	}

	void showLoading() {
		setLoading(true);
	}

	void hideLoading() {
		setLoading(false);
	}

	private void setLoading(final boolean loading) {
		AbstractDialogLogic.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((WebDialog) getDialog()).setLoading(loading);
			}
		});
	}

	boolean canGoBack() {
		return getWebView().canGoBack();
	}

	void goBack() {
		getWebView().goBack();
	}

	/**
	 * URL を外部のブラウザ (アプリ) で開きます.
	 */
	void startBrowser(String url) {
		UrlAuthorizer.openBrowser(getActivity(), url);
	}

	/**
	 * パラメータに error があれば失敗を通知します.
	 * 
	 * @return true : 失敗を通知した
	 */
	boolean validateError(Map<String, String> params) {
		String error = params.get("error");
		// An empty error value counts as no error, the same as a missing key.
		if (TextUtils.isEmpty(error)) {
			return false;
		}
		notifyFailure(new SolvoriaException("OAuth error : " + error));
		return true;
	}

	void notifySuccess() {
		notifySuccess(new Result());
	}

	void notifySuccess(Result result) {
		// Notify first, then dismiss. dismissAllowingStateLoss lets this run even after the
		// activity has saved its state.
		Solvoria.getInstance().notifyCallbackSuccess(getCallbackId(), result);
		dismissAllowingStateLoss();
	}

	void notifyFailure(SolvoriaException exception) {
		Solvoria.getInstance().notifyCallbackFailure(getCallbackId(), exception);
		dismissAllowingStateLoss();
	}

	/**
	 * キャンセルは SolvoriaException の失敗として通知します.
	 */
	void notifyCancel() {
		Solvoria.getInstance().notifyCallbackFailure(getCallbackId(), new SolvoriaException("canceled."));
		dismissAllowingStateLoss();
	}

	private long getCallbackId() {
		// A missing argument yields 0, which registCallback never returns because its ids start at
		// 1, so such a notification finds no callback.
		return getArguments().getLong("callback_id");
	}

	protected void onPressedBackKey() {
		notifyCancel();
	}

	/**
	 * 戻るキー: WebView の履歴を戻り, 履歴がなければキャンセルします.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Only the key-up of Back is handled, so a single press acts once rather than on both down
		// and up.
		if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
			return false;
		}
		if (canGoBack()) {
			goBack();
		} else {
			// Subclasses can override onPressedBackKey; by default it cancels.
			onPressedBackKey();
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		hideLoading();
	}

	/**
	 * ページを読み込めなかった場合は失敗を通知します.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// The failure message joins the code, the description and the failing URL, and then the
		// dialog closes.
		notifyFailure(new SolvoriaException("page error " + errorCode + " " + description + " : " + failingUrl));
	}
}
