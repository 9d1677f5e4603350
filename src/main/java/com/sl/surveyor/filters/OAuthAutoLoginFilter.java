package com.sl.surveyor.filters;

import com.sl.security.OAuthAccessEvaluator;
import com.sl.security.OAuthConfig;
import com.sl.security.OAuthRequestContext;
import com.sl.security.OAuthTokenRefresher;
import com.sl.surveyor.security.SurveyorAuthRoutingCookie;
import com.sl.surveyor.servlets.LogoutServlet;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Redirects unauthenticated requests for supported entry points directly to OAuth login
 * when OAuth is enabled, and keeps authenticated OAuth sessions checked and refreshed.
 */
public class OAuthAutoLoginFilter implements Filter {
	private static final Logger logger = Logger.getLogger(OAuthAutoLoginFilter.class);
	private static final String FORCE_LOGIN_PARAM = "forceLogin";
	private static final String RESPONSE_TYPE = "code";
	/**
	 * Space-separated scope list; it is URL-encoded into the authorize URL and logged again when
	 * the provider answers with invalid_scope.
	 */
	private static final String SCOPE = "openid profile permissions role groups offline_access";
	/**
	 * Epoch milliseconds of the last status check, read by shouldRunSessionStatusCheck to throttle
	 * checks to the configured interval.
	 */
	private static final String SESSION_LAST_STATUS_CHECK_MS = "oauth.lastStatusCheckMs";
	/**
	 * Count of consecutive TRANSIENT_ERROR results; any other result removes it, so only an
	 * unbroken run of failures counts.
	 */
	private static final String SESSION_STATUS_CHECK_FAILURE_COUNT = "oauth.statusCheckFailureCount";
	/**
	 * Random state value written by buildAuthorizeUrl and removed by
	 * clearOAuthAuthorizationAttributes, together with the verifier and deep link below.
	 */
	private static final String SESSION_STATE = "oauth.auth.state";
	private static final String SESSION_CODE_VERIFIER = "oauth.auth.codeVerifier";
	private static final String SESSION_DEEP_LINK = "oauth.auth.deepLink";
	/**
	 * Last protected UI path plus query seen for this session, used as the continue target when
	 * the session expires.
	 */
	private static final String SESSION_UI_CONTINUE_TARGET = "oauth.ui.continueTarget";
	/**
	 * With a limit of 2, the first transient status-check failure is tolerated and the second
	 * consecutive one ends the session.
	 */
	private static final int MAX_TRANSIENT_STATUS_CHECK_FAILURES = 2;

	/**
	 * Requests under these prefixes skip the status check and token refresh entirely; other /zkau
	 * requests are still checked.
	 */
	private static final String[] TOKEN_REFRESH_SKIP_PATH_PREFIXES = {
			"/css/",
			"/js/",
			"/images/",
			"/login-style/",
			"/hs-style/",
			"/admin/css/",
			"/zkau/web/",
			"/zkpatch/"
	};

	private static final String[] TOKEN_REFRESH_SKIP_EXACT_PATHS = {
			"/favicon.ico",
			"/logout.jsp"
	};

