/*
 * Keeps the meta groups cached in memory, indexed by id and by name. Every change is written
 * through MetaGroupStore first, and the cache is touched only when the store reports success.
 * loadMetaGroups must run before the other methods, because it creates both maps. Meta groups also
 * drive dynamic group generation: getPotentialGroups turns each distinct value of a property into
 * a group name and a script condition, and buildGroups creates or updates dynamic groups from
 * them. purgeGroups deletes groups by their recorded creator name, which updateMetaGroup keeps in
 * step on a rename.
 */
package com.sl.surveyor.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides interface into 'meta groups'
 */
public class MetaGroups {
	private static final Logger logger = LoggerFactory.getLogger(MetaGroups.class);
	private MetaGroupStore metaGroupStore;
	/**
	 * The same map instance that MetaGroupStore.getMetaGroups returns.
	 */
	private Map<Integer, MetaGroup> metaGroupsByID;
	/**
	 * Must stay in step with metaGroupsByID; every add, rename and delete below updates both.
	 */
	private Map<String, MetaGroup> metaGroupsByName;

	public MetaGroups(MetaGroupStore metaGroupStore) {
		this.metaGroupStore = metaGroupStore;
	}

	public void loadMetaGroups() {
		metaGroupsByID = metaGroupStore.getMetaGroups();
		metaGroupsByName = new ConcurrentHashMap<>(metaGroupsByID.size());

		for (Map.Entry<Integer, MetaGroup> entry : metaGroupsByID.entrySet()) {
			// If two meta groups share a name, only one of them stays reachable by name.
			metaGroupsByName.put(entry.getValue().getName(), entry.getValue());
		}
	}

	public Collection<MetaGroup> getMetaGroups() {
		// A read-only view, so it reflects later adds and deletes.
		return Collections.unmodifiableCollection(metaGroupsByID.values());
	}

	public MetaGroup getMetaGroup(int id) {
		return metaGroupsByID.get(id);
	}

	public MetaGroup getMetaGroup(String name) {
		return metaGroupsByName.get(name);
	}

	public MetaGroup addMetaGroup(String name,
			ObjectType memberType,
			String propertyName,
			String creationNameTemplate,
			Integer targetParentID,
			boolean scheduled,
			String additionalCondition,
			Collection<String> excludedNames) {
		MetaGroup metaGroup = metaGroupStore.addMetaGroup(name, memberType, propertyName, creationNameTemplate, targetParentID, scheduled, additionalCondition, excludedNames);

		if (metaGroup != null) {
			metaGroupsByID.put(metaGroup.getId(), metaGroup);
			metaGroupsByName.put(name, metaGroup);
		}

		return metaGroup;
	}

	/**
	 * Copies a prototype, resolving its parent by name; with overwriteExisting the existing meta
	 * group is deleted before the new one is inserted. A parent name that matches no group leaves
	 * the ID null, which buildGroups treats as the root.
	 */
	public MetaGroup addMetaGroup(MetaGroup prototype, String targetParentName, boolean overwriteExisting) {
		MetaGroup existingMetaGroup = metaGroupsByName.get(prototype.getName());

		if (existingMetaGroup != null) {
			if (!overwriteExisting) {
				logger.warn("MetaGroup with name {} already exists with ID {}", prototype.getName(), existingMetaGroup.getId());
				return null;
			}

			deleteMetaGroup(existingMetaGroup);
		}

		Integer targetParentID = null;

		if (targetParentName != null) {
			AnGroup targetParent = (AnGroup) App.getGroups().getGroupByName(targetParentName);
			if (targetParent != null) targetParentID = targetParent.getId();
		}

		return addMetaGroup(prototype.getName(),
			prototype.getMemberType(),
			prototype.getPropertyName(),
			prototype.getCreationNameTemplate(),
			targetParentID,
			prototype.isScheduled(),
			prototype.getAdditionalCondition(),
			prototype.getExcludedNames());
	}

