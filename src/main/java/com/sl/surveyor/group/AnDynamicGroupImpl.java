/*
 * A group whose members are not stored but recomputed on every getChildren call. It asks the
 * shared Groups registry for objects of the member type that match the condition string. Adding,
 * removing or clearing children, and changing the exclusion flag, all throw
 * UnsupportedOperationException. The registry reference is transient, so it must be set through
 * setGroups, or restored by readResolve after deserialization, before getChildren is used.
 */
package com.sl.surveyor.group;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

import java.io.ObjectStreamException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnDynamicGroupImpl extends AnGroupImpl implements AnDynamicGroup
{
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(AnDynamicGroupImpl.class);
    
    /**
     * No constructor sets this field, and getChildren dereferences it, so code in this package
     * sets it with setGroups.
     */
    private transient Groups groups;
    private String condition;
    private String creatorName;
    
    /**
     * This package-private form passes no id to the superclass.
     */
    AnDynamicGroupImpl (String name, String cond, ObjectType memberType)
    {
        super (name, memberType);
        condition = cond;
    }
    
    /**
     * Delegates to the two-argument AnGroupImpl constructor, so the member type becomes
     * ObjectType.SYSTEM.
     */
    public AnDynamicGroupImpl (Integer id, String name, String cond)
    {
        super (id, name);
        condition = cond;
    }
    
    public AnDynamicGroupImpl (Integer id, String name, String cond, ObjectType memberType)
    {
        super (id, name, memberType);
        condition = cond;
    }
    
    protected Groups getGroups()
    {
        return groups;
    }
    
    final void setGroups (Groups groups)
    {
        this.groups = groups;
    }

    @Override
    public Set<AnObject> getChildren ()
    {
        // Reads the member type and condition through their getters rather than the fields. A
        // subclass that overrides those getters therefore changes what is queried.
        Set<AnObject> children = groups.getDynamicGroupContents (getMemberType(), getCondition());
        // Only an empty result is logged, and only at trace level.
        if (children.size() == 0 && logger.isTraceEnabled())
        {
            logger.trace ("Group {} with condition {} returned no systems.", getName(), getCondition());
        }
        return children;
    }

    @Override
    public boolean addChild (AnObject child)
    {
        throw new UnsupportedOperationException ("You cannot add a child to dynamic group.");
    }

    @Override
    public boolean removeChild (AnObject child)
    {
        throw new UnsupportedOperationException ("You cannot remove a child from a dynamic group.");
    }

    @Override
    public void clearChildren ()
    {
        throw new UnsupportedOperationException ("You cannot clear the children from a dynamic group.");
    }

    @Override
    public String getCondition ()
    {
        return condition;
    }

    @Override
    public void setCondition (String cond)
    {
        condition = cond;
    }
    
    @Override
    public boolean isExclusion()
    {
        // this is always false
        return false;
    }

    @Override
    public void setExclusion (boolean ex)
    {
        throw new UnsupportedOperationException ("You cannot change the exclusion flag on a dynamic group.");
    }

    @Override
    public String getCreatorName ()
    {
        return creatorName;
    }

    @Override
    public void setCreatorName (String userId)
    {
        creatorName = userId;
    }

    @Override
    public AnObject copy()
    {
        // The copy keeps the same id, name, condition, member type, alias and creator name, and it
        // shares this group's registry reference.
        AnDynamicGroupImpl dynGroup = new AnDynamicGroupImpl (this.getId(), this.getName(), this.getCondition(), this.getMemberType());
        
        dynGroup.setGroups(this.groups);
        dynGroup.setAlias(this.getAlias());
        dynGroup.setCreatorName(this.getCreatorName());
        
        return dynGroup;
    }
    
    @Override
    protected Object readResolve() throws ObjectStreamException
    {
        super.readResolve();
        // A registry that is already set is kept. App.getGroups() is used only when the transient
        // field comes back null.
        if (groups == null)
        {
            groups = App.getGroups();
        }
        
        return this;
    }
}
