/*
 * Represents a static group by its id and parent id only. Name, owner, member type, exclusion
 * flag, children, platform, properties and alias are all reached through the group that the Groups
 * registry holds under that id, fetched anew on every call. When the registry has no such group,
 * getters return null or false, mutators are skipped, and addChild and removeChild report false.
 * Externalization carries just the two ids. readExternal then attaches App.getGroups(), which
 * getParent and getUnderlyingGroup depend on.
 */
package com.sl.surveyor.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.Set;

public class AnGroupProxy extends AnGroupImpl implements Externalizable
{
    private static final long serialVersionUID = 1L;
    
    private Integer parentID;
    /**
     * This is null after the no-argument constructor until readExternal sets it. The
     * three-argument constructor sets it directly.
     */
    private transient Groups groups;

    /**
     * Default constructor needed for deserialization.
     */
    public AnGroupProxy ()
    {
        // readExternal replaces the id -1. The local member type becomes ObjectType.SYSTEM, but
        // getMemberType delegates to the underlying group, so that value is not returned.
        super (-1, null);
    }
    
    public AnGroupProxy (Integer id, Integer parentId, Groups groups)
    {
        super (id, null);
        parentID = parentId;
        this.groups = groups;
    }

    @Override
    public String getName ()
    {
        AnGroup group = getUnderlyingGroup();
        return (group != null) ? group.getName() : null;
    }

    @Override
    public String getOwner ()
    {
        AnGroup group = getUnderlyingGroup();
        return (group != null) ? group.getOwner() : null;
    }

    @Override
    public void setOwner (String owner)
    {
        AnGroup group = getUnderlyingGroup();
        if (group != null)
        {
            group.setOwner(owner);
;
        }
    }

    @Override
    public ObjectType getMemberType ()
    {
        AnGroup group = getUnderlyingGroup();
        return (group != null) ? group.getMemberType() : null;
    }

    @Override
    public boolean isExclusion ()
    {
        AnGroup group = getUnderlyingGroup();
        // A missing underlying group is reported as not an exclusion group.
        return (group != null) ? group.isExclusion() : false;
    }

    @Override
    public void setExclusion (boolean ex)
    {
        AnGroup group = getUnderlyingGroup();
        if (group != null)
        {
            group.setExclusion (ex);;
        }
    }

    @Override
    public boolean addChild (AnObject child)
    {
        AnGroup group = getUnderlyingGroup();
        return (group != null) ? group.addChild (child) : false;
    }

    @Override
    public boolean removeChild (AnObject child)
    {
        AnGroup group = getUnderlyingGroup();
        return (group != null) ? group.removeChild (child) : false;
    }

    @Override
    public Set<AnObject> getChildren ()
    {
        AnGroup group = getUnderlyingGroup();
        // Returns whatever the underlying group's getChildren returns, or null when no group has
        // this id.
        return (group != null) ? group.getChildren() : null;
    }

    @Override
    public void clearChildren ()
    {
        AnGroup group = getUnderlyingGroup();
        if (group != null)
        {
            group.clearChildren();
;
        }
    }

    @Override
    public AnObject getParent ()
    {
        // The parent is resolved by id through the registry each time rather than held as a
        // reference.
        return (AnObject) groups.getGroup (parentID);
    }

    @Override
    public Platform getPlatform ()
    {
        AnGroup group = getUnderlyingGroup();
        return (group != null) ? group.getPlatform() : null;
    }

    @Override
    public Map<String, Object> getProperties ()
    {
        AnGroup group = getUnderlyingGroup();
        return (group != null) ? group.getProperties() : null;
    }

    @Override
    public void setParent (AnObject parent)
    {
        // A null or non-group parent fails the instanceof test and raises
        // IllegalArgumentException. Only the parent's id is recorded.
        if (parent instanceof AnGroup)
        {
            AnGroup parentGroup = (AnGroup) parent;
            parentID = parentGroup.getId();
        }
        else
        {
            throw new IllegalArgumentException ("The parent of a group can only be a group.");
        }
    }

    @Override
    public void setPlatform (Platform platform)
    {
        AnGroup group = getUnderlyingGroup();
        if (group != null)
        {
            group.setPlatform (platform);;
        }
    }

    @Override
    public void setProperties (Map<String, Object> props)
    {
        AnGroup group = getUnderlyingGroup();
        if (group != null)
        {
            group.setProperties (props);;
        }
    }

    @Override
    public String getAlias ()
    {
        AnGroup group = getUnderlyingGroup();
        return (group != null) ? group.getAlias() : null;
    }

    @Override
    public void setAlias (String alias)
    {
        AnGroup group = getUnderlyingGroup();
        if (group != null)
        {
            group.setAlias (alias);;
        }
    }

    public AnGroup getUnderlyingGroup ()
    {
        // The group is looked up fresh by this proxy's id on every call, so all delegating methods
        // see the registry's current entry.
        return groups.getGroup (getId());
    }

    @Override
    public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads in the same order writeExternal writes. The registry is attached last, because
        // every delegating method needs it.
        setId(in.readInt());
        parentID = in.readInt();
        groups = App.getGroups();
    }
    
    @Override
    public void writeExternal (ObjectOutput out) throws IOException
    {
        // Only the two ids are written, and all other group state stays in the registry.
        out.writeInt (getId());
        out.writeInt (parentID);
    }
}
