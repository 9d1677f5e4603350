/*
 * Registers the constant filter with the function framework. Series, SeriesArray and
 * MultiSeriesArray inputs each map to the same output type, and the range, count and interval-size
 * properties are the ones ConstantFilterFunction reads. createInstance binds each new instance to
 * this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ConstantFilterFunctionDef extends SimpleFunctionDef {

  public ConstantFilterFunctionDef() {
    this("ConstantFilter");
  }

  public ConstantFilterFunctionDef(String name) {
    super(name);

    this.name = name;

    transformations.add(new FunctionTransformation(new Class[] { Series.class }, Series.class));
    
    transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, SeriesArray.class));
    
    transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, MultiSeriesArray.class));
    
    propDefs.add(new PropertyDef(ConstantFilterFunction.RANGE, PropertyDef.DOUBLE, true, true));
    propDefs.add(new PropertyDef(ConstantFilterFunction.COUNT, PropertyDef.INTEGER, true, true));
    // Unlike range and count, interval-size passes false as its fourth argument and a trailing 60,
    // which processSeries would read as 60 minutes.
    propDefs.add(new PropertyDef(ConstantFilterFunction.INTERVAL_SIZE, PropertyDef.INTEGER, true, false, Integer.valueOf(60)));
  }

  @Override
  public Function createInstance(List<Function> inputs, 
                                 Map<String, PropertyDef> props) {
    return new ConstantFilterFunction(inputs, props, this);
  }
}
