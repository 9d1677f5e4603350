/*
 * Stands in for a dynamic group by holding only its id and parent id. Most getters and setters
 * look the real group up in the Groups registry by id on every call and forward to it; when no
 * dynamic group has that id, they return null or do nothing. getChildren is inherited and reads
 * getMemberType() and getCondition(), which are overridden here, so member lookups use the
 * underlying group's condition and type. Serialization writes just the two ids, and the group is
 * resolved again through the registry on the receiving side.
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

public class AnDynamicGroupProxy extends AnDynamicGroupImpl implements Externalizable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Only the parent's id is kept, and getParent resolves it through the registry on each call.
     */
    private Integer parentID;

    /**
     * Needed for deserialization
     */
    public AnDynamicGroupProxy ()
    {

        // readExternal overwrites the id -1. The null name and condition are never read back,
        // because the getters delegate to the underlying group.
        super (-1, null, null);
        // The registry is attached here rather than in readExternal, so a deserialized proxy
        // already has it.
        setGroups(App.getGroups());
    }

    public AnDynamicGroupProxy (Integer id, Integer parentId, Groups groups)
    {
        // The local name and condition stay null, since reads go through getUnderlyingGroup.
        super (id, null, null);
        parentID = parentId;
        setGroups(groups);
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
    public String getCondition ()
    {
        AnDynamicGroup group = getUnderlyingGroup();
        return (group != null) ? group.getCondition() : null;
    }

    @Override
    public void setCondition (String cond)
    {
        AnDynamicGroup group = getUnderlyingGroup();
        if (group != null)
        {
            group.setCondition (cond);;
        }
    }

    @Override
    public ObjectType getMemberType ()
    {
        AnGroup group = getUnderlyingGroup();
        return (group != null) ? group.getMemberType() : null;
    }

    @Override
    public String getName ()
    {
        AnGroup group = getUnderlyingGroup();
        return (group != null) ? group.getName() : null;
    }

    @Override
    public AnObject getParent ()
    {
        // The parent is looked up by id each time, so the result follows the registry's current
        // state.
        return (AnObject) getGroups().getGroup (parentID);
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
        // IllegalArgumentException. Only the parent id is stored; the underlying group is left
        // unchanged.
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

    @Override
    public String getCreatorName ()
    {
        AnDynamicGroup group = getUnderlyingGroup();
        return (group != null) ? group.getCreatorName() : null;
    }

    @Override
    public void setCreatorName (String userId)
    {
        AnDynamicGroup group = getUnderlyingGroup();
        if (group != null)
        {
            group.setCreatorName (userId);;
        }
    }
    
    public AnDynamicGroup getUnderlyingGroup ()
    {
        // The lookup is repeated on every call, so the proxy follows later changes to the
        // registered group. It returns null once the registry no longer has that id.
        return getGroups().getDynamicGroup (getId());
    }
    
    @Override
    public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Reads the two ints in the same order writeExternal writes them: the id first, then the
        // parent id.
        setId(in.readInt());
        parentID = in.readInt();
    }
    
    @Override
    public void writeExternal (ObjectOutput out) throws IOException
    {
        out.writeInt (getId());
        out.writeInt (parentID);
    }
}
