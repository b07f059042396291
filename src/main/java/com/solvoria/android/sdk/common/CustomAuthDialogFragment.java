/*
 * Web dialog fragment for an auth flow that starts at a caller-given URL, optionally inside a
 * caller-supplied layout described by a CustomWebDialog. Each navigation first goes through scheme
 * handling and is then offered to an SsoStateSaver, which may consume it; otherwise the fragment
 * loads the URL itself. On the success or complete callback URL it stops loading, checks the URL
 * parameters with validateError and reports success unless that check returns true.
 * redirectHandler is created in onActivityCreated, so the URL callbacks depend on that having run
 * first.
 */
package com.solvoria.android.sdk.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.dialog.CustomWebDialog;
import com.solvoria.android.sdk.common.dialog.WebDialog;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.UrlParams;

import java.util.Map;

public class CustomAuthDialogFragment extends AbstractOAuthDialogFragment {
	
	public static final String TAG = CustomAuthDialogFragment.class.getSimpleName();

	/**
	 * Created in onActivityCreated from this fragment and the saved state; null before that.
	 */
	private SsoStateSaver redirectHandler;
	
	/**
	 * フラグメントの新しいインスタンスを返します
	 */
	static CustomAuthDialogFragment newInstance(
			String startUrl,
			long callbackId,
			CustomWebDialog webDialog) {

		CustomAuthDialogFragment newFragment = new CustomAuthDialogFragment();

		Bundle args = new Bundle();
		args.putString("start_url", startUrl);
		args.putLong("callback_id", callbackId);
		args.putParcelable("custom_dialog", webDialog);
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public WebDialog onCreateWebDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		CustomWebDialog webDialog = args.getParcelable("custom_dialog");
		String startUrl = args.getString("start_url");
		
		// With a custom dialog, the builder takes its layout, WebView id, progress layout and
		// cancel button ids, and the cancel button reports cancellation.
		if (webDialog != null) {
			return new WebDialog.Builder(getActivity(), Solvoria.getUserAgent())
			.setSavedInstanceState(savedInstanceState)
			.setOnShouldOverrideUrlLoadingListener(this)
			.setOnPageStartedListener(this)
			.setOnReceivedErrorListener(this)
			.setUrl(startUrl)
			.setLayoutResource(webDialog.getLayoutResId(), webDialog.getWebViewId())
			.setProgressLayoutId(webDialog.getProgressLayoutId())
			.setCancelButton(webDialog.getCancelButtonId(), new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					notifyCancel();
				}
			})
			.create();
		} else {
			// Without one, the base class builds its default dialog with the start URL.
			return createWebDialog(startUrl, savedInstanceState);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Rebuilt on every activity creation; the saved state it receives is null on a fresh
		// start.
		redirectHandler = new SsoStateSaver(this, savedInstanceState);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AmLog.d(TAG, "shouldOverrideUrlLoading url : %s", url);
		if (mIsStopLoading) {
			AmLog.d(TAG, "shoudOverrideUrlLoading : stopLoading");
			return true;
		}

		// リンクハンドリング
		if (!url.startsWith("http") && !url.startsWith("https")) {
			// Non-http schemes go to the browser; an http URL is offered to handleUrl and then
			// handleRedirectUrl, and a true from either ends handling.
			startBrowser(url);
			return true;
		} else if (redirectHandler.handleUrl(url)) {
			// 次の遷移がある。何もしない
			return true;
		} else if (redirectHandler.handleRedirectUrl(url)) {
			// 次の遷移がある。何もしない
			return true;
		}

		// When neither handler takes the URL, the fragment loads it into the same WebView and
		// returns true, so the WebView's default loading is never used for it.
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		AmLog.d(TAG, "onPageStarted url : %s", url);
		
		// リンクハンドリング
		if (!url.startsWith("http") && !url.startsWith("https")) {
			view.stopLoading();
			startBrowser(url);
			return;
		} else if (redirectHandler.handleUrl(url)) {
			// 次の遷移がある。何もしない
			return;
		} else if (redirectHandler.handleRedirectUrl(url)) {
			// 次の遷移がある。何もしない
			return;
		}
		
		// The success URL's query and fragment parameters are parsed, and a true result from
		// validateError returns without reporting success.
		if (SsoUrls.isSuccessCallbackUrl(url)) {
			stopLoading();
			Map<String, String> params = UrlParams.parse(url);
			if (validateError(params)) {
				return;
			}
			notifySuccess();
		}
		
		// The complete callback URL gets the same handling: stop, parse, check and then report
		// success.
		if (SsoUrls.isCompleteCallbackUrl(url)) {
			stopLoading();
			Map<String, String> params = UrlParams.parse(url);
			if (validateError(params)) {
				return;
			}
			notifySuccess();
		}
	}

}
