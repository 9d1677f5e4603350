/*
 * Declares the properties, their defaults and the output transformations of the get-instance-data
 * function, and creates GetInstanceDataFunction instances that read those properties when
 * evaluating.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GetInstanceDataFunctionDef extends SimpleDataFunctionDef {

  public GetInstanceDataFunctionDef() {
    this("Get-Instance-Data");
  }

  public GetInstanceDataFunctionDef(String name) {
    super(name);
    this.name = name;

    // A SeriesArray input can come out as a Series when toseries is set, or stay a SeriesArray.
    transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class}, Series.class));
    transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class},
        SeriesArray.class));

    // Registered as multi-select here, but getRuntimeRequirements may switch it to single select
    // or string.
    propDefs
        .add(new PropertyDef(GetInstanceDataFunction.INSTANCE, PropertyDef.MULTISELECT, true,
            true));

    propDefs.add(new PropertyDef(GetInstanceDataFunction.TO_SERIES, PropertyDef.BOOLEAN,
        false, false, Boolean.FALSE));

    propDefs.add(new PropertyDef(GetInstanceDataFunction.INSTANCE_METRIC, PropertyDef.INSTANCE_METRIC,
        true, true));

    propDefs.add(new PropertyDef("condition", PropertyDef.STRING, false,
        false));

    // The object-type property comes from the superclass, and changing it affects the object,
    // instance, instance metric and condition properties.
    getProperty("object-type")
        .setDependents(
            Arrays.asList(new String[] {"object", GetInstanceDataFunction.INSTANCE,
                GetInstanceDataFunction.INSTANCE_METRIC, "condition"}));

    propDefs
        .add(new PropertyDef("object", PropertyDef.ANOBJECT, true, true));

    PropertyDef pd =
        new PropertyDef(GetInstanceDataFunction.FORMAT, PropertyDef.SELECT, false,
            false, GetInstanceDataFunction.FORMAT_SIMPLE);
    pd.setOptions(GetInstanceDataFunction.FORMAT_ALL);
    propDefs.add(pd);
    // Default discovery mode, passed to the data store's child-object lookup.
    propDefs.add(new PropertyDef(GetInstanceDataFunction.DISCOVERY, PropertyDef.STRING, true,
        false, "discover"));

    // No default, so without a value the interval length is not limited.
    propDefs.add(new PropertyDef("maxdays", PropertyDef.INTEGER, false, false));

    propDefs.add(new PropertyDef("allow-empty", PropertyDef.BOOLEAN, false,
        false, Boolean.FALSE));
  }

  @Override
  public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
    return new GetInstanceDataFunction(inputs, props, this);
  }
}
