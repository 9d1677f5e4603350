/*
 * Registers the efficiency kind with a string efficiency_threshold property. Its default is built
 * as "lower..upper" from DasCalculateEfficiency's default bounds, the form that
 * KpiCalculateFunction.thresholds parses.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.PropertyDef;

/**
 * "kpi-efficiency": see KpiCalculateFunction.
 */
public class KpiCalculateEfficiencyFunctionDef extends BaseKpiCalculateFunctionDef {

	public KpiCalculateEfficiencyFunctionDef() {
		this("KpiCalculateEfficiencyFunction");
	}

	public KpiCalculateEfficiencyFunctionDef(String name) {
		super(name, KpiCalculateFunction.EFFICIENCY);
		propDefs.add(new PropertyDef("efficiency_threshold", PropertyDef.STRING, true, false, DasCalculateEfficiency.DEFAULT_LOWER_THRESHOLD + ".." + DasCalculateEfficiency.DEFAULT_UPPER_THRESHOLD));
	}
}
