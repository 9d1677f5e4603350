package com.sl.surveyor.group;

import com.sl.surveyor.data.ObjectType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Provides data storage for meta-group definitions.
 *
 */
public class MetaGroup implements Comparable<MetaGroup> {
    // Local Data members.
    /** ID used to track the group in the DB. */
    private int id;

    /** User defined name of the group. */
    private String name;

    /** Member type of the meta group that will be run. */
    private ObjectType memberType;

    /** Name of the property which will be uses as a basis for grouping. */
    private String propertyName;

    /** Template for naming the created groups. */
    private String creationNameTemplate;

    /** The parent group this group's results go to.
     *  If null, these meta groups go in the member type hierarchy. */
    private Integer targetParentID;

    /** Should this meta group automatically be ran on system load? */
    private boolean scheduled;

    /** An optional condition that determines which objects to include in the query that gets the data. */
    private String additionalCondition;

    /** Names that will be excluded from the group creation process. */
    private Collection<String> excludedNames;

    /**
     * Constructor.
     *
     * @param id The ID of the group.
     * @param name The name of the group.
     * @param memberType The type of member.
     * @param propertyName The property name used to create the meta groups.
     * @param creationNameTemplate The name for the created groups.
     * @param targetParentID The id of the group parent.  Null for the member type hierarchy.
     * @param scheduled Scheduled for running on system start up.
     * @param additionalCondition Additional condition for inclusion in the data set.  May be empty string or null.
     */
    public MetaGroup(int id, String name, ObjectType memberType, String propertyName, String creationNameTemplate, Integer targetParentID,
                    boolean scheduled, String additionalCondition) {
        this.id = id;
        this.name = name;
        this.memberType = memberType;
        this.propertyName = propertyName;
        this.creationNameTemplate = creationNameTemplate;
        this.targetParentID = targetParentID;
        this.scheduled = scheduled;
        this.additionalCondition = additionalCondition;
        // Always starts empty; names are added afterwards through addExcludedName(s). The id,
        // target and excluded names take no part in equality.
        excludedNames = new HashSet<String>();
    }

    /**
     * Gets the meta group id.
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * Gets the name of the group.
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the group.
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the member type.
     * @return the memberType
     */
    public ObjectType getMemberType() {
        return memberType;
    }

    /**
     * Sets the member type.
     * @param memberType the memberType to set.
     */
    public void setMemberType(ObjectType memberType) {
        this.memberType = memberType;
    }

    /**
     * Gets the property name that controls how this meta group is split.
     * @return the propertyName
     */
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Sets the property name that controls how this meta group is split.
     * @param propertyName the propertyName to set
     */
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Gets the template for creating meta group names.
     * @return the creationNameTemplate
     */
    public String getCreationNameTemplate() {
        return creationNameTemplate;
    }

    /**
     * Sets the template for creating meta group names.
     * @param creationNameTemplate the creationNameTemplate to set
     */
    public void setCreationNameTemplate(String creationNameTemplate) {
        this.creationNameTemplate = creationNameTemplate;
    }

    /**
     * Gets the optional condition that limits the query on data.
     * @return the additionalCondition
     */
    public String getAdditionalCondition() {
        return additionalCondition;
    }

    /**
     * Sets the optional condition that may be used to limit the query for the most current data.
     *
     * @param additionalCondition the additionalCondition to set
     */
    public void setAdditionalCondition(String additionalCondition) {
        this.additionalCondition = additionalCondition;
    }

    /**
     * Gets the parent group.  If null, these meta groups go into the member type hierarchy.
     * @return the targetID
     */
    public Integer getTargetParentID() {
        return targetParentID;
    }

    /**
     * Sets the parent group.  If null, these meta groups go into the member type hierarchy.
     *
     * @param targetParentID the targetParentID to set
     */
    void setTargetParentID(Integer targetParentID) {
        // Package-private, so only code in this package may change the target.
        this.targetParentID = targetParentID;
    }

    /**
     * Indicates whether this meta group is scheduled to automatically run on system load.
     * @return the scheduled
     */
    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * Sets if this meta group is scheduled to automatically run on system load.
     * @param scheduled the scheduled to set
     */
    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    /**
     * Gets the names that this meta group won't create groups for.
     * @return the excludedNames.  Perhaps empty but never null.
     */
    public Collection<String> getExcludedNames() {
        // A read-only view. It follows later adds and removes, but callers cannot change it
        // through it.
        return Collections.unmodifiableCollection(excludedNames);
    }

    /**
     * Adds a name that this meta group won't create a group for.
     * @param excludedName the excludedName to add.
     * @return the results of the add.
     */
    public boolean addExcludedName(String excludedName) {
        // Backed by a HashSet, so adding a duplicate name leaves the set unchanged and returns
        // false.
        return excludedNames.add(excludedName);
    }

    /**
     * Adds a list of groups that this meta group won't create groups for.
     * @param excludedNamesToAdd the excludedNames to add.
     *
     * @return True if the name list changed,
     *          false otherwise.
     */
    public boolean addExcludedNames(Collection<String> excludedNamesToAdd) {
        return excludedNames.addAll(excludedNamesToAdd);
    }

    /**
     * Removes a name that this meta group won't create a group for.
     * @param excludedName the excludedName to remove.
     * @return the results of the removal.
     */
    public boolean removeExcludedName(String excludedName) {
        return excludedNames.remove(excludedName);
    }

    /**
     * Removes names that this meta group won't create groups for.
     * @param excludedNamesToRemove the excludedNames to remove.
     * @return the results of the removal.
     */
    public boolean removeExcludedNames(Collection<String> excludedNamesToRemove) {
        return excludedNames.removeAll(excludedNamesToRemove);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal means same name (case-sensitive) and the same member type instance (==). Name and
        // member type must be non-null or this throws.
        if (obj instanceof MetaGroup) {
            MetaGroup otherMetaGroup = (MetaGroup)obj;
            return getName().equals(otherMetaGroup.getName()) &&
                   getMemberType() == otherMetaGroup.getMemberType();
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. A change of name or member type changes the hash, so a MetaGroup
        // must not be changed while it is held in a hash set or used as a map key.
        return getName().hashCode() * 7 + getMemberType().hashCode();
    }

    @Override
    public int compareTo(MetaGroup o) {
        // Ordered by member type, then by name ignoring case. Names that differ only in case
        // compare as 0 yet are not equal, so a sorted set keeps only one of them.
        int compareVal = getMemberType().compareTo(o.getMemberType());
        if (compareVal != 0)
            return compareVal;

        return getName().compareToIgnoreCase(o.getName());
    }

    @Override
    public String toString() {
        return "Meta-Group " + getName() + ", memberType " + getMemberType();
    }
}
