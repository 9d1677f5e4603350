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
 * "kpi-chargeback-utilization": see KpiCalculateFunction.
 */
public class KpiCalculateChargebackUtilizationFunctionDef extends SimpleFunctionDef {

	public KpiCalculateChargebackUtilizationFunctionDef() {
		this("KpiCalculateChargebackUtilizationFunction");
	}

	public KpiCalculateChargebackUtilizationFunctionDef(String name) {
		super(name);
		transformations.add(new FunctionTransformation(new Class[] { Series.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, TableData.class));
		transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, TableData.class));
		propDefs.add(new PropertyDef("cost", 2, true, false, Double.valueOf(1.0)));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new KpiCalculateFunction(inputs, props, this, KpiCalculateFunction.CHARGEBACK_UTILIZATION);
	}
}
