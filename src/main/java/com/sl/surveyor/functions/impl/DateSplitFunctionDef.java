/*
 * Registers the date-split function: declares which input types it accepts and what it returns,
 * defines its "type" selector (default Days, drawn from ALL_TYPES) and its boolean "prevent-gaps"
 * flag (default false), and creates DateSplitFunction instances.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.BooleanPropertyDef;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DateSplitFunctionDef extends SimpleFunctionDef {

	public DateSplitFunctionDef() {
		this("DateSplit");
	}
	
	public DateSplitFunctionDef(String name) {
		super(name);
		this.name = name;
		// These mappings match what DateSplitFunction.process builds: one SeriesArray for each
		// Series, and a MultiSeriesArray for either array kind.
		transformations.add(new FunctionTransformation(new Class[] {Series.class}, SeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {SeriesArray.class}, MultiSeriesArray.class));
		transformations.add(new FunctionTransformation(new Class[] {MultiSeriesArray.class}, MultiSeriesArray.class));

		PropertyDef typeProp = new PropertyDef(DateSplitFunction.TYPE,PropertyDef.SELECT,true,false,DateSplitFunction.TYPE_DAYS);
		// The TreeSet orders the options alphabetically rather than in ALL_TYPES order.
		typeProp.setOptions(new TreeSet<String>(Arrays.asList(DateSplitFunction.ALL_TYPES)));
		
		propDefs.add(typeProp);
		propDefs.add(new BooleanPropertyDef(DateSplitFunction.PREVENT_GAPS,true,false,Boolean.FALSE));
		
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new DateSplitFunction(inputs, props, this);
	}

}
