/*
 * Holds a view's input functions: empty by default, filled with copy() of each input from another
 * container, or backed directly by a given list, which getInputs returns as is.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the input functions of a view.
 *
 */
public class ViewBody implements FunctionContainer {
	// Data sources.
	private List<Function> inputs;		// Input formulae.

	public ViewBody() {
		this.inputs = new ArrayList<Function>();
	}
	
	public ViewBody(FunctionContainer other) {
		this();
		for (Function input : other.getInputs()) {
			inputs.add(input.copy());
		}
	}
	
	public ViewBody(List<Function> inputs) {
		this.inputs = inputs;
	}
		
	@Override
	public List<Function> getInputs() {
		return inputs;
	}
}
