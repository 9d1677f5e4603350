package com.sl.surveyor.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.util.Pair;

import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Imports a domains file.
 */
public class DomainsImporter {

	private static final Logger logger = Logger.getLogger(DomainsImporter.class
			.getName());

	/**
	 * A domain whose name equals this exactly, case included, becomes the exclusion group instead
	 * of a static group.
	 */
	public static final String EXCLUSION_GROUP_NAME = "Exclusion Group";

	private Reader domainsReader;

	private AnGroup exclusionGroup;

	/**
	 * Null until processFile runs. Afterwards it is a fresh set, which is empty if parsing failed.
	 */
	private Collection<AnGroup> staticGroups;

	/**
	 * Constructor.
	 *
	 * @param domainsReader
	 *            The input stream for the domains file.
	 */
	public DomainsImporter(Reader domainsReader) {
		this.domainsReader = domainsReader;
	}

	/**
	 * Processes the domains input stream.
	 */
	public void processFile() {
		// Reset before parsing, so a parse failure leaves an empty set rather than an earlier
		// run's groups. The exclusion group is not reset and keeps any earlier value.
		staticGroups = new HashSet<AnGroup>();
		Element domainsElem = null;

		try {
			SAXBuilder sb = new SAXBuilder();
			// Do not resolve external entities or DTDs from the imported file.
			sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = sb.build(domainsReader);
			domainsElem = document.getRootElement();
		} catch (JDOMException e) {
			logger.error("An error occurred while parsing domains.", e);
			return;
		}

		// Only direct "domain" children of the root are read. A domain without a name attribute is
		// skipped.
		for (Object domainObj : domainsElem.getChildren("domain")) {
			Element domainElem = (Element) domainObj;
			String groupName = domainElem.getAttributeValue("name");
			if (EXCLUSION_GROUP_NAME.equals(groupName)) {
				Collection<AnObject> exclusionGroupSystems = new HashSet<AnObject>();
				populateSystems(domainElem, exclusionGroupSystems);
				// If the file holds several exclusion domains, each one replaces the previous, so
				// only the last is kept.
				exclusionGroup = new AnGroupImpl(-1, groupName);
				exclusionGroup.setExclusion(true);
				for (AnObject system : exclusionGroupSystems) {
					exclusionGroup.addChild(system);
				}
			} else if (groupName != null) {
				Collection<AnObject> systems = new HashSet<AnObject>();
				populateSystems(domainElem, systems);
				AnGroup group = new AnGroupImpl(-1, groupName);
				for (AnObject system : systems) {
					group.addChild(system);
				}
				staticGroups.add(group);
			}
		}
	}

	/**
	 * Fills in a set of systems from the child elements of a domain element.
	 *
	 * @param domainElem
	 *            The domain XML element whose children are processed.
	 * @param systems
	 *            Is filled with the systems.
	 */
	private void populateSystems(Element domainElem,
			Collection<AnObject> systems) {
		// Every child element is read whatever its tag. Only children with an id attribute
		// contribute a system.
		for (Object nodeObj : domainElem.getChildren()) {
			Element nodeElem = (Element) nodeObj;
			String systemName = nodeElem.getAttributeValue("id");
			if (systemName != null) {
				AnObject obj = null;
				try {
					obj = App.getData().getObject(ObjectType.SYSTEM, systemName);
				} catch (Exception e) {
					//ignore
				}
				if (obj != null)
					systems.add(obj);
			}
		}
	}

	/**
	 * Returns the exclusion group if one was parsed out of the file; if not
	 * returns null.
	 *
	 * @return the exclusion group
	 */
	public AnGroup getExclusionGroup() {
		return exclusionGroup;
	}

	/**
	 * Returns the list of static groups parsed out of this file;
	 *
	 * @return the staticGroups
	 */
	public Collection<AnGroup> getStaticGroups() {
		return staticGroups;
	}

	/**
	 * Adds a set of static groups to the Surveyor group library.
	 *
	 * @param groups
	 *            The groups library.
	 * @param domains
	 *            The set of domains to add.
	 * @param resolve
	 *            How to resolve a conflict; one of 'leave', 'replace' or
	 *            'append'
	 * @return A pair with: the newly created groups and the conflicting
	 *         dynamic groups
	 */
	public static Pair<Collection<AnGroup>, Collection<AnGroup>> addGroupsToSurveyor(
			Groups groups, Collection<AnGroup> domains, String resolve) {
		Collection<AnGroup> newGroups = new HashSet<AnGroup>();
		Collection<AnGroup> dynamicGroupConflicts = new HashSet<AnGroup>();
		AnGroup rootGroup = groups.getRootGroup();

		for (AnGroup domain : domains) {
			AnGroup existingGroup = (AnGroup) groups.getGroupByName(domain.getName());
			/*
			 * If there isn't an existing group with the same name, just create a
			 * new one.
			 */
			if (existingGroup == null) {
				// New groups are placed directly under the root group and keep the domain's
				// exclusion flag.
				AnGroup newGroup = groups.addStaticGroup(domain.getName(), null, ObjectType.SYSTEM, rootGroup, domain
						.getChildren(), domain.isExclusion());
				newGroups.add(newGroup);
				continue;
			}

			/*
			 * If the existing group is a dynamic group, just skip this import.
			 * It will need to be post-processed by the user.
			 */
			if (existingGroup instanceof AnDynamicGroup) {
				// Dynamic groups are never modified here. They are returned so the caller can
				// report them.
				dynamicGroupConflicts.add(existingGroup);
				continue;
			}

			/*
			 * If conflict resolution is set to leave, we don't need to change
			 * anything; we just skip over this element.
			 */
			if (resolve.equals("leave")) {
				// resolve is first read here, only once a static group with the same name exists,
				// and it must not be null from this point on.
				continue;
			}

			Set<AnObject> children = null;

			/*
			 * If conflict resolution is 'replace', we want to build a new group
			 * from the nodes in the import file and the nodes that are part of
			 * a sub-group in the original group.
			 */
			if (resolve.equals("replace")) {
				children = new HashSet<AnObject>(domain.getChildren());
				children.addAll(existingGroup.getDescendants(ObjectType.GROUP, false, false));
			}
			/*
			 * If conflict resolution is 'append', we want to build a new group
			 * from the non-sub-group nodes in the original group, the nodes
			 * directly under the original group and the nodes in the import
			 * file.
			 */
			else if (resolve.equals("append")) {
				children = new HashSet<AnObject>(existingGroup.getChildren());
				children.addAll(domain.getChildren());
			}

			/*
			 * Update the group with the children contained in the set built as
			 * described above.
			 */
			if (children != null) {
				// Any resolve value other than leave, replace or append leaves children null, so
				// the existing group stays unchanged.
				groups.updateStaticGroup(existingGroup, children);
			}
		}
		
		// First holds the groups created, second the dynamic groups that blocked an import.
		// Replaced or appended groups appear in neither.
		return new Pair<Collection<AnGroup>, Collection<AnGroup>>(newGroups, dynamicGroupConflicts);
	}
}
