/*
 * Registers the DataConversion function. Six transformations map CategoryData, TableData, Series,
 * SeriesArray, MultiSeriesArray and CategoryArray to CategoryData, the same types
 * DataConversionFunction.convert handles. createInstance builds a DataConversionFunction bound to
 * this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class DataConversionFunctionDef extends SimpleFunctionDef {

  public DataConversionFunctionDef () {
    this ("DataConversion");
  }

  public DataConversionFunctionDef (String name) {
    super (name);
    this.name = name;
    // Every supported input type maps to CategoryData, because convert always returns CategoryData
    // or throws.
    transformations.add (new FunctionTransformation (new Class[]{CategoryData.class}, CategoryData.class));
    transformations.add (new FunctionTransformation (new Class[]{TableData.class}, CategoryData.class));
    transformations.add (new FunctionTransformation (new Class[]{Series.class}, CategoryData.class));
    transformations.add (new FunctionTransformation (new Class[]{SeriesArray.class}, CategoryData.class));
    transformations.add (new FunctionTransformation (new Class[]{MultiSeriesArray.class}, CategoryData.class));
    transformations.add (new FunctionTransformation (new Class[]{CategoryArray.class}, CategoryData.class));
  }

  /**
   * Inputs and properties are passed through unchanged; this definition declares no properties of
   * its own.
   */
  public Function createInstance (List<Function> inputs, Map<String, PropertyDef> props) {
    return new DataConversionFunction (inputs, props, this);
  }
}
