/*
 * Wraps one role name as a Principal; equality and hash code use only the name, so a subject's
 * principal set holds each role once and the login module can remove roles by name.
 */
package com.sl.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * One role of the logged-in user (the JAAS realm's role class), so that the container's
 * isUserInRole and the web.xml security constraints see the roles the LoginModule found.
 */
public class SurveyorRolePrincipal implements Principal, Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public SurveyorRolePrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SurveyorRolePrincipal && name.equals(((SurveyorRolePrincipal) o).name);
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
