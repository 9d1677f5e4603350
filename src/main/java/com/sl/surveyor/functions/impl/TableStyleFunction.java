/*
 * Adds style scripts to the data produced by the first input function and returns that same data
 * object. evaluateEx evaluates the input and passes each of the four style property names to
 * addIfSet. addIfSet reads that property and hands any non-empty script to the matching Data
 * method. Finally, evaluateEx stores a copy of the evaluation context on the data under
 * "_context".
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Returns the input data with the table, row, header and cell style
 * scripts added.
 */
public class TableStyleFunction extends SimpleFunction
{
	private static final Logger logger = Logger.getLogger(TableStyleFunction.class);
	final static String ONE_INPUT = " requires exactly one input";

	public final static String ROW_STYLE = "row-style";
	public final static String HEADER_STYLE = "header-style";
	public final static String CELL_STYLE = "cell-style";
	public final static String TABLE_STYLE = "table-style";

	public TableStyleFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	@Override
	public String getName()
	{
		return "table-style";
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		// Only an empty input list is rejected; when there are several inputs, only the first is
		// evaluated and the rest are ignored.
		if (inputs.isEmpty())
			throw new EvaluationException(this, getName() + ONE_INPUT);

		// find my input data
		Data data = getInputs().get(0).evaluate(evalContext, getViewLogger());

		// add each style script that is set to the data
		addIfSet(data, CELL_STYLE);
		addIfSet(data, ROW_STYLE);
		addIfSet(data, HEADER_STYLE);
		addIfSet(data, TABLE_STYLE);

		// A new HashMap copies the context's entries, so keys the caller later adds to or removes
		// from its own map do not change what the data holds.
		data.setProperty("_context", new HashMap<String, Object>(evalContext));

		return data;
	}

	private void addIfSet(Data table, String propName)
	{
		String style = (String) getPropertyValue(propName);
		// The commons-lang isEmpty treats both null and "" as unset, so an unset property adds no
		// script to the data.
		if (!StringUtils.isEmpty(style))
		{
			if (propName == CELL_STYLE)
				table.addCellStyleScript(style);

			if (propName == ROW_STYLE)
				table.addRowStyleScript(style);

			if (propName == HEADER_STYLE)
				table.addHeaderStyleScript(style);
			
			if (propName == TABLE_STYLE)
				table.addTableStyleScript(style);			
		}
	}
}
