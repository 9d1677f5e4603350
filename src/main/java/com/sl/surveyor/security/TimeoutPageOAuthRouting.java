/*
 * Decides where the session-timeout page sends the user by reading the request cookies. resolve
 * scans the cookies once for the two OAUTHAGENT cookies and the caller-named CSRF cookie. It
 * combines those flags with the auth-type cookie and the LogoutServlet stop-on-bridge and
 * continue-target cookies. It then logs every intermediate flag and returns an immutable Decision.
 * The page asks that Decision for its form action, which is a forced logout URL, an OAuth logout
 * URL or a start-again URL, in that order of priority.
 */
package com.sl.surveyor.security;

import com.sl.surveyor.servlets.LogoutServlet;

import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;

public final class TimeoutPageOAuthRouting
{
    private static final Logger logger = Logger.getLogger(TimeoutPageOAuthRouting.class);

    public static final String DEFAULT_START_AGAIN_URL = "/surveyor";
    public static final String OAUTH_START_AGAIN_URL = DEFAULT_START_AGAIN_URL + "/index.zul?open=AutomatedAnalytics";

    private TimeoutPageOAuthRouting()
    {
    }

    /**
     * Forwards to the three-argument version with a null context path, which is then handed to the
     * LogoutServlet target builders.
     */
    public static Decision resolve(Cookie[] cookies, String expectedCsrfCookieName)
    {
        return resolve(null, cookies, expectedCsrfCookieName);
    }


    public static Decision resolve(String contextPath, Cookie[] cookies, String expectedCsrfCookieName)
    {
        boolean hasOAuthLogin = false;
        boolean hasOAuthAt = false;
        boolean hasOAuthCsrf = false;
        boolean hasStopOnBridgeCookie = LogoutServlet.hasStopOnBridgeCookie(cookies);
        String authTypeCookie = SurveyorAuthRoutingCookie.getCookieValue(cookies);

        if (cookies != null)
        {
            for (Cookie cookie : cookies)
            {
                // Null entries in the array are skipped rather than failing the scan.
                if (cookie == null)
                {
                    continue;
                }

                String cookieName = cookie.getName();
                if ("OAUTHAGENT-LOGIN".equals(cookieName))
                {
                    hasOAuthLogin = true;
                }
                else if ("OAUTHAGENT-AT".equals(cookieName))
                {
                    hasOAuthAt = true;
                }
                else if (expectedCsrfCookieName != null && expectedCsrfCookieName.equals(cookieName))
                {
                    hasOAuthCsrf = true;
                }
            }
        }

        boolean hasAnyOAuthCookie = hasOAuthLogin || hasOAuthAt || hasOAuthCsrf;
        // The OAuth cookie set counts as clean only with all three cookies present, and as stale
        // when some but not all are present. For example, LOGIN and AT without the CSRF cookie
        // gives stale=true and clean=false.
        boolean cleanOAuthCookies = hasOAuthLogin && hasOAuthAt && hasOAuthCsrf;
        boolean staleOAuthCookies = hasAnyOAuthCookie && !cleanOAuthCookies;
        boolean localAuthRoute = "local".equals(authTypeCookie) || "ldap".equals(authTypeCookie);
        boolean oauthAuthRoute = "oauth".equals(authTypeCookie);
        // An OAuth logout redirect is requested exactly when the OAuth cookie set is partial.
        boolean redirectToOAuthLogout = staleOAuthCookies;
        String persistedContinueTarget = LogoutServlet.resolveContinueTargetFromCookies(cookies);
        // The OAuth start URL is used for a complete cookie set, or for an "oauth" auth-type
        // cookie with no OAuth cookies at all. Any partial set falls back to the default. For
        // example, auth type "oauth" with only OAUTHAGENT-LOGIN is stale, so it gets
        // DEFAULT_START_AGAIN_URL.
        String startAgainUrl = (cleanOAuthCookies || (oauthAuthRoute && !hasAnyOAuthCookie))
                ? OAUTH_START_AGAIN_URL
                : DEFAULT_START_AGAIN_URL;
        String forcedBridgeLogoutUrl = hasStopOnBridgeCookie ? LogoutServlet.buildForcedBridgeLogoutTarget(contextPath) : null;
        // The OAuth forced logout target is built only when there is no bridge target, a continue
        // target was persisted, and OAuth is indicated by either a cookie or the auth type.
        String forcedOAuthLogoutUrl = forcedBridgeLogoutUrl == null &&
                persistedContinueTarget != null &&
                (hasAnyOAuthCookie || oauthAuthRoute)
                        ? LogoutServlet.buildForcedOAuthLogoutTarget(contextPath, persistedContinueTarget)
                        : null;
        logger.info("Timeout page routing decision: " +
                "authTypeCookie=" + authTypeCookie +
                ", hasOAuthLogin=" + hasOAuthLogin +
                ", hasOAuthAT=" + hasOAuthAt +
                ", hasOAuthCSRF=" + hasOAuthCsrf +
                ", hasStopOnBridgeCookie=" + hasStopOnBridgeCookie +
                ", cleanOAuthCookies=" + cleanOAuthCookies +
                ", staleOAuthCookies=" + staleOAuthCookies +
                ", localAuthRoute=" + localAuthRoute +
                ", oauthAuthRoute=" + oauthAuthRoute +
                ", redirectToOAuthLogout=" + redirectToOAuthLogout +
                ", forcedBridgeLogoutUrl=" + forcedBridgeLogoutUrl +
                ", forcedOAuthLogoutUrl=" + forcedOAuthLogoutUrl +
                ", persistedContinueTarget=" + persistedContinueTarget +
                ", startAgainUrl=" + startAgainUrl);

        // Only one forced URL is stored, and the bridge target wins over the OAuth one.
        return new Decision(redirectToOAuthLogout, startAgainUrl,
                forcedBridgeLogoutUrl != null ? forcedBridgeLogoutUrl : forcedOAuthLogoutUrl);
    }

    /**
     * The private constructor means instances come only from resolve, and all fields are final.
     */
    public static final class Decision
    {
        private final boolean redirectToOAuthLogout;
        private final String startAgainUrl;
        private final String forcedLogoutUrl;

        private Decision(boolean redirectToOAuthLogout, String startAgainUrl, String forcedLogoutUrl)
        {
            this.redirectToOAuthLogout = redirectToOAuthLogout;
            this.startAgainUrl = startAgainUrl;
            this.forcedLogoutUrl = forcedLogoutUrl;
        }

        public boolean shouldRedirectToOAuthLogout()
        {
            return redirectToOAuthLogout;
        }

        public String getStartAgainUrl()
        {
            return startAgainUrl;
        }

        /**
         * Returns the forced logout URL untrimmed if it is non-blank. Otherwise, when the redirect
         * flag is set and the caller's URL is non-blank, it returns that URL trimmed, so " /logout
         * " becomes "/logout". In every other case it returns the start-again URL.
         */
        public String getFormActionUrl(String oauthLogoutUrl)
        {
            if (forcedLogoutUrl != null && forcedLogoutUrl.trim().length() > 0)
            {
                return forcedLogoutUrl;
            }
            if (redirectToOAuthLogout && oauthLogoutUrl != null && oauthLogoutUrl.trim().length() > 0)
            {
                return oauthLogoutUrl.trim();
            }

            return startAgainUrl;
        }
    }
}
