/*
 * Shared definition for the KPI calculations. The constructor registers three accepted input
 * shapes, each producing a TableData. Every instance it creates is a KpiCalculateFunction bound to
 * this definition's kind string, which picks the formula at evaluation time.
 */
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
 * The definitions of the "kpi-*" calculations: series in, a table out, evaluated by
 * KpiCalculateFunction for the kind given.
 */
abstract class BaseKpiCalculateFunctionDef extends SimpleFunctionDef {

	private final String kind;

	/**
	 * Subclasses pass a kind constant from KpiCalculateFunction, then add their own property
	 * definitions after this returns.
	 */
	BaseKpiCalculateFunctionDef(String name, String kind) {
		super(name);
		this.kind = kind;
		transformations.add(new FunctionTransformation(new Class[] { Series.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, TableData.class));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new KpiCalculateFunction(inputs, props, this, kind);
	}
}
