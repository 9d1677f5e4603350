/*
 * Registers the definition of an "in" function. The constructor lists the data types it accepts
 * and the properties a user may set. createInstance then passes the inputs, the property values
 * and this definition to a new InFunction. Each transformation maps one input type to the same
 * output type, so the function keeps the shape of the data it receives.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class InFunctionDef extends SimpleFunctionDef{

	public InFunctionDef() {
		this("InFunctionDef");
	}

	public InFunctionDef(String name) {
		super(name);
		this.name =name;
		// Eight single-input transformations follow, one per data type, and each pair uses the
		// same class on both sides. An Html input yields Html, a TableArray input yields
		// TableArray, and so on.
		transformations.add(new FunctionTransformation(new Class[] { Html.class }, Html.class)); 
		transformations.add(new FunctionTransformation(new Class[] { Series.class }, Series.class)); 	
		transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, SeriesArray.class)); 
		transformations.add(new FunctionTransformation(new Class[] { CategoryData.class }, CategoryData.class)); 
		transformations.add(new FunctionTransformation(new Class[] { TableData.class }, TableData.class)); 
		transformations.add(new FunctionTransformation(new Class[] { PropertyData.class }, PropertyData.class)); 
		transformations.add(new FunctionTransformation(new Class[] { TableArray.class }, TableArray.class)); 	
		transformations.add(new FunctionTransformation(new Class[] { CategoryArray.class }, CategoryArray.class)); 
		propDefs.add(new PropertyDef("list", PropertyDef.STRING, false, false, "*"));
		PropertyDef objTypeProp = new PropertyDef("object-type", PropertyDef.OBJECT_TYPE, false, false);
		// "objects" is registered as a dependent of object-type, and the "type" property below
		// lists both of them the same way.
		objTypeProp.getDependents().add("objects");
		propDefs.add(objTypeProp);
		propDefs.add(new PropertyDef("objects", PropertyDef.OBJECTS, true, true));
		PropertyDef typeProp = new PropertyDef("type", PropertyDef.SELECT, false, false, "group");
		// These are the seven allowed choices; "group" is the default set on the line above.
		typeProp.setOptions(new HashSet(Arrays.asList(new String[] { "group", "groups", "hours", "days", "weeks", "months", "object-type" })));		
		typeProp.getDependents().add("object-type");
		typeProp.getDependents().add("objects");
		propDefs.add(typeProp);
		propDefs.add(new PropertyDef("raw", PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
		// Unlike raw and recurse, exclude is given no default value.
		propDefs.add(new PropertyDef("exclude", PropertyDef.BOOLEAN, false, false));
		propDefs.add(new PropertyDef("recurse", PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
		propDefs.add(new PropertyDef("increment", PropertyDef.INTEGER, false, false, Integer.valueOf(1)));

	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new InFunction(inputs, props, this);
	}

}
