/*
 * Builds the WebView user agent from three parts in order. First comes the platform's default
 * string, then Config.USER_AGENT with ${versionName} replaced by the app version, then fixed app
 * and SDK tokens.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.util.AppInfo;

class UserAgentBuilder {

	/**
	 * WebViewにセットするUserAgentを作成するメソッドです.
	 */
	public static String buildUserAgent(Context context) {
		// A temporary WebView supplies the default user agent string and is destroyed as soon as
		// it has been read.
		WebView view = new WebView(context);
		WebSettings settings = view.getSettings();
		StringBuilder sb = new StringBuilder(settings.getUserAgentString());
		view.destroy();

		// Config に設定した UserAgent 文字列を付加する
		String userAgent = Config.USER_AGENT;
		// Example: USER_AGENT "MyApp/${versionName}" with version 2.0 appends " MyApp/2.0"; an
		// empty value adds nothing, not even the space.
		if (!TextUtils.isEmpty(userAgent)) {
			sb.append(' ');

			// ${versionName} という文字列が入っていたら置換する
			if (userAgent.contains("${versionName}")) {
				sb.append(userAgent.replace("${versionName}", AppInfo.getVersionName(context)));
			} else {
				sb.append(userAgent);
			}
		}

		// UserAgentに取込で必要となる項目を付加
		return sb
				.append(" CaWebApp/1.1 (").append(SsoUrls.getAppId())
				.append(';').append(AppInfo.getVersionName(context)).append(";ja)")
				.append(" AmbSdk/1.1 (").append(Solvoria.getSdkVersion()).append(')')
				.toString();
	}

}
