package com.sl.security;

import com.sl.surveyor.App;

import java.util.Properties;

/**
 * OAuth/OIDC sign-in settings, read from the application settings (application.properties with
 * user.properties over it). OAuth is off unless oauth.enabled=true. In the provider URLs the
 * browser is sent to (authorize, logout), "{host}" stands for the host name the browser used to
 * reach this server; in those this server calls itself (token, userinfo), for this server's host
 * name (server.hostname, else the machine's name).
 */
public class OAuthConfig {

	private final Properties props;

	private OAuthConfig(Properties props) {
		this.props = props;
	}

	/** Always the current settings; without application settings (not started), OAuth is off. */
	public static OAuthConfig getInstance() {
		Properties p = App.getConfig() == null ? new Properties() : App.getConfig().getCombinedProps();
		return new OAuthConfig(p);
	}

	private String get(String key) {
		String v = props.getProperty(key);
		return v == null || v.trim().length() == 0 ? null : v.trim();
	}

	private boolean getBoolean(String key, boolean def) {
		String v = get(key);
		return v == null ? def : "true".equalsIgnoreCase(v);
	}

	private long getLong(String key, long def) {
		try {
			String v = get(key);
			return v == null ? def : Long.parseLong(v);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private String url(String key, String serverName) {
		String v = get(key);
		if (v == null) {
			return null;
		}
		return serverName == null ? v : v.replace("{host}", serverName);
	}

	public boolean isEnabled() {
		return getBoolean("oauth.enabled", false);
	}

	public String getAuthorizeUrl(String serverName) {
		return url("oauth.authorize.url", serverName);
	}

	public String getTokenUrl() {
		return url("oauth.token.url", serverHost());
	}

	/** The provider's end-session (logout) endpoint, or null. */
	public String getLogoutUrl(String serverName) {
		return url("oauth.logout.url", serverName);
	}

	/** The provider's userinfo endpoint, used for the session status check, or null. */
	public String getUserInfoUrl() {
		return url("oauth.userinfo.url", serverHost());
	}

	private static String serverHost() {
		return App.getConfig() == null ? null : App.getConfig().getHostName();
	}

	public String getClientId() {
		return get("oauth.client.id");
	}

	public String getClientSecret() {
		return get("oauth.client.secret");
	}

	/** Connect and read timeout for calls to the provider, in ms. */
	public int getConnectionTimeout() {
		return (int) getLong("oauth.connection.timeout", 10000);
	}

	public boolean isTrustAllCertificates() {
		return getBoolean("oauth.trust.all.certificates", false);
	}

	public boolean isTokenCheckEnabled() {
		return getBoolean("oauth.token.check.enabled", true);
	}

	/** How long an access token lives, counted from the login (or last refresh), in ms. */
	public long getTokenLifetimeMillis() {
		return getLong("oauth.token.lifetime.ms", 300000);
	}

	/** Tokens are refreshed this long before they expire, in ms. */
	public long getTokenRefreshThresholdMillis() {
		return getLong("oauth.token.refresh.threshold.ms", 60000);
	}

	public boolean isSessionStatusCheckEnabled() {
		return getBoolean("oauth.session.status.check.enabled", false);
	}

	public long getSessionStatusCheckIntervalMillis() {
		return getLong("oauth.session.status.check.interval.ms", 60000);
	}
}
