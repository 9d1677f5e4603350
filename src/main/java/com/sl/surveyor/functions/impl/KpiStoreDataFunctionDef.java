/*
 * Declares the KPI data-storing function under the name "KpiStoreDataFunction". It accepts a
 * Series, SeriesArray, TableData or TableArray input and produces Html. It has one select
 * property, "function_result", whose choices come from KpiStoreDataFunction.TYPES_ALL.
 * createInstance builds the runtime KpiStoreDataFunction bound to this definition and its resolved
 * properties.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class KpiStoreDataFunctionDef extends SimpleFunctionDef{

	public KpiStoreDataFunctionDef(){
		this("KpiStoreDataFunction");
	}

	public KpiStoreDataFunctionDef(String name){
		super(name);

		transformations.add( new FunctionTransformation( new Class[] {Series.class}, Html.class));
		transformations.add( new FunctionTransformation( new Class[] {SeriesArray.class}, Html.class));
		transformations.add( new FunctionTransformation( new Class[] {TableData.class}, Html.class));
		transformations.add( new FunctionTransformation( new Class[] {TableArray.class}, Html.class));

		// The allowed values are read from the function class, so the runtime class and this
		// definition share one list.
		PropertyDef pd = new PropertyDef("function_result", PropertyDef.SELECT, false,true); 
		pd.setOptions(KpiStoreDataFunction.TYPES_ALL);
		propDefs.add( pd);
	}

	@Override
	public Function createInstance( List<Function> inputs, Map<String, PropertyDef> props){
		return new KpiStoreDataFunction( inputs, props, this);
	}
}
