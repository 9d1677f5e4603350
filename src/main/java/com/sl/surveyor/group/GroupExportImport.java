package com.sl.surveyor.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableObjectType;
import com.sl.surveyor.db.ObjectTypeTypeHandler;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.JDOMUtils;
import com.sl.util.Pair;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to handle exporting and importing groups to an XML file.
 */
public class GroupExportImport {

	private static final Logger logger = LoggerFactory.getLogger(GroupExportImport.class);

	/**
	 * These element and attribute names make up the file format. Export and import share them, so
	 * changing one stops files written with the old value from being read back.
	 */
	private static final String ROOT_GROUP = "root-group";

	private static final String EXCLUSION_GROUP = "exclusion-group";

	private static final String STATIC_GROUP = "static-group";

	private static final String DYNAMIC_GROUP = "dynamic-group";

	private static final String NAME = "name";

	private static final String MEMBER_TYPE = "member-type";

	private static final String CONDITION = "condition";
	
	private static final String CREATOR_NAME = "creator-name";
	
	private static final String ALIAS = "alias";
	
	private static final String OWNER = "owner";

	public static final String GROUPS_XML = "groups.xml";

	/**
	 * Collected across populateAll calls and never cleared, so reusing one instance accumulates
	 * messages.
	 */
	private Collection<EventMessage> messages = new ArrayList<EventMessage>();

	/**
	 * Builds a tree of XML elements from a list of group objects.
	 *
	 * @param groups
	 *            The list of groups to build up an XML tree for.
	 * @param parentElem
	 *            The element to add the child element nodes to.
	 * @param exportObjects
	 *            If true, object nodes should be exported; if false, only group
	 *            nodes should be exported.
	 * @return The XML document tree.
	 */
	private Element buildListElem(Collection<? extends AnGroup> groups,
			Element parentElem, boolean exportObjects) {

		for (AnGroup group : groups) {

			Element groupElem = null;
			// Dynamic groups are tested first. They are written with their condition and no member
			// references, whatever their exclusion flag.
			if (group instanceof AnDynamicGroup) {
				AnDynamicGroup dynGroup = (AnDynamicGroup) group;
				groupElem = new Element(DYNAMIC_GROUP);
				groupElem.setAttribute(CONDITION, dynGroup.getCondition());
				JDOMUtils.setAttributeIfNotNull(groupElem, CREATOR_NAME, dynGroup.getCreatorName());
			} else {
				if (group.isExclusion()) {
					groupElem = new Element(EXCLUSION_GROUP);
				} else if (group.getName().equals("__SURVEYOR_MASTER_GROUP_AE75")) {
					// A group with this name is written as root-group. getGroups rebuilds the root
					// under the same name.
					groupElem = new Element(ROOT_GROUP);
				} else {
					groupElem = new Element(STATIC_GROUP);
				}

				buildNameReferenceElements(group.getChildren(), groupElem, exportObjects);
			}

			// The root element carries no name, member type, alias or owner. On import its members
			// are applied to the target library's root instead.
			if (!groupElem.getName().equals(ROOT_GROUP)) {
				groupElem.setAttribute(NAME, group.getName());
				groupElem.setAttribute(MEMBER_TYPE, group.getMemberType().getPath());
				JDOMUtils.setAttributeIfNotNull(groupElem, ALIAS, group.getAlias());
				JDOMUtils.setAttributeIfNotNull(groupElem, OWNER, group.getOwner());
			}

			parentElem.addContent(groupElem);
		}

		return parentElem;
	}

	/**
	 * Groups are referenced by name alone and objects as "typePath:name". Member groups are always
	 * written; other objects only when buildObjectElems is true.
	 */
	private void buildNameReferenceElements(Collection<? extends AnObject> children, Element parentElem,
			boolean buildObjectElems) {

		for (AnObject child : children) {
			Element nameRefElem;
			if (child instanceof AnGroup) {
				nameRefElem = new Element("group");
				nameRefElem.setAttribute("nameref", child.getName());
			} else if (buildObjectElems) {
				nameRefElem = new Element("object");
				nameRefElem.setAttribute("nameref", child.getType().getPath() + ":" + child.getName());
			} else {
				continue;
			}
			
			parentElem.addContent(nameRefElem);
		}
	}
	
