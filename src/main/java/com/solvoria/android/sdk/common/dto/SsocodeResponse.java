/*
 * Holds the hand_stamp value of the sso/_code response as a public field.
 */
package com.solvoria.android.sdk.common.dto;

/**
 * sso/_code のレスポンスです.
 */
public class SsocodeResponse {

	public String hand_stamp;
}
