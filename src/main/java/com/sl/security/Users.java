package com.sl.security;

import com.sl.security.Roles.UserType;
import com.sl.surveyor.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Local users with their passwords, and the user options (end-user-desktop, report-navigator,
 * open-maximized) of local users, LDAP users and LDAP groups, kept in appHome/users.xml. Options
 * are kept under the lower-cased name. A new install has the local administrator "sa" (member of
 * "superadmin") with the password {@link #FIRST_ADMIN_PASSWORD}.
 */
public class Users {
	private static final Logger logger = Logger.getLogger(Users.class);

	public static final String FILENAME = "users.xml";
	public static final String FIRST_ADMIN = "sa";
	public static final String FIRST_ADMIN_PASSWORD = "Admin#2026";

	private static Users instance;

	private final File file;
	private long loadedModified;
	private final Map<String, String> passwords = new TreeMap<String, String>();
	private final Map<String, Map<String, String>> options = new TreeMap<String, Map<String, String>>();

	/**
	 * The users of the current appHome. The file is read again when it was changed on disk (a
	 * restore) or appHome moved.
	 */
	public static synchronized Users getInstance() {
		File f = App.getAppHome() == null ? null : new File(App.getAppHome(), FILENAME);
		if (instance == null || !(f == null ? instance.file == null : f.equals(instance.file))
				|| (f != null && f.lastModified() != instance.loadedModified)) {
			instance = new Users(f);
		}
		return instance;
	}

	private Users(File file) {
		this.file = file;
		if (file != null && file.exists()) {
			load();
		} else {
			passwords.put(FIRST_ADMIN, FIRST_ADMIN_PASSWORD);
			if (file != null) {
				try {
					save();
				} catch (IllegalStateException e) {
					logger.error(e.getMessage());
				}
			}
		}
	}

	private void load() {
		// A file that cannot be read is not read again until it changes.
		loadedModified = file.lastModified();
		try {
			Document doc = new SAXBuilder().build(file);
			for (Object o : doc.getRootElement().getChildren("user")) {
				Element ue = (Element) o;
				passwords.put(ue.getAttributeValue("name"), ue.getAttributeValue("password"));
			}
			for (Object o : doc.getRootElement().getChildren("options")) {
				Element oe = (Element) o;
				Map<String, String> opts = new TreeMap<String, String>();
				for (Object c : oe.getChildren("option")) {
					Element ce = (Element) c;
					opts.put(ce.getAttributeValue("name"), ce.getAttributeValue("value"));
				}
				options.put(oe.getAttributeValue("name"), opts);
			}
		} catch (Exception e) {
			logger.error("Could not read users from " + file, e);
		}
	}

	private void save() {
		if (file == null) {
			return;
		}
		Element root = new Element("users");
		for (Map.Entry<String, String> entry : passwords.entrySet()) {
			Element ue = new Element("user");
			ue.setAttribute("name", entry.getKey());
			ue.setAttribute("password", entry.getValue());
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
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				new XMLOutputter("  ", true, "UTF-8").output(new Document(root), out);
			} finally {
				out.close();
			}
			loadedModified = file.lastModified();
		} catch (Exception e) {
			throw new IllegalStateException("Could not save users to " + file + ": " + e.getMessage(), e);
		}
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
		if (user == null || user.trim().length() == 0) {
			throw new IllegalArgumentException("A user needs a name");
		}
		for (String u : passwords.keySet()) {
			if (u.equalsIgnoreCase(user)) {
				throw new IllegalArgumentException("The user '" + user + "' already exists");
			}
		}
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