	private void addMetaGroupsToElement(Collection<MetaGroup> metaGroups, Element parentElem) {
		Element metaGroupsElem = new Element("metagroups");
		for (MetaGroup metaGroup : metaGroups) {
			Element metaGroupElem = new Element("metagroup");
			metaGroupElem.setAttribute("name", metaGroup.getName());
			metaGroupElem.setAttribute("member-type", metaGroup.getMemberType().getPath());
			metaGroupElem.setAttribute("property-name", metaGroup.getPropertyName());
			metaGroupElem.setAttribute("creation-name-template", metaGroup.getCreationNameTemplate());
			metaGroupElem.setAttribute("scheduled", Boolean.toString(metaGroup.isScheduled()));
			JDOMUtils.setAttributeIfNotNull(metaGroupElem, "additional-condition", metaGroup.getAdditionalCondition());
			// The target parent is written by name, since imported groups get new ids. If the id
			// no longer resolves to a group, the attribute is left out.
			Integer targetParentID = metaGroup.getTargetParentID();
			if (targetParentID != null) {
				AnGroup group = App.getGroups().getGroup(targetParentID);
				if (group != null) {
					metaGroupElem.setAttribute("target-parent-name", group.getName());
				}
			}
			
			Collection<String> excludedNames = metaGroup.getExcludedNames();
			for (String excludedName : excludedNames) {
				Element excluded = new Element("excluded");
				excluded.setAttribute(NAME, excludedName);
				metaGroupElem.addContent(excluded);
			}
			
			metaGroupsElem.addContent(metaGroupElem);
		}
		
		// The element is only attached when at least one meta group exists, so an export without
		// meta groups has no empty metagroups element.
		if (!metaGroups.isEmpty()) {
			parentElem.addContent(metaGroupsElem);
		}
	}

	/**
	 * Exports all groups to the writer.
	 *
	 * @param groups
	 *            The groups library.
	 * @param exportDestination
	 *            The destination to write the export.
	 * @return True if the export was successful; false otherwise.
	 */
	public boolean exportAll(Groups groups, Writer exportDestination) {
		Element rootElem = new Element("groups");
		// The TreeSet orders groups by AnGroup's natural ordering, so repeated exports of the same
		// library list groups in the same order.
		rootElem = buildListElem(new TreeSet<AnGroup>(groups.getGroups()), rootElem, true);
		
		Collection<MetaGroup> metaGroups = App.getMetaGroups().getMetaGroups();
		addMetaGroupsToElement(metaGroups, rootElem);
		return JDOMUtils.outputDocument(rootElem, exportDestination, true);
	}

	/**
	 * Exports a selected number of groups and their sub-groups to the writer.
	 *
	 * @param groups
	 *            The groups library.
	 * @param exportDestination
	 *            The destination to write the export.
	 * @param exportObjects
	 *            If true, export every object under each group; if false, only
	 *            export the sub-groups.
	 * @return True if the export was successful; false otherwise.
	 */
	public boolean export(Collection<AnGroup> groups, Writer exportDestination, boolean exportObjects) {
		// Starts with the selected groups and adds every descendant group at any depth, so group
		// references in the file can be resolved on import.
		Set<AnGroup> fullGroups = new TreeSet<AnGroup>(groups);
		for (AnGroup group : groups) {
			populateFullGroups(fullGroups, group);
		}

		Element rootElem = new Element("groups");
		rootElem = buildListElem(fullGroups, rootElem, exportObjects);
		
		// Only meta groups whose target parent is among the exported groups are included. Those
		// with no target parent are left out of a partial export.
		Collection<MetaGroup> relevantMetaGroups = new ArrayList<MetaGroup>();
		for (MetaGroup metaGroup : App.getMetaGroups().getMetaGroups()) {
			Integer parentID = metaGroup.getTargetParentID();
			if (parentID != null) {
				AnGroup parentGroup = App.getGroups().getGroup(parentID);
				if (parentGroup != null && fullGroups.contains(parentGroup)) {
					relevantMetaGroups.add(metaGroup);
				}
			}
		}
		addMetaGroupsToElement(relevantMetaGroups, rootElem);
		
		return JDOMUtils.outputDocument(rootElem, exportDestination, true);
	}

