/*
 * Defines the "LinearProjection" function, which takes a Series or SeriesArray input and produces
 * a SeriesArray. It declares the properties LinearProjectionFunction reads, with these defaults:
 * shadow off, projection 0, display-data on, show-trend on, projected-value off, static off,
 * shadow-name "shadow" and project-date off. growth-override and schedule have no default, and
 * schedule is limited to SCHEDULE_ALL. createInstance binds a LinearProjectionFunction to this
 * definition.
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

public class LinearProjectionFunctionDef extends SimpleFunctionDef{

	public LinearProjectionFunctionDef(){
		this( "LinearProjection");
	}
	
	public LinearProjectionFunctionDef(String name){
		super(name);
		this.name = name;
		transformations.add(new FunctionTransformation( new Class[] {Series.class}, SeriesArray.class));
		transformations.add(new FunctionTransformation( new Class[] {SeriesArray.class}, SeriesArray.class));

		propDefs.add( new BooleanPropertyDef( LinearProjectionFunction.SHADOW, true, false, Boolean.FALSE));
		// With the default of 0, processSeries does not move the projection end, so the trend and
		// shadow span only the data interval.
		propDefs.add( new PropertyDef( LinearProjectionFunction.PROJECTION, PropertyDef.DOUBLE, true, true, 0.0d));
		propDefs.add( new BooleanPropertyDef( LinearProjectionFunction.DISPLAY_DATA, true, false, Boolean.TRUE));
		propDefs.add( new BooleanPropertyDef( LinearProjectionFunction.SHOW_TREND, true, false, Boolean.TRUE));
		propDefs.add( new BooleanPropertyDef( LinearProjectionFunction.PROJECTED_VALUE, true, false, Boolean.FALSE));

		propDefs.add( new BooleanPropertyDef( LinearProjectionFunction.STATIC, false, false, Boolean.FALSE));
		propDefs.add( new PropertyDef(LinearProjectionFunction.SHADOW_NAME, PropertyDef.STRING, false,false, "shadow"));
		propDefs.add( new BooleanPropertyDef( LinearProjectionFunction.PROJECT_DATE, true, false, Boolean.FALSE));
		// The schedule definition is built here but added after growth-override, once its options
		// are set.
		PropertyDef pd = new PropertyDef( LinearProjectionFunction.SCHEDULE, PropertyDef.SELECT, true, false);
		propDefs.add( new PropertyDef(LinearProjectionFunction.GROWTH_OVERRIDE, PropertyDef.DOUBLE, true, false));
		pd.setOptions(LinearProjectionFunction.SCHEDULE_ALL);
		propDefs.add( pd);
	}

	@Override
	public Function createInstance( List<Function> inputs, Map<String, PropertyDef> props){
		return new LinearProjectionFunction(inputs, props, this);
	}
}
