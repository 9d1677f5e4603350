package com.sl.surveyor.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Group with stored children. Property values are kept in the application-wide Groups, keyed by
 * this group, rather than in this object.
 */
public class AnGroupImpl extends AnObject implements AnGroup
{
    private static final long serialVersionUID = 1L;

    private ObjectType memberType;
    private boolean exclusion;
    private Integer id;
    private String owner;
    private String alias;
    
    /**
     * This package-private constructor leaves id null, whereas the public constructors reject a
     * null id.
     */
    AnGroupImpl (String name, ObjectType memberType)
    {
        super (name, ObjectType.GROUP, null);
        this.memberType = memberType;
    }
    
    public AnGroupImpl (Integer id, String name)
    {
        // The member type defaults to SYSTEM.
        this (id, name, ObjectType.SYSTEM, null);
    }
    
    public AnGroupImpl (Integer id, String name, ObjectType memberType)
    {
        this (id, name, memberType, null);
    }

    public AnGroupImpl (Integer id, String name, ObjectType memberType, AnObject parent)
    {
        super (name, ObjectType.GROUP, parent);
        if (id == null)
        {
            throw new IllegalArgumentException ("ID must be non-null.");
        }
        this.id = id;
        this.memberType = memberType;
    }
    
    @Override
    public Integer getId ()
    {
        return id;
    }
    public void setId (Integer id)
    {
        this.id = id;
    }
    
    @Override
    public String getOwner ()
    {
        return owner;
    }

    @Override
    public void setOwner (String owner)
    {
        this.owner = owner;
    }

    @Override
    public String getAlias ()
    {
        return alias;
    }

    @Override
    public void setAlias (String alias)
    {
        this.alias = alias;
    }

    @Override
    public Object getProperty (String name)
    {
        // Properties are read and written one at a time through Groups. setProperties always
        // throws.
        return App.getGroups().getPropertyValue(this, name);
    }
    
    @Override
    public Map<String, Object> getProperties ()
    {
        return App.getGroups().getProperties (this);
    }
    
    @Override
    public void setProperties (Map<String, Object> props)
    {
        throw new UnsupportedOperationException ("Direct setting of group properties is unsupported.");
    }

    @Override
    public void setProperty (String propName, Object propValue)
    {
        App.getGroups().setProperty (this, propName, propValue);
    }
    
    @Override
    public ObjectType getMemberType ()
    {
        return memberType;
    }

    @Override
    public void setMemberType (ObjectType newMemberType)
    {
        memberType = newMemberType;
    }

    private Collection<AnObject> getExclusionObjects (ObjectType type, boolean filterExcluded)
    {
        // Null means no filtering. It stays null when filtering is off, when no exclusion group
        // exists, or when this group is itself an exclusion group.
        Collection<AnObject> excludedObjs = null;
        AnGroup                 exclusionGroup = App.getGroups().getExclusionGroup();
        
        // Create set of objects to exclude. Don't filter if we're searching the exclusion group itself.
        if(filterExcluded && exclusionGroup != null && !this.isExclusion())
        {
            // The exclusion group is searched through all its subgroups and without filtering, so
            // members nested in it are excluded too.
            excludedObjs = exclusionGroup.getDescendants (type, true, false);
        }
        
        return excludedObjs;
    }
    
    @Override
    public Collection<AnObject> getDescendants (ObjectType type, boolean searchSubgroups, boolean filterExcluded)
    {
        Collection<AnObject> excludedObjs = getExclusionObjects (type, filterExcluded);
        // The exclusion set is computed once here and passed down, so subgroups do not recompute
        // it.
        return getDescendants (type, searchSubgroups, excludedObjs);
    }
    
    @Override
    public Collection<AnObject> getDescendants (ObjectType type, boolean searchSubgroups, Collection<AnObject> excludedObjs)
    {
        // The TreeSet removes objects that are reachable through several subgroups and orders
        // results by AnObject's natural ordering.
        Collection<AnObject> descendants = new TreeSet<AnObject>();
        
        for (AnObject directChild : getChildren())
        {
            // Exclude exclusion groups.
            if (directChild instanceof AnGroup && ((AnGroup)directChild).isExclusion())
            {
                continue;
            }
            
            // If direct child is our type then include it.
            if (directChild.getType().equals(type) || (type.isMixed() && !(directChild instanceof AnGroup)))
            {
                if (excludedObjs == null || !excludedObjs.contains(directChild))
                {
                    descendants.add (directChild);
                }
            }
            
            // Only recurse if we're allowed to search through subgroups.
            if (searchSubgroups)
            {
                // We can nest index groups but if we're requesting a dynamic group type then don't include
                // any nested dynamic groups.  So when requesting about dynamic groups skip nested dynamic
                // groups.
                if (directChild instanceof AnDynamicGroup && type.isGroup())
                {
                    continue;
                }
                
                if (directChild instanceof AnGroup)
                {
                    // Group nesting must be acyclic. A group that contains itself would make this
                    // recurse without end.
                    descendants.addAll (((AnGroup)directChild).getDescendants
                            (type, true, excludedObjs));
                }
            }
        }

        return descendants;
    }

