/*
 * Describes the controller function to the function framework and creates instances of it. Its
 * name defaults to StoreUIDataController. It registers transformations for eight data types, each
 * mapping an input type to the same output type. It declares run_id, work_id and delay as integer
 * properties, using the constants the function reads from its evaluation context.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class DasStoreUIDataControllerFunctionDef extends SimpleFunctionDef {

  public DasStoreUIDataControllerFunctionDef() {
    this("StoreUIDataController");
  }

  public DasStoreUIDataControllerFunctionDef(String name) {
    super(name);
    // Each entry maps one input type to itself, although the function's evaluation returns a
    // TableData of messages whatever its input is.
    transformations.add(new FunctionTransformation(new Class[]{TableData.class}, TableData.class));
    transformations.add(new FunctionTransformation(new Class[]{CategoryData.class}, CategoryData.class));
    transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, SeriesArray.class));
    transformations.add(new FunctionTransformation(new Class[]{MultiSeriesArray.class}, MultiSeriesArray.class));
    transformations.add(new FunctionTransformation(new Class[]{Series.class}, Series.class));
    transformations.add(new FunctionTransformation(new Class[]{PropertyData.class}, PropertyData.class));
    transformations.add(new FunctionTransformation(new Class[]{Html.class}, Html.class));
    transformations.add(new FunctionTransformation(new Class[]{Array.class}, Array.class));
    // All three properties are declared with the same INTEGER type and the same two boolean flags.
    propDefs.add(new PropertyDef(DasStoreUIDataControllerFunction.RUN_ID,
                                 PropertyDef.INTEGER,
                                 true,
                                 true));
    propDefs.add(new PropertyDef(DasStoreUIDataControllerFunction.WORK_ID,
                                 PropertyDef.INTEGER,
                                 true,
                                 true));
    propDefs.add(new PropertyDef(DasStoreUIDataControllerFunction.DELAY,
                                 PropertyDef.INTEGER,
                                 true,
                                 true));
  }

  /**
   * Every call makes a new function instance bound to this definition, so the per-run fields held
   * by one instance are not seen by another.
   */
  @Override
  public Function createInstance(List<Function> inputs,
                                 Map<String, PropertyDef> props) {
    return new DasStoreUIDataControllerFunction(inputs, props, this);
  }
}
