package com.sl.surveyor.pdr.event;

import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;

public class DSObjectTypeEvent extends ObjectTypeEvent {
    public DSObjectTypeEvent(UpdateType type, Object src, ObjectType obj) {
        super(type, src, obj);
    }

    /**
     * Builds a RENAME event and stores the previous name in the inherited oldName field, which the
     * constructor never sets.
     */
    public static DSObjectTypeEvent getRenameEvent(ObjectType objType, Object src, String oldName) {
        DSObjectTypeEvent ret = new DSObjectTypeEvent(UpdateType.RENAME, src, objType);
        ret.oldName = oldName;
        return ret;
    }


}
