/*
 * Declares a function definition whose instances are ThenFunction objects. Each input kind it
 * lists maps to an output of that same kind. The name goes to the base constructor, and
 * createInstance passes the inputs, the properties and this definition to the new function.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ThenFunctionDef extends SimpleFunctionDef {


	/**
	 * With no name given, the definition is registered as "ThenFunction".
	 */
	public ThenFunctionDef() {		
		this("ThenFunction");
	}
	
	 
	public ThenFunctionDef(String name) {
		super(name);
		this.name = name;
		// Each transformation pairs a one-element input signature with its output class. All eight
		// pairs keep the type unchanged, from tables and categories through series arrays to HTML.
		transformations.add(new FunctionTransformation( new Class[] { TableData.class }, TableData.class ));
		transformations.add(new FunctionTransformation( new Class[] { CategoryData.class }, CategoryData.class));
		transformations.add(new FunctionTransformation( new Class[] {Series.class}, Series.class));
		transformations.add(new FunctionTransformation( new Class[] {SeriesArray.class}, SeriesArray.class));
		transformations.add(new FunctionTransformation( new Class[] { Html.class }, Html.class ));
		transformations.add(new FunctionTransformation( new Class[] {MultiSeriesArray.class}, MultiSeriesArray.class));
		transformations.add(new FunctionTransformation( new Class[] { CategoryArray.class }, CategoryArray.class ));
		transformations.add(new FunctionTransformation( new Class[] { TableArray.class }, TableArray.class ));
	
		
	}

	@Override
	public Function createInstance(List<Function> inputs,
			Map<String, PropertyDef> props) {
		return new ThenFunction(inputs, props, this);
	}
	

}
