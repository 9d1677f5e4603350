package com.sl.security;

import com.sl.security.Roles.UserType;

import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * The JAAS LoginModule behind the container's form login (Tomcat's JAASRealm, application name
 * "Surveyor"). It accepts
 * <ul>
 * <li>a local user with its password: roles of the user, plus "__local__";</li>
 * <li>when LDAP is enabled, a directory user with its directory password: roles of the LDAP user
 * and of the LDAP groups it is a member of;</li>
 * <li>"oauth"/"oauth" while OAuthRequestContext holds the request of an OAuth callback: the user
 * and its role, group and permission claims from the tokens in that request's session.</li>
 * </ul>
 * A user left with no role (an unknown LDAP user) is refused. On commit the subject gets a
 * SurveyorUserPrincipal and one SurveyorRolePrincipal per role.
 */
public class SurveyorLoginModule implements LoginModule {
	private static final Logger logger = Logger.getLogger(SurveyorLoginModule.class);

	public static final String LOCAL_ROLE = "__local__";

	/** Reason of the last failed login on this thread, for the login page (descriptive login errors). */
	private static final ThreadLocal<String> LAST_ERROR = new ThreadLocal<String>();

	private Subject subject;
	private CallbackHandler callbackHandler;
	private SurveyorUserPrincipal user;
	private Collection<SurveyorRolePrincipal> rolePrincipals;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
	}

	/** Returns and forgets the reason the last login on this thread failed, or null. */
	public static String takeLastError() {
		String e = LAST_ERROR.get();
		LAST_ERROR.remove();
		return e;
	}

	@Override
	public boolean login() throws LoginException {
		LAST_ERROR.remove();
		NameCallback nc = new NameCallback("user");
		PasswordCallback pc = new PasswordCallback("password", false);
		try {
			callbackHandler.handle(new Callback[] { nc, pc });
		} catch (Exception e) {
			throw new LoginException("Could not read the user name and password: " + e.getMessage());
		}
		String name = nc.getName() == null ? "" : nc.getName().trim();
		String password = pc.getPassword() == null ? "" : new String(pc.getPassword());
		pc.clearPassword();

		HttpServletRequest oauthRequest = OAuthRequestContext.OAUTH_REQUEST_CONTEXT.get();
		if ("oauth".equals(name) && "oauth".equals(password) && oauthRequest != null) {
			return loginOAuth(oauthRequest);
		}

		Users users = Users.getInstance();
		Roles roles = Roles.getInstance();
		if (users.getPassword(name) != null) {
			if (!users.checkPassword(name, password)) {
				throw fail("Invalid password for user " + name);
			}
			Collection<String> userRoles = roles.getRolesForLogin(UserType.LOCALUSER, name, null);
			userRoles.add(LOCAL_ROLE);
			setUser(name, userRoles, null);
			return true;
		}

		LDAPConfig lc = LDAPConfig.getInstance();
		if (!lc.isEnabled()) {
			throw fail("Unknown user " + name);
		}
		Collection<String> memberOf;
		try {
			memberOf = lc.getLDAPInfo().authenticate(name, password);
		} catch (NamingException e) {
			logger.warn("LDAP login of " + name + " failed: " + e);
			throw fail("The LDAP server could not be used: " + e.getMessage());
		}
		if (memberOf == null) {
			throw fail("Invalid LDAP user name or password");
		}
		Collection<String> userRoles = roles.getRolesForLogin(UserType.LDAPUSER, name, memberOf);
		if (userRoles.isEmpty()) {
			throw fail("The LDAP user " + name + " has no access");
		}
		setUser(name, userRoles, memberOf);
		return true;
	}

	/**
	 * The OAuth user is the id token's (else the access token's) preferred_username, email or
	 * sub. Role claims that name a role give that role; the user and its group claims are matched
	 * against the LDAP users and groups of the roles. With nothing matched the user gets what a
	 * new user gets, "surveyor" and "public".
	 */
	private boolean loginOAuth(HttpServletRequest request) throws LoginException {
		if (!OAuthConfig.getInstance().isEnabled()) {
			throw fail("OAuth is not enabled");
		}
		HttpSession session = request.getSession(false);
		JSONObject claims = session == null ? null : OAuthTokenRefresher.decodeJwtClaims((String) session.getAttribute("oauth.id_token"));
		if (claims == null && session != null) {
			claims = OAuthTokenRefresher.decodeJwtClaims((String) session.getAttribute("oauth.access_token"));
		}
		if (claims == null) {
			throw fail("No OAuth identity in the session");
		}
		String name = null;
		for (String claim : new String[] { "preferred_username", "email", "sub" }) {
			if (name == null && claims.get(claim) instanceof String && ((String) claims.get(claim)).trim().length() > 0) {
				name = ((String) claims.get(claim)).trim();
			}
		}
		if (name == null) {
			throw fail("The OAuth token names no user");
		}
		Roles roles = Roles.getInstance();
		Collection<String> groups = OAuthAccessEvaluator.claimValues(claims, "groups");
		Collection<String> userRoles = roles.getRolesForLogin(UserType.LDAPUSER, name, groups);
		Collection<String> known = roles.getRoles();
		for (String claimed : OAuthAccessEvaluator.claimValues(claims, "role", "roles")) {
			for (String role : known) {
				if (role.equalsIgnoreCase(claimed)) {
					userRoles.add(role);
				}
			}
		}
		if (userRoles.isEmpty()) {
			userRoles.add(Roles.PUBLIC_ROLE);
		}
		userRoles.add(Roles.SURVEYOR_ROLE);
		session.setAttribute("oauth.effectiveAccessFingerprint", OAuthAccessEvaluator.fingerprintOf(claims));
		setUser(name, userRoles, groups);
		return true;
	}

	private void setUser(String name, Collection<String> userRoles, Collection<String> memberOf) {
		user = new SurveyorUserPrincipal(name, userRoles, memberOf);
		rolePrincipals = new TreeSet<SurveyorRolePrincipal>((a, b) -> a.getName().compareTo(b.getName()));
		for (String role : userRoles) {
			rolePrincipals.add(new SurveyorRolePrincipal(role));
		}
	}

	private static FailedLoginException fail(String reason) {
		LAST_ERROR.set(reason);
		return new FailedLoginException(reason);
	}

	@Override
	public boolean commit() throws LoginException {
		if (user == null) {
			return false;
		}
		subject.getPrincipals().add(user);
		subject.getPrincipals().addAll(rolePrincipals);
		return true;
	}

	@Override
	public boolean abort() throws LoginException {
		if (user == null) {
			return false;
		}
		logout();
		return true;
	}

	@Override
	public boolean logout() throws LoginException {
		if (user != null) {
			subject.getPrincipals().remove(user);
			subject.getPrincipals().removeAll(rolePrincipals);
		}
		user = null;
		rolePrincipals = null;
		return true;
	}
}
