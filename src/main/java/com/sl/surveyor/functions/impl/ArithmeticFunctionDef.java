/*
 * Declares the arithmetic-expression function: the constructor registers each accepted combination
 * of input data types with the output type it yields, along with the properties the function
 * reads. createInstance then builds an ArithmeticFunction from given inputs and property values,
 * bound to this definition. One- and two-input shapes are covered for series, series arrays,
 * multi-series arrays, category data, category arrays and plain arrays.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ArithmeticFunctionDef extends SimpleFunctionDef {

  public ArithmeticFunctionDef() {
    this("ArithmeticFunction");
  }
  
  public ArithmeticFunctionDef(String name) {
    super(name);
    // The name is stored in the name field here as well as being handed to the superclass
    // constructor.
    this.name = name;
    
    // Series Transformations
    transformations.add(new FunctionTransformation(new Class[] { Series.class }, Series.class));
    
    // Series Transformations
    transformations.add(new FunctionTransformation(new Class[] { Series.class, Series.class }, Series.class));
    
    // Category Data Transformation
    transformations.add(new FunctionTransformation(new Class[] { CategoryData.class }, CategoryData.class));
    
    // Series Array transformations 
    transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, SeriesArray.class));
    // Two series arrays combine into one series array, matching the two-series case above.
    transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class, SeriesArray.class }, SeriesArray.class));
    
    // Multi-Series Array transformations
    transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, MultiSeriesArray.class));
    
    // Category Array 
    transformations.add(new FunctionTransformation(new Class[] { CategoryArray.class }, CategoryArray.class));
    
    // Mixed Series - Series Array
    transformations.add(new FunctionTransformation(new Class[] { Series.class, SeriesArray.class }, SeriesArray.class));
    // Each transformation lists its input classes in position order, so the Series/SeriesArray
    // pair is registered once for each order.
    transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class, Series.class }, SeriesArray.class));
    
    // CategoryData
    transformations.add(new FunctionTransformation(new Class[] { CategoryData.class, CategoryData.class }, CategoryData.class));
    
    // MultiSeriesArray
    transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class, MultiSeriesArray.class }, MultiSeriesArray.class));
    
    // Array - single series arrays
    transformations.add(new FunctionTransformation(new Class[] { Array.class, Array.class }, Array.class));
    
    // properties
    propDefs.add(new PropertyDef("expression", PropertyDef.PLAIN_TEXT, true, true));
    // change-name is a boolean with an explicit FALSE default, while expression above has no
    // default value.
    propDefs.add(new PropertyDef("change-name", PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
    // missing-value is a double property declared without any default value.
    propDefs.add(new PropertyDef("missing-value", PropertyDef.DOUBLE, false, false));
  }
  
  public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
    // Passing this gives the new instance a reference back to the definition that created it.
    return new ArithmeticFunction(inputs, props, this);
  }
}
