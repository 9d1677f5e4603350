/*
 * Tests Users, partly together with Roles, on a fresh temporary home for each test. A changed
 * password must survive a reload, and user names must be unique regardless of case. Renaming and
 * deleting a user must carry its role membership and options along, and a user's options must
 * merge with those of its LDAP groups.
 */
package com.sl.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sl.security.Roles.UserType;
import com.sl.surveyor.App;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class UsersTest {

	@Before
	public void newInstall() throws Exception {
		File home = Files.createTempDirectory("users").toFile();
		home.deleteOnExit();
		App.setAppHome(home);
	}

	@Test
	public void passwordChangeIsKeptAfterARestart() {
		Users users = Users.getInstance();
		users.createUser("alice", "Old#pass1");
		users.updatePassword("alice", "New#pass2");
		// Resetting the file's timestamp makes the next getInstance read the file again, as a
		// restart would.
		new File(App.getAppHome(), Users.FILENAME).setLastModified(0);
		assertTrue(Users.getInstance().checkPassword("alice", "New#pass2"));
		assertFalse(Users.getInstance().checkPassword("alice", "Old#pass1"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void userNamesAreUniqueWithoutCase() {
		// sa already exists after a new install, so SA clashes with it.
		Users.getInstance().createUser("SA", "x");
	}

	@Test
	public void renameAndDeleteCarryRolesAndOptions() {
		Users users = Users.getInstance();
		Roles roles = Roles.getInstance();
		users.createUser("bob", "pw");
		roles.addToRole(UserType.LOCALUSER, "bob", "public");
		Map<String, String> opts = new HashMap<String, String>();
		opts.put("report-navigator", "true");
		users.updateOptions("bob", opts);

		users.renameUser("bob", "robert");
		// After the rename the old name has no password at all.
		assertNull(users.getPassword("bob"));
		assertTrue(roles.getRolesByUser(UserType.LOCALUSER, "robert").contains("public"));
		assertTrue(users.getOptions("robert").containsKey("report-navigator"));

		users.deleteUser("robert");
		// Deleting a user also removes its role memberships.
		assertTrue(roles.getRolesByUser(UserType.LOCALUSER, "robert").isEmpty());
		assertFalse(users.getUsers().contains("robert"));
	}

	@Test
	public void userOptionsComeFromTheUserAndItsLdapGroups() {
		Users users = Users.getInstance();
		Map<String, String> group = new HashMap<String, String>();
		group.put("end-user-desktop", "true");
		users.updateOptions("Analysts", group);
		Map<String, String> own = new HashMap<String, String>();
		own.put("open-maximized", "true");
		users.updateOptions("carol", own);
		// The group's options were stored as Analysts but looked up as analysts, so the count of 2
		// (one own option plus one from the group) shows the group name matches regardless of
		// case.
		assertEquals(2, users.getUserOptions("carol", Arrays.asList("analysts")).size());
	}
}
