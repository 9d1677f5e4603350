/*
 * Registers the Else-If function for table, category, series-array and Html data, accepting each
 * type either alone or as a pair and always returning that type. It also defines the "expr"
 * plain-text property and an "on-error" selector whose options come from
 * IfFunctionBase.ONERROR_ALL, and creates ElseIfFunction instances.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ElseIfFunctionDef extends SimpleFunctionDef {
	
	public ElseIfFunctionDef() {
		this("ElseIfFunction");
	}
	
	public ElseIfFunctionDef(String name) {
		super(name);
		transformations.add(new FunctionTransformation(new Class[] {TableData.class}, TableData.class));
		// The two-input forms are declared here, yet ElseIfFunction warns on anything but exactly
		// one input and evaluates only the first.
		transformations.add(new FunctionTransformation(new Class[] {TableData.class,TableData.class}, TableData.class));

		transformations.add(new FunctionTransformation(new Class[] {CategoryData.class}, CategoryData.class));
		transformations.add(new FunctionTransformation(new Class[] {CategoryData.class,CategoryData.class}, CategoryData.class));
		
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class,SeriesArray.class}, SeriesArray.class));
		
		transformations.add(new FunctionTransformation(new Class[] {Html.class}, Html.class));
		transformations.add(new FunctionTransformation(new Class[] {Html.class,Html.class}, Html.class));
		
		propDefs.add(new PropertyDef("expr",PropertyDef.PLAIN_TEXT,true,true));
		
		// The "fail" default means that, unless configured otherwise, a script error or
		// non-boolean result stops evaluation with an EvaluationException.
		PropertyDef pd = new PropertyDef("on-error", PropertyDef.SELECT, false, false, "fail");
		pd.setOptions(IfFunctionBase.ONERROR_ALL);
		propDefs.add(pd);

	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new ElseIfFunction(inputs, props, this);
	}


}
