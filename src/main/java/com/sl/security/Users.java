/*
 * Keeps local user passwords and per-name option maps in memory, loaded from and saved to the
 * users file through XmlSettingsFile. getInstance() hands out one shared instance and replaces it
 * when the file or appHome changes. Each change runs under the instance lock and calls save()
 * before returning. Deleting or renaming a local user also updates Roles, but only after the lock
 * is released.
 */
package com.sl.security;

import com.sl.security.Roles.UserType;
import com.sl.surveyor.App;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * Local users with their passwords, and the user options (end-user-desktop, report-navigator,
 * open-maximized) of local users, LDAP users and LDAP groups, kept in appHome/users.xml. Options
 * are kept under the lower-cased name. A new install has the local administrator "sa" (member of
 * "superadmin") with the password {@link #FIRST_ADMIN_PASSWORD}.
 */
public class Users extends XmlSettingsFile {
	public static final String FILENAME = "users.xml";
	public static final String FIRST_ADMIN = "sa";
	/**
	 * Used only by createDefaults(), that is, when no users file exists yet.
	 */
	public static final String FIRST_ADMIN_PASSWORD = "Admin#2026";

	private static Users instance;

	private final Map<String, String> passwords = new TreeMap<String, String>();
	private final Map<String, Map<String, String>> options = new TreeMap<String, Map<String, String>>();

	/**
	 * The users of the current appHome. The file is read again when it was changed on disk (a
	 * restore) or appHome moved.
	 */
	public static synchronized Users getInstance() {
		// With no appHome, f is null; isStale(null) is true only when the current instance has a
		// file, so an instance without a file is kept.
		File f = App.getAppHome() == null ? null : new File(App.getAppHome(), FILENAME);
		if (instance == null || instance.isStale(f)) {
			instance = new Users(f);
		}
		return instance;
	}

	private Users(File file) {
		// open() runs here rather than in the superclass constructor, because the maps above are
		// initialised only after super() returns.
		super(file, "users");
		open();
	}

	@Override
	void createDefaults() {
		passwords.put(FIRST_ADMIN, FIRST_ADMIN_PASSWORD);
	}

	@Override
	void read(Element root) {
		for (Object o : root.getChildren("user")) {
			Element ue = (Element) o;
			// A later user element with the same name replaces an earlier one.
			passwords.put(ue.getAttributeValue("name"), ue.getAttributeValue("password"));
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
	}

	@Override
	Element toXml() {
		Element root = new Element("users");
		for (Map.Entry<String, String> entry : passwords.entrySet()) {
			Element ue = new Element("user");
			ue.setAttribute("name", entry.getKey());
			ue.setAttribute("password", entry.getValue());
			root.addContent(ue);
		}
		for (Map.Entry<String, Map<String, String>> entry : options.entrySet()) {
			// Empty option maps are left out, so an empty updateOptions() leaves no element for
			// that name in the file.
			if (entry.getValue().isEmpty()) {
				continue;
			}
			Element oe = new Element("options");
			oe.setAttribute("name", entry.getKey());
			for (Map.Entry<String, String> opt : entry.getValue().entrySet()) {
				Element ce = new Element("option");
				ce.setAttribute("name", opt.getKey());
				// A null value is written as an empty string and reads back as "".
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

	/** The local user's password, or null when there is no such local user. */
	public synchronized String getPassword(String user) {
		return user == null ? null : passwords.get(user);
	}

	public synchronized void createUser(String user, String password) {
		// The duplicate check ignores case, so "Sa" cannot be added beside "sa", although
		// getPassword() looks names up with their exact case.
		if (user == null || user.trim().length() == 0) {
			throw new IllegalArgumentException("A user needs a name");
		}
		for (String u : passwords.keySet()) {
			if (u.equalsIgnoreCase(user)) {
				throw new IllegalArgumentException("The user '" + user + "' already exists");
			}
		}
		// A null password is stored as empty, which the login module accepts for an empty typed
		// password.
		passwords.put(user, password == null ? "" : password);
		save();
	}

	public synchronized void updatePassword(String user, String password) {
		if (!passwords.containsKey(user)) {
			throw new IllegalArgumentException("The user '" + user + "' does not exist");
		}
		passwords.put(user, password);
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
		// Called outside the synchronized block, so this lock is not held while Roles is updated.
		Roles.getInstance().removeUserFromAllRoles(UserType.LOCALUSER, user);
	}

	/** Renames a local user, keeping its password, options and role memberships. */
	public void renameUser(String oldName, String newName) {
		synchronized (this) {
			if (!passwords.containsKey(oldName)) {
				throw new IllegalArgumentException("The user '" + oldName + "' does not exist");
			}
			for (String u : passwords.keySet()) {
				// A new name that differs from the old one only in case is allowed, e.g. "bob" to
				// "Bob"; any other case-insensitive match is refused.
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
		// Replaces the whole map with a copy, so later changes to newOptions do not reach the
		// stored map.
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
		// Later groups overwrite earlier ones and the user's own options come last: groups A then
		// B setting open-maximized to true and false give false, unless the user sets it too.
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
