/*
 * Declares the table-join function: its allowed input shapes, its property definitions with their
 * defaults and select options, and a factory for TableJoinFunction instances. Each accepted
 * combination of one or two inputs produces TableData.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Join table data together on the key columns.
 */
public class TableJoinFunctionDef extends SimpleFunctionDef
{
	public TableJoinFunctionDef()
	{
		this("TableJoin");
	}

	public TableJoinFunctionDef(String name)
	{
		super(name);
		this.name = name;

		// Single-input forms accept either a table or category data; two-input forms below cover
		// all four pairings of the two types.
		transformations.add(new FunctionTransformation(new Class[]
		{
				TableData.class
		}, TableData.class));
		transformations.add(new FunctionTransformation(new Class[]
		{
				CategoryData.class
		}, TableData.class));
		transformations.add(new FunctionTransformation(new Class[]
		{
				TableData.class, TableData.class
		}, TableData.class));
		transformations.add(new FunctionTransformation(new Class[]
		{
				TableData.class, CategoryData.class
		}, TableData.class));
		transformations.add(new FunctionTransformation(new Class[]
		{
				CategoryData.class, TableData.class
		}, TableData.class));
		transformations.add(new FunctionTransformation(new Class[]
		{
				CategoryData.class, CategoryData.class
		}, TableData.class));

		propDefs.add(new PropertyDef("columns", PropertyDef.PLAIN_TEXT, false, false));
		// The join type is chosen from three options and defaults to inner.
		PropertyDef pd = new PropertyDef("join-type", PropertyDef.SELECT, false, false, "inner");
		pd.setOptions(new String[] {"inner", "outer-left", "full-outer"});
		propDefs.add(pd);
		// The condition defaults to the text "true".
		propDefs.add(new PropertyDef("condition", PropertyDef.PLAIN_TEXT, false, true, "true"));
		propDefs.add(new PropertyDef("ignore-padding", PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
		pd = new PropertyDef("string-case", PropertyDef.SELECT, false, false, "unchanged");
		pd.setOptions(new String[] {"unchanged", "lower-case"});
		propDefs.add(pd);
		// Date comparison granularity is one of the listed units, from millisecond to year, and
		// defaults to second.
		pd = new PropertyDef("date-compare", PropertyDef.SELECT, false, false, "second");
		pd.setOptions(new String[] {"millisecond", "second", "minute", "hour", "day", "month", "year"});
		propDefs.add(pd);
	}

	/**
	 * Creates an instance of a TableJoin function
	 */
	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		// Each instance is bound to this definition together with its inputs and properties.
		return new TableJoinFunction(inputs, props, this);
	}
}
