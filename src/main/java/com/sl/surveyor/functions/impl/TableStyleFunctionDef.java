/*
 * Describes the table-style function to the framework: the input and result type pairs it accepts,
 * its four optional style properties, and the factory that builds a TableStyleFunction bound to
 * this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Definition of the table-style function, which adds style scripts to its input data.
 */
public class TableStyleFunctionDef extends SimpleFunctionDef
{
	public TableStyleFunctionDef()
	{
		this("TableStyleFunctionDef");
	}

	public TableStyleFunctionDef(String name)
	{
		super(name);

		// Each transformation takes one Data input and lists a different result type, because the
		// function returns its input object with only style scripts added, so the result keeps the
		// input's type.
		transformations.add(new FunctionTransformation(new Class[] { Data.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { Data.class }, Series.class));
		transformations.add(new FunctionTransformation(new Class[] { Data.class }, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] { Data.class }, MultiSeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] { Data.class }, CategoryData.class));

		// These style properties are created without default text, unlike the table-layout
		// scripts, so a new instance adds no script until a value is entered.
		propDefs.add(new PropertyDef(TableStyleFunction.ROW_STYLE, PropertyDef.PLAIN_TEXT, false, false));
		propDefs.add(new PropertyDef(TableStyleFunction.HEADER_STYLE, PropertyDef.PLAIN_TEXT, false, false));
		propDefs.add(new PropertyDef(TableStyleFunction.CELL_STYLE, PropertyDef.PLAIN_TEXT, false, false));
		propDefs.add(new PropertyDef(TableStyleFunction.TABLE_STYLE, PropertyDef.PLAIN_TEXT, false, false));		
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new TableStyleFunction(inputs, props, this);
	}
}
