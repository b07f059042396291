/*
 * URL constants concatenated from Config.SERVER_URL once, when this class initializes. They
 * therefore reflect the properties as Config loaded them.
 */
package com.solvoria.android.sdk.common;

/**
 * サーバ上のURLの定数です. Config.SERVER_URL を基にします.
 */
final class Constants {

	/**
	 * ブラウザSSO (DSSO) のサーバ
	 */
	static final String DSSO_SERVER_URL = Config.SERVER_URL + "/dsso";

	static final String PASSWORD_RESET_LINK_SENDER_URL = Config.SERVER_URL + "/password/reset";

	/**
	 * 会員登録でメールアドレスの入力が終わったページ
	 */
	static final String AMEBA_REGISTER_MAIL_INPUT_COMPLETE_URL = Config.SERVER_URL + "/register/mail/complete";

	private Constants() {
	}
}