    @Override
    public Map<AnGroup, Collection<AnObject>> getDescendantMap (ObjectType type, boolean searchSubgroups, boolean filterExcluded)
    {
        Collection<AnObject> excludedObjs = getExclusionObjects (type, filterExcluded);
        return getDescendantMap (type, searchSubgroups, excludedObjs);
    }
    
    @Override
    public Map<AnGroup, Collection<AnObject>> getDescendantMap (ObjectType type, boolean searchSubgroups, Collection<AnObject> excludedObjs)
    {
        // The TreeMap relies on AnGroup's natural ordering. Each visited group, including this
        // one, maps to its own matching direct children, which may be an empty collection. A group
        // reached twice keeps the entry from its last visit.
        Map<AnGroup, Collection<AnObject>> descendantMap = new TreeMap<AnGroup, Collection<AnObject>>();
        
        Collection<AnObject> nonGroupChildren = new TreeSet<AnObject>();
        descendantMap.put (this, nonGroupChildren);
        
        for (AnObject directChild : getChildren())
        {
            // Exclude exclusion groups.
            if (directChild instanceof AnGroup && ((AnGroup)directChild).isExclusion())
            {
                continue;
            }
            
            // If direct child is our type then include it.
            if (directChild.getType().equals(type) || (type.isMixed() && !(directChild instanceof AnGroup)))
            {
                if (excludedObjs == null || !excludedObjs.contains(directChild))
                {
                    nonGroupChildren.add(directChild);
                }
            }
            
            // Only recurse if we're allowed to search through subgroups.
            if (searchSubgroups && directChild instanceof AnGroup)
            {
                descendantMap.putAll (((AnGroup)directChild).getDescendantMap(type, true, excludedObjs));
            }
        }
        
        return descendantMap;
    }

    @Override
    public Set<AnObject> getChildren()
    {
        // Read-only view for callers. The mutators below work on the backing set directly.
        return Collections.unmodifiableSet (super.getChildren());
    }

    @Override
    public boolean addChild(AnObject child)
    {
        return super.getChildren().add (child);
    }

    @Override
    public boolean removeChild(AnObject child)
    {
        return super.getChildren().remove (child);
    }

    @Override
    public void clearChildren()
    {
        super.getChildren().clear();
    }
    
    /**
     * This method is used to replace all the non-group children of a group from the input collection of
     * children.  So after calling this method, the group should have all the system children passed in but
     * any group children should still be the same.
     * @param freshChildren The fresh children to attach to the group.
     */
    synchronized void refreshNonGroupChildren (Collection<AnObject> freshChildren)
    {
        // Removal goes through the iterator so that changing the set while iterating does not
        // throw ConcurrentModificationException.
        Set<AnObject> children = super.getChildren();
        Iterator<AnObject> iter = children.iterator();
        while (iter.hasNext())
        {
            if (!(iter.next() instanceof AnGroup))
            {
                iter.remove();
            }
        }
        children.addAll(freshChildren);
    }

    @Override
    public boolean isExclusion()
    {
        return exclusion;
    }
    @Override
    public void setExclusion(boolean exclusion)
    {
        this.exclusion = exclusion;
    }

    @Override
    public void setType (ObjectType type)
    {
        throw new UnsupportedOperationException ("You cannot change the type of a group.");
    }
    
    @Override
    public AnObject copy ()
    {
        // The copy itself has no parent. Each child is copied recursively and re-parented to the
        // copy before being added.
        AnGroupImpl copy = new AnGroupImpl (this.getId(), this.getName(), this.getMemberType());
        
        copy.setAlias(this.getAlias());
        copy.setExclusion(this.isExclusion());
        
        // Copy all children to allow a deep copy (so subgroups are also copied).
        for (AnObject child : this.getChildren())
        {
            AnObject childCopy = child.copy();
            childCopy.setParent(copy);
            copy.addChild(childCopy);
        }
        
        return copy;
    }
    
    /**
     * Returns the size of the group. This is the total number of objects in the group and its subgroups.
     * It will respect the exclusion group if it is set.
     * @return The number of objects in the group and its subgroups.
     */
    public int getSize ()
    {
        // Walks the whole subtree on every call.
        return getItems().size();
    }
    
    /**
     * Returns the size of the group. This is the total number of objects directly in the group.
     * It will respect the exclusion group if it is set.
     * @return The number of objects directly in the group.
     */
    public int getDirectSize()
    {
        return getDirectItems().size();
    }
    
    /**
     * Returns all direct and indirect devices in the group.
     * @return a collection of all devices in the group and its subgroups.
     */
    public Collection<AnObject> getItems()
    {
        // Every non-group member at any depth, with the exclusion group's members removed.
        return getDescendants (ObjectType.MIXED, true, true);
    }
    
    /**
     * Returns all direct devices in the group.
     * @return a collection of all devices in the group.
     */
    public Collection<AnObject> getDirectItems()
    {
        return getDescendants (ObjectType.MIXED, false, true);
    }
}
