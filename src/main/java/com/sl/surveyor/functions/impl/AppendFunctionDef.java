/*
 * Declares which input types append accepts and the array type each produces, and gives the
 * function its one string property, key. Each input-to-output pair here matches a branch of
 * AppendFunction.createArrayHolderFor, where a Series goes to a SeriesArray and a SeriesArray to a
 * MultiSeriesArray. createInstance binds this definition to each new AppendFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyArray;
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

/**
 * Registers append for each supported input type, with the array type that collects it as output.
 */
public class AppendFunctionDef extends SimpleFunctionDef {

	public AppendFunctionDef() {
		this("AppendFunctionDef");
	}

	public AppendFunctionDef(String name) {
		super(name);
		// The order of the pairs differs from the instanceof order in createArrayHolderFor. Keep
		// the two lists in step when adding a type, or a declared input will produce a null
		// holder.
		transformations.add(new FunctionTransformation(
				new Class[]{TableData.class}, TableArray.class));
		transformations.add(new FunctionTransformation(
				new Class[]{CategoryData.class}, CategoryArray.class));
		transformations.add(new FunctionTransformation(
				new Class[]{SeriesArray.class}, MultiSeriesArray.class));
		transformations.add(new FunctionTransformation(
				new Class[]{Series.class}, SeriesArray.class));
		transformations.add(new FunctionTransformation(
				new Class[]{PropertyData.class}, PropertyArray.class));
		transformations.add(new FunctionTransformation(
				new Class[]{Html.class}, HtmlArray.class));

		// The key is read by AppendFunction through getPropString, and "__default" is passed as
		// this definition's last argument. Calls that end up with the same key string share one
		// cached array.
		propDefs.add(new PropertyDef(
				AppendFunction.KEY, PropertyDef.STRING, false, true, "__default"));

	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		// Each instance keeps this definition, so all appends built from it report the same
		// transformations and property list.
		return new AppendFunction(inputs, props, this);
	}
}
