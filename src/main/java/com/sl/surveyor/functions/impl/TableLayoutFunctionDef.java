package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class TableLayoutFunctionDef extends SimpleFunctionDef
{
	public TableLayoutFunctionDef()
	{
		this("TableLayout");
	}

	public TableLayoutFunctionDef(String name)
	{
		super(name);

		this.name = name;
		// One, two or three Data inputs are accepted, and evaluateEx binds them as a, b and c.
		transformations.add(new FunctionTransformation(new Class[] { Data.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { Data.class, Data.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { Data.class, Data.class, Data.class }, TableData.class));

		// Create and add all of the properties.
		propDefs.add(new PropertyDef(TableLayoutFunction.HEADING_SCRIPT, PropertyDef.PLAIN_TEXT, false, true, "['Col 1', 'Col 2']"));
		// The defaults show the contract: the heading-script returns a list of headings, and the
		// content-script adds one list per row to 'rows'.
		propDefs.add(new PropertyDef(TableLayoutFunction.CONTENT_SCRIPT, PropertyDef.PLAIN_TEXT, false, true, "rows.add(['00','01'])"));

		// add a property to allow the expected input type to be set. If the input type does not match
		// the expected input-type then an exception is thrown.
		PropertyDef pd = new PropertyDef(TableLayoutFunction.EXPECTED_INPUT, PropertyDef.SELECT, false, false);
		// Only these three values are recognised by the input-type checks in TableLayoutFunction.
		pd.setOptions(new String[] { TableLayoutFunction.SERIES, TableLayoutFunction.MULTI_SERIES, TableLayoutFunction.MULTI_SERIES_ARRAY });
		propDefs.add(pd);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
	{
		return new TableLayoutFunction(inputs, props, this);
	}
}
