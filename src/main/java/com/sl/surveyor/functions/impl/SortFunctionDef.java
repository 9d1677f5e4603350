/*
 * Defines the sort function: it takes one input of CategoryData, Series, SeriesArray or TableData,
 * maps each to the same output type, and adds an "order" string property that SortFunction reads
 * at evaluation.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * This class defines the "Sort" function.
 *
 */
public class SortFunctionDef extends SimpleFunctionDef
{

	/**
	 * Creates a new SortFunctionDef
	 */
	public SortFunctionDef()
	{
		this("SortFormat");
	}
	
	public SortFunctionDef(String name)
	{
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation(new Class[] {CategoryData.class}, CategoryData.class));
		transformations.add(new FunctionTransformation(new Class[] {Series.class}, Series.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {TableData.class}, TableData.class));
		
		// The two true flags set this property apart from the optional base properties, which pass
		// false for both.
		propDefs.add(new PropertyDef("order", PropertyDef.STRING, true, true));
	}
	
	/**
	 * Creates a new SortFunction object.
	 */
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new SortFunction(inputs, props, this);
	}
}
