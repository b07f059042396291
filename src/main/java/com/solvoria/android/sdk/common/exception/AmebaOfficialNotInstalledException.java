/*
 * Always carries the same fixed message, so callers can tell this case apart only by its type.
 */
package com.solvoria.android.sdk.common.exception;

/**
 * 正規の公式アプリがインストールされていないことを表す例外です.
 */
public class AmebaOfficialNotInstalledException extends SolvoriaException {

	public AmebaOfficialNotInstalledException() {
		super("official app is not installed.");
	}
}
