/*
 * Declares the loop function with one input-less transformation each for Html and for every array
 * kind that per-pass results can be gathered into. It also declares the "over" selector,
 * defaulting to groups, and the "empty-list-error" flag, defaulting to true. createInstance builds
 * a LoopFunction on the given inputs and properties.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyArray;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * The "loop" element: an "in" child lists what to loop over and a "do" child is evaluated once
 * per item. The "in" child gives no data, so the transformations take no inputs; the result kind
 * follows the "do" child (see LoopFunction.getResultType).
 */
public class LoopFunctionDef extends SimpleFunctionDef {

	public LoopFunctionDef() {
		this("LoopFunctionDef");
	}

	public LoopFunctionDef(String name) {
		super(name);
		// LoopFunction overrides getResultType, so this list names the kinds a loop may produce
		// rather than picking one.
		transformations.add(new FunctionTransformation(new Class[] {}, Html.class));
		transformations.add(new FunctionTransformation(new Class[] {}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {}, MultiSeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {}, TableArray.class));
		transformations.add(new FunctionTransformation(new Class[] {}, CategoryArray.class));
		transformations.add(new FunctionTransformation(new Class[] {}, PropertyArray.class));

		// What the loop runs over: intervals, groups, subgroups, instances or the plural name of
		// an object type (options completed by LoopFunction.initProps).
		PropertyDef pd = new PropertyDef(LoopFunction.OVER, PropertyDef.SELECT, false, true, LoopFunction.OVER_GROUPS);
		pd.setOptions(LoopFunction.OVER_ALL);
		propDefs.add(pd);
		// When true, an outermost loop whose result holds no data fails with
		// NoMatchingDataException unless empty results are allowed.
		propDefs.add(new PropertyDef(LoopFunction.EMPTY_LIST_ERROR, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new LoopFunction(inputs, props, this);
	}
}
