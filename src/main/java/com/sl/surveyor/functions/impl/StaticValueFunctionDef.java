/*
 * Defines the static value function: it allows no input, or one Series, SeriesArray or TableData
 * input, and adds required value and interval properties that StaticValueFunction reads.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class StaticValueFunctionDef extends SimpleFunctionDef
{
	public StaticValueFunctionDef()
	{
		this("StaticValueFunction");
	}
	
	public StaticValueFunctionDef(String name)
	{
		super(name);
		// The empty list allows zero inputs and the others allow one, so validation derives 0 to 1
		// inputs; the two TableData entries share one input list.
		transformations.add(new FunctionTransformation(new Class[] {}, Series.class));
		transformations.add(new FunctionTransformation(new Class[] {Series.class}, Series.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {TableData.class}, Series.class));
		transformations.add(new FunctionTransformation(new Class[] {TableData.class}, SeriesArray.class));
		
		propDefs.add(new PropertyDef("value", PropertyDef.STRING, true, true));
		propDefs.add(new PropertyDef("interval", PropertyDef.TIME_INTERVAL, true, true));
		propDefs.add(new PropertyDef("metric-name", PropertyDef.STRING, false, false));
	}
	
	
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new StaticValueFunction(inputs, props, this);
	}
}
