/*
 * Wraps one directory's connection settings and opens a new JNDI context for each operation,
 * closing it in a finally block, so no connection outlives a call. connect builds the environment:
 * a simple bind when a principal is given, fixed timeouts and an optional socket factory.
 * findUsers, findGroups and findGroupDn search the whole subtree below the URL's base with the
 * service bind. authenticate searches the same way and then binds a second time as the user it
 * found. Results are gathered in TreeSets, so they come back sorted and without duplicates.
 */
package com.sl.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Searches and binds against one LDAP directory over JNDI: finds users and groups for the users
 * window, and checks an LDAP user's password at login.
 */
public class LDAPInfo {

	private final String providerUrl;
	private final String bindPrincipal;
	private final String bindCredential;
	private final String userAttr;
	private final String userSearch;
	private final String groupSearch;
	private final boolean naiveSsl;

	public LDAPInfo(String providerUrl, String bindPrincipal, String bindCredential, String userAttr, String userSearch,
			String groupSearch, boolean naiveSsl) {
		this.providerUrl = providerUrl;
		this.bindPrincipal = bindPrincipal;
		this.bindCredential = bindCredential;
		// An empty or null login attribute falls back to "uid", so the search filters always name
		// an attribute.
		this.userAttr = userAttr == null || userAttr.length() == 0 ? "uid" : userAttr;
		this.userSearch = userSearch;
		this.groupSearch = groupSearch;
		this.naiveSsl = naiveSsl;
	}

