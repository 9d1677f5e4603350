/*
 * Completes the return leg of an authorization-code login that uses a PKCE verifier. doGet checks
 * the callback parameters against the state and verifier held in the HTTP session, and
 * exchangeCodeForToken posts the code to the configured token endpoint and parses the JSON into an
 * OAuthTokenResponse. The tokens and values derived from the deep link are written to the session,
 * then request.login runs container JAAS authentication while OAuthRequestContext exposes the
 * current request on this thread. The oauth.auth.* session attributes must already be set when the
 * callback arrives. Each failure path redirects to login.jsp with a URL-encoded message; success
 * sets the auth-type cookie and redirects to the cleaned deep link.
 */
package com.sl.surveyor.servlets;

import com.sl.security.OAuthConfig;
import com.sl.security.OAuthRequestContext;
import com.sl.surveyor.filters.OAuthAutoLoginFilter;
import com.sl.surveyor.security.SurveyorAuthRoutingCookie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * OAuth callback servlet that handles the redirect from the OAuth server.
 * 
 * This servlet:
 * 1. Receives the authorization code
 * 2. Exchanges the code for an access token
 * 3. Stores the token in the session
 * 4. Authenticates the user with Surveyor using the access token
 * 5. Redirects to the original deep link URL
 */
public class OAuthCallbackServlet extends HttpServlet {
	/** Serialization UID. */
	private static final long serialVersionUID = 1L;

	/** Logger. */
	private static final Logger logger = Logger.getLogger(OAuthCallbackServlet.class);
	/**
	 * These keys must be set in the session before the callback arrives; doGet reads them once and
	 * clearAuthorizationState removes them.
	 */
	private static final String SESSION_STATE = "oauth.auth.state";
	private static final String SESSION_CODE_VERIFIER = "oauth.auth.codeVerifier";
	private static final String SESSION_DEEP_LINK = "oauth.auth.deepLink";
	/**
	 * Used when the stored deep link is null, blank or does not begin with "/".
	 */
	private static final String DEFAULT_DEEP_LINK = "/index.zul";

