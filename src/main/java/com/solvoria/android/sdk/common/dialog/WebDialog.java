/*
 * A full-window dialog built only by its Builder. It uses either a caller's layout, when
 * layoutResId is non-zero, or a FrameLayout that stacks a centered ProgressBar over a WebView. The
 * WebViewClient forwards URL overrides, page starts and load errors to the listeners set on the
 * builder, and page finishes to one listener that can be set after creation. On creation it
 * restores the WebView from saved state if any, otherwise it loads the builder's URL.
 */
package com.solvoria.android.sdk.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solvoria.android.sdk.common.WebViewConfigurer;

/**
 * WebView を表示するダイアログです. WebView の各イベントをリスナに渡します.
 */
public class WebDialog extends Dialog {

	public interface OnShouldOverrideUrlLoadingListener {
		boolean shouldOverrideUrlLoading(WebView view, String url);
	}

	public interface OnPageStartedListener {
		void onPageStarted(WebView view, String url, Bitmap favicon);
	}

	public interface OnPageFinishedListener {
		void onPageFinished(WebView view, String url);
	}

	public interface OnReceivedErrorListener {
		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}

	/**
	 * Created or looked up once in the constructor and never replaced.
	 */
	private final WebView webView;
	private final View progress;
	/**
	 * The only listener that can be set after creation, and the only one that may be null.
	 */
	private OnPageFinishedListener onPageFinishedListener;

	WebDialog(final Builder builder) {
		// Fullscreen uses a title-less theme that covers the screen; otherwise the plain dialog
		// theme is used.
		super(builder.context, builder.fullScreen ? android.R.style.Theme_NoTitleBar_Fullscreen
				: android.R.style.Theme_Dialog);
		// Window features must be requested before setContentView, which comes later in this
		// constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View content;
		// A zero layout id selects the built-in layout; a non-zero one requires the WebView,
		// progress and cancel-button ids to name views in that layout.
		if (builder.layoutResId != 0) {
			// 呼び出し側のレイアウト
			content = LayoutInflater.from(getContext()).inflate(builder.layoutResId, null);
			webView = content.findViewById(builder.webViewId);
			progress = content.findViewById(builder.progressLayoutId);
			// The cancel button exists only in the caller's layout; the built-in layout has none.
			content.findViewById(builder.cancelButtonId).setOnClickListener(builder.cancelListener);
		} else {
			// The ProgressBar is added after the WebView, so it is drawn on top of it, centered at
			// its own size.
			FrameLayout frame = new FrameLayout(getContext());
			webView = new WebView(getContext());
			progress = new ProgressBar(getContext());
			frame.addView(webView);
			frame.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			content = frame;
		}
		// Loading is hidden at first; setLoading toggles it later.
		progress.setVisibility(View.GONE);
		setContentView(content);
		// Stretches the window to the whole screen even with the dialog theme.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A touch outside the content does not dismiss the dialog.
		setCanceledOnTouchOutside(false);

		WebViewConfigurer.setupWebView(webView, builder.userAgent);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Called without a null check, so this listener, the page-started listener and the
				// error listener must all be set on the builder before create.
				return builder.shouldOverrideUrlLoadingListener.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				builder.pageStartedListener.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Skipped while no listener is set, for example before setOnPageFinishedListener
				// is called.
				if (onPageFinishedListener != null) {
					onPageFinishedListener.onPageFinished(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				builder.receivedErrorListener.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		// 復旧時は WebView の状態 (履歴と表示中のページ) を戻す
		if (builder.savedInstanceState != null) {
			webView.restoreState(builder.savedInstanceState);
		} else if (builder.url != null) {
			// Runs only without saved state; when both are null, nothing is loaded.
			webView.loadUrl(builder.url);
		}
	}

	public WebView getWebView() {
		return webView;
	}

	public void setOnPageFinishedListener(OnPageFinishedListener listener) {
		onPageFinishedListener = listener;
	}

	/**
	 * 読み込み中の表示を切り替えます.
	 */
	public void setLoading(boolean loading) {
		// Only the visibility changes; the WebView stays loaded underneath.
		progress.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	/**
	 * WebDialog を作成するビルダーです.
	 */
	public static class Builder {

		/**
		 * Holds every option until create reads it; the int ids default to 0, and 0 in layoutResId
		 * means the built-in layout.
		 */
		final Context context;
		final String userAgent;
		Bundle savedInstanceState;
		boolean fullScreen;
		String url;
		int layoutResId;
		int webViewId;
		int progressLayoutId;
		int cancelButtonId;
		View.OnClickListener cancelListener;
		OnShouldOverrideUrlLoadingListener shouldOverrideUrlLoadingListener;
		OnPageStartedListener pageStartedListener;
		OnReceivedErrorListener receivedErrorListener;

		public Builder(Context context, String userAgent) {
			this.context = context;
			this.userAgent = userAgent;
		}

		public Builder setSavedInstanceState(Bundle savedInstanceState) {
			this.savedInstanceState = savedInstanceState;
			return this;
		}

		public Builder setFullScreen(boolean fullScreen) {
			this.fullScreen = fullScreen;
			return this;
		}

		/**
		 * 最初に読み込むURLです. 復旧時は読み込みません.
		 */
		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		/**
		 * A non-zero layoutResId also makes the constructor use progressLayoutId and
		 * cancelButtonId, so set those as well.
		 */
		public Builder setLayoutResource(int layoutResId, int webViewId) {
			this.layoutResId = layoutResId;
			this.webViewId = webViewId;
			return this;
		}

		public Builder setProgressLayoutId(int progressLayoutId) {
			this.progressLayoutId = progressLayoutId;
			return this;
		}

		public Builder setCancelButton(int cancelButtonId, View.OnClickListener listener) {
			this.cancelButtonId = cancelButtonId;
			this.cancelListener = listener;
			return this;
		}

		public Builder setOnShouldOverrideUrlLoadingListener(OnShouldOverrideUrlLoadingListener listener) {
			this.shouldOverrideUrlLoadingListener = listener;
			return this;
		}

		public Builder setOnPageStartedListener(OnPageStartedListener listener) {
			this.pageStartedListener = listener;
			return this;
		}

		public Builder setOnReceivedErrorListener(OnReceivedErrorListener listener) {
			this.receivedErrorListener = listener;
			return this;
		}

		public WebDialog create() {
			// Each call builds a new dialog from the builder's current fields, and the dialog
			// keeps this builder to reach its listeners.
			return new WebDialog(this);
		}
	}
}
