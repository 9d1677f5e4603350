/*
 * Defines the function "StartDailyRun" by default. For each of eight data types it declares a
 * transformation whose output type is the same as its input type. It also registers a run_type
 * string property with default "user", which startDailyRun reads to choose between the scheduled
 * same-day check and an unconditional start. createInstance links each new
 * DasStartDailyRunFunction back to this definition, which the function passes to its superclass.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class DasStartDailyRunFunctionDef extends SimpleFunctionDef {
	public DasStartDailyRunFunctionDef() {
		this("StartDailyRun");
	}

	public DasStartDailyRunFunctionDef(String name) {
		super(name);
		transformations.add(new FunctionTransformation(new Class[] { TableData.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { CategoryData.class }, CategoryData.class));
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, MultiSeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] { Series.class }, Series.class));
		transformations.add(new FunctionTransformation(new Class[] { PropertyData.class }, PropertyData.class));
		transformations.add(new FunctionTransformation(new Class[] { Html.class }, Html.class));
		transformations.add(new FunctionTransformation(new Class[] { Array.class }, Array.class));

		propDefs.add(new PropertyDef(DasStartDailyRunFunction.RUN_TYPE, PropertyDef.STRING, true, true, "user"));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new DasStartDailyRunFunction(inputs, props, this);
	}
}
