/*
 * Registers the percentile filter for Series, SeriesArray and MultiSeriesArray inputs, each
 * producing the same kind of output. It declares the percentile (default "95") and the include
 * direction, and createInstance builds a PercentileFilterFunction from them.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PercentileFilterFunctionDef extends SimpleFunctionDef {

	public PercentileFilterFunctionDef() {
		this("PercentileFilter");
	}
	
	public PercentileFilterFunctionDef(String name) {
		super(name);
		this.name = name;
		this.transformations.add(new FunctionTransformation(new Class[]{Series.class}, Series.class));
		this.transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, SeriesArray.class));
		this.transformations.add(new FunctionTransformation(new Class[]{MultiSeriesArray.class}, MultiSeriesArray.class));
		// The percentile is kept as a string because PercentileFilterFunction expands it as a
		// template before parsing it.
		this.propDefs.add(new PropertyDef(PercentileFilterFunction.PERCENTILE, PropertyDef.STRING, true, true, "95"));
		PropertyDef includeProp = new PropertyDef(PercentileFilterFunction.INCLUDE, PropertyDef.SELECT, true, false, PercentileFilterFunction.INCLUDE_BELOW);
		// The allowed options come from PercentileFilterFunction.INCLUDE_TYPES, so the strings
		// match what processData compares against. The default is "below".
		includeProp.setOptions(new HashSet<String>( Arrays.asList( PercentileFilterFunction.INCLUDE_TYPES)));
		this.propDefs.add(includeProp);
    }

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new PercentileFilterFunction(inputs, props, this);
	}


}
