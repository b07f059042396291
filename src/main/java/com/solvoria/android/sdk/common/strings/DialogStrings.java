/*
 * Fixed Japanese texts returned by static getters; the two templates are meant for String.format
 * with the placeholders their comments give.
 */
package com.solvoria.android.sdk.common.strings;

/**
 * SDK のダイアログとエラー表示の文言です.
 */
public final class DialogStrings {

	private DialogStrings() {
	}

	public static String getLoginErrorMessage() {
		return "ログインに失敗しました。時間をおいて再度お試しください。";
	}

	public static String getSsoErrorMessage() {
		return "かんたんログインに失敗しました。ログイン画面からログインしてください。";
	}

	/**
	 * Title, message and the two buttons of the dialog that confirms cancelling registration.
	 */
	public static String registerCancelTitle() {
		return "会員登録の中止";
	}

	public static String registerCancelMessage() {
		return "会員登録を中止しますか？";
	}

	public static String registerCancelPositiveButton() {
		return "中止する";
	}

	public static String registerCancelNegativeButton() {
		return "続ける";
	}

	/**
	 * Title and buttons of the support dialog whose message is supportDialogMessage.
	 */
	public static String supportDialogTitle() {
		return "アプリを確認できません";
	}

	/**
	 * One %s: the device summary.
	 */
	public static String supportDialogMessage() {
		// The blank line keeps the device summary apart from the explanatory text.
		return "このアプリではログインできません。お問い合わせください。\n\n%s";
	}

	public static String supportDialogPositiveButton() {
		return "問い合わせる";
	}

	public static String supportDialogNegativeButton() {
		return "閉じる";
	}

	/**
	 * Subject of the support mail; its body comes from supportMailBody.
	 */
	public static String supportMailSubject() {
		return "ログインについての問い合わせ";
	}

	/**
	 * Two %s: the device summary, then the app's package name.
	 */
	public static String supportMailBody() {
		return "端末: %s\nアプリ: %s\n\nお問い合わせ内容:\n";
	}

	/**
	 * Title, message and buttons of the logout-and-switch-account dialog.
	 */
	public static String logoutTitle() {
		return "ログアウト";
	}

	public static String logoutMessage() {
		return "ログアウトして別のアカウントでログインしますか？";
	}

	public static String logoutPositiveButton() {
		return "ログアウト";
	}

	public static String logoutNegativeButton() {
		return "キャンセル";
	}
}