	/**
	 * Recursive method that populates a collection with full group definitions
	 * (with all sub-groups included).
	 *
	 * @param fullGroups
	 *            The collection to populate.
	 * @param group
	 *            The group to process the sub groups for.
	 */
	private void populateFullGroups(Set<AnGroup> fullGroups, AnGroup group) {
		Collection<AnObject> childGroups = group.getDescendants(ObjectType.GROUP, false, false);

		for (AnObject childObj : childGroups) {
			AnGroup childGroup = (AnGroup) childObj;
			// add returns false for a group already collected. That stops the recursion from
			// revisiting shared sub-groups or looping on a cycle.
			if (fullGroups.add(childGroup)) {
				populateFullGroups(fullGroups, childGroup);
			}
		}
	}

	/**
	 * Parses in a source containing groups and returns the results.
	 *
	 * @param importSource
	 *            The source to try to parse.
	 * @return The groups that were parsed out of the source.
	 */
	public GroupResults getGroups(Reader importSource) {
		Element groupsElem = null;
		try {
			SAXBuilder sb = new SAXBuilder();
			// Do not resolve external entities or DTDs from the imported file.
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = sb.build(importSource);
			groupsElem = document.getRootElement();
		} catch (JDOMException e) {
			logger.error("An error occurred while parsing groups for import.", e);
			// Null signals a parse error, so callers must check the result before use.
			return null;
		}

		// Shared lookup for resolving group references. Static groups are registered after dynamic
		// ones, so on a name clash the static group wins.
		Map<String, AnGroup> nameToGroup = new HashMap<String, AnGroup>();
		
		// Static and exclusion groups are built the same way; the element name later sets the
		// exclusion flag. The set does not keep file order.
		Collection<Element> staticGroupElems = new HashSet<Element>(groupsElem.getChildren(STATIC_GROUP));
		staticGroupElems.addAll(groupsElem.getChildren(EXCLUSION_GROUP));
		
		Collection<AnDynamicGroup> dynGroups = buildDynGroupsFromElems(groupsElem.getChildren(DYNAMIC_GROUP),
				nameToGroup);

		Map<Element, AnGroup> elemToStaticGroup = buildStaticGroupsFromElements(staticGroupElems, nameToGroup);

		// Stays null when the file has no root-group element. populateAll then attaches dynamic
		// groups to the target's root directly.
		AnGroup rootGroup = null;
		Element rootElem = groupsElem.getChild(ROOT_GROUP);
		if (rootElem != null) {
			rootGroup = new AnGroupImpl(-1, "__SURVEYOR_MASTER_GROUP_AE75", ObjectType.GROUP);
			populateReferencedObjects(rootGroup, rootElem, nameToGroup);
		}

		// References are resolved only after every group object exists, so a group may refer to
		// one defined later in the file.
		for (Map.Entry<Element, AnGroup> entry : elemToStaticGroup.entrySet()) {
			populateReferencedObjects(entry.getValue(), entry.getKey(), nameToGroup);
		}
		
		
		Collection<Pair<MetaGroup, String>> metaGroups = new ArrayList<Pair<MetaGroup, String>>();
		Element metaGroupsElem = groupsElem.getChild("metagroups");
		if (metaGroupsElem != null) {
			for (Object metaGroupElemObj : metaGroupsElem.getChildren("metagroup")) {
				Element metaGroupElem = (Element) metaGroupElemObj;
				
				String groupName = metaGroupElem.getAttributeValue(NAME);
				String memberTypeStr = metaGroupElem.getAttributeValue(MEMBER_TYPE);
				ObjectType memberType = App.getData().getObjectTypes().getByPath(memberTypeStr);
				
				// Use a placeholder object type if it's not available.
				if (memberType == null) {
					memberType = new UnavailableObjectType(memberTypeStr);
				}
				
				String propertyName = metaGroupElem.getAttributeValue("property-name");
				String creationNameTemplate = metaGroupElem.getAttributeValue("creation-name-template");
				// parseBoolean gives false when the attribute is missing.
				boolean scheduled = Boolean.parseBoolean(metaGroupElem.getAttributeValue("scheduled"));
				String additionalCondition = metaGroupElem.getAttributeValue("additional-condition");
				String targetParentName = metaGroupElem.getAttributeValue("target-parent-name");
				
				// The target parent id is left null here. The parent name travels alongside in the
				// pair for the importer to resolve.
				MetaGroup metaGroup = new MetaGroup(-1, groupName, memberType, propertyName, creationNameTemplate, null, scheduled, additionalCondition);
				
				for (Object excludedElemObj : metaGroupElem.getChildren("excluded")) {
					Element excludedElem = (Element) excludedElemObj;
					metaGroup.addExcludedName(excludedElem.getAttributeValue(NAME));
				}
				
				metaGroups.add(new Pair<MetaGroup, String>(metaGroup, targetParentName));
			}
		}

		GroupResults results = new GroupResults(rootGroup, dynGroups, elemToStaticGroup.values());
		results.setMetaGroups(metaGroups);
		
		return results;
	}

