/*
 * Defines the rate function: it maps Series, SeriesArray and MultiSeriesArray each to the same
 * type, and declares the change and allow-reset properties that RateFunction reads. createInstance
 * creates one RateFunction per call.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class RateFunctionDef extends SimpleFunctionDef {
	public RateFunctionDef() {
		this("Rate");
	}
	
	public RateFunctionDef(String name) {
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation(
				new Class[] {Series.class},
				Series.class));
		transformations.add(new FunctionTransformation(
				new Class[] {SeriesArray.class},
				SeriesArray.class));
		transformations.add(new FunctionTransformation(
				new Class[] {MultiSeriesArray.class},
				MultiSeriesArray.class));
		// change is a select limited to CHANGE_LIST and defaults to delta. RateFunction
		// lower-cases the value before matching it against that same list.
		PropertyDef pd = new PropertyDef(RateFunction.CHANGE, PropertyDef.SELECT,
				false, false, RateFunction.CHANGE_DELTA);
		pd.setOptions(RateFunction.CHANGE_LIST);
		propDefs.add(pd);
		// allow-reset defaults to false, so by default a drop between points is treated as a
		// restart from zero rather than a negative change.
		propDefs.add(new PropertyDef(RateFunction.ALLOW_RESET, PropertyDef.BOOLEAN,
				false, false, Boolean.FALSE));
	}
	
	public Function createInstance(List<Function> inputs,
			Map<String, PropertyDef> props) {
		return new RateFunction(inputs, props, this);
	}
}
