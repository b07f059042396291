package com.solvoria.android.sdk.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * solvoria.properties (クラスパス上) から読み込んだ SDK の設定です.
 */
public final class Config {

	/**
	 * Always "product": the official app's signature check stays in force. Not a setting.
	 */
	public static final String MODE = "product";
	public static boolean SSO_ENABLE;
	public static boolean BROWSER_SSO_ENABLE;
	public static boolean BOOTSTRAP_AUTO_EXECUTE;
	public static boolean IS_FULL_SCREEN;
	public static boolean IS_DEBUG;
	/**
	 * Appended to the WebView user agent; ${versionName} is replaced.
	 */
	public static String USER_AGENT;
	/**
	 * The app's own scheme, without "://".
	 */
	public static String SCHEME_START_APP;
	public static String CLIENT_ID;
	/**
	 * The login servers' address, e.g. http://127.0.0.1:18480.
	 */
	public static String SERVER_URL;

	static {
		Properties properties = new Properties();
		InputStream in = Config.class.getClassLoader().getResourceAsStream("solvoria.properties");
		try {
			if (in != null) {
				properties.load(in);
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("solvoria.properties cannot be read.", e);
		}
		SSO_ENABLE = Boolean.parseBoolean(properties.getProperty("SSO_ENABLE"));
		BROWSER_SSO_ENABLE = Boolean.parseBoolean(properties.getProperty("BROWSER_SSO_ENABLE"));
		BOOTSTRAP_AUTO_EXECUTE = Boolean.parseBoolean(properties.getProperty("BOOTSTRAP_AUTO_EXECUTE"));
		IS_FULL_SCREEN = Boolean.parseBoolean(properties.getProperty("IS_FULL_SCREEN"));
		IS_DEBUG = Boolean.parseBoolean(properties.getProperty("IS_DEBUG"));
		USER_AGENT = properties.getProperty("USER_AGENT");
		SCHEME_START_APP = properties.getProperty("SCHEME_START_APP");
		CLIENT_ID = properties.getProperty("CLIENT_ID", "");
		SERVER_URL = properties.getProperty("SERVER_URL", "");
	}

	private Config() {
	}
}