	/**
	 * Populates a group object with references to objects that were specified
	 * as sub elements under group >groupElem< in the file.
	 *
	 * @param group
	 *            The group to populate
	 * @param groupElem
	 *            The group in the file
	 * @param nameToGroup
	 *            The map of names to group objects built up during parsing.
	 */
	private void populateReferencedObjects(AnGroup group, Element groupElem, Map<String, AnGroup> nameToGroup) {
		Collection<Element> children = groupElem.getChildren();
		for (Element childElem : children) {
			String nameRef = childElem.getAttributeValue("nameref");
			AnObject refObj = null;

			// Any child that is not a "group" element is treated as an object reference.
			if (childElem.getName().equals("group")) {
				refObj = (AnObject) nameToGroup.get(nameRef);
			} else {
				refObj = (AnObject) PropertyUtils.toObject("object", PropertyDef.ANOBJECT, nameRef, true);
			}

			// References that match nothing are dropped without a message.
			if (refObj != null) {
				group.addChild(refObj);
			}
		}
	}

	/**
	 * Builds a collection of dynamic groups from group XML elements.
	 *
	 * @param groupElems
	 *            The group XML elements to build.
	 * @param nameToGroup
	 *            An empty map that gets populated with a relationship between
	 *            group names and dynamic group objects.
	 * @return The collection of dynamic groups.
	 */
	private Collection<AnDynamicGroup> buildDynGroupsFromElems(Collection<Element> groupElems,
			Map<String, AnGroup> nameToGroup) {
		// Every element yields a group, even when a name repeats. The map then keeps only the last
		// one, while the returned set holds all of them.
		Collection<AnDynamicGroup> nameToDynGroup = new HashSet<AnDynamicGroup>();
		for (Element groupElem : groupElems) {
			String name = groupElem.getAttributeValue(NAME);

			AnDynamicGroup newGroup = new AnDynamicGroupImpl(-1, name, groupElem.getAttributeValue(CONDITION),
					ObjectTypeTypeHandler.typePathToObjectType(groupElem.getAttributeValue(MEMBER_TYPE)));
			
			String alias = groupElem.getAttributeValue(ALIAS);
			if (alias != null) {
				newGroup.setAlias(alias);
			}
			
			String creatorName = groupElem.getAttributeValue(CREATOR_NAME);
			if (creatorName != null) {
				newGroup.setCreatorName(creatorName);
			}
			
			newGroup.setOwner(groupElem.getAttributeValue(OWNER));
			
			nameToGroup.put(name, newGroup);
			nameToDynGroup.add(newGroup);
		}

		return nameToDynGroup;
	}