	/**
	 * Writes nothing unless debug logging is on, so the request headers are only read when they
	 * will be printed.
	 */
	private void logOAuthDebugInfo(HttpServletRequest request, String authUrl) {
		if (!logger.isDebugEnabled()) {
			return;
		}
		logger.debug("OAuth debug info");
		logger.debug("Requested OAuth scopes: " + SCOPE);
		// Only the scheme and host are logged, so the state and code challenge in the query string
		// stay out of the log.
		logger.debug("OAuth authorization host: " + safeAuthorizationHost(authUrl));
		logger.debug("Request URL: " + request.getRequestURL());
		logger.debug("Query string: " + request.getQueryString());
		logger.debug("Remote address: " + request.getRemoteAddr());
		logger.debug("User-Agent: " + request.getHeader("User-Agent"));
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info("OAuthAutoLoginFilter initialized - seamless OAuth SSO enabled for supported deep links, the public /index.zul and /admin/index.zul aliases, public /reports/index.zul entry, and emailed report entry links");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Non-HTTP requests carry no session or path to inspect, so they pass through unchanged.
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		boolean debugEnabled = logger.isDebugEnabled();
		
		// Get the path relative to context
		String forwardedUri = (String) httpRequest.getAttribute("javax.servlet.forward.request_uri");
		String forwardedQuery = (String) httpRequest.getAttribute("javax.servlet.forward.query_string");
		String requestPath = (forwardedUri != null) ? forwardedUri : httpRequest.getRequestURI();
		String queryString = (forwardedQuery != null) ? forwardedQuery : httpRequest.getQueryString();
		String contextPath = httpRequest.getContextPath();
		
		// The request path must begin with the context path; e.g. "/app/index.zul" with context
		// "/app" gives "/index.zul".
		String relativePath = requestPath.substring(contextPath.length());
		
		HttpSession session = getCurrentSession(httpRequest);
		// This may create a session when launch metadata is present, so the returned reference
		// replaces the one read just before.
		session = captureVcmLaunchMetadataIfPresent(httpRequest, session, relativePath, queryString);
		if (debugEnabled) {
			String debugSessionId = safeGetSessionId(session);
			Object debugLoginTime = getSessionAttributeIfPresent(session, "oauth.loginTime");
			logger.debug("doFilter invoked for request; sessionId=" + debugSessionId + ", oauth.loginTime=" + debugLoginTime);
			logger.debug("relativePath='" + relativePath + "', queryString='" + queryString + "', contextPath='" + contextPath + "', requestPath='" + requestPath + "'");
		}

		String currentRequestUser = resolveCurrentSurveyorUserIdentifier(httpRequest);
		// Authentication needs both a session and a principal or remote user on this request;
		// either one alone is not enough.
		boolean isAuthenticated = (session != null && currentRequestUser != null);
		boolean isOAuthSession = isOAuthAuthenticatedSession(session);
		// Right after the OAuth callback the session can be flagged justLoggedIn while this
		// request has no principal yet; for protected UI paths, a login is attempted again so the
		// request is treated as authenticated.
		if (!isAuthenticated && session != null && isOAuthSession && Boolean.TRUE.equals(getSessionAttributeIfPresent(session, "oauth.justLoggedIn"))
				&& isProtectedUiEntryPath(relativePath)) {
			if (tryReestablishOAuthPrincipal(httpRequest)) {
				currentRequestUser = resolveCurrentSurveyorUserIdentifier(httpRequest);
				isAuthenticated = (currentRequestUser != null);
			}
		}

		// Bare aliases are rewritten before deep-link detection, so the redirected request comes
		// back as an /index.zul?open=AutomatedAnalytics deep link.
		String consoleUiEntryRedirect = resolveConsoleUiEntryRedirect(httpRequest, relativePath, queryString, isAuthenticated);
		if (consoleUiEntryRedirect != null) {
			httpResponse.sendRedirect(consoleUiEntryRedirect);
			return;
		}

		// Check if this is a direct deep link access (e.g., open=AutomatedAnalytics or open=Datasources)
		boolean isOAuthDeepLink = isSupportedOAuthDeepLink(relativePath, queryString);
		boolean isPublicReportsIndexOAuthEntry = isPublicReportsIndexOAuthEntryRequest(httpRequest, relativePath, queryString, isAuthenticated);
		boolean isPublicPublishedReportOAuthEntry = isPublicPublishedReportOAuthEntryRequest(httpRequest, relativePath, isAuthenticated);
		// Any one of the three entry kinds starts an OAuth login; the report entries already
		// require an unauthenticated public request.
		boolean shouldStartOAuthLogin = isOAuthDeepLink || isPublicReportsIndexOAuthEntry || isPublicPublishedReportOAuthEntry;

		// Requests that are neither authenticated nor an OAuth entry (login page, static files)
		// are not touched at all.
		if (!isAuthenticated && !shouldStartOAuthLogin) {
			chain.doFilter(request, response);
			return;
		}

		if (isAuthenticated && session != null) {
			// Remembering the current protected UI path lets a later session expiry continue back
			// to it.
			updateUiContinueTargetIfPresent(session, relativePath, queryString);
		}

		// Routing and logout-bridge cookies are synced on every authenticated request, before any
		// branch below can return.
		if (isAuthenticated && session != null) {
			SurveyorAuthRoutingCookie.syncFromAuthenticatedSession(httpRequest, httpResponse, session);
			LogoutServlet.syncStopOnBridgeCookie(httpRequest, httpResponse, session);
			LogoutServlet.syncVcmLogoutBridgeStateCookies(httpRequest, httpResponse, session);
			LogoutServlet.syncUiContinueTargetCookie(httpRequest, httpResponse, session);
			LogoutServlet.syncIdTokenHintCookie(httpRequest, httpResponse, session);
		}

		// Non-OAuth logins bypass everything below unless they opened a deep link; in that case
		// the login branch restarts them through logout.
		if (isAuthenticated && !isOAuthSession && !isOAuthDeepLink) {
			logger.debug("Authenticated non-OAuth session detected; bypassing OAuth filter logic.");
			chain.doFilter(request, response);
			return;
		}
		// The callback flag is meant for one request only; clearing it here means later
		// authenticated requests no longer skip anything.
		if (isAuthenticated && session != null && Boolean.TRUE.equals(getSessionAttributeIfPresent(session, "oauth.justLoggedIn"))) {
			logger.debug("Clearing oauth.justLoggedIn on first authenticated request after OAuth callback");
			removeSessionAttributeIfPresent(session, "oauth.justLoggedIn");
		}
		OAuthConfig config = null;
		// A deep link hit by an existing OAuth session is compared with the current auth-agent
		// identity and access; on any difference the session is dropped and a fresh authorization
		// starts, and buildAuthorizeUrl creates the new session.
		if (isOAuthDeepLink && isAuthenticated && isOAuthSession) {
			config = OAuthConfig.getInstance();
			if (config.isEnabled() && shouldRestartOAuthDeepLinkSession(httpRequest, session)) {
				logger.debug("Current auth-agent user or access differs from active Surveyor OAuth session - restarting OAuth authorization");
				SurveyorAuthRoutingCookie.clear(httpRequest, httpResponse);
				invalidateSessionIfPresent(session);
				String authorizeUrl = buildAuthorizeUrl(httpRequest, relativePath, queryString, config);
				if (authorizeUrl == null) {
					logger.warn("Could not build OAuth authorization URL after clearing stale OAuth session");
					chain.doFilter(request, response);
					return;
				}
				logger.info("Redirecting to OAuth authorization endpoint with current auth-agent identity");
				logOAuthDebugInfo(httpRequest, authorizeUrl);
				httpResponse.sendRedirect(authorizeUrl);
				return;
			}
		}
		// Store the original request for OAuthRequestContext
		if (shouldStartOAuthLogin && (!isAuthenticated || !isOAuthSession)) {
			// The request context is held only while this block runs; the finally clause removes
			// it on every exit, including the early returns.
			OAuthRequestContext.OAUTH_REQUEST_CONTEXT.set(httpRequest);
			try {
				String fullPath = relativePath + (queryString != null ? "?" + queryString : "");
				if (debugEnabled) {
					logger.debug("Processing request: " + fullPath);
				}
				config = (config != null) ? config : OAuthConfig.getInstance();
				if (!config.isEnabled()) {
					// With OAuth disabled, any pending state, verifier and deep link are dropped
					// so a later callback cannot reuse them; the normal login page is shown
					// instead.
					clearOAuthAuthorizationAttributes(session);
					if (debugEnabled) {
						logger.debug("OAuth disabled - showing login form");
					}
					chain.doFilter(request, response);
					return;
				}
				// Check if forceLogin parameter is present - show login form
				String forceLogin = httpRequest.getParameter(FORCE_LOGIN_PARAM);
				// forceLogin=true is an explicit opt-out that shows the form login instead of
				// redirecting.
				if ("true".equalsIgnoreCase(forceLogin)) {
					clearOAuthAuthorizationAttributes(session);
					if (debugEnabled) {
						logger.debug("forceLogin=true - showing login form");
					}
					chain.doFilter(request, response);
					return;
				}
				// Check if this is the first request after OAuth callback login
				// If oauth.justLoggedIn flag is set, skip invalidation and OAuth redirect
				if (session != null) {
					// Authenticated requests had this flag cleared earlier in doFilter, so a true
					// value here means the callback finished but no principal was established; the
					// request passes through once and the flag is consumed.
					if (Boolean.TRUE.equals(getSessionAttributeIfPresent(session, "oauth.justLoggedIn"))) {
						if (debugEnabled) {
							logger.debug("Detected oauth.justLoggedIn flag, skipping session invalidation and OAuth redirect (first request after login)");
						}
						removeSessionAttributeIfPresent(session, "oauth.justLoggedIn");
						chain.doFilter(request, response);
						return;
					}
					// A session with a non-OAuth login is torn down through logout.jsp with
					// forceOAuth=true, carrying the deep link as the continue target.
					if (shouldRestartThroughLogout(session, isAuthenticated, isOAuthSession)) {
						logger.info("Existing non-OAuth session detected before OAuth login (deep link access) - redirecting through logout flow");
						httpResponse.sendRedirect(buildLogoutRestartUrl(httpRequest, relativePath, queryString));
						return;
					}
					logger.info("Invalidating existing session before OAuth login (deep link access)");
					// An anonymous or OAuth session is simply invalidated; buildAuthorizeUrl then
					// creates a fresh session to hold the new state.
					invalidateSessionIfPresent(session);
				}
				logger.info("Supported OAuth entry detected - redirecting to OAuth authorization");
				// Build the OAuth authorization URL
				String authorizeUrl = buildAuthorizeUrl(httpRequest, relativePath, queryString, config);
				// A null URL means no client id or a failure while building it; the request
				// continues without auto-login instead of failing.
				if (authorizeUrl == null) {
					logger.warn("Could not build OAuth authorization URL, continuing request without auto-login");
					chain.doFilter(request, response);
					return;
				}
				logger.info("Redirecting to OAuth authorization endpoint");
				logOAuthDebugInfo(httpRequest, authorizeUrl);
				httpResponse.sendRedirect(authorizeUrl);
			} finally {
				// Check for invalid_scope error
				String error = httpRequest.getParameter("error");
				if (error != null && error.contains("invalid_scope")) {
					logger.error("Received invalid_scope error from provider");
					logger.error("Error: " + error);
					String errorDesc = httpRequest.getParameter("error_description");
					if (errorDesc != null) {
						logger.error("Error description: " + errorDesc);
					}
					logger.error("Requested scopes: " + SCOPE);
					logger.error("Full request URL: " + httpRequest.getRequestURL() + "?" + httpRequest.getQueryString());
				}
				// Always clear the context after processing
				OAuthRequestContext.OAUTH_REQUEST_CONTEXT.remove();
			}
			// Every path inside the try block has already redirected or passed the chain, so
			// nothing more may be written.
			return;
		}
		// --- Token refresh logic for authenticated sessions ---
		if (debugEnabled) {
			logger.debug("Entering token refresh logic; isAuthenticated=" + isAuthenticated + ", session=" + (session != null));
		}
		if (isAuthenticated && session != null) {
			// Static assets and the logout page skip status and refresh work, which avoids remote
			// checks for every resource a page loads.
			if (shouldSkipTokenRefreshForPath(relativePath)) {
				chain.doFilter(request, response);
				return;
			}
			config = (config != null) ? config : OAuthConfig.getInstance();
			if (debugEnabled) {
				logger.debug("Token check enabled in config: " + config.isTokenCheckEnabled());
			}
			// The status check runs when it is enabled and is either due by interval or forced for
			// ZK AU and .zul requests.
			if (config.isSessionStatusCheckEnabled()
					&& shouldRunSessionStatusCheck(session, config.getSessionStatusCheckIntervalMillis(), relativePath)) {
				OAuthTokenRefresher refresher = new OAuthTokenRefresher();
				OAuthTokenRefresher.SessionStatusCheckResult statusResult = refresher.checkSessionStatus(httpRequest);
				// The status check can invalidate the session, so it is fetched again; a null
				// result means the expiry response has already been sent.
				session = refreshSessionAfterOAuthWork(httpRequest, httpResponse, isOAuthSession, contextPath, relativePath,
						"OAuth session status check");
				if (session == null) {
					return;
				}
				// The timestamp is stored before the result is looked at, so a failed check also
				// waits a full interval; a failed write means the session died and is handled as
				// expired.
				if (!setSessionAttributeIfPresent(session, SESSION_LAST_STATUS_CHECK_MS, System.currentTimeMillis())) {
					handleSessionExpired(httpRequest, httpResponse, null, isOAuthSession, contextPath, relativePath);
					return;
				}
				if (statusResult == OAuthTokenRefresher.SessionStatusCheckResult.LOGGED_OUT) {
					logger.warn("OAuth session status check indicates user is logged out");
					handleSessionExpired(httpRequest, httpResponse, session, isOAuthSession, contextPath, relativePath);
					return;
				}
				if (statusResult == OAuthTokenRefresher.SessionStatusCheckResult.TRANSIENT_ERROR) {
					// Example: no stored count gives 0 + 1 = 1, below 2, so the request continues;
					// a second consecutive transient error gives 2 and expires the session.
					int failures = getSessionStatusFailureCount(session) + 1;
					if (!setSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_FAILURE_COUNT, failures)) {
						handleSessionExpired(httpRequest, httpResponse, null, isOAuthSession, contextPath, relativePath);
						return;
					}
					logger.warn("OAuth session status check transient failure count: " + failures);
					if (failures >= MAX_TRANSIENT_STATUS_CHECK_FAILURES) {
						logger.warn("Too many consecutive OAuth status check failures");
						handleSessionExpired(httpRequest, httpResponse, session, isOAuthSession, contextPath, relativePath);
						return;
					}
				} else {
					// Any result other than a transient error or logged out resets the run of
					// failures.
					removeSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_FAILURE_COUNT);
				}
			}

