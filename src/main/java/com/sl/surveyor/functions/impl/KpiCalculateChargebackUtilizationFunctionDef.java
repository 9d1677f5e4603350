/*
 * Registers the chargeback-utilization kind with a double "cost" property defaulting to 1.0, the
 * amount charged for 100% average utilisation.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.PropertyDef;

/**
 * "kpi-chargeback-utilization": see KpiCalculateFunction.
 */
public class KpiCalculateChargebackUtilizationFunctionDef extends BaseKpiCalculateFunctionDef {

	public KpiCalculateChargebackUtilizationFunctionDef() {
		this("KpiCalculateChargebackUtilizationFunction");
	}

	public KpiCalculateChargebackUtilizationFunctionDef(String name) {
		super(name, KpiCalculateFunction.CHARGEBACK_UTILIZATION);
		propDefs.add(new PropertyDef("cost", PropertyDef.DOUBLE, true, false, Double.valueOf(1.0)));
	}
}
