package com.sl.surveyor.group;

import com.sl.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for grouping together all the groups of objects into one class.
 * This makes it easy to return all the required groups from one function.
 */

public class GroupResults {

	private AnGroup rootGroup;
	private Collection<AnDynamicGroup> dynGroups;
	private Collection<AnGroup> staticGroups;
	/**
	 * Holds dynamic and static groups only; rootGroup is not indexed by name.
	 */
	private Map<String, AnGroup> nameToGroup = new HashMap<String, AnGroup>();
	private Collection<Pair<MetaGroup, String>> metaGroups;
	
	public GroupResults(AnGroup rootGroup, 
			Collection<AnDynamicGroup> dynGroups, 
			Collection<AnGroup> staticGroups)
	{
		this.rootGroup = rootGroup;
		this.dynGroups = dynGroups;
		this.staticGroups = staticGroups;
		// Starts empty rather than null until setMetaGroups replaces it.
		this.metaGroups = new ArrayList<Pair<MetaGroup, String>>();
		// Both collections must be non-null. On a shared name, the static group wins because it is
		// put last.
		for(AnGroup group: dynGroups)
			nameToGroup.put(group.getName(), group);
		for(AnGroup group: staticGroups)
			nameToGroup.put(group.getName(), group);
	}
	
	public AnGroup getRootGroup() {
		return rootGroup;
	}
	/**
	 * Returns the collection passed in, not a copy. Changes to it do not update the name lookup.
	 */
	public Collection<AnDynamicGroup> getDynGroups() {
		return dynGroups;
	}
	public Collection<AnGroup> getStaticGroups() {
		return staticGroups;
	}
	public AnGroup getGroup(String name)
	{
		return nameToGroup.get(name);
	}
	public Collection<Pair<MetaGroup, String>> getMetaGroups() {
		return metaGroups;
	}
	public void setMetaGroups(Collection<Pair<MetaGroup, String>> metaGroups) {
		this.metaGroups = metaGroups;
	}
	
	
}