			if (config.isTokenCheckEnabled()) {
				// The session is checked again because the status-check step may have ended it.
				session = refreshSessionAfterOAuthWork(httpRequest, httpResponse, isOAuthSession, contextPath, relativePath,
						"OAuth token refresh pre-check");
				if (session == null) {
					return;
				}
				Object loginTimeObj = getSessionAttributeIfPresent(session, "oauth.loginTime");
				if (debugEnabled) {
					logger.debug("Session oauth.loginTime value: " + loginTimeObj);
				}
				// Without oauth.loginTime there is no token age to measure, so refresh is skipped.
				if (loginTimeObj != null) {
					// Both a Number and a numeric String are accepted; any other type stops token
					// work for this request, which then passes through.
					Long loginTime = parseLoginTimeMillis(loginTimeObj);
					if (loginTime == null) {
						logger.warn("Invalid oauth.loginTime session attribute type: " + loginTimeObj.getClass().getName());
						chain.doFilter(request, response);
						return;
					}
					long tokenLifetime = config.getTokenLifetimeMillis();
					long refreshThreshold = config.getTokenRefreshThresholdMillis();
					long now = System.currentTimeMillis();
					// elapsed is computed only for the debug output; the refresh decision comes
					// from shouldRefreshToken using login time, lifetime and threshold.
					long elapsed = now - loginTime;
					boolean shouldRefresh = OAuthTokenRefresher.shouldRefreshToken(loginTime, tokenLifetime, refreshThreshold);
					if (debugEnabled) {
						logger.debug("Token refresh check: sessionId=" + safeGetSessionId(session)
								+ ", oauth.loginTime=" + loginTime
								+ ", now=" + now
								+ ", elapsed=" + elapsed
								+ ", tokenLifetime=" + tokenLifetime
								+ ", refreshThreshold=" + refreshThreshold
								+ ", shouldRefresh=" + shouldRefresh);
						logger.debug("Math: (elapsed > (tokenLifetime - refreshThreshold))? " + elapsed + " > (" + tokenLifetime + " - " + refreshThreshold + ") = " + (tokenLifetime - refreshThreshold) + ".");
						logger.debug("session attributes present: oauth.access_token=" + (getSessionAttributeIfPresent(session, "oauth.access_token") != null)
								+ ", oauth.expires_in=" + (getSessionAttributeIfPresent(session, "oauth.expires_in") != null)
								+ ", oauth.justLoggedIn=" + getSessionAttributeIfPresent(session, "oauth.justLoggedIn"));
					}
					if (shouldRefresh) {
						logger.info("Token expires soon - attempting preemptive refresh for user: " + currentRequestUser);
						OAuthTokenRefresher refresher = new OAuthTokenRefresher();
						// refreshTokens receives the response as well as the request and may
						// invalidate the session, so on failure the session is fetched again
						// before building the expiry response.
						boolean refreshed = refresher.refreshTokens(httpRequest, httpResponse);
						logger.info("Token refresh result: " + refreshed);
						if (!refreshed) {
							logger.warn("Token refresh failed - session expired");
							// Refresh failed, session is invalid - redirect to login
							session = getCurrentSession(httpRequest);
							handleSessionExpired(httpRequest, httpResponse, session, isOAuthSession, contextPath, relativePath);
							return;
						}
						// Even a successful refresh may have replaced or dropped the session, so
						// it is checked again before the chain continues.
						session = refreshSessionAfterOAuthWork(httpRequest, httpResponse, isOAuthSession, contextPath, relativePath,
								"OAuth token refresh");
						if (session == null) {
							return;
						}
						logger.info("Token refresh successful for user: " + currentRequestUser);
					} else if (debugEnabled) {
						logger.debug("Token refresh not needed yet.");
					}
				} else if (debugEnabled) {
					logger.debug("loginTime is null; not an SSO session or not logged in.");
				}
			} else if (debugEnabled) {
				logger.debug("Token check is disabled in config.");
			}
		} else if (debugEnabled) {
			logger.debug("Not authenticated or session is null; skipping token refresh logic.");
		}
		// Reached by authenticated requests that needed no redirect and by refreshes that
		// succeeded.
		chain.doFilter(request, response);
	}

	/**
	 * Matches /index.zul or /das/index.zul with open=AutomatedAnalytics, and /admin/index.zul with
	 * open=Datasources; any other path or value returns false.
	 */
	private boolean isSupportedOAuthDeepLink(String relativePath, String queryString) {
		if (queryString == null) {
			return false;
		}
		return (("/index.zul".equals(relativePath) || "/das/index.zul".equals(relativePath)) && hasOpenParameter(queryString, "AutomatedAnalytics"))
				|| ("/admin/index.zul".equals(relativePath) && hasOpenParameter(queryString, "Datasources"));
	}

	/**
	 * Only unauthenticated public requests with no query are rewritten. /reports/index.zul returns
	 * null because isPublicReportsIndexOAuthEntryRequest starts its login directly. Example:
	 * "/admin/index.zul" with context "/app" gives "/app/index.zul?open=AutomatedAnalytics".
	 */
	private String resolveConsoleUiEntryRedirect(HttpServletRequest request, String relativePath, String queryString, boolean isAuthenticated) {
		if (!isAuthenticated && isConsoleUiEntryAliasPath(relativePath) && isBlank(queryString) && isPublicConsoleUiEntryRequest(request)) {
			if ("/reports/index.zul".equals(relativePath)) {
				return null;
			}
			return request.getContextPath() + "/index.zul?open=AutomatedAnalytics";
		}
		return null;
	}

	private boolean isConsoleUiEntryAliasPath(String relativePath) {
		return "/index.zul".equals(relativePath)
				|| "/admin/index.zul".equals(relativePath)
				|| "/reports/index.zul".equals(relativePath);
	}

	/**
	 * Launch source and logout-bridge tokens are read from the path and query. When none is
	 * present the session is returned as is and no session is created. Otherwise a session is
	 * created if needed, and only the non-blank values are stored under oauth.* names for
	 * LogoutServlet to sync later.
	 */
	private HttpSession captureVcmLaunchMetadataIfPresent(HttpServletRequest request, HttpSession session, String relativePath, String queryString) {
		String deepLink = buildContinueTarget(relativePath, queryString);
		if (deepLink == null) {
			return session;
		}
		String launchSource = LogoutServlet.resolveLaunchSourceFromDeepLink(deepLink);
		String logoutBridgeToken = LogoutServlet.resolveVcmLogoutBridgeTokenFromDeepLink(deepLink);
		String logoutRequestToken = LogoutServlet.resolveVcmLogoutRequestTokenFromDeepLink(deepLink);
		String vcmWindowId = LogoutServlet.resolveVcmWindowIdFromDeepLink(deepLink);
		String vcmLogoutRelayToken = LogoutServlet.resolveVcmLogoutRelayTokenFromDeepLink(deepLink);
		boolean vcmLaunchSource = LogoutServlet.isVcmLaunchSource(launchSource);
		if (!vcmLaunchSource && isBlank(logoutBridgeToken) && isBlank(logoutRequestToken) && isBlank(vcmWindowId) && isBlank(vcmLogoutRelayToken)) {
			return session;
		}
		HttpSession currentSession = session;
		if (currentSession == null && request != null) {
			currentSession = request.getSession(true);
		}
		if (currentSession == null) {
			return null;
		}
		if (vcmLaunchSource) {
			currentSession.setAttribute("oauth.launchSource", launchSource);
			// A recognised launch source also sets stopOnLogoutBridge, which LogoutServlet later
			// reads for logout and expiry redirects.
			currentSession.setAttribute("oauth.stopOnLogoutBridge", Boolean.TRUE);
		}
		if (!isBlank(logoutBridgeToken)) {
			currentSession.setAttribute("oauth.vcmLogoutBridgeToken", logoutBridgeToken);
		}
		if (!isBlank(logoutRequestToken)) {
			currentSession.setAttribute("oauth.vcmLogoutRequestToken", logoutRequestToken);
		}
		if (!isBlank(vcmWindowId)) {
			currentSession.setAttribute("oauth.vcmWindowId", vcmWindowId);
		}
		if (!isBlank(vcmLogoutRelayToken)) {
			currentSession.setAttribute("oauth.vcmLogoutRelayToken", vcmLogoutRelayToken);
		}
		return currentSession;
	}

	/**
	 * A request counts as public when the Host header has no explicit port or its port differs
	 * from getServerPort. Example: Host "srv:8443" with server port 8080 is public, while
	 * "srv:8080" with 8080 is not. A blank or missing Host is never public.
	 */
	private boolean isPublicConsoleUiEntryRequest(HttpServletRequest request) {
		if (request == null) {
			return false;
		}
		String hostHeader = request.getHeader("Host");
		if (isBlank(hostHeader)) {
			return false;
		}
		Integer originalHostPort = resolveExplicitHostPort(hostHeader);
		return originalHostPort == null || originalHostPort.intValue() != request.getServerPort();
	}

	/**
	 * Published-report links start OAuth only for unauthenticated public requests whose path
	 * parameter points under the context's /reports/ folder.
	 */
	private boolean isPublicPublishedReportOAuthEntryRequest(HttpServletRequest request, String relativePath, boolean isAuthenticated) {
		if (!isAuthenticated && request != null && "/index_report.jsp".equals(relativePath) && isPublicConsoleUiEntryRequest(request)) {
			return isSafePublishedReportPath(request.getContextPath(), request.getParameter("path"));
		}
		return false;
	}

	private boolean isPublicReportsIndexOAuthEntryRequest(HttpServletRequest request, String relativePath, String queryString, boolean isAuthenticated) {
		return !isAuthenticated
				&& "/reports/index.zul".equals(relativePath)
				&& isBlank(queryString)
				&& isPublicConsoleUiEntryRequest(request);
	}

	/**
	 * Protected UI entries are any .zul page and /index_report.jsp; these decide both principal
	 * re-establishment and continue-target tracking.
	 */
	private boolean isProtectedUiEntryPath(String relativePath) {
		if (relativePath == null) {
			return false;
		}
		return relativePath.endsWith(".zul") || "/index_report.jsp".equals(relativePath);
	}

	/**
	 * Calls request.login with fixed credentials while the request context is set. Success is
	 * judged by whether a user identifier can be resolved afterwards, not by the login call
	 * returning. A ServletException is logged and reported as false.
	 */
	private boolean tryReestablishOAuthPrincipal(HttpServletRequest request) {
		if (request == null) {
			return false;
		}
		OAuthRequestContext.OAUTH_REQUEST_CONTEXT.set(request);
		try {
			request.login("oauth", "oauth");
			return resolveCurrentSurveyorUserIdentifier(request) != null;
		} catch (ServletException e) {
			logger.warn("Unable to re-establish authenticated principal after OAuth callback", e);
			return false;
		} finally {
			OAuthRequestContext.OAUTH_REQUEST_CONTEXT.remove();
		}
	}

	/**
	 * Example with context "/app": "/app/reports/r1.html" passes, while "/other/x" and "//host/x"
	 * fail; a blank path always fails.
	 */
	private boolean isSafePublishedReportPath(String contextPath, String path) {
		if (isBlank(path)) {
			return false;
		}
		String appContext = (contextPath == null) ? "" : contextPath;
		String reportPrefix = appContext + "/reports/";
		return path.startsWith(reportPrefix) && !path.startsWith("//");
	}

	/**
	 * Bracketed IPv6 hosts take the port after "]:" (e.g. "[::1]:8443" gives 8443, "[::1]" gives
	 * null). Other hosts need exactly one colon (e.g. "srv:80" gives 80), so a bare IPv6 address
	 * with several colons yields null.
	 */
	private Integer resolveExplicitHostPort(String hostHeader) {
		if (isBlank(hostHeader)) {
			return null;
		}
		String trimmed = hostHeader.trim();
		if (trimmed.startsWith("[")) {
			int closingBracket = trimmed.indexOf(']');
			if (closingBracket >= 0 && closingBracket != trimmed.length() - 1 && trimmed.charAt(closingBracket + 1) == ':') {
				return parsePort(trimmed.substring(closingBracket + 2));
			}
			return null;
		}

		int portSeparator = trimmed.lastIndexOf(':');
		if (portSeparator >= 0 && trimmed.indexOf(':') == portSeparator) {
			return parsePort(trimmed.substring(portSeparator + 1));
		}
		return null;
	}

	/**
	 * A blank or non-numeric port gives null, which isPublicConsoleUiEntryRequest treats as "no
	 * explicit port".
	 */
	private Integer parsePort(String value) {
		if (isBlank(value)) {
			return null;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Matches "open=X" as the whole query, at the start followed by "&", after any "&", or after a
	 * "?". Example: "a=1&open=Datasources" and "open=Datasources&x=1" both match for Datasources.
	 */
	private boolean hasOpenParameter(String queryString, String openValue) {
		String openParam = "open=" + openValue;
		return queryString.equals(openParam)
				|| queryString.startsWith(openParam + "&")
				|| queryString.contains("&" + openParam)
				|| queryString.contains("?" + openParam);
	}

	/**
	 * Clears all OAuth-related session attributes.
	 */
	public static void clearOAuthSessionAttributes(HttpSession session) {
		// Names are copied into a list before removal, so the session's attribute enumeration is
		// not walked while it changes. surveyor.auth.type is also removed, since it lacks the
		// oauth. prefix.
		if (session == null) return;
		Enumeration<String> names = getSessionAttributeNamesIfPresent(session);
		List<String> toRemove = new ArrayList<>();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (name.startsWith("oauth.")) {
				toRemove.add(name);
			}
		}
		for (String name : toRemove) {
			removeSessionAttributeIfPresent(session, name);
		}
		clearOAuthAuthorizationAttributes(session);
		removeSessionAttributeIfPresent(session, "surveyor.auth.type");
	}

	/**
	 * Drops only the pending authorization values (state, verifier, deep link) and leaves tokens
	 * and login time in place.
	 */
	public static void clearOAuthAuthorizationAttributes(HttpSession session) {
		if (session == null) {
			return;
		}
		removeSessionAttributeIfPresent(session, SESSION_STATE);
		removeSessionAttributeIfPresent(session, SESSION_CODE_VERIFIER);
		removeSessionAttributeIfPresent(session, SESSION_DEEP_LINK);
	}
	/**
	 * Returns null when the client id is blank or any step throws. Before returning, it creates
	 * the session if needed and stores state, verifier and deep link there, so the callback can
	 * check the state and send the verifier. The code challenge is appended without encoding
	 * because base64url output is already URL-safe.
	 */
	private String buildAuthorizeUrl(HttpServletRequest request, String relativePath, String queryString, OAuthConfig config) {
		try {
			String authorizeUrl = config.getAuthorizeUrl(request.getServerName());
			String clientId = config.getClientId();
			if (clientId == null || clientId.trim().isEmpty()) {
				logger.error("OAuth client ID is not configured");
				return null;
			}
			// Build redirect URI
			String redirectUri = request.getScheme() + "://" + request.getServerName()
					+ (request.getServerPort() != 80 && request.getServerPort() != 443 ? ":" + request.getServerPort() : "")
					+ request.getContextPath() + "/oauth2/callback";
			String codeVerifier = generateCodeVerifier();
			String codeChallenge = generateCodeChallenge(codeVerifier);
			String deepLink = relativePath + (queryString != null ? "?" + queryString : "");
			// Generate state parameter
			String state = generateCodeVerifier();
			HttpSession oauthSession = request.getSession(true);
			oauthSession.setAttribute(SESSION_STATE, state);
			oauthSession.setAttribute(SESSION_CODE_VERIFIER, codeVerifier);
			oauthSession.setAttribute(SESSION_DEEP_LINK, deepLink);
			StringBuilder url = new StringBuilder(authorizeUrl);
			url.append("?client_id=").append(java.net.URLEncoder.encode(clientId, "UTF-8"));
			url.append("&redirect_uri=").append(java.net.URLEncoder.encode(redirectUri, "UTF-8"));
			url.append("&response_type=").append(RESPONSE_TYPE);
			url.append("&scope=").append(java.net.URLEncoder.encode(SCOPE, "UTF-8"));
			url.append("&state=").append(java.net.URLEncoder.encode(state, "UTF-8"));
			url.append("&code_challenge=").append(codeChallenge);
			url.append("&code_challenge_method=S256");
			return url.toString();
		} catch (Exception e) {
			logger.error("Failed to build authorization URL: " + e.getMessage(), e);
			return null;
		}
	}
	/**
	 * 32 random bytes encoded as base64url without padding give a 43-character string.
	 */
	private String generateCodeVerifier() {
		SecureRandom secureRandom = new SecureRandom();
		byte[] randomBytes = new byte[32];
		secureRandom.nextBytes(randomBytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
	}
	/**
	 * S256 challenge: SHA-256 over the ASCII bytes of the verifier, base64url without padding,
	 * which is also 43 characters.
	 */
	private String generateCodeChallenge(String codeVerifier) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
	}
	/**
	 * A null or malformed URL gives "unavailable" instead of throwing, so debug logging cannot
	 * break the redirect.
	 */
	private String safeAuthorizationHost(String authUrl) {
		try {
			URL parsed = new URL(authUrl);
			return parsed.getProtocol() + "://" + parsed.getHost();
		} catch (Exception e) {
			return "unavailable";
		}
	}

	/**
	 * Never creates a session; a session invalidated during this request reads as absent.
	 */
	private HttpSession getCurrentSession(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		try {
			return request.getSession(false);
		} catch (IllegalStateException e) {
			logger.debug("Request session became invalid while retrieving the current session");
			return null;
		}
	}

	/**
	 * Re-reads the session after refresher work. If it is gone, the expiry response is written
	 * here with a null session and null is returned. Callers must return at once on null because
	 * the response is already committed.
	 */
	private HttpSession refreshSessionAfterOAuthWork(HttpServletRequest request, HttpServletResponse response, boolean isOAuthSession, String contextPath,
			String relativePath, String operation) throws IOException {
		HttpSession currentSession = getCurrentSession(request);
		if (currentSession != null) {
			return currentSession;
		}
		logger.info(operation + " invalidated the current Surveyor session; treating request as expired");
		handleSessionExpired(request, response, null, isOAuthSession, contextPath, relativePath);
		return null;
	}

	/**
	 * Like the helpers below, this tolerates a session that was invalidated mid-request: reads
	 * give null or empty, writes report false, and removal or invalidation is a no-op.
	 */
	private static Object getSessionAttributeIfPresent(HttpSession session, String name) {
		if (session == null) {
			return null;
		}
		try {
			return session.getAttribute(name);
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while reading attribute '" + name + "'");
			return null;
		}
	}

	private static Enumeration<String> getSessionAttributeNamesIfPresent(HttpSession session) {
		if (session == null) {
			return Collections.enumeration(Collections.<String>emptyList());
		}
		try {
			return session.getAttributeNames();
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while reading attribute names");
			return Collections.enumeration(Collections.<String>emptyList());
		}
	}

	private static boolean setSessionAttributeIfPresent(HttpSession session, String name, Object value) {
		if (session == null) {
			return false;
		}
		try {
			session.setAttribute(name, value);
			return true;
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while setting attribute '" + name + "'");
			return false;
		}
	}

	private static void removeSessionAttributeIfPresent(HttpSession session, String name) {
		if (session == null) {
			return;
		}
		try {
			session.removeAttribute(name);
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while removing attribute '" + name + "'");
		}
	}

	private static void invalidateSessionIfPresent(HttpSession session) {
		if (session == null) {
			return;
		}
		try {
			session.invalidate();
		} catch (IllegalStateException e) {
			logger.debug("Session was already invalidated before invalidate() completed");
		}
	}

	/**
	 * Returns "null" or "invalidated" so debug log lines can be built without risking an
	 * exception.
	 */
	private static String safeGetSessionId(HttpSession session) {
		if (session == null) {
			return "null";
		}
		try {
			return session.getId();
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while reading session id");
			return "invalidated";
		}
	}

	/**
	 * An explicit surveyor.auth.type decides on its own, so any value other than "oauth" means
	 * false even when OAuth tokens are present. Without it, the presence of a login time or access
	 * token marks the session as OAuth.
	 */
	private boolean isOAuthAuthenticatedSession(HttpSession session) {
		if (session == null) {
			return false;
		}
		String authType = (String) getSessionAttributeIfPresent(session, "surveyor.auth.type");
		if (authType != null) {
			return "oauth".equals(authType);
		}
		return getSessionAttributeIfPresent(session, "oauth.loginTime") != null
				|| getSessionAttributeIfPresent(session, "oauth.access_token") != null;
	}

	@Override
	public void destroy() {
	}

	/**
	 * ZK AU, comet and .zul requests are always checked. So are sessions with a non-positive
	 * interval or no numeric timestamp. Otherwise the check runs when the interval has passed:
	 * with 60000 ms it is skipped at 59999 ms after the last check and runs at 60000 ms.
	 */
	private boolean shouldRunSessionStatusCheck(HttpSession session, long intervalMillis, String relativePath) {
		if (shouldAlwaysRunSessionStatusCheck(relativePath)) {
			return true;
		}
		if (session == null || intervalMillis <= 0) {
			return true;
		}
		Object lastCheckObj = getSessionAttributeIfPresent(session, SESSION_LAST_STATUS_CHECK_MS);
		if (!(lastCheckObj instanceof Number)) {
			return true;
		}
		long lastCheckMs = ((Number) lastCheckObj).longValue();
		return System.currentTimeMillis() - lastCheckMs >= intervalMillis;
	}

	private boolean shouldAlwaysRunSessionStatusCheck(String relativePath) {
		if (relativePath == null) {
			return false;
		}
		return isZkAuRequest(relativePath) || relativePath.endsWith(".zul");
	}

	/**
	 * A missing or non-numeric stored count reads as zero.
	 */
	private int getSessionStatusFailureCount(HttpSession session) {
		if (session == null) {
			return 0;
		}
		Object failureCountObj = getSessionAttributeIfPresent(session, SESSION_STATUS_CHECK_FAILURE_COUNT);
		if (failureCountObj instanceof Number) {
			return ((Number) failureCountObj).intValue();
		}
		return 0;
	}

	/**
	 * Only non-OAuth sessions restart through logout: either the caller is authenticated, or the
	 * session records a non-blank auth type from an earlier login.
	 */
	private boolean shouldRestartThroughLogout(HttpSession session, boolean isAuthenticated, boolean isOAuthSession) {
		if (session == null || isOAuthSession) {
			return false;
		}
		if (isAuthenticated) {
			return true;
		}
		Object authType = getSessionAttributeIfPresent(session, "surveyor.auth.type");
		return authType instanceof String && ((String) authType).trim().length() > 0;
	}

	/**
	 * These lookups each use a new OAuthTokenRefresher; being protected, they can be overridden.
	 */
	protected Set<String> resolveCurrentAuthAgentUserIdentifiers(HttpServletRequest request) {
		return new OAuthTokenRefresher().resolveCurrentAuthAgentUserIdentifiers(request);
	}

	protected OAuthTokenRefresher.CurrentAuthAgentState resolveCurrentAuthAgentState(HttpServletRequest request) {
		return new OAuthTokenRefresher().resolveCurrentAuthAgentState(request);
	}

	protected OAuthTokenRefresher.CurrentAuthAgentState resolveCurrentAuthAgentStateViaLogoutBridgeToken(HttpServletRequest request) {
		return new OAuthTokenRefresher().resolveCurrentAuthAgentStateViaLogoutBridgeToken(request);
	}

	protected boolean hasCurrentAuthAgentCookies(HttpServletRequest request) {
		return new OAuthTokenRefresher().hasOAuthAgentCookies(request);
	}

	/**
	 * The restart check returns false at once when the session has no user, fingerprint or stable
	 * key to compare. Otherwise it reads the auth-agent state from its cookies when present, else
	 * via the logout-bridge token. A restart is needed on any of four differences: the user is not
	 * among a non-empty set of agent identifiers, the id_token keys differ, the session lacks a
	 * fingerprint the agent has, or the two fingerprints differ.
	 */
	private boolean shouldRestartOAuthDeepLinkSession(HttpServletRequest request, HttpSession session) {
		String currentSessionAccessFingerprint = resolveCurrentSurveyorAccessFingerprint(session);
		String currentSessionStableIdentityKey = resolveCurrentSurveyorStableIdentityKey(session);
		String currentSurveyorUser = resolveCurrentSurveyorUserIdentifier(request);
		if (currentSurveyorUser == null && currentSessionAccessFingerprint == null && currentSessionStableIdentityKey == null) {
			return false;
		}
		boolean hasAuthAgentCookies = hasCurrentAuthAgentCookies(request);
		OAuthTokenRefresher.CurrentAuthAgentState authAgentState = hasAuthAgentCookies
				? resolveCurrentAuthAgentState(request)
				: resolveCurrentAuthAgentStateViaLogoutBridgeToken(request);
		Set<String> authAgentIdentifiers = authAgentState.getIdentifiers();
		String authAgentAccessFingerprint = OAuthAccessEvaluator.normalizeAccessFingerprint(authAgentState.getEffectiveAccessFingerprint());
		String authAgentStableIdentityKey = trimToNull(authAgentState.getStableIdentityKey());
		boolean identityMismatch = currentSurveyorUser != null
				&& authAgentIdentifiers != null
				&& !authAgentIdentifiers.isEmpty()
				&& !authAgentIdentifiers.contains(currentSurveyorUser);
		boolean stableIdentityMismatch = currentSessionStableIdentityKey != null
				&& authAgentStableIdentityKey != null
				&& !currentSessionStableIdentityKey.equals(authAgentStableIdentityKey);
		boolean missingSessionAccessFingerprint = currentSurveyorUser != null
				&& currentSessionAccessFingerprint == null
				&& authAgentAccessFingerprint != null;
		boolean accessMismatch = currentSessionAccessFingerprint != null
				&& authAgentAccessFingerprint != null
				&& !currentSessionAccessFingerprint.equals(authAgentAccessFingerprint);
		if (!identityMismatch && !stableIdentityMismatch && !missingSessionAccessFingerprint && !accessMismatch) {
			return false;
		}
		if (identityMismatch) {
			logger.info("OAuth deep-link session identity mismatch detected; Surveyor user=" + currentSurveyorUser
					+ ", auth-agent identifiers=" + new TreeSet<String>(authAgentIdentifiers));
		}
		if (stableIdentityMismatch) {
			logger.info("OAuth deep-link session stable identity mismatch detected; Surveyor stableIdentityKey="
					+ currentSessionStableIdentityKey + ", auth-agent stableIdentityKey=" + authAgentStableIdentityKey);
		}
		if (missingSessionAccessFingerprint) {
			logger.debug("OAuth deep-link session is missing stored access fingerprint; refreshing session against auth-agent accessFingerprint="
					+ authAgentAccessFingerprint);
		}
		if (accessMismatch) {
			logger.debug("OAuth deep-link session access mismatch detected; Surveyor accessFingerprint="
					+ currentSessionAccessFingerprint + ", auth-agent accessFingerprint=" + authAgentAccessFingerprint);
		}
		return true;
	}

	/**
	 * The principal name is preferred over getRemoteUser; both are trimmed and lowercased, and a
	 * blank value becomes null.
	 */
	private String resolveCurrentSurveyorUserIdentifier(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		Principal userPrincipal = request.getUserPrincipal();
		if (userPrincipal != null) {
			String principalName = normalizeIdentifier(userPrincipal.getName());
			if (principalName != null) {
				return principalName;
			}
		}
		return normalizeIdentifier(request.getRemoteUser());
	}

	private String normalizeIdentifier(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed.toLowerCase();
	}

	/**
	 * A non-String attribute reads as null; the stored value is normalized the same way as the
	 * auth-agent fingerprint before they are compared.
	 */
	private String resolveCurrentSurveyorAccessFingerprint(HttpSession session) {
		if (session == null) {
			return null;
		}
		Object accessFingerprint = getSessionAttributeIfPresent(session, "oauth.effectiveAccessFingerprint");
		if (!(accessFingerprint instanceof String)) {
			return null;
		}
		return OAuthAccessEvaluator.normalizeAccessFingerprint((String) accessFingerprint);
	}

	private String resolveCurrentSurveyorStableIdentityKey(HttpSession session) {
		if (session == null) {
			return null;
		}
		Object idToken = getSessionAttributeIfPresent(session, "oauth.id_token");
		if (!(idToken instanceof String)) {
			return null;
		}
		return deriveStableIdentityKeyFromIdToken((String) idToken);
	}

	/**
	 * Prefers the sid claim ("sid:" plus hash). Next it uses sub|auth_time|iss ("identity:" plus
	 * hash); e.g. sub "u1", no auth_time, iss "i" hashes "u1||i". A failed decode, or no sid or
	 * sub, falls back to hashing the whole token under "identity-token:".
	 */
	private String deriveStableIdentityKeyFromIdToken(String idToken) {
		String normalizedToken = trimToNull(idToken);
		if (normalizedToken == null) {
			return null;
		}
		try {
			JSONObject claims = decodeIdTokenClaims(normalizedToken);
			String sid = trimToNull(asString(claims.get("sid")));
			if (sid != null) {
				return hashStableIdentityValue("sid", sid);
			}
			String sub = trimToNull(asString(claims.get("sub")));
			if (sub != null) {
				String authTime = trimToEmpty(asString(claims.get("auth_time")));
				String issuer = trimToEmpty(asString(claims.get("iss")));
				return hashStableIdentityValue("identity", sub + "|" + authTime + "|" + issuer);
			}
		} catch (Exception e) {
			logger.debug("Unable to derive stable identity key from oauth.id_token", e);
		}
		return hashStableIdentityValue("identity-token", normalizedToken);
	}

	/**
	 * Only the second dot-separated segment is decoded, as unpadded base64url JSON; fewer than two
	 * segments or a non-object payload throws, which the caller turns into its fallback key.
	 */
	private JSONObject decodeIdTokenClaims(String idToken) throws Exception {
		String[] parts = idToken.split("\\.");
		if (parts.length < 2) {
			throw new IllegalArgumentException("JWT did not contain a payload segment");
		}
		byte[] decodedPayload = Base64.getUrlDecoder().decode(parts[1]);
		Object parsed = new JSONParser().parse(new String(decodedPayload, StandardCharsets.UTF_8));
		if (!(parsed instanceof JSONObject)) {
			throw new IllegalArgumentException("JWT payload was not a JSON object");
		}
		return (JSONObject) parsed;
	}

	/**
	 * Produces the prefix, a colon and 64 uppercase hex digits; bytes below 16 get a leading zero,
	 * e.g. 0x0A becomes "0A". A blank value or hashing failure gives null.
	 */
	private String hashStableIdentityValue(String prefix, String value) {
		String normalizedValue = trimToNull(value);
		if (normalizedValue == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(normalizedValue.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder(prefix.length() + 1 + hash.length * 2);
			builder.append(prefix).append(':');
			for (byte hashByte : hash) {
				int unsignedHashByte = hashByte & 0xff;
				if (unsignedHashByte < 16) {
					builder.append('0');
				}
				builder.append(Integer.toHexString(unsignedHashByte).toUpperCase());
			}
			return builder.toString();
		} catch (Exception e) {
			logger.debug("Unable to hash stable identity value", e);
			return null;
		}
	}

	/**
	 * Numbers and booleans are turned into strings, so a numeric claim such as auth_time 42
	 * becomes "42"; objects and arrays give null.
	 */
	private String asString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		return null;
	}

	private String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	private String trimToEmpty(String value) {
		String trimmed = trimToNull(value);
		return trimmed == null ? "" : trimmed;
	}

	/**
	 * Example: context "/app", path "/admin/index.zul", query "open=Datasources" gives
	 * "/app/logout.jsp?forceOAuth=true&continue=%2Fadmin%2Findex.zul%3Fopen%3DDatasources".
	 */
	private String buildLogoutRestartUrl(HttpServletRequest request, String relativePath, String queryString) throws IOException {
		String continueTarget = relativePath + (queryString != null ? "?" + queryString : "");
		return request.getContextPath()
				+ "/logout.jsp?"
				+ "forceOAuth" + "=true&"
				+ "continue" + "=" + java.net.URLEncoder.encode(continueTarget, "UTF-8");
	}

	/**
	 * The response depends on the request kind. ZK AU requests get a 200 redirect command. Other
	 * XHR or JSON requests get 401 JSON. OAuth page requests are redirected to logout.jsp.
	 * Non-OAuth page requests are invalidated and sent to login.jsp.
	 */
	private void handleSessionExpired(HttpServletRequest request, HttpServletResponse response, HttpSession session, boolean isOAuthSession,
			String contextPath, String relativePath) throws IOException {
		boolean zkAuRequest = isZkAuRequest(relativePath);
		boolean asyncUiRequest = isAsyncUiRequest(request, relativePath);
		// ZK AU requests also count as async, so this is true for OAuth sessions on ZK AU or
		// full-page requests and never for plain XHR or JSON requests.
		boolean preserveOAuthSessionForRedirect = isOAuthSession && (zkAuRequest || !asyncUiRequest);
		String continueTarget = resolveSessionExpiredContinueTarget(request, session, relativePath);
		boolean stopOnBridge = LogoutServlet.shouldStopOnBridgeForRequest(request, session);
		String redirectTarget = buildSessionExpiredRedirectTarget(session, isOAuthSession, contextPath, preserveOAuthSessionForRedirect, continueTarget, stopOnBridge);
		if (zkAuRequest) {
			// A live OAuth session is kept so logout.jsp can use it; the session is invalidated
			// first only when the target forces an OAuth logout or the session is not OAuth.
			if (shouldInvalidateBeforeRedirect(isOAuthSession, redirectTarget)) {
				invalidateSessionIfPresent(session);
			}
			writeZkRedirectResponse(response, redirectTarget);
			return;
		}
		if (asyncUiRequest) {
			// Async callers get the redirect target in the JSON body and an
			// X-Surveyor-Session-Expired header instead of a 302, and the session is always
			// invalidated first.
			invalidateSessionIfPresent(session);
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("X-Surveyor-Session-Expired", "1");
			response.getWriter().write("{\"error\":\"sessionExpired\",\"redirect\":\"" + escapeJson(redirectTarget) + "\"}");
			return;
		}
		// OAuth page requests are redirected without invalidating here; logout.jsp handles the
		// session according to forceOAuth.
		if (isOAuthSession) {
			response.sendRedirect(redirectTarget);
			return;
		}
		invalidateSessionIfPresent(session);
		response.sendRedirect(contextPath + "/login.jsp?error=sessionExpired");
	}

	/**
	 * Non-OAuth sessions always go to login.jsp. OAuth sessions go to logout.jsp, adding
	 * forceOAuth=true unless the session is kept and still live.
	 */
	private String buildSessionExpiredRedirectTarget(HttpSession session, boolean isOAuthSession, String contextPath,
			boolean preserveOAuthSessionForRedirect, String continueTarget, boolean stopOnBridge) {
		if (!isOAuthSession) {
			return contextPath + "/login.jsp?error=sessionExpired";
		}
		if (preserveOAuthSessionForRedirect && isLiveSession(session)) {
			return buildLogoutRedirectTarget(contextPath, false, continueTarget, stopOnBridge);
		}
		return buildLogoutRedirectTarget(contextPath, true, continueTarget, stopOnBridge);
	}

	/**
	 * Reading the id is a cheap call that throws IllegalStateException once the session is
	 * invalidated.
	 */
	private boolean isLiveSession(HttpSession session) {
		if (session == null) {
			return false;
		}
		try {
			session.getId();
			return true;
		} catch (IllegalStateException e) {
			logger.debug("Session became invalid while verifying live session state");
			return false;
		}
	}

	private boolean isZkAuRequest(String relativePath) {
		return relativePath != null
				&& (relativePath.startsWith("/zkau") || relativePath.startsWith("/zkcomet"));
	}

	/**
	 * Only protected UI paths whose target passes isSafeContinueTarget are stored; a failed write
	 * on a dead session is ignored.
	 */
	private void updateUiContinueTargetIfPresent(HttpSession session, String relativePath, String queryString) {
		if (session == null || !isProtectedUiEntryPath(relativePath)) {
			return;
		}
		String continueTarget = buildContinueTarget(relativePath, queryString);
		if (isSafeContinueTarget(continueTarget)) {
			setSessionAttributeIfPresent(session, SESSION_UI_CONTINUE_TARGET, continueTarget);
		}
	}

	/**
	 * The continue target is taken from the first source that has one. The current protected path
	 * comes first and is also saved to the session. Next is the stored session target. Last are
	 * LogoutServlet's cookies, which may give null.
	 */
	private String resolveSessionExpiredContinueTarget(HttpServletRequest request, HttpSession session, String relativePath) {
		if (isProtectedUiEntryPath(relativePath)) {
			String currentContinueTarget = buildContinueTarget(relativePath, resolveEffectiveQueryString(request));
			if (isSafeContinueTarget(currentContinueTarget)) {
				setSessionAttributeIfPresent(session, SESSION_UI_CONTINUE_TARGET, currentContinueTarget);
				return currentContinueTarget;
			}
		}
		Object sessionContinueTarget = getSessionAttributeIfPresent(session, SESSION_UI_CONTINUE_TARGET);
		if (sessionContinueTarget instanceof String && isSafeContinueTarget((String) sessionContinueTarget)) {
			return (String) sessionContinueTarget;
		}
		return LogoutServlet.resolveContinueTargetFromCookies(request == null ? null : request.getCookies());
	}

	private String resolveEffectiveQueryString(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		String forwardedQuery = (String) request.getAttribute("javax.servlet.forward.query_string");
		return forwardedQuery != null ? forwardedQuery : request.getQueryString();
	}

	/**
	 * A blank path gives null, and an empty query adds no "?"; e.g. ("/index.zul", "") gives
	 * "/index.zul".
	 */
	private String buildContinueTarget(String relativePath, String queryString) {
		if (relativePath == null || relativePath.trim().length() == 0) {
			return null;
		}
		return relativePath + (queryString != null && queryString.length() > 0 ? "?" + queryString : "");
	}

	public static boolean isSafeContinueTarget(String continueTarget) {
		if (continueTarget == null || continueTarget.trim().length() == 0) {
			return false;
		}
		return continueTarget.startsWith("/")
				&& !continueTarget.startsWith("//")
				&& continueTarget.indexOf('\r') < 0
				&& continueTarget.indexOf('\n') < 0
				&& continueTarget.indexOf('\\') < 0;
	}

	/**
	 * Parameters are added in a fixed order (forceOAuth, stopOnBridge, continue), and the
	 * separator becomes "&" after the first. Example: no force, stopOnBridge, continue
	 * "/index.zul" gives "/ctx/logout.jsp?stopOnBridge=true&continue=%2Findex.zul". A failing
	 * continue target is left out.
	 */
	private String buildLogoutRedirectTarget(String contextPath, boolean forceOAuthLogout, String continueTarget,
			boolean stopOnBridge) {
		String redirectTarget = contextPath + "/logout.jsp";
		String separator = "?";
		if (forceOAuthLogout) {
			redirectTarget += separator + "forceOAuth" + "=true";
			separator = "&";
		}
		if (stopOnBridge) {
			redirectTarget += separator + "stopOnBridge" + "=true";
			separator = "&";
		}
		if (!isSafeContinueTarget(continueTarget)) {
			return redirectTarget;
		}
		try {
			redirectTarget += separator + "continue" + "="
					+ java.net.URLEncoder.encode(continueTarget, "UTF-8");
		} catch (Exception e) {
			logger.warn("Unable to encode continue target for logout redirect: " + continueTarget, e);
		}
		return redirectTarget;
	}

	/**
	 * A request is async when it is a ZK AU or comet request, has X-Requested-With: XMLHttpRequest
	 * (any case), or has an Accept header mentioning application/json.
	 */
	private boolean isAsyncUiRequest(HttpServletRequest request, String relativePath) {
		if (isZkAuRequest(relativePath)) {
			return true;
		}
		String xRequestedWith = request.getHeader("X-Requested-With");
		if ("XMLHttpRequest".equalsIgnoreCase(xRequestedWith)) {
			return true;
		}
		String accept = request.getHeader("Accept");
		return accept != null && accept.contains("application/json");
	}

	/**
	 * A null target is treated like a forced OAuth logout, so the session is invalidated.
	 */
	private boolean shouldInvalidateBeforeRedirect(boolean isOAuthSession, String redirectTarget) {
		if (!isOAuthSession) {
			return true;
		}
		return redirectTarget == null || redirectTarget.indexOf("forceOAuth=true") >= 0;
	}

	/**
	 * The body is a ZK AU reply: a cfmClose command, then a redirect command naming the target,
	 * sent with status 200 and a text/plain content type.
	 */
	private void writeZkRedirectResponse(HttpServletResponse response, String redirectTarget) throws IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/plain;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write("{\"rs\":[[\"cfmClose\",[null]],[\"redirect\",[\"" + escapeJson(redirectTarget) + "\",\"\"]]]}");
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added before a quote is
	 * not doubled again; e.g. a"b becomes a\"b.
	 */
	private String escapeJson(String input) {
		if (input == null) {
			return "";
		}
		return input.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Accepts a Number or a trimmed numeric String; anything else, including a malformed string,
	 * gives null.
	 */
	private Long parseLoginTimeMillis(Object loginTimeObj) {
		if (loginTimeObj instanceof Number) {
			return ((Number) loginTimeObj).longValue();
		}
		if (loginTimeObj instanceof String) {
			try {
				return Long.parseLong(((String) loginTimeObj).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Prefixes are matched with startsWith and the exact paths with equals; a path like
	 * "/favicon.ico/x" is not skipped.
	 */
	private boolean shouldSkipTokenRefreshForPath(String relativePath) {
		for (String prefix : TOKEN_REFRESH_SKIP_PATH_PREFIXES) {
			if (relativePath.startsWith(prefix)) {
				return true;
			}
		}
		for (String exactPath : TOKEN_REFRESH_SKIP_EXACT_PATHS) {
			if (relativePath.equals(exactPath)) {
				return true;
			}
		}
		return false;
	}

}
