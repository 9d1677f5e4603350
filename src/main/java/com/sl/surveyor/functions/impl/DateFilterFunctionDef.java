/*
 * Declares the date filter: it maps Series, SeriesArray and MultiSeriesArray inputs to outputs of
 * the same type, defines the days, hours, dates, include, format, inclusive and allow-empty
 * properties with their defaults, and creates DateFilterFunction instances over them.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Filter values on selected hours and days.
 * 
 * Accepts series, series array or multi-series array input
 */
public class DateFilterFunctionDef extends SimpleFunctionDef {

	public DateFilterFunctionDef() {
		this("DateFilter");
	}

	public DateFilterFunctionDef(String name) {
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation(new Class[] { Series.class }, Series.class));
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, MultiSeriesArray.class));
		// Days starts as a raw string with the friendly names attached as options;
		// DateFilterFunction changes its type and value to match the format.
		PropertyDef pd = new PropertyDef(DateFilterFunction.DAYS, PropertyDef.STRING, true, true,
				DateFilterFunction.DAYS_RAW_DEFAULT);
		pd.setOptions(DateFilterFunction.DAYS_SET);
		propDefs.add(pd);
		pd = new PropertyDef(DateFilterFunction.HOURS, PropertyDef.STRING, true, false,
				DateFilterFunction.HOURS_RAW_DEFAULT);
		propDefs.add(pd);
		propDefs.add(new PropertyDef(DateFilterFunction.DATES, PropertyDef.STRING, true, false));
		propDefs.add(new PropertyDef(DateFilterFunction.INCLUDE, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
		pd = new PropertyDef(DateFilterFunction.FORMAT, PropertyDef.SELECT, false, true,
				DateFilterFunction.FORMAT_SIMPLE);
		// TreeSet sorts the options, listing raw before simple.
		pd.setOptions(new TreeSet<String>(Arrays.asList(DateFilterFunction.FORMAT_ALL)));
		// Marking hours and days as dependents of format links them to it, since
		// DateFilterFunction rewrites both when the format switches.
		pd.getDependents().add(DateFilterFunction.HOURS);
		pd.getDependents().add(DateFilterFunction.DAYS);
		propDefs.add(pd);
		propDefs.add(new PropertyDef(DateFilterFunction.INCLUSIVE, PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
		propDefs.add(new PropertyDef(DateFilterFunction.ALLOW_EMPTY, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
	}

	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new DateFilterFunction(inputs, props, this);
	}
}
