/*
 * Base definition for forecast functions: it adds the optional select property "type", which
 * defaults to "default", offers PROJECTED_POINT_SIZES as its options, and is read back by
 * BaseForecastFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.PropertyDef;

abstract class BaseForecastFunctionDef extends SimpleFunctionDef {

  BaseForecastFunctionDef(String name) {
    super(name);
    PropertyDef pd = new PropertyDef(BaseForecastFunction.PROJECTED_POINT_SIZE, PropertyDef.SELECT, false, false,
        BaseForecastFunction.PROJECTED_POINT_SIZE_DEFAULT);
    pd.setOptions(BaseForecastFunction.PROJECTED_POINT_SIZES);
    propDefs.add(pd);
  }
}