	/**
	 * Builds a collection of static groups from their elements in a groups XML
	 * document.
	 *
	 * @param groupElems
	 *            The set of group XML elements.
	 * @param nameToGroup
	 *            An optional empty map that gets populated with a relationship
	 *            between group names and group objects. If null, the map is not
	 *            populated.
	 * @return A map that relates group elements to static group objects.
	 */
	private Map<Element, AnGroup> buildStaticGroupsFromElements(Collection<Element> groupElems,
			Map<String, AnGroup> nameToGroup) {
		// Keyed by element, so each element gets its own group even when names repeat, while
		// nameToGroup keeps only one per name.
		Map<Element, AnGroup> elemToStaticGroup = new HashMap<Element, AnGroup>();

		for (Element groupElem : groupElems) {
			String name = groupElem.getAttributeValue(NAME);
			
			boolean exclusion = groupElem.getName().equals(EXCLUSION_GROUP);

			AnGroup newGroup = new AnGroupImpl(-1, name,
					ObjectTypeTypeHandler.typePathToObjectType(groupElem.getAttributeValue(MEMBER_TYPE)));
			newGroup.setExclusion(exclusion);
			
			String alias = groupElem.getAttributeValue(ALIAS);
			if (alias != null) {
				newGroup.setAlias(alias);
			}
			
			newGroup.setOwner(groupElem.getAttributeValue(OWNER));
			
			elemToStaticGroup.put(groupElem, newGroup);
			if (nameToGroup != null) {
				nameToGroup.put(name, newGroup);
			}
		}

		return elemToStaticGroup;
	}

