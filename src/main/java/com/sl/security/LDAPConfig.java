/*
 * Holds the directory settings as one Properties table per appHome. getInstance builds a fresh
 * instance whenever App.getAppHome() points at a different ldap.properties, and the constructor
 * lays fixed defaults under whatever that file holds. Every setter goes through set, which
 * rewrites the whole file, and every getter goes through get, both under the instance lock. So a
 * value changed by a setter is seen at once by getProviderUrl, getLDAPInfo and getTestLDAPInfo,
 * which turn the settings into an LDAPInfo for searching, login or a connection test.
 */
package com.sl.security;

import com.sl.surveyor.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The directory (LDAP) settings used for LDAP logins and for finding LDAP users and groups, kept
 * in appHome/ldap.properties. Every setter saves the file.
 * <ul>
 * <li>host, port, base: the directory, as ldap[s]://host:port/base</li>
 * <li>bind principal and credential: the DN allowed to search the directory</li>
 * <li>user filter: the attribute users log in with, e.g. "uid" or "cn"</li>
 * <li>user search and group search: the filters that select user and group entries, e.g.
 * "(objectClass=person)" and "(objectClass=groupOfNames)"</li>
 * <li>use SSL ("true"/"false"), SSL trust file and password</li>
 * <li>descriptive login: show the reason of a failed login on the login page</li>
 * </ul>
 */
public class LDAPConfig {
	private static final Logger logger = Logger.getLogger(LDAPConfig.class);

	public static final String FILENAME = "ldap.properties";

	private static LDAPConfig instance;

	private final File file;
	private final Properties props = new Properties();

	public static synchronized LDAPConfig getInstance() {
		File f = App.getAppHome() == null ? null : new File(App.getAppHome(), FILENAME);
		// A null appHome gives an instance whose file is null; it holds only defaults, and set
		// never writes anything. Comparing the files, not just testing for null, makes a move of
		// appHome load the settings of the new folder.
		if (instance == null || !(f == null ? instance.file == null : f.equals(instance.file))) {
			instance = new LDAPConfig(f);
		}
		return instance;
	}

	private LDAPConfig(File file) {
		this.file = file;
		// Defaults are set before load, so keys in the file replace them and missing keys keep
		// these values. An unreadable file leaves only the defaults and is logged, not thrown.
		props.setProperty("enabled", "false");
		props.setProperty("descriptive-login", "false");
		props.setProperty("port", "389");
		props.setProperty("user-filter", "uid");
		props.setProperty("user-search", "(objectClass=person)");
		props.setProperty("group-search", "(|(objectClass=groupOfNames)(objectClass=groupOfUniqueNames)(objectClass=posixGroup))");
		props.setProperty("use-ssl", "false");
		if (file != null && file.exists()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				logger.error("Could not read " + file, e);
			}
		}
	}

	private synchronized String get(String key) {
		return props.getProperty(key);
	}

	private synchronized void set(String key, String value) {
		// A null value removes the key, so the getter then returns null even for a key that had a
		// default; for example, setPort(null) makes getPort() return null.
		if (value == null) {
			props.remove(key);
		} else {
			props.setProperty(key, value);
		}
		// Without a file, the change lives only in memory.
		if (file == null) {
			return;
		}
		try {
			// The whole table is written on each change, replacing the file. A failure is rethrown
			// unchecked, but the table already holds the new value by then.
			OutputStream out = new FileOutputStream(file);
			try {
				props.store(out, "LDAP settings");
			} finally {
				out.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Could not save " + file + ": " + e.getMessage(), e);
		}
	}

	public boolean isEnabled() {
		// Only the text "true", in any case, counts as on; any other text or a missing key is off.
		// isDescriptiveLogin works the same way.
		return "true".equalsIgnoreCase(get("enabled"));
	}

	public void setEnabled(boolean enabled) {
		set("enabled", String.valueOf(enabled));
	}

	public boolean isDescriptiveLogin() {
		return "true".equalsIgnoreCase(get("descriptive-login"));
	}

	public void setDescriptiveLogin(boolean descriptiveLogin) {
		set("descriptive-login", String.valueOf(descriptiveLogin));
	}

	public String getHost() {
		return get("host");
	}

	public void setHost(String host) {
		set("host", host);
	}

	public String getPort() {
		return get("port");
	}

	public void setPort(String port) {
		set("port", port);
	}

	public String getBase() {
		return get("base");
	}

	public void setBase(String base) {
		set("base", base);
	}

	public String getBind_Principal() {
		return get("bind-principal");
	}

	public void setBind_Principal(String principal) {
		set("bind-principal", principal);
	}

	public String getBind_Credential() {
		return get("bind-credential");
	}

	public void setBind_Credential(String credential) {
		set("bind-credential", credential);
	}

	public String getUser_Filter() {
		return get("user-filter");
	}

	public void setUser_Filter(String userFilter) {
		set("user-filter", userFilter);
	}

	public String getUserSearch() {
		return get("user-search");
	}

	public void setUserSearch(String userSearch) {
		set("user-search", userSearch);
	}

	public String getGroupSearch() {
		return get("group-search");
	}

	public void setGroupSearch(String groupSearch) {
		set("group-search", groupSearch);
	}

	public String getUse_SSL() {
		return get("use-ssl");
	}

	public void setUse_SSL(String useSsl) {
		set("use-ssl", useSsl);
	}

	public String getSSLTrustFile() {
		return get("ssl-trust-file");
	}

	public void setSSLTrustFile(String trustFile) {
		set("ssl-trust-file", trustFile);
	}

	public String getSSLTrustPassword() {
		return get("ssl-trust-password");
	}

	public void setSSLTrustPassword(String trustPassword) {
		set("ssl-trust-password", trustPassword);
	}

	/** ldap://host:port/base, or ldaps:// when SSL is on. */
	public String getProviderUrl() {
		String base = getBase() == null ? "" : getBase();
		return ("true".equalsIgnoreCase(getUse_SSL()) ? "ldaps" : "ldap") + "://" + getHost() + ":" + getPort() + "/" + base;
	}

	/** A directory connection with the stored settings. */
	public LDAPInfo getLDAPInfo() {
		// The stored settings never select the trust-all socket factory; only getTestLDAPInfo can
		// turn it on.
		boolean naive = false;
		return new LDAPInfo(getProviderUrl(), getBind_Principal(), getBind_Credential(), getUser_Filter(), getUserSearch(),
				getGroupSearch(), naive);
	}

	/**
	 * Connects with the given settings, before they are stored, and throws if the directory cannot
	 * be reached or refuses the bind. An empty bind password means the stored one.
	 */
	public LDAPInfo getTestLDAPInfo(String providerUrl, String bindPrincipal, String bindCredential, String userFilter,
			String useSsl, boolean useNaiveManager) throws Exception {
		// A null or empty bindCredential falls back to the stored password, while the other
		// connection values are taken exactly as passed.
		String credential = bindCredential == null || bindCredential.length() == 0 ? getBind_Credential() : bindCredential;
		// The user and group search filters always come from the stored settings. The trust-all
		// factory is chosen only when useNaiveManager is set and useSsl is "true" in any case;
		// with SSL off it is not used.
		LDAPInfo info = new LDAPInfo(providerUrl, bindPrincipal, credential, userFilter, getUserSearch(), getGroupSearch(),
				useNaiveManager && "true".equalsIgnoreCase(useSsl));
		// The bind is tried before returning, so a caller gets an LDAPInfo only for settings that
		// connected; otherwise the NamingException reaches the caller.
		info.testConnection();
		return info;
	}
}
