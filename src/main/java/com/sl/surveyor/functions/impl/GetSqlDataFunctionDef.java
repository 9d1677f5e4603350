/*
 * Describes a function that takes no inputs and yields TableData, and builds GetSqlDataFunction
 * instances that carry this definition with them. The sql and datasources properties start from an
 * empty string and an empty set, and object-type lists object and group as its dependents.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GetSqlDataFunctionDef extends SimpleFunctionDef
{
	public GetSqlDataFunctionDef()
	{
		this("GetSqlDataFunctionDef");
	}

	public GetSqlDataFunctionDef(String name) {
		super(name);
		// The empty input array means this transformation matches only when no inputs are
		// attached.
		transformations.add(new FunctionTransformation(new Class[] {},TableData.class));

		propDefs.add(new PropertyDef("sql", PropertyDef.SQL, false, true, ""));
		propDefs.add(new PropertyDef("datasources", PropertyDef.DATASOURCES, false, true, new HashSet()));
		propDefs.add(new PropertyDef("interval", PropertyDef.TIME_INTERVAL,true, false));
		propDefs.add(new PropertyDef("group",PropertyDef.GROUP,true,false));
		propDefs.add(new PropertyDef("object",PropertyDef.ANOBJECT,true,false));
		PropertyDef typeProp = new PropertyDef("object-type",PropertyDef.TOP_LEVEL_TYPE,true,false);
		typeProp.setDependents(Arrays.asList(new String[] {"object","group"}));
		propDefs.add(typeProp);
	}
	
	public Function createInstance(List<Function> inputs,Map<String,PropertyDef> props)
	{
		return new GetSqlDataFunction(inputs,props,this);
	}
}
