/*
 * Registers the condition filter with the function framework. It takes one TableData, CategoryData
 * or SeriesArray input and yields the same type, exposes the single string property condition, and
 * builds ConditionalFilterFunction instances bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ConditionalFilterFunctionDef extends SimpleFunctionDef {

  public ConditionalFilterFunctionDef() {
    this("ConditionFilterFunction");
  }

  public ConditionalFilterFunctionDef(String name) {
    super(name);
    this.name = name;

    transformations.add(new FunctionTransformation(new Class[] {TableData.class}, TableData.class));
    transformations.add(new FunctionTransformation(new Class[] {CategoryData.class}, CategoryData.class));
    transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class}, SeriesArray.class));
    
    // Uses the CONDITION key from ConditionalFilterFunction, so the declared property name and the
    // one read in evaluateEx stay the same.
    propDefs.add(new PropertyDef(ConditionalFilterFunction.CONDITION, PropertyDef.STRING, true, true));
  }

  @Override
  public Function createInstance(List<Function> inputs, 
                                 Map<String, PropertyDef> props) {
    return new ConditionalFilterFunction(inputs, props, this);
  }
}
