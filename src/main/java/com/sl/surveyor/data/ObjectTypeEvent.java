/*
 * Carries one change to an object type as an event: the kind of change, the affected type and, for
 * renames, the name it had before. Rename events come from getRenameEvent, which sets oldName
 * after construction. The is* checks and toString all read the stored UpdateType.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.event.Event;

public class ObjectTypeEvent extends Event<Object> {
    
    public enum UpdateType {
        DELETE, CREATE, UPDATED, RENAME, IMPORT
    }
    
    private final ObjectType type;
    private final UpdateType updateType;
    /** Only set in rename events */
    protected String oldName = null;
    
    public ObjectTypeEvent(UpdateType type, Object source, ObjectType ot) {
        super(source);
        this.updateType = type;
        this.type = ot;
    }
    
    public static ObjectTypeEvent getRenameEvent(ObjectType type, Object source, String oldName) {
        // Built with the ordinary constructor, so oldName is filled in only here; events made any
        // other way report null from getOldName.
        ObjectTypeEvent ret = new ObjectTypeEvent(UpdateType.RENAME, source, type);
        ret.oldName = oldName;        
        return ret;
    }
    
    public ObjectType getObjectType() {
        return type;
    }
    public UpdateType getType() {
        return updateType;
    }    
    public boolean isDelete() {
        return updateType == UpdateType.DELETE;
    }
    public boolean isCreate() {
        return updateType == UpdateType.CREATE;
    }
    public boolean isUpdated() {
        return updateType == UpdateType.UPDATED;
    }
    public boolean isRename() {
        return updateType == UpdateType.RENAME;
    }
    public String getOldName() {
        return oldName;
    }
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder(getClass().getSimpleName()).append(": ");
        // An event with a null kind prints "null" and never reads the object type's name.
        if (updateType != null) {
            ret.append(updateType).append(' ').append(type.getName());
            if (updateType == UpdateType.RENAME) {
                ret.append(" from " + oldName);
            }
        } else {
            ret.append("null");
        }
        return ret.toString();
    }
}
