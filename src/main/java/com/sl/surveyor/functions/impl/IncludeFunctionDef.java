/*
 * Defines the include function: it takes no inputs, produces Html, and its single "file" property
 * names the file to read; createInstance builds an IncludeFunction on this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class IncludeFunctionDef extends SimpleFunctionDef {

	public IncludeFunctionDef() {
		this("Include");
	}
	
	public IncludeFunctionDef(String name) {
		super(name);
		transformations.add(new FunctionTransformation (new Class[] {}, Html.class));
		propDefs.add(new PropertyDef("file", PropertyDef.STRING, false, true));
	}

	@Override
	public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
		return new IncludeFunction(inputs, props, this);
	}
	
}