	private DirContext connect(String principal, String credential) throws NamingException {
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, providerUrl);
		// Connect waits up to 10000 ms and each read up to 30000 ms, so an unreachable server
		// makes the call fail instead of waiting without limit.
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "30000");
		// Without a principal no authentication properties are set, which gives an anonymous bind.
		// With a principal, a null credential is sent as an empty string.
		if (principal != null && principal.length() > 0) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, principal);
			env.put(Context.SECURITY_CREDENTIALS, credential == null ? "" : credential);
		}
		if (naiveSsl) {
			// This environment property takes a class name, not a factory object, so the nested
			// class is named here.
			env.put("java.naming.ldap.factory.socket", TrustAllSocketFactory.class.getName());
		}
		return new InitialDirContext(env);
	}

	private DirContext connect() throws NamingException {
		return connect(bindPrincipal, bindCredential);
	}

	/** Throws when the directory cannot be reached or refuses the bind. */
	public void testConnection() throws NamingException {
		// Creating the InitialDirContext performs the bind, so closing it at once is enough to
		// test both reachability and credentials.
		connect().close();
	}

	private static String value(Attributes attrs, String name) throws NamingException {
		Attribute a = attrs.get(name);
		// Only the first value of a multi-valued attribute is used; a missing attribute or a null
		// first value gives null.
		return a == null || a.get() == null ? null : a.get().toString();
	}

	/** The login names (the user attribute) of the entries the filter matches. */
	public Collection<String> findUsers(String filter) throws NamingException {
		Collection<String> ret = new TreeSet<String>();
		DirContext ctx = connect();
		try {
			// An empty name searches from the context's own base, the path part of the provider
			// URL. Only the login attribute is requested, and entries without it are skipped.
			NamingEnumeration<SearchResult> en = ctx.search("", filter, controls(userAttr));
			while (en.hasMore()) {
				String name = value(en.next().getAttributes(), userAttr);
				if (name != null) {
					ret.add(name);
				}
			}
		} finally {
			ctx.close();
		}
		return ret;
	}

	/** The names (cn, else ou) of the group entries the filter matches. */
	public Collection<String> findGroups(String filter) throws NamingException {
		Collection<String> ret = new TreeSet<String>();
		DirContext ctx = connect();
		try {
			addGroupNames(ctx.search("", filter, controls("cn", "ou")), ret);
		} finally {
			ctx.close();
		}
		return ret;
	}

	/** Adds the names (cn, else ou) of the group entries found. */
	private static void addGroupNames(NamingEnumeration<SearchResult> en, Collection<String> names) throws NamingException {
		while (en.hasMore()) {
			// A group entry with neither cn nor ou is left out.
			String name = groupName(en.next().getAttributes());
			if (name != null) {
				names.add(name);
			}
		}
	}

	private static String groupName(Attributes attrs) throws NamingException {
		String name = value(attrs, "cn");
		return name != null ? name : value(attrs, "ou");
	}

	private static SearchControls controls(String... attrs) {
		SearchControls sc = new SearchControls();
		// Subtree scope reaches entries at any depth below the base, not just its direct children.
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(attrs);
		return sc;
	}

	/** Full DN of the group with that cn or ou, or null. */
	public String findGroupDn(String group) throws NamingException {
		DirContext ctx = connect();
		try {
			// The group name is passed as search argument {0}, so JNDI escapes it, while
			// groupSearch is inserted as text and must be a complete parenthesised filter. For
			// example, "(objectClass=posixGroup)" and "admins" give
			// (&(objectClass=posixGroup)(|(cn=admins)(ou=admins))).
			NamingEnumeration<SearchResult> en = ctx.search("", "(&" + groupSearch + "(|(cn={0})(ou={0})))",
					new Object[] { group }, controls("cn"));
			// When several groups match, only the first one the server returns is used.
			return en.hasMore() ? en.next().getNameInNamespace() : null;
		} finally {
			ctx.close();
		}
	}

	/**
	 * Checks an LDAP user's password: finds the user's entry by its login attribute and binds as
	 * it. Returns the names of the groups the user is a member of (through the groups' member,
	 * uniqueMember or memberUid attributes, or the user's memberOf attribute), or null when there
	 * is no such user or the password is wrong. Throws when the directory cannot be used.
	 */
	public Collection<String> authenticate(String user, String password) throws NamingException {
		if (password == null || password.length() == 0) {
			// An empty password would be an anonymous bind, which most directories accept.
			return null;
		}
		DirContext ctx = connect();
		try {
			// The user entry is found with the service bind. userSearch must be a parenthesised
			// filter, since it is joined into (&userSearch(attr={0})) with the user name as the
			// escaped argument.
			NamingEnumeration<SearchResult> en = ctx.search("", "(&" + userSearch + "(" + userAttr + "={0}))",
					new Object[] { user }, controls(userAttr, "memberOf"));
			// An unknown user gives null, the same answer as a wrong password.
			if (!en.hasMore()) {
				return null;
			}
			// If several entries match, the first one is taken.
			SearchResult sr = en.next();
			String userDn = sr.getNameInNamespace();
			try {
				// Binding as the entry's full DN checks the password. Only an
				// AuthenticationException means a wrong password; any other NamingException
				// reaches the caller as a directory failure.
				connect(userDn, password).close();
			} catch (javax.naming.AuthenticationException e) {
				return null;
			}
			Collection<String> groups = new TreeSet<String>();
			// memberOf was requested in the search and holds group DNs; each one is reduced to the
			// value of its first RDN.
			Attribute memberOf = sr.getAttributes().get("memberOf");
			if (memberOf != null) {
				NamingEnumeration<?> values = memberOf.getAll();
				while (values.hasMore()) {
					String dn = values.next().toString();
					groups.add(rdnValue(dn));
				}
			}
			// This search runs on the service connection, not the user's bind. member and
			// uniqueMember hold DNs, so {0} is the user's DN, while memberUid holds login names,
			// so {1} is the name as given. Without a group filter, only the memberOf groups are
			// returned.
			if (groupSearch != null && groupSearch.length() > 0) {
				addGroupNames(ctx.search("",
						"(&" + groupSearch + "(|(member={0})(uniqueMember={0})(memberUid={1})))", new Object[] { userDn, user },
						controls("cn", "ou")), groups);
			}
			// Copying into a list keeps the sorted order of the TreeSet.
			return new ArrayList<String>(groups);
		} finally {
			ctx.close();
		}
	}

	/** "cn=admins,ou=groups,dc=x" gives "admins". */
	private static String rdnValue(String dn) {
		// Only the part before the first comma is used, and a part without '=' is returned whole.
		String first = dn.split(",")[0];
		int eq = first.indexOf('=');
		return eq < 0 ? first : first.substring(eq + 1);
	}

	/**
	 * Socket factory for LDAPS without a trust store (the users window's "naive manager"): the
	 * server certificate is not checked. JNDI finds it by class name through getDefault().
	 */
	public static class TrustAllSocketFactory extends SocketFactory {
		/**
		 * Every createSocket call is passed on to an SSL socket factory built from a TLS context
		 * whose trust manager accepts any certificate chain.
		 */
		private final SSLSocketFactory delegate;

		public TrustAllSocketFactory() {
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				// Passing null key managers means no client certificate is offered.
				sc.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, new SecureRandom());
				delegate = sc.getSocketFactory();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Each call returns a new factory with its own TLS context.
		 */
		public static SocketFactory getDefault() {
			return new TrustAllSocketFactory();
		}

		@Override
		public Socket createSocket() throws IOException {
			return delegate.createSocket();
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return delegate.createSocket(host, port);
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return delegate.createSocket(host, port, localHost, localPort);
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return delegate.createSocket(host, port);
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return delegate.createSocket(address, port, localAddress, localPort);
		}
	}
}
