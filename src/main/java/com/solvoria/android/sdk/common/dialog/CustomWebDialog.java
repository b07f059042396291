/*
 * Carries four layout and view resource ids through a Parcel, so the same custom dialog layout can
 * travel in a Bundle or Intent.
 */
package com.solvoria.android.sdk.common.dialog;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 呼び出し側が用意したレイアウトで WebDialog を表示するための指定です.
 */
public class CustomWebDialog implements Parcelable {

	/**
	 * Resource ids of the layout and of the views inside it; they match what WebDialog.Builder
	 * takes through setLayoutResource, setProgressLayoutId and setCancelButton.
	 */
	private final int layoutResId;
	private final int webViewId;
	private final int progressLayoutId;
	private final int cancelButtonId;

	/**
	 * @param layoutResId the layout, holding the other three views
	 */
	public CustomWebDialog(int layoutResId, int webViewId, int progressLayoutId, int cancelButtonId) {
		this.layoutResId = layoutResId;
		this.webViewId = webViewId;
		this.progressLayoutId = progressLayoutId;
		this.cancelButtonId = cancelButtonId;
	}

	public int getLayoutResId() {
		return layoutResId;
	}

	public int getWebViewId() {
		return webViewId;
	}

	public int getProgressLayoutId() {
		return progressLayoutId;
	}

	public int getCancelButtonId() {
		return cancelButtonId;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no flags are needed.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in createFromParcel: layout, WebView, progress,
		// cancel button.
		dest.writeInt(layoutResId);
		dest.writeInt(webViewId);
		dest.writeInt(progressLayoutId);
		dest.writeInt(cancelButtonId);
	}

	public static final Creator<CustomWebDialog> CREATOR = new Creator<CustomWebDialog>() {
		@Override
		public CustomWebDialog createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the four reads fill the constructor
			// parameters in the order they were written.
			return new CustomWebDialog(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		}

		@Override
		public CustomWebDialog[] newArray(int size) {
			return new CustomWebDialog[size];
		}
	};
}
