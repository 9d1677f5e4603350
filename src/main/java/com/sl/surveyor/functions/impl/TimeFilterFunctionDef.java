/*
 * Declares time-filter for Series, SeriesArray and MultiSeriesArray inputs, each producing the
 * same kind. It defines a required string range and a boolean include that defaults to true.
 * createInstance builds a TimeFilterFunction bound to these inputs and properties.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.BooleanPropertyDef;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class TimeFilterFunctionDef extends SimpleFunctionDef {

	
	public TimeFilterFunctionDef() {
		this("TimeFilter");
	}
	
	public TimeFilterFunctionDef(String name) {
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation( new Class[] { Series.class }, Series.class ));
		transformations.add(new FunctionTransformation( new Class[] { SeriesArray.class }, SeriesArray.class ));
		transformations.add(new FunctionTransformation( new Class[] { MultiSeriesArray.class }, MultiSeriesArray.class ));
		// range is a string because it holds forms such as 1205-1300 or 15..45, which processData
		// parses itself.
		propDefs.add(new PropertyDef(TimeFilterFunction.RANGE, PropertyDef.STRING, true,true));
		// Because include defaults to true, matching points are kept unless include is turned off.
		propDefs.add(new BooleanPropertyDef(TimeFilterFunction.INCLUDE, true, false, Boolean.TRUE));
	}

	@Override
	public Function createInstance(List<Function> inputs,
			Map<String, PropertyDef> props) {
		return new TimeFilterFunction(inputs, props, this);
	}

}
