package com.sl.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Keeps an OAuth session alive: refreshes the tokens with the refresh token, asks the provider
 * whether the session's access token is still good, and reads who is signed in at the provider's
 * sign-in agent (its OAUTHAGENT-AT cookie, or a logout-bridge token that is a JWT).
 */
public class OAuthTokenRefresher {
	private static final Logger logger = Logger.getLogger(OAuthTokenRefresher.class);

	static final String AGENT_LOGIN_COOKIE = "OAUTHAGENT-LOGIN";
	static final String AGENT_ACCESS_TOKEN_COOKIE = "OAUTHAGENT-AT";

	public enum SessionStatusCheckResult {
		ACTIVE, LOGGED_OUT, TRANSIENT_ERROR
	}

	/** Who the sign-in agent says is signed in now, and with what access. */
	public static class CurrentAuthAgentState {
		private final Set<String> identifiers;
		private final String effectiveAccessFingerprint;
		private final String stableIdentityKey;

		CurrentAuthAgentState(Set<String> identifiers, String effectiveAccessFingerprint, String stableIdentityKey) {
			this.identifiers = identifiers;
			this.effectiveAccessFingerprint = effectiveAccessFingerprint;
			this.stableIdentityKey = stableIdentityKey;
		}

		static CurrentAuthAgentState unknown() {
			return new CurrentAuthAgentState(Collections.<String>emptySet(), null, null);
		}

		/** Lower-cased names of the user (preferred_username, email, sub); empty when unknown. */
		public Set<String> getIdentifiers() {
			return identifiers;
		}

		public String getEffectiveAccessFingerprint() {
			return effectiveAccessFingerprint;
		}

		public String getStableIdentityKey() {
			return stableIdentityKey;
		}
	}

	/** True once less than the threshold is left of the token's lifetime. */
	public static boolean shouldRefreshToken(long loginTime, long tokenLifetime, long refreshThreshold) {
		return System.currentTimeMillis() - loginTime > tokenLifetime - refreshThreshold;
	}

