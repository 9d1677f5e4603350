/*
 * Registers the Else function by extending ThenFunctionDef's setup with seven more single-input
 * pass-through transformations (table, category, series-array, Html, multi-series, category-array
 * and table-array). createInstance returns an ElseFunction, so evaluation follows ThenFunction's
 * behaviour.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ElseFunctionDef  extends ThenFunctionDef {

	
	public ElseFunctionDef() {
		this("ElseFunction");
	}
	
	public ElseFunctionDef(String name) {
		// These mappings are added after the superclass constructor has run, on top of any
		// transformations it registered.
		super(name);
		transformations.add(new FunctionTransformation(new Class[] {TableData.class}, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] {CategoryData.class}, CategoryData.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {Html.class}, Html.class));
		
		transformations.add(new FunctionTransformation(new Class[] {MultiSeriesArray.class}, MultiSeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {CategoryArray.class}, CategoryArray.class));
		transformations.add(new FunctionTransformation(new Class[] {TableArray.class}, TableArray.class));
		
	}
	
	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new ElseFunction(inputs, props, this);
	}


}
