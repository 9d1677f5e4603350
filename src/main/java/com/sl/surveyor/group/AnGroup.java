package com.sl.surveyor.group;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.data.ObjectType;

import java.util.Collection;
import java.util.Map;

/**
 * A group of objects with an integer id, optional nested subgroups, an owner, an alias and a
 * member type.
 */
public interface AnGroup extends AnObjectInterface
{
    public Integer getId();
    
    public String getOwner();
    public void setOwner(String owner);
    
    /**
     * Returns a list of things in the group directly and via subgroups.
     * @param type Only objects of this type should be returned.
     * @param searchSubgroups True if all subgroups should be searched.
     * @param filterExcluded If an overall exclusion group is set, should the resulting objects exclude them.
     * @return Collection of things in the group.
     * @throws NullPointerException Thrown if type is null.
     */
    public Collection<AnObject> getDescendants (ObjectType type, boolean searchSubgroups, boolean filterExcluded);
    
    /**
     * Returns a list of things in the group directly and via subgroups.  You can provide a collection
     * of nodes to skip by passing them into the excludedObjs parameter.  If this parameter is null,
     * no filtering is done.
     * @param type Only objects of this type should be returned.
     * @param searchSubgroups True if all subgroups should be searched.
     * @param excludedObjs Collection of objects to remove.
     * @return Collection of things in the group.
     * @throws NullPointerException Thrown if type is null.
     */
    public Collection<AnObject> getDescendants (ObjectType type, boolean searchSubgroups, Collection<AnObject> excludedObjs);
    
    /**
     * Like getDescendants except it returns them in a map that maps from a group to the direct children
     * matching the type criteria for that group.
     * @param type Only objects of this type should be returned.
     * @param searchSubgroups True if all subgroups should be searched.
     * @param filterExclusions If a overall exclusion group is set, should the resulting objects exclude them.
     * @return Map that maps from a group object to a list of the descendants without excluded objects.
     * @throws NullPointerException Thrown if type is null.
     */
    public Map<AnGroup, Collection<AnObject>> getDescendantMap (ObjectType type, boolean searchSubgroups, boolean filterExclusions);
    
    /**
     * Like getDescendants except it returns them in a map that maps from a group to the direct children
     * matching the type criteria for that group.
     * @param type Only objects of this type should be returned.
     * @param searchSubgroups True if all subgroups should be searched.
     * @param excludedObjs Collection of objects to remove.
     * @return Map that maps from a group object to a list of the descendants without excluded objects.
     * @throws NullPointerException Thrown if type is null.
     */
    public Map<AnGroup, Collection<AnObject>> getDescendantMap (ObjectType type, boolean searchSubgroups, Collection<AnObject> excludedObjs);
    
    public String getAlias();
    public void setAlias(String alias);
    
    public ObjectType getMemberType();
    public void setMemberType(ObjectType newMemberType);
    
    /**
     * In AnGroupImpl, exclusion groups are skipped during traversal. When filtering is requested,
     * their members are removed from the results of other groups.
     */
    public boolean isExclusion();
    public void setExclusion(boolean ex);

    /**
     * getSize counts members at any depth, and getDirectSize counts direct members only. In
     * AnGroupImpl both apply the exclusion filter and rebuild the collection on each call.
     */
    public int getSize ();
    public int getDirectSize();
    
    /**
     * In AnGroupImpl these return non-group members of any type, with the exclusion group's
     * members removed.
     */
    public Collection<AnObject> getItems ();
    public Collection<AnObject> getDirectItems();
}
