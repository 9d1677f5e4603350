/*
 * Registers the Do function with ten pass-through transformations, each accepting one input of a
 * data type (Html, Series, SeriesArray, CategoryData, TableData, PropertyData, TableArray,
 * CategoryArray, HtmlArray, MultiSeriesArray) and declaring that same type as output. It defines
 * no properties and creates DoFunction instances.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class DoFunctionDef extends SimpleFunctionDef {

	
	public DoFunctionDef() {
		// The default definition name "DoFunctionDef" differs from the "do" name the function
		// instance reports.
		this("DoFunctionDef");
	}
	
	public DoFunctionDef(String name) {
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation(new Class[] {Html.class}, Html.class));
		transformations.add(new FunctionTransformation(new Class[] {Series.class}, Series.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class}, SeriesArray.class));
		
		// Single data items keep their type: category, table and property data map to themselves.
		transformations.add(new FunctionTransformation(new Class[] {CategoryData.class}, CategoryData.class));
		transformations.add(new FunctionTransformation(new Class[] {TableData.class}, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] {PropertyData.class}, PropertyData.class));
		
		// Array types also pass through unchanged.
		transformations.add(new FunctionTransformation(new Class[] {TableArray.class}, TableArray.class));
		transformations.add(new FunctionTransformation(new Class[] {CategoryArray.class}, CategoryArray.class));
		transformations.add(new FunctionTransformation(new Class[] {HtmlArray.class}, HtmlArray.class));
		
		transformations.add(new FunctionTransformation(new Class[] {MultiSeriesArray.class}, MultiSeriesArray.class));

		
	}
	
	
	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new DoFunction(inputs, props, this);
	}


}
