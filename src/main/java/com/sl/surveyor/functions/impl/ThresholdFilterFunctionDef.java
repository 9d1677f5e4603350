/*
 * Declares the threshold filter. It accepts series, series arrays, multi-series arrays, category
 * data and category arrays, and each produces the same kind. It also defines the properties the
 * function reads: include (above or below), limit, consecutive, and allow-empty, which defaults to
 * true. createInstance builds a ThresholdFilterFunction bound to these inputs and properties.
 */
package com.sl.surveyor.functions.impl;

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

public class ThresholdFilterFunctionDef extends SimpleFunctionDef {
	
	
	public ThresholdFilterFunctionDef() {
		this("ThresholdFilter");
	}
	
	public ThresholdFilterFunctionDef(String name) {
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation( new Class[] { Series.class }, Series.class ));
		transformations.add(new FunctionTransformation( new Class[] { SeriesArray.class }, SeriesArray.class ));
		transformations.add(new FunctionTransformation( new Class[] { MultiSeriesArray.class }, MultiSeriesArray.class ));
		transformations.add(new FunctionTransformation( new Class[] { CategoryData.class }, CategoryData.class ));
		transformations.add(new FunctionTransformation( new Class[] { CategoryArray.class }, CategoryArray.class ));
		// "below" is the include value processData falls back to when the context supplies none.
		PropertyDef pd = new PropertyDef(ThresholdFilterFunction.INCLUDE, PropertyDef.SELECT, true,false, "below");
		pd.setOptions(ThresholdFilterFunction.INCLUDE_TYPES);
		propDefs.add(pd);
		
		 // The limit is a string, not a number, because processData expands it as a template and
		 // processSeries also accepts forms such as "+2S".
		 pd = new PropertyDef(ThresholdFilterFunction.LIMIT, PropertyDef.STRING, true,true);
		propDefs.add(pd);
		
		// consecutive sets the minimum run length of adjacent points that processSeries keeps;
		// values of 1 or less disable the run check.
		pd = new PropertyDef(ThresholdFilterFunction.CONSECUTIVE, PropertyDef.INTEGER, true,false);
		propDefs.add(pd);

		pd = new PropertyDef("allow-empty", PropertyDef.BOOLEAN, false,false, Boolean.TRUE);
		propDefs.add(pd);
		
	}

	@Override
	public Function createInstance(List<Function> inputs,
			Map<String, PropertyDef> props) {
		return new ThresholdFilterFunction(inputs, props, this);
	}

}
