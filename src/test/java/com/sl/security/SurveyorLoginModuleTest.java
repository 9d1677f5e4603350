/*
 * Runs real JAAS logins through the test jaas.config against a temporary home. It covers the
 * built-in local administrator, a users file holding a plain-text password, and an LDAP user
 * served by an in-memory UnboundID directory. The login helper answers the name and password
 * callbacks, and the roles helper collects role principal names from the resulting Subject.
 * Successful logins are checked for their principals, and refused ones must raise
 * FailedLoginException.
 */
package com.sl.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sl.security.Roles.UserType;
import com.sl.surveyor.App;
import com.sun.security.auth.login.ConfigFile;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Logs in through the application's jaas.config, as Tomcat's JAASRealm does. */
public class SurveyorLoginModuleTest {

	/**
	 * Only the LDAP test starts a server; keeping it in a field lets stopLdap shut it down even
	 * when an assertion fails.
	 */
	private InMemoryDirectoryServer ldap;

	@Before
	public void newInstall() throws Exception {
		File home = Files.createTempDirectory("login").toFile();
		home.deleteOnExit();
		App.setAppHome(home);
	}

	@After
	public void stopLdap() {
		if (ldap != null) {
			// Passing true also closes any client connections still open.
			ldap.shutDown(true);
		}
	}

	private static Subject login(String user, String password) throws Exception {
		Subject subject = new Subject();
		// The handler casts by position, so it relies on the module asking for the name first and
		// the password second.
		LoginContext lc = new LoginContext("Surveyor", subject, (Callback[] callbacks) -> {
			((NameCallback) callbacks[0]).setName(user);
			((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
		}, new ConfigFile(SurveyorLoginModuleTest.class.getResource("/jaas.config").toURI()));
		// On success the principals are added to the Subject passed in; a refused login throws
		// instead of returning.
		lc.login();
		return subject;
	}

	private static Set<String> roles(Subject subject) {
		Set<String> ret = new HashSet<String>();
		for (SurveyorRolePrincipal p : subject.getPrincipals(SurveyorRolePrincipal.class)) {
			ret.add(p.getName());
		}
		return ret;
	}

	@Test
	public void localUserLogsInWithItsRolesAndAWrongPasswordIsRefused() throws Exception {
		Subject subject = login("sa", Users.FIRST_ADMIN_PASSWORD);
		SurveyorUserPrincipal user = subject.getPrincipals(SurveyorUserPrincipal.class).iterator().next();
		assertEquals("sa", user.getName());
		// Local logins carry an extra __local__ role principal besides the stored roles; the LDAP
		// test shows it is absent there.
		assertEquals(new HashSet<String>(Arrays.asList("superadmin", "surveyor", "__local__")), roles(subject));
		assertTrue(user.getRoles().contains("superadmin"));
		try {
			login("sa", "wrong");
			fail("wrong password accepted");
		} catch (FailedLoginException expected) {
		}
	}

	@Test
	public void aUserOfAPlainTextFileLogsInAndPasswordsAreThenStoredHashed() throws Exception {
		File file = new File(App.getAppHome(), Users.FILENAME);
		// The file is written before Users first reads it, with the password in plain text.
		Files.write(file.toPath(), "<users><user name=\"sa\" password=\"Old#pass1\"/></users>".getBytes("UTF-8"));
		// Logging in shows that a plain-text password is still accepted.
		login("sa", "Old#pass1");
		Users.getInstance().createUser("alice", "New#pass2");
		login("alice", "New#pass2");
		String stored = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// createUser rewrote the file, and neither the old nor the new password may appear in it;
		// the file content is the failure message.
		assertFalse(stored, stored.contains("Old#pass1") || stored.contains("New#pass2"));
	}

	@Test
	public void ldapUserLogsInThroughItsGroup() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "adminpw");
		// Port 0 lets the system pick a free port, which is read back with getListenPort when the
		// LDAP settings are configured.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=jdoe,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe",
				"sn: Doe", "userPassword: Ldap#pw1");
		ldap.add("dn: uid=stranger,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: stranger", "cn: S",
				"sn: S", "userPassword: Ldap#pw2");
		// jdoe is the only member of analysts; stranger belongs to no group.
		ldap.add("dn: cn=analysts,dc=example,dc=com", "objectClass: groupOfNames", "cn: analysts",
				"member: uid=jdoe,ou=people,dc=example,dc=com");
		ldap.startListening();

		LDAPConfig lc = LDAPConfig.getInstance();
		lc.setHost("localhost");
		lc.setPort(String.valueOf(ldap.getListenPort()));
		lc.setBase("dc=example,dc=com");
		lc.setBind_Principal("cn=admin");
		lc.setBind_Credential("adminpw");
		// This filter matches both people entries, so stranger can be found but maps to no role.
		lc.setUserSearch("(objectClass=inetOrgPerson)");
		lc.setEnabled(true);
		// as the users window adds an LDAP group
		Roles.getInstance().addToRole(UserType.LDAPGROUP, "analysts", "surveyor");
		Roles.getInstance().addToRole(UserType.LDAPGROUP, "analysts", "public");
		// The configured group search must return analysts, the only group entry in the directory.
		assertEquals(new HashSet<String>(Arrays.asList("analysts")), lc.getLDAPInfo().findGroups(lc.getGroupSearch()));

		Subject subject = login("jdoe", "Ldap#pw1");
		SurveyorUserPrincipal user = subject.getPrincipals(SurveyorUserPrincipal.class).iterator().next();
		// The memberOf list holds the group name rather than its DN.
		assertEquals(Arrays.asList("analysts"), new ArrayList<String>(user.getMemberOfAttr()));
		// The roles come only from the group mappings; an LDAP user gets no __local__ principal.
		assertEquals(new HashSet<String>(Arrays.asList("surveyor", "public")), roles(subject));

		// The three logins are refused for different reasons: a wrong password, a valid user whose
		// groups map to no role, and an unknown name.
		for (String[] refused : new String[][] { { "jdoe", "bad" }, { "stranger", "Ldap#pw2" }, { "nobody", "x" } }) {
			try {
				login(refused[0], refused[1]);
				fail(refused[0] + " accepted");
			} catch (FailedLoginException expected) {
			}
		}
	}
}
