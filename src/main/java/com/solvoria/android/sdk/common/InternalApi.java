/*
 * Sends form-encoded POSTs to the login server for a few endpoints, each on a new thread. The
 * parsed JSON or the error goes back to the listener on the main thread. Each request sends
 * client_id first, followed by the endpoint's extra parameters, and carries the Solvoria token as
 * a Bearer header when one is held. The Jackson mapper fills fields directly, whatever their
 * visibility, and ignores unknown JSON keys. A status of 300 or more becomes a failure that
 * carries the path, the status and the body.
 */
package com.solvoria.android.sdk.common;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solvoria.android.sdk.common.core.SsoTicket;
import com.solvoria.android.sdk.common.dto.GraphObject;
import com.solvoria.android.sdk.common.dto.SsocodeResponse;
import com.solvoria.android.sdk.common.dto.SsolgResponse;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * ログインサーバの JSON API です. リクエストは別スレッドで行い, 結果は UI スレッドでリスナに渡します.
 */
class InternalApi {

	/**
	 * Bound to the main looper, so listener callbacks run on the UI thread whichever thread
	 * created this object.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	/**
	 * sso/_lg: ブラウザで開くSSOログインのURLを取得します.
	 */
	void ssolg(AsyncResponseListener<SsolgResponse> listener) {
		// Uses the shared instance's token and client id. Only getTicket lets the caller choose
		// the Solvoria instance to use.
		post("/sso/_lg", "", Solvoria.getInstance(), SsolgResponse.class, listener);
	}

	/**
	 * sso/_code: ブラウザSSOのトークンと署名をハンコ (hand_stamp) に換えます.
	 */
	void ssocode(String t, String sig, AsyncResponseListener<SsocodeResponse> listener) {
		// Example: t "a b" and sig "x/y" become "&t=a%20b&sig=x%2Fy", appended after client_id.
		post("/sso/_code", "&t=" + Uri.encode(t) + "&sig=" + Uri.encode(sig), Solvoria.getInstance(),
				SsocodeResponse.class, listener);
	}

	/**
	 * graph/me: アクセストークンのユーザーを取得します.
	 */
	void graphMe(AsyncResponseListener<GraphObject> listener) {
		post("/graph/me", "", Solvoria.getInstance(), GraphObject.class, listener);
	}

	/**
	 * bootstrap/status: 会員登録をサーバに知らせ, その状態を取得します. bootstrap スキームで保存した frm_id (流入元) を付けます.
	 */
	@SuppressWarnings("rawtypes")
	void bootstrapStatus(AsyncResponseListener<Map> listener) {
		String frmId = SchemeHandler.getFrmId(Solvoria.getInstance().context);
		// With no saved frm_id the parameter is left out entirely, not sent empty.
		post("/bootstrap/status", frmId == null ? "" : "&frm_id=" + Uri.encode(frmId), Solvoria.getInstance(),
				Map.class, listener);
	}

	/**
	 * oauth/reauth: 再認証が必要かどうか (reauth_required) を取得します.
	 */
	@SuppressWarnings("rawtypes")
	void checkReauth(AsyncResponseListener<Map> listener) {
		post("/oauth/reauth", "", Solvoria.getInstance(), Map.class, listener);
	}

	/**
	 * sso/ticket: ログイン中のユーザーの新しいSSOチケットを取得します.
	 */
	void getTicket(Solvoria solvoria, AsyncResponseListener<SsoTicket> listener) {
		post("/sso/ticket", "", solvoria, SsoTicket.class, listener);
	}

	/**
	 * POSTs client_id plus params (each starting with '&'), with the access token as a Bearer
	 * header when one is set.
	 */
	private <T> void post(final String path, final String params, final Solvoria solvoria, final Class<T> type,
			final AsyncResponseListener<T> listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The path is appended as is, so a SERVER_URL ending in '/' would produce a
					// double slash. An empty SERVER_URL makes URL throw MalformedURLException,
					// which is an IOException and is delivered as a failure.
					HttpURLConnection connection = (HttpURLConnection) new URL(Config.SERVER_URL + path).openConnection();
					// setDoOutput makes HttpURLConnection send a POST.
					connection.setDoOutput(true);
					// The token is read once, here on the worker thread; a token changed
					// afterwards does not affect this request.
					OAuthToken token = solvoria.oauthToken;
					if (token != null) {
						connection.setRequestProperty("Authorization", "Bearer " + token.accessToken);
					}
					OutputStream out = connection.getOutputStream();
					// Example: client id "abc" with params "&t=1" gives "client_id=abc&t=1".
					// Params without a leading '&' would run into the client id.
					out.write(("client_id=" + Uri.encode(solvoria.getClientId()) + params).getBytes("UTF-8"));
					out.close();
					int status = connection.getResponseCode();
					// For status 400 and above the body comes from the error stream, which may be
					// null; read then returns an empty string.
					String body = read(status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream());
					// Any status of 300 or more fails here, including a redirect that was not
					// followed.
					if (status >= HttpURLConnection.HTTP_MULT_CHOICE) {
						deliverFailure(listener, new HttpRequestException(path + " : " + status + " " + body));
						return;
					}
					// In Jackson a parse error is an IOException, so it also reaches
					// deliverFailure. A JSON body of null gives a null result, which listeners
					// must handle.
					deliverSuccess(listener, mapper.readValue(body, type), new Response());
				} catch (IOException e) {
					deliverFailure(listener, new HttpRequestException(e));
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			// Stops at -1, the end of the stream; with a non-empty buffer read never returns 0.
			// The bytes are decoded as UTF-8 whatever charset the response declares.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * Hands the result to the UI thread, and the worker thread ends right after.
	 */
	private <T> void deliverSuccess(final AsyncResponseListener<T> listener, final T result, final Response response) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(result, response);
			}
		});
	}

	private void deliverFailure(final AsyncResponseListener<?> listener, final HttpRequestException exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFailure(exception);
			}
		});
	}
}
