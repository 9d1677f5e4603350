/*
 * Keeps every role in one TreeMap tied to roles.xml through the XmlSettingsFile base. The
 * constructor calls open, and this class supplies read to fill the map from XML, createDefaults
 * for the starting roles, and toXml to write the map back. Each mutating method changes the map
 * and then calls save. getInstance rebuilds the object when it is stale or appHome moved, and
 * carries over the in-memory memberOf cache when the file is the same. Public methods synchronize
 * on the instance. Membership checks go through Member.is.
 */
package com.sl.security;

import com.sl.security.UserPrivileges.Privilege;
import com.sl.surveyor.App;
import com.sl.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * The roles, kept in appHome/roles.xml. A role has members (local users, LDAP users and LDAP
 * groups), a set of privileges, the categories and views it may see, the groups it may see and a
 * report navigator directory. Every user is in the hidden role "surveyor" (the role the web
 * application's security constraint asks for); "superadmin" holds every privilege; "public" is
 * the role new users join. LDAP users and groups exist only through their role memberships.
 */
public class Roles extends XmlSettingsFile {
	private static final Logger logger = Logger.getLogger(Roles.class);

	public enum UserType {
		LOCALUSER, LDAPUSER, LDAPGROUP
	}

	public static final String FILENAME = "roles.xml";
	public static final String SURVEYOR_ROLE = "surveyor";
	public static final String SUPERADMIN_ROLE = "superadmin";
	public static final String PUBLIC_ROLE = "public";

	private static Roles instance;

	/**
	 * name is not final because renameMember changes it in place.
	 */
	private static class Member {
		final UserType type;
		String name;

		Member(UserType type, String name) {
			this.type = type;
			this.name = name;
		}

		boolean is(UserType t, String n) {
			// Directory names compare without case, local user names exactly.
			return type == t && (t == UserType.LOCALUSER ? name.equals(n) : name.equalsIgnoreCase(n));
		}
	}

	private static class Role {
		final List<Member> members = new ArrayList<Member>();
		final Set<Privilege> privileges = EnumSet.noneOf(Privilege.class);
		/** category, view (null view: the whole category) */
		final Set<Pair<String, String>> views = new LinkedHashSet<Pair<String, String>>();
		/**
		 * Null means no group list was ever set, and getGroupPrivileges and toXml keep that apart
		 * from an empty set.
		 */
		Set<String> groups;
		String directoryPath;
	}

	/**
	 * The TreeMap keeps role names sorted, so toXml writes and getRoles lists roles in name order.
	 * Lookups here are case-sensitive.
	 */
	private final Map<String, Role> roles = new TreeMap<String, Role>();
	/** LDAP groups of each directory user, as found at the user's last login (lower-case name). */
	private final Map<String, Collection<String>> memberOfByUser = new HashMap<String, Collection<String>>();

	/**
	 * The roles of the current appHome. The file is read again when it was changed on disk (a
	 * restore) or appHome moved.
	 */
	public static synchronized Roles getInstance() {
		File f = App.getAppHome() == null ? null : new File(App.getAppHome(), FILENAME);
		if (instance == null || instance.isStale(f)) {
			Roles r = new Roles(f);
			// The memberOf cache is not stored in the file, so it is copied over when the same
			// file is merely reread; a new appHome starts with an empty cache.
			if (instance != null && same(instance.file, f)) {
				r.memberOfByUser.putAll(instance.memberOfByUser);
			}
			instance = r;
		}
		return instance;
	}

	private static boolean same(File a, File b) {
		return a == null ? b == null : a.equals(b);
	}

	private Roles(File file) {
		super(file, "roles");
		open();
	}

	@Override
	void createDefaults() {
		Role superadmin = new Role();
		// superadmin also gets every privilege stored, though hasPriviledge grants it everything
		// regardless.
		superadmin.privileges.addAll(EnumSet.allOf(Privilege.class));
		// The first admin is put in both superadmin and surveyor. public starts with no members
		// but may see all groups and views and publisher reports.
		superadmin.members.add(new Member(UserType.LOCALUSER, Users.FIRST_ADMIN));
		roles.put(SUPERADMIN_ROLE, superadmin);
		Role surveyor = new Role();
		surveyor.members.add(new Member(UserType.LOCALUSER, Users.FIRST_ADMIN));
		roles.put(SURVEYOR_ROLE, surveyor);
		Role pub = new Role();
		pub.privileges.add(Privilege.ALL_GROUPS);
		pub.privileges.add(Privilege.ALL_VIEWS);
		pub.privileges.add(Privilege.PUBLISHER_REPORTS);
		roles.put(PUBLIC_ROLE, pub);
	}

	@Override
	void read(Element root) {
		for (Object o : root.getChildren("role")) {
			Element re = (Element) o;
			Role role = new Role();
			role.directoryPath = re.getAttributeValue("directory");
			for (Object m : re.getChildren("member")) {
				Element me = (Element) m;
				// An unknown member type makes valueOf throw, while an unknown privilege below is
				// only logged and skipped.
				role.members.add(new Member(UserType.valueOf(me.getAttributeValue("type")), me.getAttributeValue("name")));
			}
			for (Object p : re.getChildren("privilege")) {
				try {
					role.privileges.add(Privilege.valueOf(((Element) p).getAttributeValue("name")));
				} catch (IllegalArgumentException e) {
					logger.warn("Unknown privilege in " + file + ": " + ((Element) p).getAttributeValue("name"));
				}
			}
			for (Object v : re.getChildren("view")) {
				Element ve = (Element) v;
				// A view element without a name attribute reads as a null view, which stands for
				// the whole category.
				role.views.add(new Pair<String, String>(ve.getAttributeValue("category"), ve.getAttributeValue("name")));
			}
			// A missing groups element leaves groups null, while a present but empty one gives an
			// empty set.
			Element ge = re.getChild("groups");
			if (ge != null) {
				role.groups = new TreeSet<String>();
				for (Object g : ge.getChildren("group")) {
					role.groups.add(((Element) g).getAttributeValue("name"));
				}
			}
			// A later role element with the same name replaces the earlier one.
			roles.put(re.getAttributeValue("name"), role);
		}
	}

	@Override
	Element toXml() {
		Element root = new Element("roles");
		for (Map.Entry<String, Role> entry : roles.entrySet()) {
			Role role = entry.getValue();
			Element re = new Element("role");
			re.setAttribute("name", entry.getKey());
			if (role.directoryPath != null) {
				re.setAttribute("directory", role.directoryPath);
			}
			for (Member m : role.members) {
				Element me = new Element("member");
				me.setAttribute("type", m.type.name());
				me.setAttribute("name", m.name);
				re.addContent(me);
			}
			for (Privilege p : role.privileges) {
				re.addContent(new Element("privilege").setAttribute("name", p.name()));
			}
			for (Pair<String, String> v : role.views) {
				Element ve = new Element("view");
				ve.setAttribute("category", v.getFirst());
				// A null view and a null directory are written without that attribute, which read
				// turns back into null.
				if (v.getSecond() != null) {
					ve.setAttribute("name", v.getSecond());
				}
				re.addContent(ve);
			}
			if (role.groups != null) {
				Element ge = new Element("groups");
				for (String g : role.groups) {
					ge.addContent(new Element("group").setAttribute("name", g));
				}
				re.addContent(ge);
			}
			root.addContent(re);
		}
		return root;
	}

	private Role getRole(String role) {
		Role r = roles.get(role);
		if (r == null) {
			throw new IllegalArgumentException("The role '" + role + "' does not exist");
		}
		return r;
	}

	/** Every role name; the copy may be changed by the caller. */
	public synchronized Collection<String> getRoles() {
		return new TreeSet<String>(roles.keySet());
	}

	public synchronized void createRole(String role) {
		if (role == null || role.trim().length() == 0) {
			throw new IllegalArgumentException("A role needs a name");
		}
		// Names are compared without case here, so "Admin" is refused when "admin" exists. The new
		// role is stored under the exact name given.
		for (String r : roles.keySet()) {
			if (r.equalsIgnoreCase(role)) {
				throw new IllegalArgumentException("The role '" + role + "' already exists");
			}
		}
		roles.put(role, new Role());
		save();
	}

	public synchronized void deleteRole(String role) {
		// getRole throws for an unknown role before anything is removed.
		getRole(role);
		roles.remove(role);
		save();
	}

	public synchronized void renameRole(String oldName, String newName) {
		Role r = getRole(oldName);
		// The same Role object moves to the new key, keeping its members, privileges, views,
		// groups and directory. A missing old role throws before anything changes.
		if (roles.containsKey(newName)) {
			throw new IllegalArgumentException("The role '" + newName + "' already exists");
		}
		roles.remove(oldName);
		roles.put(newName, r);
		save();
	}

	public synchronized void addToRole(UserType type, String name, String role) {
		Role r = getRole(role);
		for (Member m : r.members) {
			// A member already present under Member.is rules is not added again, and nothing is
			// saved.
			if (m.is(type, name)) {
				return;
			}
		}
		r.members.add(new Member(type, name));
		save();
	}

	public synchronized void removeFromRole(UserType type, String name, String role) {
		Role r = getRole(role);
		// The file is written only when something was actually removed.
		if (removeMember(r, type, name)) {
			save();
		}
	}

	private static boolean removeMember(Role r, UserType type, String name) {
		boolean removed = false;
		// Every matching entry is removed, not just the first, so duplicates loaded from the file
		// go too.
		for (Iterator<Member> it = r.members.iterator(); it.hasNext();) {
			if (it.next().is(type, name)) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	public synchronized void removeUserFromAllRoles(UserType type, String name) {
		boolean changed = false;
		for (Role r : roles.values()) {
			// Every role is visited, so the member leaves all of them, with a single save at the
			// end.
			changed |= removeMember(r, type, name);
		}
		if (changed) {
			save();
		}
	}

	/** Called when a local user is renamed. */
	synchronized void renameLocalUser(String oldName, String newName) {
		renameMember(UserType.LOCALUSER, oldName, newName);
	}

	public synchronized void renameLdapGroupInAllRoles(String oldName, String newName) {
		renameMember(UserType.LDAPGROUP, oldName, newName);
	}

	/**
	 * Matching follows Member.is, so an LDAP group is found regardless of case and then stored
	 * under newName exactly as given.
	 */
	private void renameMember(UserType type, String oldName, String newName) {
		boolean changed = false;
		for (Role r : roles.values()) {
			for (Member m : r.members) {
				if (m.is(type, oldName)) {
					m.name = newName;
					changed = true;
				}
			}
		}
		if (changed) {
			save();
		}
	}

	/** The roles the user, LDAP user or LDAP group is a direct member of. */
	public synchronized Collection<String> getRolesByUser(UserType type, String name) {
		Collection<String> ret = new TreeSet<String>();
		for (Map.Entry<String, Role> entry : roles.entrySet()) {
			// A role appears once even when it holds the member twice, since the result is a set.
			for (Member m : entry.getValue().members) {
				if (m.is(type, name)) {
					ret.add(entry.getKey());
				}
			}
		}
		return ret;
	}

	/** The members of a role with their kind. */
	public synchronized Collection<Pair<String, UserType>> getRoleItems(String role) {
		Collection<Pair<String, UserType>> ret = new ArrayList<Pair<String, UserType>>();
		for (Member m : getRole(role).members) {
			ret.add(new Pair<String, UserType>(m.name, m.type));
		}
		return ret;
	}

	private Collection<String> membersOfType(UserType type) {
		// Names are collected across all roles into a sorted set, so a directory user in several
		// roles is listed once. Spellings that differ only in case are listed separately.
		Collection<String> ret = new TreeSet<String>();
		for (Role r : roles.values()) {
			for (Member m : r.members) {
				if (m.type == type) {
					ret.add(m.name);
				}
			}
		}
		return ret;
	}

	public synchronized Collection<String> getLdapUsers() {
		return membersOfType(UserType.LDAPUSER);
	}

	public synchronized Collection<String> getLdapGroups() {
		return membersOfType(UserType.LDAPGROUP);
	}

	public Collection<String> getLocalUsers() {
		// Local users come from Users rather than from role memberships.
		return Users.getInstance().getUsers();
	}

	/** The DN of an LDAP group as the directory gives it, or null when it cannot be found. */
	public String getLdapGroupDnPath(String group) {
		LDAPConfig lc = LDAPConfig.getInstance();
		// With LDAP off, no directory call is made.
		if (!lc.isEnabled()) {
			return null;
		}
		try {
			return lc.getLDAPInfo().findGroupDn(group);
		} catch (Exception e) {
			logger.debug("Could not look up LDAP group " + group, e);
			return null;
		}
	}

	/** superadmin holds every privilege whatever is stored for it. */
	public synchronized boolean hasPriviledge(String role, Privilege privilege) {
		// The superadmin check comes first, so it answers true even if that role is missing from
		// the map. Other unknown roles answer false.
		if (SUPERADMIN_ROLE.equals(role)) {
			return true;
		}
		Role r = roles.get(role);
		return r != null && r.privileges.contains(privilege);
	}

	/** True when any of the roles grants the privilege. */
	public synchronized boolean hasPriviledge(Collection<String> roleNames, Privilege privilege) {
		if (roleNames == null) {
			return false;
		}
		for (String role : roleNames) {
			if (hasPriviledge(role, privilege)) {
				return true;
			}
		}
		return false;
	}

	public synchronized Collection<Privilege> getPrivilegeSet(String role) {
		Collection<Privilege> ret = EnumSet.noneOf(Privilege.class);
		// The result is an EnumSet copy, so changing it does not change the role.
		ret.addAll(getRole(role).privileges);
		return ret;
	}

	public synchronized void setPrivileges(String role, Collection<Privilege> privileges) {
		Role r = getRole(role);
		// The set is cleared before adding, so this replaces the privileges rather than merging
		// them; setViewsToRole does the same with views.
		r.privileges.clear();
		r.privileges.addAll(privileges);
		save();
	}

	/** Permitted categories (second null) and views of a role. */
	public synchronized Collection<Pair<String, String>> getViewPrivileges(String role) {
		return new ArrayList<Pair<String, String>>(getRole(role).views);
	}

	public synchronized void setViewsToRole(String role, Collection<Pair<String, String>> views) {
		Role r = getRole(role);
		r.views.clear();
		r.views.addAll(views);
		save();
	}

	/** The whole category is permitted to the role. */
	public synchronized boolean isPermttedCategory(String role, String category) {
		Role r = roles.get(role);
		// Only the category entry with a null view is looked for. A role given only single views
		// of the category does not match here.
		return r != null && r.views.contains(new Pair<String, String>(category, null));
	}

	/** The view is permitted to the role, on its own or through its category. */
	public synchronized boolean isPermttedView(String role, String category, String view) {
		Role r = roles.get(role);
		return r != null && (r.views.contains(new Pair<String, String>(category, null))
				|| r.views.contains(new Pair<String, String>(category, view)));
	}

	/** The groups a role may see; null when none were ever set. */
	public synchronized Collection<String> getGroupPrivileges(String role) {
		Role r = roles.get(role);
		return r == null || r.groups == null ? null : new TreeSet<String>(r.groups);
	}

	public synchronized void setGroupPrivileges(String role, Collection<String> groups) {
		// The given collection is copied, so later changes by the caller do not reach the role. An
		// empty collection stores an empty set, not null.
		getRole(role).groups = new TreeSet<String>(groups);
		save();
	}

	public synchronized void groupRenamed(String oldName, String newName) {
		boolean changed = false;
		for (Role r : roles.values()) {
			// Only roles with a group list are touched, and a role that had the old name gets the
			// new one in its place.
			if (r.groups != null && r.groups.remove(oldName)) {
				r.groups.add(newName);
				changed = true;
			}
		}
		if (changed) {
			save();
		}
	}

	public synchronized void groupDeleted(String name) {
		boolean changed = false;
		for (Role r : roles.values()) {
			if (r.groups != null) {
				changed |= r.groups.remove(name);
			}
		}
		if (changed) {
			save();
		}
	}

	/** Report navigator directory of a role, relative to the reports folder; null if none. */
	public synchronized String getDirectoryPathByRole(String role) {
		Role r = roles.get(role);
		return r == null ? null : r.directoryPath;
	}

	public synchronized void setDirectoryPathByRole(String role, String path) {
		// A null path sets directoryPath to null and still saves.
		getRole(role).directoryPath = path;
		save();
	}

	public synchronized void clearDirectoryPathByRole(String role) {
		Role r = getRole(role);
		if (r.directoryPath != null) {
			r.directoryPath = null;
			save();
		}
	}

	/**
	 * Every role of a user at login: for a local user its own roles; for a directory user its own
	 * roles plus those of the LDAP groups it is a member of. The groups are remembered per user, and
	 * a null memberOf for a directory user means the groups found at its last login.
	 */
	public synchronized Collection<String> getRolesForLogin(UserType type, String name, Collection<String> memberOf) {
		Collection<String> ret = getRolesByUser(type, name);
		// Only directory users fall back to the cached groups; a local user with a null memberOf
		// gets just its own roles.
		if (memberOf == null && type == UserType.LDAPUSER && name != null) {
			memberOf = memberOfByUser.get(name.toLowerCase());
		}
		if (memberOf != null) {
			for (String group : memberOf) {
				ret.addAll(getRolesByUser(UserType.LDAPGROUP, group));
			}
			// The cache is updated only when groups are known, keyed by the lower-case name. For
			// example, "Alice" logging in with groups [staff] makes a later call for "alice" with
			// null memberOf add the roles of staff. name must not be null when memberOf is given.
			memberOfByUser.put(name.toLowerCase(), new ArrayList<String>(memberOf));
		}
		return ret;
	}

	/**
	 * The groups a user may see, or null when every group is permitted (no user, or a role with
	 * ALL_GROUPS).
	 */
	public synchronized Collection<String> getGroupsByUser(String user) {
		if (user == null) {
			return null;
		}
		// A name with local roles is treated as a local user. Only when it has none are the
		// directory user's roles and cached groups used.
		Collection<String> userRoles = getRolesByUser(UserType.LOCALUSER, user);
		if (userRoles.isEmpty()) {
			userRoles = getRolesForLogin(UserType.LDAPUSER, user, null);
		}
		// Any role with ALL_GROUPS lifts the limit, and superadmin always does through
		// hasPriviledge.
		if (hasPriviledge(userRoles, Privilege.ALL_GROUPS)) {
			return null;
		}
		Set<String> groups = new HashSet<String>();
		for (String role : userRoles) {
			Role r = roles.get(role);
			// Roles without a group list add nothing, so a user whose roles never had groups set
			// gets an empty set.
			if (r != null && r.groups != null) {
				groups.addAll(r.groups);
			}
		}
		return groups;
	}
}
