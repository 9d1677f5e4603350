/*
 * Defines the calendar function: it takes one Html input and produces Html. It declares a boolean
 * "weekends" property defaulting to true and a time-interval "interval" property, and
 * createInstance builds a CalendarizeFunction bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.BooleanPropertyDef;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class CalendarizeFunctionDef extends SimpleFunctionDef {

  public CalendarizeFunctionDef() {
    this("CalendarizeFunction");
  }
  
  
  public CalendarizeFunctionDef(String name) {
    super(name);
    
    // HTML transformations
    transformations.add(new FunctionTransformation(new Class[] { Html.class }, Html.class));
    
    // With the TRUE default, Saturday and Sunday columns are shown unless weekends is set to
    // false.
    propDefs.add(new BooleanPropertyDef(CalendarizeFunction.WEEKENDS, true, false, Boolean.TRUE));
    propDefs.add(new PropertyDef("interval", PropertyDef.TIME_INTERVAL, true, true, null));
  }
  
  public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
    return new CalendarizeFunction(inputs, props, this);
  }
}
