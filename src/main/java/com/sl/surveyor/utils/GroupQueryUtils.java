/*
 * Finds which groups contain a named system and matches group names against regular expressions.
 * getGroups(system) is the base, and the other methods filter its result by patterns, each list
 * item being a regex that must match the whole group name.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.group.Groups;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class GroupQueryUtils {

	public Set<String> getGroups(String system, String groupExp) {
		return getGroups(system, groupExp, true);
	}

	public Set<String> getGroups(String system, String groupExp, boolean isList) {
		return getGroups(system, groupExp, isList, ",");
	}

	/**
	 * With isList false the whole expression is one pattern; otherwise it is split on the
	 * separator, which String.split reads as a regex. Example: "web.*,db" matches "web1" and "db"
	 * but not "db2".
	 */
	public Set<String> getGroups(String system, String groupExp, boolean isList, String separator) {
		Set<String> result = new HashSet<>();
		Set<String> groups = getGroups(system);

		String[] list = new String[] { groupExp };
		if (isList) {
			list = groupExp.split(separator);
		}

		for (String item : list) {
			Pattern p = Pattern.compile(item);
			for (String group : groups) {
				if (p.matcher(group).matches()) {
					result.add(group);
				}
			}
		}

		return result;
	}

	/**
	 * The system is looked up under the "system" object type, and an unknown system yields an
	 * empty set.
	 */
	public Set<String> getGroups(String system) {
		Groups groups = App.getGroups();

		Set<String> result = new HashSet<>();

		AnObject sysobj = App.getData().getObject(App.getData().getObjectTypes().get("system"), system);
		if (sysobj != null) {
			for (AnGroupImpl group : groups.getGroups()) {
				Set<AnObject> systems = group.getChildren();
				if (systems != null && systems.contains(sysobj)) {
					result.add(group.getName());
				}
			}
		}

		return result;
	}

	public boolean isSystemInGroup(String system, String group) {
		if (getGroups(system).contains(group)) {
			return true;
		}
		return false;
	}

	public boolean isSystemInGroupList(String system, String groupExp) {
		return isSystemInGroupList(system, groupExp, ",");
	}

	/**
	 * This works like the list form of getGroups but returns on the first match.
	 */
	public boolean isSystemInGroupList(String system, String groupExp, String separator) {
		String[] list = groupExp.split(separator);
		Set<String> groups = getGroups(system);

		for (String item : list) {
			Pattern p = Pattern.compile(item);
			for (String group : groups) {
				if (p.matcher(group).matches()) {
					return true;
				}
			}
		}

		return false;
	}
}