	/**
	 * Populates a set of groups from an import.
	 *
	 * @param target
	 *            The destination groups interface.
	 * @param groups
	 *            The groups to populate.
	 * @param parent
	 *            The parent group to link them to.
	 * @param overwriteExisting
	 *            If true, overwrite any pre-existing groups that have the same
	 *            name and member type.
	 * @param replaceChildren
	 *            If overwriteExisting is set to false, this argument is
	 *            ignored. Otherwise, if this is set to true, the group's
	 *            children will be overwritten. If not, the existing group's
	 *            children will get combined with the import's.
	 */
	public void populate(Groups target, Collection<? extends AnGroup> groups, AnGroup parent,
			boolean overwriteExisting, boolean replaceChildren) {
		// Top-level groups are added under parent. Only static groups for which addStaticGroup
		// returned a group, and whose flag was set or that were overwritten, go on to the member
		// update.
		Collection<AnGroup> staticGroups = new ArrayList<AnGroup>();
		for (AnGroup group : groups) {
			if (group == null) {
				logger.warn("Null group found, skipping...");
				continue;
			} else if (group instanceof AnDynamicGroup) {
				target.addDynamicGroup((AnDynamicGroup) group, parent, overwriteExisting);
			} else {
				Pair<AnGroup, Boolean> groupPair = target.addStaticGroup(group, parent, overwriteExisting);
				if (groupPair.getFirst() != null && (groupPair.getSecond() || overwriteExisting)) {
					staticGroups.add(group);
				}
			}
		}
		
		if (staticGroups.isEmpty()) {
			return;
		}
		
		/*
		 * Get all group descendants.
		 */
		Set<AnGroup> allDescendantGroups = new HashSet<AnGroup>();
		// Nested groups must also be added to the target, because members are later resolved by
		// name in the target library.
		for (AnGroup group : staticGroups) {
			for (AnObject descendantGroup : group.getDescendants(ObjectType.GROUP, true, false)) {
				allDescendantGroups.add((AnGroup) descendantGroup);
			}
		}
		
		/*
		 * Remove the top level groups - they were already added.
		 */
		allDescendantGroups.removeAll(groups);

		Collection<AnGroup> groupsNeedingChildUpdates = new HashSet<AnGroup>();

		/*
		 * Process all the imported groups that should be re-processed (this
		 * includes all the ones that have different group members.)
		 */
		for (AnGroup group : allDescendantGroups) {
			if (group instanceof AnDynamicGroup) {
				// Nested dynamic groups get no parent and use replaceChildren, not
				// overwriteExisting, as their overwrite flag.
				target.addDynamicGroup((AnDynamicGroup) group, null, replaceChildren);
			} else {
				Pair<AnGroup, Boolean> groupPair = target.addStaticGroup(group, null, overwriteExisting);
				if (groupPair.getFirst() != null && (groupPair.getSecond() || replaceChildren)) {
					groupsNeedingChildUpdates.add(group);
				}
			}
		}
		
		// The top-level groups join the update set last; the set drops any duplicates.
		groupsNeedingChildUpdates.addAll(staticGroups);
		
		/*
		 * Since updates of group member objects can affect multiple groups of
		 * the same name - also process any group objects needing children
		 * updates.
		 */
		for (AnGroup group : groupsNeedingChildUpdates) {
			/*
			 * Process all the imported groups that should be re-processed. If
			 * replace is set - the groups have previously been refreshed and
			 * thus there are no children to retain.
			 */
			populateStaticGroup(target, group, (AnGroup) target.getGroupByName(group.getName()), !replaceChildren);
		}
	}

	/**
	 * Populates a target groups library with the contents of a parsed XML file
	 * ==results==.
	 *
	 * @param target
	 *            The target groups interface.
	 * @param results
	 *            The results to use to populate the data.
	 * @param overwrite
	 *            If true, overwrite or create new groups with identically named
	 *            groups; if false, combine static groups with identically named
	 *            ones.
	 */
	public void populateAll(Groups target, GroupResults results, boolean overwrite) {

		/*
		 * Add the dynamic groups first.
		 */
		for (AnDynamicGroup dynGroup : results.getDynGroups()) {
			AnGroup parent = null;

			/*
			 * If there is no root group, add this group as a top-level group.
			 */
			if (results.getRootGroup() == null) {
				// When the file has a root-group, its member list decides top-level placement
				// later. Without one, each dynamic group is attached to the target's root.
				parent = target.getRootGroup();
			}

			AnGroup targetGroup = (AnGroup) target.getGroupByName(dynGroup.getName());
			if (targetGroup != null) {
				if (overwrite) {
					updateGroupMemberTypeIfNeeded(dynGroup, targetGroup, target);
					messages.add(new EventMessage("Group " + dynGroup.getName() + " was overwritten"));
				}
			} else {
				messages.add(new EventMessage("Group " + dynGroup.getName() + " was added"));
			}

			// Also called for existing groups, with overwrite deciding whether their definition is
			// replaced.
			target.addDynamicGroup(dynGroup, parent, overwrite);
		}

		/*
		 * Add the static groups, ignoring exclusion groups. (No child
		 * replacement here.)
		 */
		for (AnGroup group : results.getStaticGroups()) {
			// Exclusion groups are never created here. An existing group with the same name only
			// has its member type corrected, and only when overwrite is set.
			if (!group.isExclusion()) {
				AnGroup targetGroup = (AnGroup) target.getGroupByName(group.getName());
				if (targetGroup != null) {
					if (overwrite) {
						updateGroupMemberTypeIfNeeded(group, targetGroup, target);
						messages.add(new EventMessage("Group " + group.getName() + " was overwritten"));
					}
				} else {
					messages.add(new EventMessage("Group " + group.getName() + " was added"));
					target.addStaticGroup(group, null, overwrite);
				}
			}
		}

		/*
		 * Refresh the members of all the groups according to replace vs.
		 * append.
		 */
		for (AnGroup group : results.getStaticGroups()) {
			// Runs after all groups exist, so member references by name can find them. With merge
			// true the target group's current children are kept and the imported ones added.
			AnGroup realGroup = (AnGroup) target.getGroupByName(group.getName());
			if (realGroup != null) {
				populateStaticGroup(target, group, realGroup, true);
			}
		}

		/*
		 * Refresh the members of the root group according to replace vs.
		 * append.
		 */
		AnGroup fakeRootGroup = results.getRootGroup();
		if (fakeRootGroup != null) {
			// Members of the file's root group are added to the target's root without removing
			// existing ones.
			populateStaticGroup(target, fakeRootGroup, target.getRootGroup(), true);
		}
		
		/*
		 * Add any meta groups in the metagroups section.
		 */
		MetaGroupExportImport metaGroupImporter = new MetaGroupExportImport();
		Collection<Pair<MetaGroup, String>> metaGroups = results.getMetaGroups();
		if (metaGroups != null && !metaGroups.isEmpty()) {
			Collection<MetaGroup> importedMetaGroups = metaGroupImporter.importMetaGroups(metaGroups, App.getMetaGroups(), overwrite);
			for (MetaGroup metaGroup : importedMetaGroups) {
				if (App.getMetaGroups().getMetaGroup(metaGroup.getName()) != null) {
					messages.add(new EventMessage("Group Builder " + metaGroup.getName() + " was " + (overwrite ? "overwritten" : "merged")));
				} else {
					messages.add(new EventMessage("Group Builder " + metaGroup.getName() + " was added"));
				}
			}
		}
	}

