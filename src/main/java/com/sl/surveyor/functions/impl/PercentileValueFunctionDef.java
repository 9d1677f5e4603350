/*
 * Registers the percentile value function. It maps a Series or a SeriesArray to CategoryData,
 * takes one string property "value" holding the percentile, and createInstance builds a
 * PercentileValueFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class PercentileValueFunctionDef extends SimpleFunctionDef {

	public PercentileValueFunctionDef() {
		this("PercentileValue");
	}
	
	public PercentileValueFunctionDef(String name) {
		super(name);
		this.name = name;
		this.transformations.add(new FunctionTransformation(new Class[]{Series.class}, CategoryData.class));
		this.transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, CategoryData.class));
        // The value is a string, and PercentileValueFunction parses it as an integer.
        this.propDefs.add(new PropertyDef("value", PropertyDef.STRING, true, true));
    }

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new PercentileValueFunction(inputs, props, this);
	}


}
