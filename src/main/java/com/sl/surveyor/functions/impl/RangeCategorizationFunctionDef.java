/*
 * Defines a function that turns a Series or a SeriesArray into CategoryData. The constructor
 * registers both input-to-output transformations and the properties the function accepts, and
 * createInstance passes the chosen inputs and property values, with this definition, to a new
 * RangeCategorizationFunction.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.util.Utils;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * This is a function definition for the RangeCategorizationFunction.
 */
public class RangeCategorizationFunctionDef extends SimpleFunctionDef {
	public RangeCategorizationFunctionDef() {
		this("RangeCategorization");
	}
	
	public RangeCategorizationFunctionDef(String name) {
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation(
				new Class[] {Series.class},
				CategoryData.class));
		transformations.add(new FunctionTransformation(
				new Class[] {SeriesArray.class},
				CategoryData.class));
		// buckets is a string property that defaults to "percentiles".
		propDefs.add(new PropertyDef("buckets", PropertyDef.STRING,
				false, true, "percentiles"));
		PropertyDef pd = new PropertyDef("categories", PropertyDef.MULTISELECT,
				false, false);
		// The categories options come from the names of every
		// RangeCategorizationFunction.Categories constant, so a new constant becomes selectable
		// here without editing this list.
		pd.setOptions(Utils.enumToNames(EnumSet.allOf(
				RangeCategorizationFunction.Categories.class)));
		propDefs.add(pd);
		propDefs.add(new PropertyDef("asseries", PropertyDef.BOOLEAN,
				false, false, Boolean.FALSE));
		propDefs.add(new PropertyDef("prefix", PropertyDef.BOOLEAN,
				false, false, Boolean.TRUE));
		propDefs.add(new PropertyDef("cross-series", PropertyDef.BOOLEAN,
				false, false, Boolean.FALSE));
	}
	
	/**
	 * Each call builds a new RangeCategorizationFunction bound to the given inputs and property
	 * map.
	 */
	public Function createInstance(List<Function> inputs,
			Map<String, PropertyDef> props) {
		return new RangeCategorizationFunction(inputs, props, this);
	}
	
}
