package com.solvoria.android.sdk.common.dto;

/**
 * graph/me のレスポンス (ログインユーザー) です.
 */
public class GraphObject {

	public String id;
}
