/*
 * Declares the get-data function's properties on top of the inherited data-function set and
 * creates GetDataFunction instances that use them.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Allows retrieving of data.
 */
public class GetDataFunctionDef extends SimpleDataFunctionDef
{


    public GetDataFunctionDef()
    {
        this("GetDataFunction");
    }

    public GetDataFunctionDef(String name)
    {
        super(name);

        getProperties().add(new PropertyDef("group", PropertyDef.GROUP, true, false));
        getProperties().add(new PropertyDef("object", PropertyDef.ANOBJECT, true, true));
        getProperties().add(new PropertyDef("metric", PropertyDef.METRIC, true, true));
        propDefs.add(new PropertyDef("condition", PropertyDef.STRING, false, false));

        // object-type must already exist from the superclass. object, metric, group and condition
        // become its dependents, the same four that GetDataFunction retypes or resets for the
        // object type.
        getProperty("object-type").setDependents(Arrays.asList(new String[] {"object", "metric", "group", "condition"}));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        return new GetDataFunction(inputs, props, this);
    }

}
