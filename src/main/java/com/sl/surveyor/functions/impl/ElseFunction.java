/*
 * Behaves exactly like ThenFunction, since it only overrides the reported name, "else".
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ElseFunction  extends ThenFunction {

	public ElseFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public String getName() {
	    return "else";
	}


}
