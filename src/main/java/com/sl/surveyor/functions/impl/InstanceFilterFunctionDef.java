/*
 * Declares the instance filter. A SeriesArray input can produce either a Series or a SeriesArray,
 * and InstanceFilterFunction.getResultType picks between them from the toseries property.
 * createInstance builds the function with this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.BooleanPropertyDef;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class InstanceFilterFunctionDef extends SimpleFunctionDef{

	public InstanceFilterFunctionDef() {
		this("InstanceFilter");
	}

	public InstanceFilterFunctionDef(String name) {
		super(name);
		this.name =name;
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class}, Series.class));
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, SeriesArray.class)); 
		// The instance property starts as MULTISELECT; getRuntimeRequirements may switch it to
		// SELECT or STRING depending on format and toseries.
		propDefs.add(new PropertyDef(InstanceFilterFunction.INSTANCE, PropertyDef.MULTISELECT, true, true));
		propDefs.add(new BooleanPropertyDef(InstanceFilterFunction.TOSERIES, false, false, Boolean.FALSE));
		PropertyDef pd = new PropertyDef(InstanceFilterFunction.FORMAT, PropertyDef.SELECT, false, false, InstanceFilterFunction.FORMAT_SIMPLE);
		pd.setOptions(InstanceFilterFunction.FORMAT_ALL);
		propDefs.add(pd);
		propDefs.add(new BooleanPropertyDef(InstanceFilterFunction.INCLUDE, true, false, Boolean.TRUE));
		// Because regex-compare defaults to true, instance names are treated as regular
		// expressions unless a rule turns it off.
		propDefs.add(new BooleanPropertyDef(InstanceFilterFunction.REGEX_COMPARE, true, false, Boolean.TRUE));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new InstanceFilterFunction(inputs, props, this);
	}
}