	/**
	 * Handles the OAuth callback from the OAuth server.
	 * 
	 * @param request the HTTP request
	 * @param response the HTTP response
	 * @throws ServletException if servlet error occurs
	 * @throws IOException if IO error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		logger.info("OAuth callback received");

		// Get authorization code from request
		String code = request.getParameter("code");
		String state = request.getParameter("state");
		String error = request.getParameter("error");
		String errorDescription = request.getParameter("error_description");

		// Check for OAuth error
		if (error != null) {
			// An error parameter is checked before the code, so a callback that carries both takes
			// this branch and ignores the code.
			logger.error("OAuth authorization failed: " + error + " - " + errorDescription);
			response.sendRedirect(request.getContextPath() + "/login.jsp?error=" +
					URLEncoder.encode("OAuth authorization failed: " + error, "UTF-8"));
			return;
		}

		// Check for authorization code
		if (code == null || code.trim().isEmpty()) {
			logger.error("OAuth callback missing authorization code");
			response.sendRedirect(request.getContextPath() + "/login.jsp?error=" +
					URLEncoder.encode("Authorization code missing", "UTF-8"));
			return;
		}

		logger.info("Authorization code received");

		try {
			// Passing false means a callback with no session does not create one; without a
			// session there is no state or verifier to check against.
			HttpSession session = request.getSession(false);
			if (session == null) {
				logger.error("OAuth callback received without an active session");
				response.sendRedirect(request.getContextPath() + "/login.jsp?error=" +
						URLEncoder.encode("Session expired during OAuth login", "UTF-8"));
				return;
			}

			String expectedState = (String) session.getAttribute(SESSION_STATE);
			String codeVerifier = (String) session.getAttribute(SESSION_CODE_VERIFIER);
			String deepLink = (String) session.getAttribute(SESSION_DEEP_LINK);
			// The received state must equal the stored one exactly, and a blank received state
			// always fails. A missing verifier also fails here, because the token request cannot
			// be built without it.
			if (!isValidCallbackState(state, expectedState) || codeVerifier == null || codeVerifier.trim().isEmpty()) {
				logger.error("OAuth callback state validation failed");
				clearAuthorizationState(session);
				response.sendRedirect(request.getContextPath() + "/login.jsp?error=" +
						URLEncoder.encode("Invalid OAuth callback state", "UTF-8"));
				return;
			}

			// Cleared before the token exchange, so replaying the same callback finds no stored
			// state and fails the check above.
			clearAuthorizationState(session);

			// Exchange authorization code for access token
			OAuthTokenResponse tokenResponse = exchangeCodeForToken(code, codeVerifier, request);
			// exchangeCodeForToken returns null when client credentials are missing, on any status
			// other than 200, or when the JSON cannot be parsed.
			if (tokenResponse == null || tokenResponse.getAccessToken() == null) {
				logger.error("Token exchange failed - no access token received");
				response.sendRedirect(request.getContextPath() + "/login.jsp?error=" +
						URLEncoder.encode("Failed to obtain access token", "UTF-8"));
				return;
			}

			logger.info("Access token received successfully");

			// Store token in session
			session.setAttribute("oauth.access_token", tokenResponse.getAccessToken());
			// Removing the attribute when the value is absent means no id_token from an earlier
			// login in this session is left behind alongside the new access token.
			if (tokenResponse.getIdToken() != null && !tokenResponse.getIdToken().trim().isEmpty()) {
				session.setAttribute("oauth.id_token", tokenResponse.getIdToken());
			} else {
				session.removeAttribute("oauth.id_token");
				logger.warn("OAuth token response did not include id_token; logout redirect may fall back to auth server default");
			}
			session.setAttribute("oauth.token_type", tokenResponse.getTokenType());
			// Stored as an Integer; the exchange defaults it to 300 when the response has no
			// numeric expires_in.
			session.setAttribute("oauth.expires_in", tokenResponse.getExpiresIn());
			session.setAttribute("oauth.scope", tokenResponse.getScope());
			if (tokenResponse.getRefreshToken() != null && !tokenResponse.getRefreshToken().trim().isEmpty()) {
				session.setAttribute("oauth.refresh_token", tokenResponse.getRefreshToken());
			} else {
				session.removeAttribute("oauth.refresh_token");
				logger.warn("OAuth token response did not include refresh_token; token refresh fallback may not be available");
			}
			session.setAttribute("oauth.loginTime", System.currentTimeMillis());
			session.setAttribute("surveyor.auth.type", "oauth");
			// Each value read from the deep link follows the same rule: store it when non-blank,
			// otherwise remove it, so the session holds only what this login's deep link supplied.
			String launchSource = LogoutServlet.resolveLaunchSourceFromDeepLink(deepLink);
			if (launchSource != null && launchSource.trim().length() > 0) {
				session.setAttribute("oauth.launchSource", launchSource);
			} else {
				session.removeAttribute("oauth.launchSource");
			}
			String vcmLogoutBridgeToken = LogoutServlet.resolveVcmLogoutBridgeTokenFromDeepLink(deepLink);
			if (vcmLogoutBridgeToken != null && vcmLogoutBridgeToken.trim().length() > 0) {
				session.setAttribute("oauth.vcmLogoutBridgeToken", vcmLogoutBridgeToken);
			} else {
				session.removeAttribute("oauth.vcmLogoutBridgeToken");
			}
			String vcmLogoutRequestToken = LogoutServlet.resolveVcmLogoutRequestTokenFromDeepLink(deepLink);
			if (vcmLogoutRequestToken != null && vcmLogoutRequestToken.trim().length() > 0) {
				session.setAttribute("oauth.vcmLogoutRequestToken", vcmLogoutRequestToken);
			} else {
				session.removeAttribute("oauth.vcmLogoutRequestToken");
			}
			String vcmWindowId = LogoutServlet.resolveVcmWindowIdFromDeepLink(deepLink);
			if (vcmWindowId != null && vcmWindowId.trim().length() > 0) {
				session.setAttribute("oauth.vcmWindowId", vcmWindowId);
			} else {
				session.removeAttribute("oauth.vcmWindowId");
			}
			String vcmLogoutRelayToken = LogoutServlet.resolveVcmLogoutRelayTokenFromDeepLink(deepLink);
			if (vcmLogoutRelayToken != null && vcmLogoutRelayToken.trim().length() > 0) {
				session.setAttribute("oauth.vcmLogoutRelayToken", vcmLogoutRelayToken);
			} else {
				session.removeAttribute("oauth.vcmLogoutRelayToken");
			}
			// The flag is set or removed on every login, so it always matches this login's launch
			// source.
			if (LogoutServlet.isVcmLaunchSource(launchSource)) {
				session.setAttribute("oauth.stopOnLogoutBridge", Boolean.TRUE);
			} else {
				session.removeAttribute("oauth.stopOnLogoutBridge");
			}
			session.setAttribute("oauth.justLoggedIn", Boolean.TRUE);

			// Authenticate user with Surveyor JAAS using the access token
			OAuthRequestContext.OAUTH_REQUEST_CONTEXT.set(request);
			boolean jaasAuthenticated = false;
			try {
				logger.info("Calling request.login('oauth', 'oauth') to trigger JAAS authentication...");
				// The username and password are fixed strings. Success is not taken from this call
				// returning; it is read from whether a principal now exists.
				request.login("oauth", "oauth");
				jaasAuthenticated = request.getUserPrincipal() != null;
			} catch (ServletException e) {
				logger.error("JAAS login exception: " + e.getMessage(), e);
				// An exception alone is not treated as failure: both paths decide by checking for
				// a principal.
				jaasAuthenticated = request.getUserPrincipal() != null;
			} finally {
				OAuthRequestContext.OAUTH_REQUEST_CONTEXT.remove();
			}

			if (!jaasAuthenticated) {
				logger.error("OAuth callback did not establish an authenticated principal");
				// On failure, all OAuth attributes written above are cleared so the session does
				// not keep tokens without an authenticated user.
				OAuthAutoLoginFilter.clearOAuthSessionAttributes(session);
				response.sendRedirect(request.getContextPath() + "/login.jsp?error=" +
						URLEncoder.encode("Surveyor authentication failed after OAuth callback", "UTF-8"));
				return;
			}

			// The cookie is set only after a principal has been confirmed.
			SurveyorAuthRoutingCookie.setAuthTypeCookie(response, request.getContextPath(), request.isSecure(), "oauth");

			// Redirect to original deep link
			if (deepLink == null || deepLink.trim().isEmpty() || !deepLink.startsWith("/")) {
				deepLink = DEFAULT_DEEP_LINK;
			}
			// The logout-related query parameters were copied into the session above and are
			// stripped before the URL reaches the browser.
			String redirectDeepLink = sanitizeDeepLinkForClientRedirect(deepLink);
			logger.info("Redirecting to deep link: " + redirectDeepLink);
			response.sendRedirect(request.getContextPath() + redirectDeepLink);

		} catch (Exception e) {
			// Any exception from the steps above ends up here, including an IOException or a
			// ClassCastException from the token exchange. clearAuthorizationState accepts the null
			// that getSession(false) may return.
			logger.error("OAuth callback processing failed: " + e.getMessage(), e);
			clearAuthorizationState(request.getSession(false));
			response.sendRedirect(request.getContextPath() + "/login.jsp?error=" +
					URLEncoder.encode("OAuth authentication failed", "UTF-8"));
		}
	}

	/**
	 * Exchanges authorization code for access token.
	 * 
	 * @param code the authorization code
	 * @param codeVerifier the PKCE code verifier
	 * @param request the HTTP request (for building redirect URI)
	 * @return OAuth token response
	 * @throws IOException if HTTP request fails
	 */
	private OAuthTokenResponse exchangeCodeForToken(String code, String codeVerifier, HttpServletRequest request) throws IOException {
		OAuthConfig config = OAuthConfig.getInstance();
		
		// Build redirect URI from request
		String redirectUri = request.getScheme() + "://" + request.getServerName() +
				(request.getServerPort() != 80 && request.getServerPort() != 443 ? ":" + request.getServerPort() : "") +
				request.getContextPath() + "/oauth2/callback";
		
		String tokenUrl = config.getTokenUrl();
		String clientId = config.getClientId();
		String clientSecret = config.getClientSecret();

		// Returns before any network call; doGet treats the null as a failed exchange.
		if (clientId == null || clientId.trim().isEmpty() || clientSecret == null || clientSecret.trim().isEmpty()) {
			logger.error("OAuth client credentials are not configured");
			return null;
		}
		
		logger.info("Token exchange: POST " + tokenUrl);
		logger.info("Redirect URI: " + redirectUri);
		
		// Build request body
		String postData = "grant_type=authorization_code" +
				"&code=" + java.net.URLEncoder.encode(code, "UTF-8") +
				"&redirect_uri=" + java.net.URLEncoder.encode(redirectUri, "UTF-8") +
				"&client_id=" + java.net.URLEncoder.encode(clientId, "UTF-8") +
				"&client_secret=" + java.net.URLEncoder.encode(clientSecret, "UTF-8") +
				"&code_verifier=" + java.net.URLEncoder.encode(codeVerifier, "UTF-8");

		logger.debug("Token exchange payload prepared");
		
		// The Content-Length header is taken from this UTF-8 byte array, so it counts bytes, not
		// characters. The form body is grant_type plus the URL-encoded code, redirect_uri,
		// client_id, client_secret and code_verifier.
		byte[] postDataBytes = postData.getBytes(StandardCharsets.UTF_8);

		URL url = new URL(tokenUrl);
		// The connection comes from the overridable openConnection, not directly from url.
		HttpURLConnection conn = openConnection(url);
		
		// Trust all certificates when configured to do so
		if (conn instanceof HttpsURLConnection && config.isTrustAllCertificates()) {
			configureTrustAllSSL((HttpsURLConnection) conn);
		}
		
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
		// One configured value, in milliseconds, serves as both the connect and the read timeout.
		conn.setConnectTimeout(config.getConnectionTimeout());
		conn.setReadTimeout(config.getConnectionTimeout());
		conn.setDoOutput(true);

		// Send request
		try (OutputStream os = conn.getOutputStream()) {
			os.write(postDataBytes);
			os.flush();
		}

		// Read response
		int responseCode = conn.getResponseCode();
		logger.debug("Token endpoint response code: " + responseCode);
		
		// Only status 200 is parsed; any other status, including other 2xx codes, goes to the
		// error branch and returns null.
		if (responseCode == 200) {
			try (BufferedReader br = new BufferedReader(
					new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				StringBuilder responseBody = new StringBuilder();
				String line;
				// Lines are joined without separators, which leaves the JSON valid because line
				// breaks are only whitespace between tokens.
				while ((line = br.readLine()) != null) {
					responseBody.append(line);
				}
				
				// Parse JSON response
				try {
					JSONParser parser = new JSONParser();
					// A top-level JSON value that is not an object, or a non-string token field,
					// throws ClassCastException. That exception is not caught here and reaches the
					// generic catch in doGet.
					JSONObject json = (JSONObject) parser.parse(responseBody.toString());
					
					OAuthTokenResponse tokenResponse = new OAuthTokenResponse();
					tokenResponse.setAccessToken((String) json.get("access_token"));
					tokenResponse.setIdToken((String) json.get("id_token"));
					tokenResponse.setTokenType((String) json.get("token_type"));
					// A missing or non-numeric expires_in becomes 300. A JSON string "3600" gives
					// 300, while 3600.5 gives 3600 through intValue.
					Number expiresIn = json.get("expires_in") instanceof Number ? (Number) json.get("expires_in") : null;
					tokenResponse.setExpiresIn(expiresIn != null ? expiresIn.intValue() : 300);
					tokenResponse.setScope((String) json.get("scope"));
					tokenResponse.setRefreshToken((String) json.get("refresh_token"));
					
					return tokenResponse;
				} catch (ParseException e) {
					logger.error("Failed to parse token response JSON: " + e.getMessage());
					return null;
				}
			}
		} else {
			// Read error response
			try (BufferedReader br = new BufferedReader(
					new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
				// getErrorStream can return null. The reader then fails, and the catch below logs
				// only the status code; either way the method returns null.
				StringBuilder errorBody = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					errorBody.append(line);
				}
				logger.error("Token exchange failed: HTTP " + responseCode + " - " + errorBody.toString());
			} catch (Exception e) {
				logger.error("Token exchange failed: HTTP " + responseCode);
			}
			return null;
		}
	}


	/**
	 * Removes the VCM logout parameters from the deep link before it is sent to the client.
	 */
	static String sanitizeDeepLinkForClientRedirect(String deepLink) {
		// Null or blank input is returned unchanged; doGet has already replaced such values with
		// the default before calling.
		if (deepLink == null || deepLink.trim().isEmpty()) {
			return deepLink;
		}

		// The fragment is split off first, so a '?' inside the fragment is never treated as the
		// start of the query.
		int fragmentIndex = deepLink.indexOf('#');
		String fragment = "";
		String pathAndQuery = deepLink;
		if (fragmentIndex >= 0) {
			fragment = deepLink.substring(fragmentIndex);
			pathAndQuery = deepLink.substring(0, fragmentIndex);
		}

		int queryIndex = pathAndQuery.indexOf('?');
		if (queryIndex < 0) {
			return pathAndQuery + fragment;
		}

		String path = pathAndQuery.substring(0, queryIndex);
		String query = pathAndQuery.substring(queryIndex + 1);
		if (query.length() == 0) {
			return path + fragment;
		}

		// Empty parts are dropped along with the four logout keys. For example,
		// "/a.zul?x=1&vcmWindowId=7&&y#f" yields "/a.zul?x=1&y#f".
		String[] queryParts = query.split("&");
		StringBuilder sanitizedQuery = new StringBuilder();
		for (int i = 0; i < queryParts.length; i++) {
			String queryPart = queryParts[i];
			if (queryPart == null || queryPart.length() == 0) {
				continue;
			}
			// A part with no '=' uses the whole part as its key, so a bare "vcmWindowId" is
			// removed too. Keys are compared undecoded and case-sensitively.
			String key = queryPart;
			int equalsIndex = queryPart.indexOf('=');
			if (equalsIndex >= 0) {
				key = queryPart.substring(0, equalsIndex);
			}
			if ("vcmLogoutBridgeToken".equals(key)
					|| "vcmLogoutRequestToken".equals(key)
					|| "vcmWindowId".equals(key)
					|| "vcmLogoutRelayToken".equals(key)) {
				continue;
			}
			if (sanitizedQuery.length() > 0) {
				sanitizedQuery.append('&');
			}
			sanitizedQuery.append(queryPart);
		}

		// When every parameter was removed, the "?" is dropped too, leaving the path plus any
		// fragment.
		if (sanitizedQuery.length() == 0) {
			return path + fragment;
		}
		return path + "?" + sanitizedQuery.toString() + fragment;
	}

	/**
	 * Builds the connection for the token request; a subclass can override it to supply a
	 * different HttpURLConnection.
	 */
	protected HttpURLConnection openConnection(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}

	/**
	 * Trimming is used only for the emptiness test; the comparison itself is exact and untrimmed.
	 */
	private boolean isValidCallbackState(String receivedState, String expectedState) {
		return receivedState != null
				&& expectedState != null
				&& !receivedState.trim().isEmpty()
				&& receivedState.equals(expectedState);
	}

	/**
	 * Accepts null because doGet's catch block passes getSession(false), which may be null.
	 */
	private void clearAuthorizationState(HttpSession session) {
		if (session == null) {
			return;
		}
		session.removeAttribute(SESSION_STATE);
		session.removeAttribute(SESSION_CODE_VERIFIER);
		session.removeAttribute(SESSION_DEEP_LINK);
	}

	/**
	 * Configures SSL to trust all certificates.
	 */
	private void configureTrustAllSSL(HttpsURLConnection conn) {
		try {
			TrustManager[] trustAllCerts = new TrustManager[] {
				new X509TrustManager() {
					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					@Override
					public void checkClientTrusted(X509Certificate[] certs, String authType) {}
					@Override
					public void checkServerTrusted(X509Certificate[] certs, String authType) {}
				}
			};
			
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setHostnameVerifier((hostname, session) -> true);
		} catch (Exception e) {
			logger.warn("Failed to configure SSL trust-all: " + e.getMessage());
		}
	}

	/**
	 * OAuth token response data class.
	 */
	private static class OAuthTokenResponse {
		/**
		 * Plain holder filled once by exchangeCodeForToken. expiresIn is a primitive, so a default
		 * is always set for it, while the String fields stay null when the JSON lacks them.
		 */
		private String accessToken;
		private String idToken;
		private String tokenType;
		private int expiresIn;
		private String scope;
		private String refreshToken;

		public String getAccessToken() {
			return accessToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public String getIdToken() {
			return idToken;
		}

		public void setIdToken(String idToken) {
			this.idToken = idToken;
		}

		public String getTokenType() {
			return tokenType;
		}

		public void setTokenType(String tokenType) {
			this.tokenType = tokenType;
		}

		public int getExpiresIn() {
			return expiresIn;
		}

		public void setExpiresIn(int expiresIn) {
			this.expiresIn = expiresIn;
		}

		public String getScope() {
			return scope;
		}

		public void setScope(String scope) {
			this.scope = scope;
		}

		public String getRefreshToken() {
			return refreshToken;
		}

		public void setRefreshToken(String refreshToken) {
			this.refreshToken = refreshToken;
		}
	}
}
