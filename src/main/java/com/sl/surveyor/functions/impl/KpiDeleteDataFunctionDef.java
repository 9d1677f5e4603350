/*
 * Declares kpi-delete-data: no inputs, an Html result, a required "interval" property and an
 * optional "function_result" selector; createInstance builds a KpiDeleteDataFunction bound to this
 * definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * "kpi-delete-data": deletes the KPI runs recorded in an interval, optionally of one run type.
 */
public class KpiDeleteDataFunctionDef extends SimpleFunctionDef {

	public KpiDeleteDataFunctionDef() {
		this("KpiDeleteDataFunction");
	}

	public KpiDeleteDataFunctionDef(String name) {
		super(name);
		transformations.add(new FunctionTransformation(new Class[] {}, Html.class));
		propDefs.add(new PropertyDef("interval", PropertyDef.TIME_INTERVAL, true, true));
		PropertyDef pd = new PropertyDef("function_result", PropertyDef.SELECT, false, false);
		// Reusing KpiStoreDataFunction.TYPES_ALL keeps the deletable run types the same as the
		// storable ones.
		pd.setOptions(KpiStoreDataFunction.TYPES_ALL);
		propDefs.add(pd);
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new KpiDeleteDataFunction(inputs, props, this);
	}
}