	public boolean updateMetaGroup(MetaGroup metaGroup,
			String name,
			String propertyName,
			String creationNameTemplate,
			Integer targetParentID,
			boolean scheduled,
			String additionalCondition,
			Collection<String> excludedNames) {
		// Read before the store call, because a successful update sets the new name on this same
		// object.
		String originalName = metaGroup.getName();
		boolean updated = metaGroupStore.updateMetaGroup(metaGroup, name, propertyName, creationNameTemplate, targetParentID, scheduled, additionalCondition, excludedNames);

		// On a rename, dynamic groups whose creator is the old name are re-tagged with the new
		// one, keeping their condition, so purgeGroups and buildGroups still recognize them.
		if (updated && !originalName.equals(name)) {
			// Groups built by this meta group record it as their creator
			for (AnDynamicGroup group : App.getGroups().getDynamicGroups()) {
				if(originalName.equals(group.getCreatorName())) {
					App.getGroups().updateDynamicGroup(group, group.getCondition(), name);
				}
			}

			metaGroupsByName.remove(originalName);
			metaGroupsByName.put(name, metaGroup);
		}

		return updated;
	}

	public boolean deleteMetaGroup(MetaGroup metaGroup) {
		boolean deleted = metaGroupStore.deleteMetaGroup(metaGroup.getId());

		if (deleted) {
			metaGroupsByID.remove(metaGroup.getId());
			metaGroupsByName.remove(metaGroup.getName());
		}

		return deleted;
	}

	public boolean deleteAllMetaGroups() {
		boolean deleted = metaGroupStore.deleteAllMetaGroups();

		if (deleted) {
			metaGroupsByID.clear();
			metaGroupsByName.clear();
		}

		return deleted;
	}

	/**
	 * @return Map from potential group names to their conditions
	 */
	public Map<String, String> getPotentialGroups(MetaGroup mg, Collection<AnObject> allObjs, boolean removeEmpty) throws Exception {
		// Example: property "os", template "$value servers" and value "Linux" give "Linux servers"
		// mapped to os == "Linux"; a numeric value 5 gives os == 5, and a Platform value always
		// compares the fixed key platform.
		ScriptEngine engine = App.getJSEngine();
		Map<String, Set<Object>> props = DataUtils.getProps(allObjs);
		Map<String, String> ret = new HashMap<>();

		for (Object pval : props.get(mg.getPropertyName())) {
			String name = StringUtils.strReplace(mg.getCreationNameTemplate(), "$value", pval.toString());

			// Exclusions are matched against the generated group name, not the raw property value.
			if (mg.getExcludedNames().contains(name)) continue;

			String condition = mg.getPropertyName() + " == \"" + escapeJsString(pval.toString()) + "\"";
			if (pval instanceof Platform) condition = "platform == \"" + escapeJsString(pval.toString()) + "\"";
			else if (!(pval instanceof String)) condition = mg.getPropertyName() + " == " + pval.toString();
			String additionalCondition = StringUtils.trim(mg.getAdditionalCondition());
			// A non-blank additional condition such as x > 1 is appended as && (x > 1), so it
			// cannot change the precedence of the property test.
			if (StringUtils.length(additionalCondition) > 0) condition = condition + " && (" + additionalCondition + ")";

			ret.put(name, condition);

			// When removeEmpty is set, each condition is evaluated against the objects and names
			// matching none of them are dropped again.
			if (removeEmpty) {
				Collection<AnObject> comps = DataUtils.filterSystems(allObjs, condition, App.getData().getPropKeys(mg.getMemberType()), engine);
				if (comps.isEmpty()) ret.remove(name);
			}
		}

		return ret;
	}

