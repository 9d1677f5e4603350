/*
 * Defines the range-filter function: the constructor registers transformations from Series,
 * SeriesArray and MultiSeriesArray to the same type, along with the range, type and include
 * properties. createInstance builds a RangeFilterFunction that reads those properties by the same
 * constant keys.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.SingleOptionPropertyDef;
import com.sl.util.Utils;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a function definition for the RangeFilterFunction.
 */
public class RangeFilterFunctionDef extends SimpleFunctionDef {
	public RangeFilterFunctionDef() {
		this("RangeFilter");
	}
	
	public RangeFilterFunctionDef(String name) {
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation(
				new Class[] {Series.class}, // Returns the filtered Series
				Series.class));
		transformations.add(new FunctionTransformation(
				new Class[] {SeriesArray.class}, // Returns the filtered SeriesArray
				SeriesArray.class));
		transformations.add(new FunctionTransformation(
				new Class[] {MultiSeriesArray.class},
				MultiSeriesArray.class));
		PropertyDef pd = new PropertyDef(RangeFilterFunction.RANGE, PropertyDef.STRING,
			true, true);
		propDefs.add(pd);
		
		// Options are the Type constant names, with VALUES as the default. RangeFilterFunction
		// upper-cases the chosen name before looking it up, so these names always resolve.
		Set<String> options = Utils.enumToNames(
				EnumSet.allOf(RangeFilterFunction.Type.class));
		propDefs.add(new SingleOptionPropertyDef(RangeFilterFunction.TYPE, false, true,
				RangeFilterFunction.Type.VALUES.name(), options));
		// include defaults to true, so unless it is changed, the points inside the range are kept.
		propDefs.add(new PropertyDef(RangeFilterFunction.INCLUDE, PropertyDef.BOOLEAN,
			false, false, Boolean.TRUE));
	}
	
	public Function createInstance(List<Function> inputs,
			Map<String, PropertyDef> props) {
		return new RangeFilterFunction(inputs, props, this);
	}
}
