/*
 * Tests Roles on a fresh temporary application home for each test. A new install must hold the
 * first administrator and a roles file; privilege checks work for single roles and for role lists;
 * and memberships, privileges and group grants made by one instance must be read back after the
 * roles file's timestamp is reset.
 */
package com.sl.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.security.Roles.UserType;
import com.sl.security.UserPrivileges.Privilege;
import com.sl.surveyor.App;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

public class RolesTest {

	/**
	 * Pointing App at a new empty directory before each test makes every test start as a new
	 * install.
	 */
	@Before
	public void newInstall() throws Exception {
		File home = Files.createTempDirectory("roles").toFile();
		home.deleteOnExit();
		App.setAppHome(home);
	}

	@Test
	public void newInstallHasTheFirstAdministrator() {
		Roles roles = Roles.getInstance();
		assertTrue(Users.getInstance().checkPassword("sa", Users.FIRST_ADMIN_PASSWORD));
		// containsAll only requires these two roles; sa may hold others.
		assertTrue(roles.getRolesByUser(UserType.LOCALUSER, "sa").containsAll(Arrays.asList("superadmin", "surveyor")));
		assertTrue(new File(App.getAppHome(), Roles.FILENAME).isFile());
	}

	@Test
	public void privilegeChecks() {
		Roles roles = Roles.getInstance();
		roles.createRole("editors");
		roles.setPrivileges("editors", EnumSet.of(Privilege.EDIT_VIEWS));
		assertTrue(roles.hasPriviledge("editors", Privilege.EDIT_VIEWS));
		assertFalse(roles.hasPriviledge("editors", Privilege.EDIT_USERS));
		// superadmin holds every privilege whatever is stored for it
		roles.setPrivileges("superadmin", Collections.<Privilege>emptySet());
		assertTrue(roles.hasPriviledge("superadmin", Privilege.EDIT_USERS));
		// A list passes when any one role grants the privilege, here editors.
		assertTrue(roles.hasPriviledge(Arrays.asList("public", "editors"), Privilege.EDIT_VIEWS));
		// Neither public nor an unknown role grants EDIT_VIEWS, and the unknown name raises no
		// exception.
		assertFalse(roles.hasPriviledge(Arrays.asList("public", "nosuchrole"), Privilege.EDIT_VIEWS));
	}

	@Test
	public void membershipAndPermissionsSurviveARestart() {
		Roles roles = Roles.getInstance();
		roles.createRole("ops");
		roles.setPrivileges("ops", EnumSet.of(Privilege.PUBLISHER_REPORTS));
		roles.setGroupPrivileges("ops", new HashSet<String>(Arrays.asList("Web", "DB")));
		roles.addToRole(UserType.LOCALUSER, "sa", "ops");
		roles.addToRole(UserType.LDAPGROUP, "admins", "ops");
		// The rename also reaches group grants, so ops ends up holding Databases instead of DB, as
		// checked after the reload.
		roles.groupRenamed("DB", "Databases");

		// a new instance reads the file again, as after a restart
		new File(App.getAppHome(), Roles.FILENAME).setLastModified(0);
		roles = Roles.getInstance();
		assertTrue(roles.getRolesByUser(UserType.LOCALUSER, "sa").contains("ops"));
		// Stored as admins but found as ADMINS, so LDAP group lookup ignores case.
		assertTrue(roles.getRolesByUser(UserType.LDAPGROUP, "ADMINS").contains("ops"));
		assertEquals(new HashSet<String>(Arrays.asList("Web", "Databases")), roles.getGroupPrivileges("ops"));

		// ALL_GROUPS (superadmin) lets every group through; otherwise the union of the roles' groups
		assertNull(roles.getGroupsByUser("sa"));
		roles.removeFromRole(UserType.LOCALUSER, "sa", "superadmin");
		// sa now holds surveyor and ops, and the union equals ops' groups, so surveyor adds none.
		assertEquals(new HashSet<String>(Arrays.asList("Web", "Databases")), roles.getGroupsByUser("sa"));

		roles.removeUserFromAllRoles(UserType.LDAPGROUP, "admins");
		// admins was the only LDAP group, so removing it from every role leaves none.
		assertTrue(roles.getLdapGroups().isEmpty());
	}
}
