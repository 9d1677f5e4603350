/*
 * Declares the interval filter with three type-preserving transformations, for Series, SeriesArray
 * and MultiSeriesArray, plus its three properties; createInstance builds an IntervalFilterFunction
 * on this definition.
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

public class IntervalFilterFunctionDef extends SimpleFunctionDef{

	public IntervalFilterFunctionDef() {
		this("IntervalFilter");
	}

	public IntervalFilterFunctionDef(String name) {
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation(new Class[] { Series.class }, Series.class)); 
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, SeriesArray.class)); 
		transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, MultiSeriesArray.class)); 

		// location is a choice of "first" or "last" and defaults to "first"; processSeries treats
		// any value other than "first" as "last".
		PropertyDef pd = new PropertyDef(IntervalFilterFunction.LOCATION, PropertyDef.SELECT, false, false, "first");
		pd.setOptions(IntervalFilterFunction.LOC_ALL);
		propDefs.add(pd);
		propDefs.add(new PropertyDef(IntervalFilterFunction.INCLUDE, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
		// Together with the defaults for location and include, a count of 1 means only the first
		// point is kept.
		propDefs.add(new PropertyDef(IntervalFilterFunction.COUNT, PropertyDef.INTEGER, true, false, Integer.valueOf(1)));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new IntervalFilterFunction(inputs, props, this);
	}

}
