/*
 * Keeps a cookie that records how the user signed in (oauth, local or ldap) matched to the
 * session. syncFromAuthenticatedSession reads the session's auth type, falls back to oauth when
 * OAuth session attributes exist, and writes the cookie only when the request's cookie differs.
 * clear expires the cookie. Values read or written pass through normalize, so anything other than
 * the three known types becomes null.
 */
package com.sl.surveyor.security;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class SurveyorAuthRoutingCookie {

    public static final String COOKIE_NAME = "SURVEYOR-AUTH-TYPE";
    public static final String AUTH_TYPE_OAUTH = "oauth";
    public static final String AUTH_TYPE_LOCAL = "local";
    public static final String AUTH_TYPE_LDAP = "ldap";

    private SurveyorAuthRoutingCookie() {
    }

    public static void syncFromAuthenticatedSession(HttpServletRequest request, HttpServletResponse response, HttpSession session) {
        if (request == null || response == null || session == null) {
            return;
        }

        String authType = normalize((String) session.getAttribute("surveyor.auth.type"));
        // An unrecognized attribute value also normalizes to null, so the OAuth token or
        // login-time markers can still resolve it to oauth.
        if (authType == null
                && (session.getAttribute("oauth.access_token") != null || session.getAttribute("oauth.loginTime") != null)) {
            authType = AUTH_TYPE_OAUTH;
        }

        if (authType == null) {
            return;
        }

        // A matching cookie means no new header is sent; a cookie holding an unknown value
        // normalizes to null and is rewritten.
        if (authType.equals(getCookieValue(request.getCookies()))) {
            return;
        }

        setAuthTypeCookie(response, request.getContextPath(), request.isSecure(), authType);
    }

    public static void setAuthTypeCookie(HttpServletResponse response, String contextPath, boolean secure, String authType) {
        String normalizedAuthType = normalize(authType);
        if (response == null || normalizedAuthType == null) {
            return;
        }

        Cookie cookie = new Cookie(COOKIE_NAME, normalizedAuthType);
        cookie.setPath(resolvePath(contextPath));
        cookie.setHttpOnly(true);
        cookie.setSecure(secure);
        response.addCookie(cookie);
    }

    public static void clear(HttpServletRequest request, HttpServletResponse response) {
        if (request == null || response == null) {
            return;
        }

        // Deletion works only if the name and path match the cookie being set, so the path is
        // resolved the same way; max age 0 tells the browser to drop it.
        Cookie cookie = new Cookie(COOKIE_NAME, "");
        cookie.setPath(resolvePath(request.getContextPath()));
        cookie.setHttpOnly(true);
        cookie.setSecure(request.isSecure());
        cookie.setMaxAge(0);
        response.addCookie(cookie);
    }

    public static String getCookieValue(Cookie[] cookies) {
        if (cookies == null) {
            return null;
        }

        for (Cookie cookie : cookies) {
            if (cookie != null && COOKIE_NAME.equals(cookie.getName())) {
                // The first cookie with this name wins, even if later ones hold a valid value.
                return normalize(cookie.getValue());
            }
        }

        return null;
    }

    private static String normalize(String authType) {
        if (authType == null) {
            return null;
        }

        // For example, " LDAP " becomes "ldap" and "saml" yields null; Locale.US keeps lowercasing
        // independent of the default locale.
        String normalized = authType.trim().toLowerCase(Locale.US);
        if (AUTH_TYPE_OAUTH.equals(normalized) || AUTH_TYPE_LOCAL.equals(normalized) || AUTH_TYPE_LDAP.equals(normalized)) {
            return normalized;
        }

        return null;
    }

    private static String resolvePath(String contextPath) {
        // An application deployed at the root has an empty context path, so "/" is used to cover
        // the whole site.
        if (contextPath == null || contextPath.trim().isEmpty()) {
            return "/";
        }

        return contextPath;
    }
}
