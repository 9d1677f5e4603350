/*
 * Selects part of an object-type: the name property names one level of the type chain, and one of
 * match or filter gives the value for that level. Instances come from SelectorFunctionDef or from
 * the preset constructor. getType and getValue read whichever of the two holds a value, and
 * validateProperties checks name against the object-type of the first function in the ancestry.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectorFunction extends SimpleFunction {
    //name of the object-type part
    public static final String NAME = "name";

    public static final String MATCH = "match";

    public static final String FILTER = "filter";

    /**
     * @param inputs the inputs
     * @param props  must not be null
     * @param fd must not be null
     */
    public SelectorFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef fd) {
        super(inputs, props, fd);
    }

    /**
     * Constructs an instance from a predefined pair of values
     * @param typePart part of an object-type
     * @param selType what to set
     * @param value the value for said type
     */
    public SelectorFunction(String typePart, SelectorType selType, String value) {
        // Builds its own empty inputs, properties and definition, then adds preset properties.
        // selType lowercased gives "filter" or "match", the same names as the FILTER and MATCH
        // constants, so getType finds it.
        this(new ArrayList<Function>(), new HashMap<String, PropertyDef>(), new SelectorFunctionDef());
        PropertyDef nameProp = new PropertyDef(NAME, PropertyDef.STRING);
        nameProp.moveToMode(PropertyMode.PRESET, typePart);
        props.put(NAME, nameProp);
        PropertyDef pd = new PropertyDef(selType.toString().toLowerCase(), PropertyDef.STRING);
        pd.moveToMode(PropertyMode.PRESET, value);
        props.put(pd.getName(), pd);
    }

    @Override
    public String getName() {
        return "selector";
    }

    public enum SelectorType {
        FILTER,
        MATCH
    }

    public SelectorType getType() {
        // Match wins when both hold a value; if neither does, the result is null.
        if (getPropertyValue(MATCH) != null) {
            return SelectorType.MATCH;
        } else if (getPropertyValue(FILTER) != null) {
            return SelectorType.FILTER;
        } else {
            return null;
        }
    }

    public String getValue() {
        SelectorType type = getType();
        if (type == null) {
            return null;
        }
        // The lowercased enum name is the property name, e.g. MATCH reads the "match" property.
        return (String)getPropertyValue(type.toString().toLowerCase());
    }

    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        //ensure property is set to all legal values
        super.validateProperties(results, ancestry);


        String nameVal = (String)getPropertyValue(NAME);

        if (nameVal == null) {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "The 'name' property must be set to a part of an object-type", this, props.get(NAME)));
        } else {
            nameVal = nameVal.trim();
            //if it's set, it must be a valid value in the object-type chain
            ObjectType type = (ObjectType)ancestry.getFirst().getPropertyValue("object-type");
            if (type != null) {
                boolean match = false;
                // Walks from the leaf type up through its parents and stops before the root, so
                // the root's own name never matches; for a chain root, host, disk, the names host
                // and disk pass.
                for (ObjectType t = type; !t.isRoot() && !match; t = t.getParent()) {
                    if (t.getName().equals(nameVal)) {
                        match = true;
                    }
                }
                if (!match) {
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                            "The 'name' property must match a part of the object-type: " + type.getPath(),
                            this, props.get(NAME)));
                }
            }
        }

        // getType returns FILTER only when filter has a value, so getValue is non-null here.
        if (getType() == SelectorType.FILTER && "$iterator".equals(getValue().trim())) {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                    "Only the 'match' property can be set to $iterator",
                    this, props.get(FILTER)));
        }

        //if both are preset, thats bad, since only one can be set..
        if (props.get(FILTER) != null && props.get(MATCH) != null
                && props.get(FILTER).getMode() == PropertyMode.PRESET && props.get(MATCH).getMode() == PropertyMode.PRESET) {
            // This is checked only when both properties exist and are PRESET; in other modes
            // getType simply prefers match.
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "Only 'filter' or 'match' can be set - not both", this));
        }
    }

    @Override
    public String toString() {
        // Prints e.g. selector[name=host, MATCH=web1]; with neither selector set it prints
        // null=null.
        return "selector[name=" + getPropertyValue(NAME) + ", " + getType() + "=" + getValue() + "]";
    }
}
