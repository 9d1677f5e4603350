/*
 * Declares time-adjust for Series and SeriesArray inputs, each producing the same kind. It defines
 * three properties: type (timezone or hours, default timezone), value, and shift (data, request or
 * both, default data). createInstance builds a TimeAdjustFunction with them.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class TimeAdjustFunctionDef extends SimpleFunctionDef {

	
	public TimeAdjustFunctionDef() {
		this("TimeAdjust");
	}
	
	public TimeAdjustFunctionDef(String name) {
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation( new Class[] { Series.class }, Series.class ));
		transformations.add(new FunctionTransformation( new Class[] { SeriesArray.class }, SeriesArray.class ));
		PropertyDef pd = new PropertyDef(TimeAdjustFunction.TYPE, PropertyDef.SELECT,false, true, "timezone");
		pd.setOptions(TimeAdjustFunction.TYPE_ALL);
		// value is a dependent of type because its kind and options change with type in
		// TimeAdjustFunction.getProperties.
		pd.getDependents().add(TimeAdjustFunction.VALUE);		
		propDefs.add(pd);
		
		pd = new PropertyDef(TimeAdjustFunction.VALUE, PropertyDef.STRING,true, true);
		propDefs.add(pd);
	
		pd = new PropertyDef(TimeAdjustFunction.SHIFT, PropertyDef.SELECT, false, false, "data");
		pd.setOptions(TimeAdjustFunction.SHIFT_ALL);
		propDefs.add(pd);
		
	}

	@Override
	public Function createInstance(List<Function> inputs,
			Map<String, PropertyDef> props) {
		return new TimeAdjustFunction(inputs, props, this);
	}

}
