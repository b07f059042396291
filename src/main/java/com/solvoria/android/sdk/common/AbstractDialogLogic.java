package com.solvoria.android.sdk.common;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * SDK のダイアログを表示するクラスの基底クラスです. ダイアログは同時に一つだけ表示します.
 */
abstract class AbstractDialogLogic {

	/**
	 * The dialog shown last, by any logic.
	 */
	private static DialogFragment openDialog;

	/**
	 * 表示中のダイアログがなければ true を返します.
	 */
	boolean canOpenDialog() {
		return openDialog == null || !openDialog.isAdded();
	}

	/**
	 * UIスレッドで実行します. UIスレッドから呼ばれた場合はすぐに実行します.
	 */
	static void runOnUiThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	/**
	 * ダイアログをすぐに表示し, 表示中のダイアログとして記録します.
	 */
	void showFragment(FragmentManager fm, String tag, DialogFragment fragment) {
		openDialog = fragment;
		fragment.showNow(fm, tag);
	}
}