	private void updateGroupMemberTypeIfNeeded(AnGroup dynGroup, AnGroup targetGroup, Groups target) {
		/*
		 * Correct the member type if needed.
		 */
		if (!targetGroup.getMemberType().equals(dynGroup.getMemberType())) {
			// The imported group's member type is copied onto the existing group only when the two
			// differ.
			target.updateMemberType(targetGroup, dynGroup.getMemberType());
		}
	}

	/**
	 * Replaces or appends the contents of a group in the group tree based on a
	 * group from an XML file.
	 *
	 * @param fakeParentGroup
	 *            The group tree object created based on the contents of an XML
	 *            element.
	 * @param realParentGroup
	 *            The real group from the group tree that will be modified.
	 * @param merge
	 *            If true, missing children that exist no longer get removed; if
	 *            false, they do get removed.
	 */
	private void populateStaticGroup(Groups target, AnGroup fakeParentGroup, AnGroup realParentGroup, boolean merge) {
		// The TreeSet removes duplicate children and sorts them, so the AnObject values must be
		// mutually comparable.
		Collection<AnObject> realChildren = new TreeSet<AnObject>();
		if (merge) {
			// With merge false only imported members survive. An import that resolves none passes
			// an empty collection.
			realChildren.addAll(realParentGroup.getChildren());
		}

		for (AnObject fakeChild : fakeParentGroup.getChildren()) {
			AnObject realChild = null;
			if (fakeChild instanceof AnGroup) {
				// Group members are looked up by name in the target library, so those groups must
				// already have been added.
				realChild = target.getGroupByName(fakeChild.getName());
			} else {
				realChild = App.getData().getObject(fakeChild.getType(), fakeChild.getName());
			}

			// If the child could not be found, then it was a missing object
			// and should be discarded.
			if (realChild != null) {
				realChildren.add(realChild);
			}
		}

		target.updateStaticGroup(realParentGroup, realChildren);
	}

	/**
	 * @return the messages
	 */
	public Collection<EventMessage> getMessages() {
		return messages;
	}
}