	/**
	 * Exchanges the session's refresh token for new tokens and stores them, restarting the token
	 * lifetime. False when there is no refresh token or the provider refuses it.
	 */
	public boolean refreshTokens(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}
		String refreshToken = (String) session.getAttribute("oauth.refresh_token");
		OAuthConfig config = OAuthConfig.getInstance();
		if (refreshToken == null || config.getTokenUrl() == null || config.getClientId() == null) {
			return false;
		}
		try {
			String body = "grant_type=refresh_token&refresh_token=" + enc(refreshToken) + "&client_id=" + enc(config.getClientId())
					+ (config.getClientSecret() == null ? "" : "&client_secret=" + enc(config.getClientSecret()));
			HttpURLConnection conn = open(config.getTokenUrl(), config);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
			if (conn.getResponseCode() != 200) {
				logger.warn("Token refresh refused: HTTP " + conn.getResponseCode());
				return false;
			}
			JSONObject json = (JSONObject) new JSONParser().parse(read(conn.getInputStream()));
			if (json.get("access_token") == null) {
				return false;
			}
			session.setAttribute("oauth.access_token", json.get("access_token"));
			if (json.get("id_token") != null) {
				session.setAttribute("oauth.id_token", json.get("id_token"));
			}
			if (json.get("refresh_token") != null) {
				session.setAttribute("oauth.refresh_token", json.get("refresh_token"));
			}
			if (json.get("expires_in") instanceof Number) {
				session.setAttribute("oauth.expires_in", ((Number) json.get("expires_in")).intValue());
			}
			session.setAttribute("oauth.loginTime", System.currentTimeMillis());
			return true;
		} catch (Exception e) {
			logger.warn("Token refresh failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Asks the provider's userinfo endpoint whether the session's access token is still accepted:
	 * 401/403 means the user signed out, other failures are transient. Without a userinfo endpoint
	 * the session counts as active.
	 */
	public SessionStatusCheckResult checkSessionStatus(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return SessionStatusCheckResult.LOGGED_OUT;
		}
		OAuthConfig config = OAuthConfig.getInstance();
		String url = config.getUserInfoUrl();
		Object accessToken = session.getAttribute("oauth.access_token");
		if (url == null) {
			return SessionStatusCheckResult.ACTIVE;
		}
		if (accessToken == null) {
			return SessionStatusCheckResult.LOGGED_OUT;
		}
		try {
			HttpURLConnection conn = open(url, config);
			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
			int code = conn.getResponseCode();
			if (code == 200) {
				return SessionStatusCheckResult.ACTIVE;
			}
			if (code == 401 || code == 403) {
				return SessionStatusCheckResult.LOGGED_OUT;
			}
			return SessionStatusCheckResult.TRANSIENT_ERROR;
		} catch (IOException e) {
			logger.debug("Session status check failed", e);
			return SessionStatusCheckResult.TRANSIENT_ERROR;
		}
	}

	public boolean hasOAuthAgentCookies(HttpServletRequest request) {
		return cookie(request, AGENT_LOGIN_COOKIE) != null || cookie(request, AGENT_ACCESS_TOKEN_COOKIE) != null;
	}

	public Set<String> resolveCurrentAuthAgentUserIdentifiers(HttpServletRequest request) {
		return resolveCurrentAuthAgentState(request).getIdentifiers();
	}

	/** From the agent's access-token cookie; unknown when it is missing or not a JWT. */
	public CurrentAuthAgentState resolveCurrentAuthAgentState(HttpServletRequest request) {
		return stateOf(cookie(request, AGENT_ACCESS_TOKEN_COOKIE));
	}

	/** From the session's logout-bridge token when that is a JWT; unknown otherwise. */
	public CurrentAuthAgentState resolveCurrentAuthAgentStateViaLogoutBridgeToken(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		Object token = session == null ? null : session.getAttribute("oauth.vcmLogoutBridgeToken");
		return stateOf(token instanceof String ? (String) token : null);
	}

	private static CurrentAuthAgentState stateOf(String jwt) {
		JSONObject claims = decodeJwtClaims(jwt);
		if (claims == null) {
			return CurrentAuthAgentState.unknown();
		}
		Set<String> ids = new TreeSet<String>();
		for (String claim : new String[] { "preferred_username", "email", "sub" }) {
			if (claims.get(claim) instanceof String && ((String) claims.get(claim)).trim().length() > 0) {
				ids.add(((String) claims.get(claim)).trim().toLowerCase());
			}
		}
		return new CurrentAuthAgentState(ids, OAuthAccessEvaluator.fingerprintOf(claims), stableIdentityKeyOf(claims));
	}

	/** "sid:" + SHA-256 of sid, else "identity:" + SHA-256 of sub|auth_time|iss (hex, upper case). */
	static String stableIdentityKeyOf(JSONObject claims) {
		Object sid = claims.get("sid");
		if (sid != null && sid.toString().trim().length() > 0) {
			return hash("sid", sid.toString().trim());
		}
		Object sub = claims.get("sub");
		if (sub != null && sub.toString().trim().length() > 0) {
			Object authTime = claims.get("auth_time");
			Object iss = claims.get("iss");
			return hash("identity", sub.toString().trim() + "|" + (authTime == null ? "" : authTime.toString().trim()) + "|"
					+ (iss == null ? "" : iss.toString().trim()));
		}
		return null;
	}

	private static String hash(String prefix, String value) {
		try {
			byte[] h = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(prefix).append(':');
			for (byte b : h) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** The payload of a JWT as JSON, or null when the text is not a JWT. The signature is not checked. */
	static JSONObject decodeJwtClaims(String jwt) {
		if (jwt == null) {
			return null;
		}
		String[] parts = jwt.trim().split("\\.");
		if (parts.length < 2) {
			return null;
		}
		try {
			Object parsed = new JSONParser().parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
			return parsed instanceof JSONObject ? (JSONObject) parsed : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String cookie(HttpServletRequest request, String name) {
		return cookieValue(request == null ? null : request.getCookies(), name);
	}

	/** The value of the named cookie; null when there is none or it is empty. */
	public static String cookieValue(Cookie[] cookies, String name) {
		if (cookies != null) {
			for (Cookie c : cookies) {
				if (c != null && name.equals(c.getName()) && c.getValue() != null && c.getValue().length() > 0) {
					return c.getValue();
				}
			}
		}
		return null;
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream is = in) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static HttpURLConnection open(String url, OAuthConfig config) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(config.getConnectionTimeout());
		conn.setReadTimeout(config.getConnectionTimeout());
		if (conn instanceof HttpsURLConnection && config.isTrustAllCertificates()) {
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] { new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}

					public void checkClientTrusted(X509Certificate[] certs, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] certs, String authType) {
					}
				} }, new SecureRandom());
				((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier((h, s) -> true);
			} catch (Exception e) {
				logger.warn("Could not trust all certificates: " + e.getMessage());
			}
		}
		return conn;
	}
}
