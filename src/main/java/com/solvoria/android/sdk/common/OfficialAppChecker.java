/*
 * Decides whether the official app is present and genuine by checking its package name, version
 * code and signing certificate. isOfficialAppValid asks whether the running app itself is the
 * official one, isOfficialAppInstalled asks whether that app is installed with a supported
 * version, and hasSsoUser asks whether its content provider returns a signed-in user. Both package
 * checks end in validateSignature, which accepts anything outside product mode and otherwise
 * requires exactly one signature equal to a fixed string.
 */
package com.solvoria.android.sdk.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.solvoria.android.sdk.common.util.AmLog;

class OfficialAppChecker {

	public static final String TAG = OfficialAppChecker.class.getSimpleName();

	/**
	 * True only when this app's own package name is the official one and its signature passes; a
	 * null context or a missing package gives false.
	 */
	public static boolean isOfficialAppValid(Context context) {
		if (context == null) {
			return false;
		}

		// The name comes from the running app, so any other host app stops at the next check.
		final String packageName = context.getApplicationInfo().packageName;
		if (!"jp.ameba".equals(packageName)) {
			// 公式アプリではないので、終了
			return false;
		}
		try {
			PackageManager pm = context.getApplicationContext().getPackageManager();
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			return validateSignature(info.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Unlike isOfficialAppValid, this looks up the official package whichever app is running; an
	 * unsupported version code gives false without a signature check.
	 */
	public static boolean isOfficialAppInstalled(Context context) {
		if (context == null) {
			return false;
		}

		boolean isInstalled = false;
		try {
			PackageManager pm = context.getApplicationContext().getPackageManager();
			PackageInfo info = pm.getPackageInfo("jp.ameba",
					PackageManager.GET_SIGNATURES);
			if (isSupportedVersionCode(info.versionCode)) {
				isInstalled = validateSignature(info.signatures);
			} else {
				AmLog.d(TAG, "isOfficialInstalled unsupported version code : %s", info.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// A missing package leaves isInstalled false, because the exception is swallowed.
		return isInstalled;
	}

	/**
	 * 公式アプリにログイン中のユーザーがいるかどうか. Its store answers with one row per signed-in
	 * user; without the app the query gives null.
	 */
	static boolean hasSsoUser(Context context) {
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://jp.ameba.sso/user"), null, null,
				null, null);
		if (cursor == null) {
			return false;
		}
		// moveToFirst is true when the cursor has at least one row, and the cursor is closed
		// before returning.
		boolean hasUser = cursor.moveToFirst();
		cursor.close();
		return hasUser;
	}

	private static boolean isSupportedVersionCode(int versionCode) {
		// Example: versionCode 100 passes on API 21 (LOLLIPOP) or lower because it is at least 43,
		// but fails on newer versions, which need 379 or more.
		return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP && versionCode >= 43) || (versionCode >= 379);
	}

	private static boolean validateSignature(Signature[] signs) {
		// Outside product mode every signature array passes, even a null one.
		if (!"product".equals(Config.MODE)) {
			// product モード以外なら無条件で認定
			AmLog.d(TAG, "validateSignature signature check skip...");
			return true;
		}

		// Packages with zero signers or several signers fail; only a single signer can match.
		if (signs == null || signs.length != 1) {
			AmLog.d(TAG, "validateSignature signature check NG.");
			return false;
		}

		AmLog.d(TAG, "validateSignature　signatures : %s", signs[0].toCharsString());
		String officialSignature = "30820253308201bca00302010202044cff5068300d06092a864886f70d0101050500306e310b3009060355040613024a50310e300c06035504081305546f6b796f3110300e060355040713075368696275796131183016060355040a130f43796265726167656e742c20496e63310e300c060355040b1305416d656261311330110603550403130a546f6d6f6b6f41726169301e170d3130313230383039333132305a170d3338303432353039333132305a306e310b3009060355040613024a50310e300c06035504081305546f6b796f3110300e060355040713075368696275796131183016060355040a130f43796265726167656e742c20496e63310e300c060355040b1305416d656261311330110603550403130a546f6d6f6b6f4172616930819f300d06092a864886f70d010101050003818d0030818902818100918d56aeb9d39d9d56ecd0c1b900df8aa564a3004c2a51ec9660d2bcd3a2e758068c5ceb711f8fdee7c10237666ccb1b82251ea0226b9c9a045f384c622aa1bf8c3635b75bf7ccfe1bfaa396ea192175cc75da4022f829e6cebafc938f5c7718f9bdccf9dbaeca44319f4c285c7d1d6cc3f1458eff2c7e4ad7224daefb98cda90203010001300d06092a864886f70d01010505000381810034936932989464f9198649c1d5d8062300f055900ec6253f620cabd3dd7521b9e4520ce109410d5a7eb61863319942f688b90a845e16fdc003140163e844354b47c5b504d3ebc6b7bacd2b173ff02c773c15aadc8a7594a3eb98d082d1dbdde5dd52d0f781354740099746649fb43aa2a9712e3fec09b2f0491118412d7d3412";
		// toCharsString gives the certificate as hex text, which is compared whole against the
		// expected value.
		if (officialSignature.equals(signs[0].toCharsString())) {
			AmLog.d(TAG, "validateSignature signature check OK.");
			return true;
		} else {
			AmLog.d(TAG, "validateSignature signature check NG.");
			return false;
		}
	}
}
