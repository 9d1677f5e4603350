/*
 * Defines the reclamation KPI calculation by passing KpiCalculateFunction.RECLAMATION to the
 * shared base definition, and adds a required double "threshold" property that defaults to 100.0.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.PropertyDef;

/**
 * "kpi-reclamation": see KpiCalculateFunction.
 */
public class KpiCalculateReclamationFunctionDef extends BaseKpiCalculateFunctionDef {

	public KpiCalculateReclamationFunctionDef() {
		this("KpiCalculateReclamationFunction");
	}

	public KpiCalculateReclamationFunctionDef(String name) {
		super(name, KpiCalculateFunction.RECLAMATION);
		propDefs.add(new PropertyDef("threshold", PropertyDef.DOUBLE, true, false, Double.valueOf(100.0)));
	}
}
