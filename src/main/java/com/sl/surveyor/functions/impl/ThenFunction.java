/*
 * Returns the first input's evaluated result unchanged, under the name "then"; evaluateEx does not
 * evaluate any other inputs.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ThenFunction extends SimpleFunction {

	public ThenFunction(List<Function> inputs, Map<String,PropertyDef> props, FunctionDef def)
	{
		super(inputs, props, def);
	}

	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		/* Passthrough of the first input. */
		return inputs.get(0).evaluate(evalContext, getViewLogger());
	}
	
	public String getName()
	{
		return "then";
	}
}
