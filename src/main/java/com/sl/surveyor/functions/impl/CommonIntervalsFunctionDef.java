/*
 * Describes the CommonIntervals function to the function framework: which input and output type
 * pairs it accepts, which properties it exposes, and how to build a CommonIntervalsFunction from
 * them. The constructor fills the inherited transformations and propDefs lists, and createInstance
 * later hands this definition to each new function.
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

public class CommonIntervalsFunctionDef extends SimpleFunctionDef {

  public CommonIntervalsFunctionDef() {
    this("CommonIntervals");
  }

  public CommonIntervalsFunctionDef(String name) {
    super(name);
    this.name = name;

    // Two inputs of the same kind are needed: either two Series giving a Series, or two
    // SeriesArray giving a SeriesArray; mixed pairs are not registered.
    transformations.add(new FunctionTransformation(new Class[] { Series.class, Series.class },
                                                   Series.class));
    transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class, SeriesArray.class },
                                                   SeriesArray.class));

    PropertyDef pd = new PropertyDef("type", PropertyDef.SELECT, false, false, "and");
    pd.setOptions(CommonIntervalsFunction.TYPE_ALL);
    propDefs.add(pd);
    propDefs.add(new PropertyDef("group-by", PropertyDef.SELECT, false, false));
    propDefs.add(new PropertyDef("values", PropertyDef.BOOLEAN, false, false, Boolean.FALSE));

    PropertyDef objs = new PropertyDef("object-type", PropertyDef.TOP_LEVEL_TYPE, false, false);
    propDefs.add(objs);
    // Ties group-by to object-type as its dependent; objs is already in propDefs, but it is the
    // same object, so setting this after add still takes effect.
    objs.setDependents(Arrays.asList(new String[] { "group-by" }));
  }

  @Override
  public Function createInstance(List<Function> inputs, 
                                 Map<String, PropertyDef> props) {
    return new CommonIntervalsFunction(inputs, props, this);
  }
}
