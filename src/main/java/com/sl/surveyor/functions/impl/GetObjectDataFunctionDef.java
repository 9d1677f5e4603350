package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Definition of get-object-data. Both objects and object-metric depend on object-type, so they are
 * refreshed when the type changes.
 */
public class GetObjectDataFunctionDef extends SimpleDataFunctionDef
{
    public GetObjectDataFunctionDef()
    {
        this("GetObjectData");
    }


    public GetObjectDataFunctionDef(String name)
    {
        super(name);

        getProperty("object-type").setType(22);
        getProperty("object-type").setDependents(Arrays.asList(GetObjectDataFunction.OBJECTS, GetObjectDataFunction.OBJECT_METRIC));

        propDefs.add(new PropertyDef(GetObjectDataFunction.OBJECTS, 24, true, true));
        propDefs.add(new PropertyDef(GetObjectDataFunction.OBJECT_METRIC, 26, true, true));

        propDefs.add(new PropertyDef(GetObjectDataFunction.DISPLAY_TEMPLATE, 9, false, false));
    }


    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        return new GetObjectDataFunction(inputs, props, this);
    }
}
