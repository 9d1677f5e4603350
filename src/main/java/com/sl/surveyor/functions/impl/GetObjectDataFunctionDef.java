/*
 * Defines the GetObjectData function: it makes object-type an object-type property whose
 * dependents are objects and object-metric, adds those two properties and a display template, and
 * creates GetObjectDataFunction instances.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GetObjectDataFunctionDef extends SimpleDataFunctionDef
{
    public GetObjectDataFunctionDef()
    {
        this("GetObjectData");
    }


    public GetObjectDataFunctionDef(String name)
    {
        super(name);

        getProperty("object-type").setType(PropertyDef.OBJECT_TYPE);
        // Listing objects and object-metric as dependents ties both to the selected type;
        // GetObjectDataFunction.propertyChanged resets them when object-type changes.
        getProperty("object-type").setDependents(Arrays.asList(GetObjectDataFunction.OBJECTS, GetObjectDataFunction.OBJECT_METRIC));

        propDefs.add(new PropertyDef(GetObjectDataFunction.OBJECTS, PropertyDef.OBJECTS, true, true));
        propDefs.add(new PropertyDef(GetObjectDataFunction.OBJECT_METRIC, PropertyDef.OBJECT_METRIC, true, true));

        propDefs.add(new PropertyDef(GetObjectDataFunction.DISPLAY_TEMPLATE, PropertyDef.PLAIN_TEXT, false, false));
    }


    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        return new GetObjectDataFunction(inputs, props, this);
    }
}