	/**
	 * Makes a value safe to place inside a double-quoted script string literal. Example: a"b\c
	 * becomes a\"b\\c, so the quote cannot end the literal early.
	 */
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 8);

		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);

			if (c == '\\') sb.append("\\\\");
			else if (c == '"') sb.append("\\\"");
			else if (c == '\'') sb.append("\\'");
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c == '\t') sb.append("\\t");
			else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}

		return sb.toString();
	}

	/**
	 * Returns how many dynamic groups were created or updated across all meta groups; per-group
	 * problems are appended to errors instead of stopping the run.
	 */
	public int buildGroups(Collection<MetaGroup> mgs, List<EventMessage> errors) throws Exception {
		int count = 0;
		Groups groups = App.getGroups();

		for (MetaGroup mg : mgs) {
			Collection<AnObject> allObjs = App.getData().getTopLevelObjects(mg.getMemberType());

			if (allObjs.isEmpty()) {
				errors.add(new EventMessage(EventMessage.Type.ERROR, new Date(), "No objects of type " + mg.getMemberType() + " have been discovered"));
				continue;
			}

			// A null target parent ID means the root group; an ID with no matching group is only
			// logged and the meta group is skipped.
			AnGroup targetParent = mg.getTargetParentID() != null ? groups.getGroup(mg.getTargetParentID()) : groups.getRootGroup();

			if (targetParent == null) {
				logger.error("Group-builder '{}' has an invalid target parent", mg.getName());
				continue;
			}

			// Empty candidates are filtered out here, so no group is created that would match
			// nothing.
			Map<String, String> dynGroups = getPotentialGroups(mg, allObjs, true);

			for (String name : dynGroups.keySet()) {
				String condition = dynGroups.get(name);
				AnGroup existingGroup = (AnGroup) groups.getGroupByName(name);

				// Checks run in order: absent means create, then static, wrong parent and
				// user-created groups are each refused with an error.
				if (existingGroup == null) {
					groups.addDynamicGroup(name, null, mg.getMemberType(), condition, targetParent, mg.getName());
					count++;
					continue;
				}

				if (!(existingGroup instanceof AnDynamicGroup)) {
					errors.add(new EventMessage(EventMessage.Type.ERROR, new Date(), mg.getName() + ": Will not overwrite static group: " + existingGroup.getName()));
					continue;
				}

				AnDynamicGroup existingDynamicGroup = (AnDynamicGroup) existingGroup;

				// Only a direct child of the target parent may be updated; a same-named group
				// anywhere else is refused.
				if (!targetParent.getChildren().contains(existingGroup)) {
					errors.add(new EventMessage(EventMessage.Type.ERROR, new Date(), mg.getName() + ": Cannot create group: " + name + ". That group appears elsewhere, but the parent is NOT the same as the target parent"));
					continue;
				}

				// A null creator marks a user-created group; any non-null creator passes, so a
				// group made by another meta group is re-tagged with this one's name.
				if (existingDynamicGroup.getCreatorName() == null) {
					errors.add(new EventMessage(EventMessage.Type.ERROR, new Date(), mg.getName() + ": Group " + name + " is a user-created group so won't overwrite."));
					continue;
				}

				groups.updateDynamicGroup(existingDynamicGroup, condition, mg.getName());
				count++;
			}
		}

		return count;
	}

	/**
	 * Deletes every dynamic group whose creator name equals this meta group's name.
	 */
	public void purgeGroups(MetaGroup mg) throws Exception {
		Groups groups = App.getGroups();

		for (AnDynamicGroup existingGroup : groups.getDynamicGroups()) {
			if (mg.getName().equals(existingGroup.getCreatorName())) groups.deleteGroup(existingGroup);
		}
	}

	public void purgeGroups(Collection<MetaGroup> mgs) throws Exception {
		// A single meta group goes through the simpler name comparison above.
		if(mgs.size() == 1) {
			purgeGroups(mgs.iterator().next());
			return;
		}

		Groups groups = App.getGroups();
		Collection<String> mgNames = new HashSet<>();

		for (MetaGroup mg : mgs) {
			mgNames.add(mg.getName());
		}

		for (AnDynamicGroup existingGroup : groups.getDynamicGroups()) {
			String creatorName = existingGroup.getCreatorName();
			// Groups with no creator are user-created and never match, even if a meta group name
			// is empty.
			if (!StringUtils.isEmpty(creatorName) && mgNames.contains(creatorName)) groups.deleteGroup(existingGroup);
		}
	}
}
