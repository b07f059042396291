package com.solvoria.android.sdk.common.dto;

/**
 * sso/_lg のレスポンスです. url はブラウザで開くURLです.
 */
public class SsolgResponse {

	public String url;
}
