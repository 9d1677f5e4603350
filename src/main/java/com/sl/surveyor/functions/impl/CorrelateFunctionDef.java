/*
 * Declares the correlate function to the framework: which input pairs it accepts, what each pair
 * can produce, which properties it reads, and how to build a CorrelateFunction bound to this
 * definition. The three input pairings are Series with Series, and Series with SeriesArray in
 * either order, matching the branches CorrelateFunction.evaluateEx handles.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Function that calculates correlation.
 */
public class CorrelateFunctionDef extends SimpleFunctionDef {

	public CorrelateFunctionDef() {
		this("CorrelateFunction");
	}

	public CorrelateFunctionDef(String fname) {
		super(fname);

		name = fname;

		// When no table option is set, a pair of series aligns to one Series, and any pairing that
		// involves a SeriesArray yields one aligned series per array item.
		transformations.add(new FunctionTransformation(new Class[] { Series.class, Series.class }, Series.class));
		transformations.add(new FunctionTransformation(new Class[] { Series.class, SeriesArray.class }, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class, Series.class }, SeriesArray.class));

		// With coefficient or full-stats set, the same three pairings instead produce a table of
		// statistics.
		transformations.add(new FunctionTransformation(new Class[] { Series.class, Series.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { Series.class, SeriesArray.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class, Series.class }, TableData.class));

		propDefs.add(new PropertyDef(CorrelateFunction.COEFFICIENT,
		                             PropertyDef.BOOLEAN,
		                             false,
		                             false,
		                             Boolean.FALSE));

		propDefs.add(new PropertyDef(CorrelateFunction.FULLSTATS,
		                             PropertyDef.BOOLEAN,
		                             false,
		                             false,
		                             Boolean.FALSE));

		// Defaults to 60000, the same value CorrelateFunction falls back to when the property
		// resolves to null.
		propDefs.add(new PropertyDef(CorrelateFunction.MAXOFFSET,
		                             PropertyDef.INTEGER,
		                             false,
		                             false,
		                             Integer.valueOf(60000)));

	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String,PropertyDef> props) {
		// Passes this definition in so the instance can resolve its properties against the
		// definitions registered above.
		return new CorrelateFunction(inputs, props, this);
	}

}
