/*
 * A single per-thread slot: a request set here before request.login is visible to the LoginModule
 * because login runs on the same thread, and it stays in the slot until it is removed.
 */
package com.sl.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Hands the HTTP request to the JAAS LoginModule during request.login("oauth","oauth"): the
 * LoginModule has no request of its own, and reads the OAuth tokens from this request's session.
 */
public class OAuthRequestContext {

	public static final ThreadLocal<HttpServletRequest> OAUTH_REQUEST_CONTEXT = new ThreadLocal<HttpServletRequest>();

	private OAuthRequestContext() {
	}
}
