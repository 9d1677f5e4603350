/*
 * Defines the slope function: it accepts exactly one Series, SeriesArray or MultiSeriesArray
 * input, always produces CategoryData, and adds a boolean "rate" property defaulting to false that
 * SlopeFunction reads to switch to percentage output.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * This class defines the "Slope" function.
 *
 */
public class SlopeFunctionDef extends SimpleFunctionDef
{

	/**
	 * Creates a new SlopeFunctionDef
	 */
	public SlopeFunctionDef()
	{
		this("SlopeFunction");
	}
	
	public SlopeFunctionDef(String name)
	{
		super(name);
		this.name = name;
		// Each accepted list has one class, so validation derives an input count of exactly one.
		transformations.add(new FunctionTransformation(new Class[] {Series.class}, CategoryData.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class}, CategoryData.class));
		transformations.add(new FunctionTransformation(new Class[] {MultiSeriesArray.class}, CategoryData.class));
		
		propDefs.add(new PropertyDef("rate", PropertyDef.BOOLEAN, false, false, false));
	}
	
	/**
	 * Creates a new SlopeFunction object.
	 */
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new SlopeFunction(inputs, props, this);
	}
}
