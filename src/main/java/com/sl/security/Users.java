package com.sl.security;

import com.sl.security.Roles.UserType;
import com.sl.surveyor.App;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jdom.Element;

/**
 * Local users with salted hashes of their passwords, and the user options (end-user-desktop, report-navigator,
 * open-maximized) of local users, LDAP users and LDAP groups, kept in appHome/users.xml. Options
 * are kept under the lower-cased name. A new install has the local administrator "sa" (member of
 * "superadmin") with the password {@link #FIRST_ADMIN_PASSWORD}.
 */
public class Users extends XmlSettingsFile {
	public static final String FILENAME = "users.xml";
	public static final String FIRST_ADMIN = "sa";
	public static final String FIRST_ADMIN_PASSWORD = "Admin#2026";
	private static final int HASH_ITERATIONS = 65536;

	private static Users instance;

	private final Map<String, String> passwords = new TreeMap<String, String>();
	private final Map<String, Map<String, String>> options = new TreeMap<String, Map<String, String>>();

	/**
	 * The users of the current appHome. The file is read again when it was changed on disk (a
	 * restore) or appHome moved.
	 */
	public static synchronized Users getInstance() {
		File f = App.getAppHome() == null ? null : new File(App.getAppHome(), FILENAME);
		if (instance == null || instance.isStale(f)) {
			instance = new Users(f);
		}
		return instance;
	}

	private Users(File file) {
		super(file, "users");
		open();
	}

	@Override
	void createDefaults() {
		passwords.put(FIRST_ADMIN, hash(FIRST_ADMIN_PASSWORD));
	}

	@Override
	void read(Element root) {
		boolean plain = false;
		for (Object o : root.getChildren("user")) {
			Element ue = (Element) o;
			String hash = ue.getAttributeValue("hash");
			// a file written before passwords were hashed holds them in plain text: hash and save them
			if (hash == null) {
				String password = ue.getAttributeValue("password");
				hash = hash(password == null ? "" : password);
				plain = true;
			}
			passwords.put(ue.getAttributeValue("name"), hash);
		}
		for (Object o : root.getChildren("options")) {
			Element oe = (Element) o;
			Map<String, String> opts = new TreeMap<String, String>();
			for (Object c : oe.getChildren("option")) {
				Element ce = (Element) c;
				opts.put(ce.getAttributeValue("name"), ce.getAttributeValue("value"));
			}
			options.put(oe.getAttributeValue("name"), opts);
		}
		if (plain) {
			save();
		}
	}

	@Override
	Element toXml() {
		Element root = new Element("users");
		for (Map.Entry<String, String> entry : passwords.entrySet()) {
			Element ue = new Element("user");
			ue.setAttribute("name", entry.getKey());
			ue.setAttribute("hash", entry.getValue());
			root.addContent(ue);
		}
		for (Map.Entry<String, Map<String, String>> entry : options.entrySet()) {
			if (entry.getValue().isEmpty()) {
				continue;
			}
			Element oe = new Element("options");
			oe.setAttribute("name", entry.getKey());
			for (Map.Entry<String, String> opt : entry.getValue().entrySet()) {
				Element ce = new Element("option");
				ce.setAttribute("name", opt.getKey());
				ce.setAttribute("value", opt.getValue() == null ? "" : opt.getValue());
				oe.addContent(ce);
			}
			root.addContent(oe);
		}
		return root;
	}

	/** Local user names; the copy may be changed by the caller. */
	public synchronized Collection<String> getUsers() {
		return new TreeSet<String>(passwords.keySet());
	}

	/** The hash of the local user's password, or null when there is no such local user. */
	public synchronized String getPassword(String user) {
		return user == null ? null : passwords.get(user);
	}

	/** True when the local user exists and this is its password. */
	public synchronized boolean checkPassword(String user, String password) {
		String hash = getPassword(user);
		if (hash == null || password == null) {
			return false;
		}
		String[] parts = hash.split(":");
		return MessageDigest.isEqual(Base64.getDecoder().decode(parts[2]),
				pbkdf2(password, Base64.getDecoder().decode(parts[1]), Integer.parseInt(parts[0])));
	}

	/** A salted PBKDF2 hash of the password: iterations:salt:hash, salt and hash in Base64. */
	private static String hash(String password) {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return HASH_ITERATIONS + ":" + Base64.getEncoder().encodeToString(salt) + ":"
				+ Base64.getEncoder().encodeToString(pbkdf2(password, salt, HASH_ITERATIONS));
	}

	private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 256)).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void createUser(String user, String password) {
		if (user == null || user.trim().length() == 0) {
			throw new IllegalArgumentException("A user needs a name");
		}
		for (String u : passwords.keySet()) {
			if (u.equalsIgnoreCase(user)) {
				throw new IllegalArgumentException("The user '" + user + "' already exists");
			}
		}
		passwords.put(user, hash(password == null ? "" : password));
		save();
	}

	public synchronized void updatePassword(String user, String password) {
		if (!passwords.containsKey(user)) {
			throw new IllegalArgumentException("The user '" + user + "' does not exist");
		}
		passwords.put(user, hash(password));
		save();
	}

	/** Deletes a local user, its options and its role memberships. */
	public void deleteUser(String user) {
		synchronized (this) {
			if (passwords.remove(user) == null) {
				throw new IllegalArgumentException("The user '" + user + "' does not exist");
			}
			options.remove(user.toLowerCase());
			save();
		}
		Roles.getInstance().removeUserFromAllRoles(UserType.LOCALUSER, user);
	}

	/** Renames a local user, keeping its password, options and role memberships. */
	public void renameUser(String oldName, String newName) {
		synchronized (this) {
			if (!passwords.containsKey(oldName)) {
				throw new IllegalArgumentException("The user '" + oldName + "' does not exist");
			}
			for (String u : passwords.keySet()) {
				if (u.equalsIgnoreCase(newName) && !u.equalsIgnoreCase(oldName)) {
					throw new IllegalArgumentException("The user '" + newName + "' already exists");
				}
			}
			passwords.put(newName, passwords.remove(oldName));
			Map<String, String> opts = options.remove(oldName.toLowerCase());
			if (opts != null) {
				options.put(newName.toLowerCase(), opts);
			}
			save();
		}
		Roles.getInstance().renameLocalUser(oldName, newName);
	}

	/** Moves the options of a renamed LDAP group. */
	public synchronized void renameLdapGroup(String oldName, String newName) {
		Map<String, String> opts = options.remove(oldName.toLowerCase());
		if (opts != null) {
			options.put(newName.toLowerCase(), opts);
			save();
		}
	}

	/** The options stored for a user or LDAP group; the copy may be changed by the caller. */
	public synchronized Map<String, String> getOptions(String name) {
		Map<String, String> opts = name == null ? null : options.get(name.toLowerCase());
		return opts == null ? new HashMap<String, String>() : new HashMap<String, String>(opts);
	}

	public synchronized void updateOptions(String name, Map<String, String> newOptions) {
		options.put(name.toLowerCase(), new TreeMap<String, String>(newOptions));
		save();
	}

	public synchronized void removeOptions(String name) {
		if (options.remove(name.toLowerCase()) != null) {
			save();
		}
	}

	/**
	 * The options that apply to a logged-in user: those of the LDAP groups it is a member of, with
	 * its own options over them.
	 */
	public synchronized Map<String, String> getUserOptions(String name, Collection<String> memberOf) {
		Map<String, String> ret = new HashMap<String, String>();
		if (memberOf != null) {
			for (String group : memberOf) {
				ret.putAll(getOptions(group));
			}
		}
		ret.putAll(getOptions(name));
		return ret;
	}
}
