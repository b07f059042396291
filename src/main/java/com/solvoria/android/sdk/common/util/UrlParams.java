/*
 * Splits a URL at its first '#', reads key-value pairs from the query before it and from the
 * fragment after it, and can add an encoded pair to the query while keeping the fragment in place.
 */
package com.solvoria.android.sdk.common.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * URL のクエリ・フラグメントのパラメータを扱います.
 */
public final class UrlParams {

	private UrlParams() {
	}

	/**
	 * クエリとフラグメントのパラメータ. 同じ名前はフラグメントの値が優先されます.
	 */
	public static Map<String, String> parse(String url) {
		Map<String, String> params = parseQuery(url);
		// putAll overwrites, so for "a?k=1#k=2" the result maps k to "2".
		params.putAll(parseFragment(url));
		return params;
	}

	public static Map<String, String> parseQuery(String url) {
		int hash = url.indexOf('#');
		// A '?' that appears after the '#' belongs to the fragment and is not treated as the start
		// of the query.
		String beforeHash = hash < 0 ? url : url.substring(0, hash);
		int question = beforeHash.indexOf('?');
		return decode(question < 0 ? "" : beforeHash.substring(question + 1));
	}

	public static Map<String, String> parseFragment(String url) {
		int hash = url.indexOf('#');
		return decode(hash < 0 ? "" : url.substring(hash + 1));
	}

	/**
	 * パラメータをクエリに追加します (フラグメントの前).
	 */
	public static String addParameter(String url, String key, String value) {
		int hash = url.indexOf('#');
		String head = hash < 0 ? url : url.substring(0, hash);
		// Example: addParameter("a?x=1#f", "k", "v b") gives "a?x=1&k=v%20b#f".
		String param = (head.indexOf('?') < 0 ? "?" : "&") + Uri.encode(key) + "=" + Uri.encode(value);
		return head + param + (hash < 0 ? "" : url.substring(hash));
	}

	private static Map<String, String> decode(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : encoded.split("&")) {
			// Empty pieces, as in "a=1&&b=2", are skipped.
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			// "flag" maps to ""; "a=b=c" maps a to "b=c", because only the first '=' splits; a
			// repeated key keeps its last value.
			params.put(Uri.decode(key), eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
		}
		return params;
	}
}
