/*
 * Describes a property whose value is an AnObject under the ANOBJECT type code, restricted to an
 * ObjectType kept on the base class. The type default is the first top-level object of that type
 * in the application data.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;

import java.util.Collection;

public class ObjectPropertyDef extends PropertyDef {

    private ObjectPropertyDef(ObjectPropertyDef p) {
        super(p);
        // The object type is set again from the source after super(p), so the copy keeps the same
        // type filter.
        setObjectType(p.getObjectType());
    }

    public ObjectPropertyDef(String name, boolean promptable, boolean required, AnObject defValue, ObjectType type) {
        super(name, ANOBJECT, promptable, required, defValue);
        setObjectType(type);
    }

    public ObjectPropertyDef(String name, boolean promptable, boolean required, ObjectType ot) {
        this(name, promptable, required, null, ot);
    }

    public ObjectPropertyDef(String name) {
        // The name-only form uses ObjectType.UNKNOWN as the object type.
        this(name, true, false, ObjectType.UNKNOWN);
    }

    @Override
    public PropertyDef copy() {
        return new ObjectPropertyDef(this);
    }

    @Override
    protected Class<AnObject> getValueType() {
        return AnObject.class;
    }

    @Override
    public AnObject getTypeDefault() {
        AnObject ret = null;
        Collection<AnObject> all = App.getData().getTopLevelObjects(getObjectType());
        // Returns null when the lookup yields null or an empty collection; otherwise returns the
        // first element in the collection's iteration order.
        if (all != null && !all.isEmpty()) {
            ret = all.iterator().next();
        }
        return ret;
    }


}
