/*
 * Registers the chargeback-allocation kind and adds a double "cost" property, defaulting to 1.0,
 * which scales each system's share of the summed utilisation.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.PropertyDef;

/**
 * "kpi-chargeback-allocation": see KpiCalculateFunction.
 */
public class KpiCalculateChargebackAllocationFunctionDef extends BaseKpiCalculateFunctionDef {

	public KpiCalculateChargebackAllocationFunctionDef() {
		this("KpiCalculateChargebackAllocationFunction");
	}

	public KpiCalculateChargebackAllocationFunctionDef(String name) {
		super(name, KpiCalculateFunction.CHARGEBACK_ALLOCATION);
		propDefs.add(new PropertyDef("cost", PropertyDef.DOUBLE, true, false, Double.valueOf(1.0)));
	}
}
