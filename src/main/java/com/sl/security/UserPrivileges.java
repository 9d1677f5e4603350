/*
 * Holds only the Privilege enum, the fixed list of privileges a role can grant; the class has no
 * state or methods, and every check against these constants is made elsewhere.
 */
package com.sl.security;

/**
 * The privileges a role can grant (see Roles.setPrivileges and Roles.hasPriviledge). Windows check
 * theirs with ZKUtils.addPrivilegeCheck / ZKUtils.isAllowed; servlets and filters with
 * Roles.hasPriviledge on the roles of the SurveyorUserPrincipal.
 */
public class UserPrivileges {

	public enum Privilege {
		ALL_VIEWS, ALL_GROUPS, EDIT_VIEWS, EDIT_SPREADSHEETS, EDIT_GROUPS, IMPORT_GROUPS, EDIT_MODULES,
		EDIT_DATASOURCES, EDIT_USERS, EDIT_JOBS, EDIT_LIBRARIES, BACKUP, RESTORE, LICENSING, CHANGE_PASSWORD,
		SYSTEM_MODE, TROUBLESHOOT, CONFIGURE_OPTIONS, PUBLISHER_ADMIN, PUBLISHER_REPORTS
	}
}
