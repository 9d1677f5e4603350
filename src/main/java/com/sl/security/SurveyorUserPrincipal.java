/*
 * Holds the logged-in user's name, roles and LDAP groups as a serializable Principal. The
 * constructor copies both collections into unmodifiable lists, so later changes to the login
 * module's collections do not reach it and callers cannot alter it. Equality uses the name alone,
 * so two logins of one name compare equal whatever their roles.
 */
package com.sl.security;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The logged-in user as the container sees it (the JAAS realm's user class): the login name, the
 * roles found for the user at login, and for a directory user the LDAP groups it is a member of.
 */
public class SurveyorUserPrincipal implements Principal, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final Collection<String> roles;
	private final Collection<String> memberOfAttr;

	public SurveyorUserPrincipal(String name, Collection<String> roles, Collection<String> memberOfAttr) {
		this.name = name;
		this.roles = Collections.unmodifiableCollection(new ArrayList<String>(roles));
		// A null group list becomes an empty list, so getMemberOfAttr() never returns null.
		this.memberOfAttr = memberOfAttr == null ? Collections.<String>emptyList()
				: Collections.unmodifiableCollection(new ArrayList<String>(memberOfAttr));
	}

	@Override
	public String getName() {
		return name;
	}

	public Collection<String> getRoles() {
		return roles;
	}

	/** LDAP group names the user belongs to; empty for a local user. */
	public Collection<String> getMemberOfAttr() {
		return memberOfAttr;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SurveyorUserPrincipal && name.equals(((SurveyorUserPrincipal) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
