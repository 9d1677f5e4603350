/*
 * Defines the Prophet forecast function: which input shapes it accepts, its properties and their
 * defaults, and a factory that builds ProphetFunction instances bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.BooleanPropertyDef;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ProphetFunctionDef extends BaseForecastFunctionDef {

  public ProphetFunctionDef()
  {
    // The no-argument form registers the function under the name "Prophet".
    this("Prophet");
  }

  /**
   * Constructor
   *
   * @param name
   */
  public ProphetFunctionDef(String name) {
    super(name);

    this.name = name;

    // All inputs that are Series are processed as single entries (not Collections or Arrays).
    transformations.add( new FunctionTransformation(new Class[] {Series.class},      SeriesArray.class ) );
    // Both a single Series and a SeriesArray map to a SeriesArray result, which matches what
    // ProphetFunction.processData returns.
    transformations.add( new FunctionTransformation(new Class[] {SeriesArray.class}, SeriesArray.class ) );

    // Retrieve the projection days expected
    PropertyDef pd = new PropertyDef(ProphetFunction.PROJECTION, PropertyDef.DOUBLE, true, true, 1.0d);
    propDefs.add(pd);

    // An empty default means the built-in Prophet script runs unless a custom script is given.
    pd = new PropertyDef(ProphetFunction.SCRIPT_TEXT, PropertyDef.PLAIN_TEXT, false, false, "");
    propDefs.add(pd);

    // Retrieve the daily seasonality which is a string TRUE/FALSE/auto or a positive integer
    pd = new PropertyDef(ProphetFunction.DAILY_SEASONALITY, PropertyDef.STRING, true, false, "True");
    propDefs.add(pd);

    // default the display data flag to true
    pd = new BooleanPropertyDef(ProphetFunction.DISPLAY_DATA, true, false, Boolean.TRUE);
    propDefs.add(pd);

    // default projected-value
    pd = new BooleanPropertyDef(ProphetFunction.PROJECTED_VALUE, true, false, Boolean.FALSE);
    propDefs.add(pd);
  }

  @Override
  public Function createInstance(List<Function> inputs, Map<String,PropertyDef> props)
  {
    return new ProphetFunction(inputs, props, this);
  }

}
