/*
 * Defines the "do" function, which cannot be evaluated directly: evaluateEx always throws. Its
 * only check warns when it has more than one input.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;

public class DoFunction  extends SimpleFunction {

	private static final String TOO_MANY_INPUTS = "The DO function can only have one input, try wrapping the expression in a Report function.";
	
	public DoFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		// Any direct evaluation fails with this exception.
		throw new EvaluationException(this,"Illegal operation");
	}

	@Override
	public String getName() {
		return "do";
	}

	@Override
	protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
		// This is a warning, so validation still passes with several inputs; zero inputs raise no
		// message.
		if (inputs.size()>1)
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, TOO_MANY_INPUTS, this));
	}


}
