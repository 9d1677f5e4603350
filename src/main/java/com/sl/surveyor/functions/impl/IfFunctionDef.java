/*
 * Declares the if function, which takes one or two inputs of the same kind (table, category data,
 * series array or Html) and yields that kind. It also defines the expr, on-error and engine-type
 * properties. createInstance builds an IfFunction from the given inputs and properties plus this
 * definition.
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

public class IfFunctionDef extends SimpleFunctionDef
{
	public IfFunctionDef()
	{
		this("IfFunction");
	}


	public IfFunctionDef(String name) {
		super(name);
		// Every transformation keeps the output type equal to the input type, so the result has
		// the same kind as the branches it receives.
		transformations.add(new FunctionTransformation(new Class[] {TableData.class},TableData.class));
		transformations.add(new FunctionTransformation(new Class[] {TableData.class,TableData.class},TableData.class));
		transformations.add(new FunctionTransformation(new Class[] {CategoryData.class},CategoryData.class));
		transformations.add(new FunctionTransformation(new Class[] {CategoryData.class,CategoryData.class},CategoryData.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class},SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class,SeriesArray.class},SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {Html.class},Html.class));
		transformations.add(new FunctionTransformation(new Class[] {Html.class,Html.class},Html.class));


		// expr is the only property with both flags set. on-error defaults to fail and engine-type
		// to groovy, and both take their options from IfFunctionBase.
		PropertyDef pd = new PropertyDef(IfFunctionBase.EXPR_PROP,PropertyDef.PLAIN_TEXT,true,true);
		propDefs.add(pd);
		pd = new PropertyDef(IfFunctionBase.ONERROR_PROP,PropertyDef.SELECT,false,false,IfFunctionBase.ONERROR_FAIL);
		pd.setOptions(IfFunctionBase.ONERROR_ALL);
		propDefs.add(pd);
		pd = new PropertyDef(IfFunctionBase.ENGINE_TYPE,PropertyDef.SELECT,false,false,IfFunctionBase.ENGINE_GROOVY);
		pd.setOptions(IfFunctionBase.ENGINE_ALL);
		propDefs.add(pd);
	}

	public Function createInstance(List<Function> inputs,Map<String,PropertyDef> props)
	{
		return new IfFunction(inputs,props,this);
	}
}
