/*
 * Defines the store-data function: Series, SeriesArray, TableData and TableArray inputs each map
 * to an Html report, and six string properties are registered. createInstance passes the inputs
 * and property values to a new StoreDataFunction bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * This class defines the function for storing incoming data. 
 */
public class StoreDataFunctionDef extends SimpleFunctionDef
{
  public StoreDataFunctionDef()
  {
    this("StoreDataFunction");
  }
  
  public StoreDataFunctionDef(String name)
  {
    super(name);
    transformations.add(new FunctionTransformation(new Class[]{Series.class}, Html.class));
    transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, Html.class));
    transformations.add(new FunctionTransformation(new Class[]{TableData.class}, Html.class));
    transformations.add(new FunctionTransformation(new Class[]{TableArray.class}, Html.class));
    // This is the only property created with true as its third argument; it is applied only to
    // Series and SeriesArray input, replacing the metric when it is non-empty.
    propDefs.add(new PropertyDef(StoreDataFunction.METRIC_PATH, PropertyDef.STRING, true, false, null, 1));
    propDefs.add(new PropertyDef(StoreDataFunction.TABLE_NAME, PropertyDef.STRING, false, false, null, 2));
    // This is rejected for Series or SeriesArray input; when it is absent, storage errors name the
    // application's default datasource.
    propDefs.add(new PropertyDef(StoreDataFunction.DATASOURCE_NAME, PropertyDef.STRING, false, false, null, 3));
    propDefs.add(new PropertyDef(StoreDataFunction.OBJECT_TYPE, PropertyDef.STRING, false, false, null, 4));
    // This is read only when object-type is set, and it must name a String column.
    propDefs.add(new PropertyDef(StoreDataFunction.OBJECT_COLUMN, PropertyDef.STRING, false, false, null, 5));
    propDefs.add(new PropertyDef(StoreDataFunction.TIME_COLUMN, PropertyDef.STRING, false, false, null, 6));
  }

  public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
  {
    return new StoreDataFunction(inputs, props, this);
  }
}
