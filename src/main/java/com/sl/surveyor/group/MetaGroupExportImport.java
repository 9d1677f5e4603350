package com.sl.surveyor.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableObjectType;
import com.sl.surveyor.utils.JDOMUtils;
import com.sl.util.Pair;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object used to export and import meta-groups.
 *
 */
public class MetaGroupExportImport {
	private static final Logger logger = LoggerFactory.getLogger(MetaGroupExportImport.class);

    /**
     * Exports the indicated meta-groups to the given destination.
     * @param metaGroups The meta-groups to export.
     * @param exportDestination The destination of the export.
     */
    public void exportMetaGroups(Collection<MetaGroup> metaGroups, Writer exportDestination) {
        Element metaGroupsElem = new Element("metagroups");

        for (MetaGroup metaGroup : metaGroups) {
            Element metaGroupElem = new Element("metagroup");

            // Name, member type, property name and template are written unconditionally, so they
            // are expected to be non-null.
            metaGroupElem.setAttribute("name", metaGroup.getName());
            metaGroupElem.setAttribute("member-type", metaGroup.getMemberType().getPath());
            metaGroupElem.setAttribute("property-name", metaGroup.getPropertyName());
            metaGroupElem.setAttribute("creation-name-template", metaGroup.getCreationNameTemplate());
            metaGroupElem.setAttribute("scheduled", Boolean.toString(metaGroup.isScheduled()));
            // The condition may be null (see MetaGroup's constructor), so it is written only when
            // present; on import a missing attribute reads back as null.
            JDOMUtils.setAttributeIfNotNull(metaGroupElem,"additional-condition", metaGroup.getAdditionalCondition());
            // The parent is exported by name, not ID. A parent that no longer resolves is omitted,
            // and the import then has no target for that meta group.
            Integer targetParentID = metaGroup.getTargetParentID();
            if (targetParentID != null) {
                AnGroup group = App.getGroups().getGroup(targetParentID);
                if (group != null)
                    metaGroupElem.setAttribute("target-parent-name", group.getName());
            }

            Collection<String> excludedNames = metaGroup.getExcludedNames();
            for (String excludedName : excludedNames) {
                Element excluded = new Element("excluded");
                excluded.setAttribute("name", excludedName);
                metaGroupElem.addContent(excluded);
            }

            metaGroupsElem.addContent(metaGroupElem);
        }

        JDOMUtils.outputDocument(metaGroupsElem, exportDestination, true);
    }

    /**
     * Gets meta-groups from the given import source.
     * @param importSource The source to consider.
     * @return A list of the meta-groups or null if there was a problem, paired with the target parent name, if any.
     *          The meta-groups should be imported by calling importMetaGroups(...).
     */
    public static Collection<Pair<MetaGroup, String>> getMetaGroups(Reader importSource) {
        Collection<Pair<MetaGroup, String>> results = new ArrayList<Pair<MetaGroup, String>>();

        Element metaGroupsElem = null;

        try {
            SAXBuilder sb = new SAXBuilder();
            // Do not resolve external entities or DTDs from the imported document.
            sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = sb.build(importSource);
            metaGroupsElem = document.getRootElement();
        } catch (JDOMException e) {
            logger.error("An error occurred while parsing metagroups for import.", e);
            return null;
        }

        // Every child of the root is read as a meta group; the root element's name is not checked.
        for (Element metaGroupElem : (java.util.List<Element>) metaGroupsElem.getChildren()) {
            String groupName = metaGroupElem.getAttributeValue("name");
            String memberTypeStr = metaGroupElem.getAttributeValue("member-type");
            // Older exports used "computer" or no member type at all.
            if (memberTypeStr == null || memberTypeStr.equals("computer"))
                memberTypeStr = "/system";

            // An unknown path is kept as an UnavailableObjectType instead of dropping the meta
            // group.
            ObjectType memberType = App.getData().getObjectTypes().getByPath(memberTypeStr);
            if (memberType == null)
                memberType = new UnavailableObjectType(memberTypeStr);

            String propertyName = metaGroupElem.getAttributeValue("property-name");
            String creationNameTemplate = metaGroupElem.getAttributeValue("creation-name-template");
            // A missing attribute, or any value other than "true" ignoring case, parses as false.
            boolean scheduled = Boolean.parseBoolean(metaGroupElem.getAttributeValue("scheduled"));
            String additionalCondition = metaGroupElem.getAttributeValue("additional-condition");
            String targetParentName = metaGroupElem.getAttributeValue("target-parent-name");

            // The ID is -1 and the target is left null; the target travels as a name, the pair's
            // second value, which importMetaGroups passes on to addMetaGroup.
            MetaGroup metaGroup = new MetaGroup(-1, groupName, memberType, propertyName, creationNameTemplate, null, scheduled, additionalCondition);

            // Every child element is taken as an excluded name, whatever its element name. A
            // missing name attribute adds null.
            for (Element excludedElem : (java.util.List<Element>) metaGroupElem.getChildren())
                metaGroup.addExcludedName(excludedElem.getAttributeValue("name"));

            results.add(new Pair<MetaGroup, String>(metaGroup, targetParentName));
        }

        return results;
    }

    /**
     * Imports the indicated meta group objects.
     * @param importPairs The meta-groups to import.
     * @param metaGroups The meta-groups object from which we get the group definitions.
     * @param overwriteExisting Indicates if existing meta-groups with the same name and member type should be overwritten or
     *          we get a new name.
     * @return The list of meta-groups that were successfully added.
     */
    public Collection<MetaGroup> importMetaGroups(Collection<Pair<MetaGroup, String>> importPairs, MetaGroups metaGroups,
                    boolean overwriteExisting) {
        Collection<MetaGroup> importedMetaGroups = new ArrayList<MetaGroup>(importPairs.size());

        for (Pair<MetaGroup, String> importPair : importPairs) {
            // A null result means the meta group was not added, and it is left out of the returned
            // list.
            MetaGroup importedMetaGroup = metaGroups.addMetaGroup(importPair.getFirst(), importPair.getSecond(), overwriteExisting);
            if (importedMetaGroup != null)
                importedMetaGroups.add(importedMetaGroup);
        }

        return importedMetaGroups;
    }
}
