/*
 * Declares the count function: which input types it accepts, what each produces, and how to build
 * a CountFunction bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Function that counts the total number of data items.
 */
public class CountFunctionDef extends SimpleFunctionDef {

	public CountFunctionDef() {
		this("CountFunction");
	}

	public CountFunctionDef(String fname) {
		super(fname);

		name = fname;

		// A Series gives one CategoryData, a SeriesArray gives a CategoryArray, and a
		// MultiSeriesArray gives a general Array, matching how process handles each type.
		transformations.add(new FunctionTransformation(new Class[] { Series.class }, CategoryData.class));
        transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, CategoryArray.class));
        transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, Array.class));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String,PropertyDef> props) {
		return new CountFunction(inputs, props, this);
	}

}
