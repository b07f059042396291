/*
 * Each request goes through answer(), which puts query and form-body fields into one map and looks
 * up the bearer token before routing on the path. Page paths and the open JSON calls are answered
 * first, and only after them does a missing or unknown token give 401. Tokens are handed on
 * through single-use maps: /sso/browser records a browser token and signs it with the random
 * secret, /sso/_code trades that token for a hand stamp, and /dsso/hand_stamp or /oauth/login
 * issues an access and refresh token pair. /oauth/refresh removes the old refresh token before it
 * issues a new pair.
 */
package com.solvoria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the login SDK's servers: a small HTTP server on the address of the SDK's SERVER_URL
 * setting (127.0.0.1), state in memory, every answer computed from the request. The JSON API
 * (POST, form fields, "Authorization: Bearer" token) and the pages that the WebView or the browser
 * would show, each answering with the redirect that the page ends in once its form is sent (the
 * form's login_id goes in the query).
 */
public class LoginServer {

	private final HttpServer server;
	private final String baseUrl;
	private final SecureRandom random = new SecureRandom();
	private final byte[] secret = new byte[32];
	/** access token -> user, refresh token -> user, browser SSO token -> user, hand stamp -> user */
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, String> browserTokens = new ConcurrentHashMap<>();
	private final Map<String, String> handStamps = new ConcurrentHashMap<>();

	/** Listens on the host and port of baseUrl, e.g. http://127.0.0.1:18480. */
	public LoginServer(String baseUrl) throws IOException {
		this.baseUrl = baseUrl;
		random.nextBytes(secret);
		URI uri = URI.create(baseUrl);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange ex) throws IOException {
		Map<String, String> q = decode(ex.getRequestURI().getRawQuery());
		q.putAll(decode(read(ex.getRequestBody())));
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String user = auth == null ? null : accessTokens.get(auth.replaceFirst("^Bearer ", ""));
		switch (ex.getRequestURI().getPath()) {
			// pages
			case "/oauth/login":
				String login = q.get("login_id");
				redirect(ex, q.get("redirect_uri") + "#" + (login == null ? "error=access_denied" : issueTokens(login)));
				return;
			case "/sso/browser":
				String token = newId();
				String browserUser = q.get("login_id");
				if (browserUser != null) {
					browserTokens.put(token, browserUser);
				}
				redirect(ex, q.get("client_id") + "://authorize/sso_browser"
						+ (browserUser == null ? "" : "?token=" + token + "&sig=" + hmac(secret, token)));
				return;
			case "/oauth/authorize":
				redirect(ex, q.get("redirect_uri") + "?code=" + newId());
				return;
			case "/oauth/refresh":
				String refreshed = refreshTokens.remove(String.valueOf(q.get("refresh_token")));
				redirect(ex, baseUrl + "/oauth/refresh/redirect#"
						+ (refreshed == null ? "error=invalid_grant" : issueTokens(refreshed)));
				return;
			case "/dsso/sso":
				redirect(ex, baseUrl + "/sso/login");
				return;
			case "/dsso/hand_stamp":
				String stamped = handStamps.remove(q.get("hand_stamp"));
				redirect(ex, q.get("redirect_uri") + "#" + (stamped == null ? "error=invalid_grant" : issueTokens(stamped)));
				return;
			// JSON API
			case "/sso/_lg":
				json(ex, 200, "{\"url\":\"" + baseUrl + "/sso/browser?client_id=" + enc(q.get("client_id")) + "\"}");
				return;
			case "/sso/_code":
				String handStamp = redeem(q.get("t"), q.get("sig"), q.get("client_id"));
				json(ex, handStamp == null ? 400 : 200, handStamp == null ? "{\"error\":\"invalid_token\"}"
						: "{\"hand_stamp\":\"" + handStamp + "\"}");
				return;
			case "/bootstrap/status":
				json(ex, 200, "{}");
				return;
			case "/oauth/reauth":
				json(ex, 200, "{\"reauth_required\":" + (user == null) + "}");
				return;
			default:
				break;
		}
		if (user == null) {
			json(ex, 401, "{\"error\":\"invalid_token\"}");
			return;
		}
		switch (ex.getRequestURI().getPath()) {
			case "/graph/me":
				json(ex, 200, "{\"id\":\"" + user + "\"}");
				return;
			case "/sso/ticket":
				json(ex, 200, "{\"ticket\":\"" + newId() + "\"}");
				return;
			default:
				json(ex, 404, "{\"error\":\"not_found\"}");
		}
	}

	/** t is "token.ssoKey.mac", mac keyed with the client id; sig is the server's own MAC of token. */
	private String redeem(String t, String sig, String clientId) {
		String[] parts = t == null ? new String[0] : t.split("\\.", -1);
		if (parts.length != 3 || !hmac(secret, parts[0]).equals(sig)
				|| !hmac(clientId.getBytes(), parts[0] + "." + parts[1]).equals(parts[2])) {
			return null;
		}
		String user = browserTokens.remove(parts[0]);
		if (user == null) {
			return null;
		}
		String handStamp = newId();
		handStamps.put(handStamp, user);
		return handStamp;
	}

	private String issueTokens(String user) {
		String access = newId();
		String refresh = newId();
		accessTokens.put(access, user);
		refreshTokens.put(refresh, user);
		return "access_token=" + access + "&refresh_token=" + refresh + "&expires_in=3600&token_type=bearer";
	}

	private String newId() {
		return new BigInteger(96, random).toString(16);
	}

	private static String hmac(byte[] key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		ex.sendResponseHeaders(302, -1);
	}

	private static void json(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static Map<String, String> decode(String form) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String enc(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
