package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * "kpi-reclamation": see KpiCalculateFunction.
 */
public class KpiCalculateReclamationFunctionDef extends SimpleFunctionDef {

	public KpiCalculateReclamationFunctionDef() {
		this("KpiCalculateReclamationFunction");
	}

	public KpiCalculateReclamationFunctionDef(String name) {
		super(name);
		transformations.add(new FunctionTransformation(new Class[] { Series.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, TableData.class));
		propDefs.add(new PropertyDef("threshold", 2, true, false, Double.valueOf(100.0)));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new KpiCalculateFunction(inputs, props, this, KpiCalculateFunction.RECLAMATION);
	}
}
