/*
 * Implements the "else-if" branch: it evaluates the "expr" script in a script engine and, when the
 * result is true, evaluates its single input function, the then-function. When the result is
 * false, it returns a Text holding "empty". The engine comes from getScriptEngine, and the
 * bindings come from the evaluation context under "engine_bindings". Failures are handled
 * according to the "on-error" property.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.util.Utils;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

public class ElseIfFunction extends IfFunctionBase
{

    private static final Logger logger = Logger.getLogger(ElseIfFunction.class);
	private static final String ONE_INPUT_FUNCTION_MSG = "This function must contain one and only one input function.";

	
	public ElseIfFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef)
	{
		super(inputs,props,functionDef);

		// The first input becomes the then-function; with null or empty inputs, none is set.
		if (Utils.isNotEmpty(inputs))
			setThenFunc(inputs.get(0));
	}

	@Override
	protected Map<String,Object> getEngineAndBindings(Map<String,Object> evalContext) throws EvaluationException
	{
		Map<String,Object> result = new HashMap<>();

		result.put("script_engine", getScriptEngine(evalContext));
		// The bindings are read from the shared context; if that key is absent, eval receives null
		// bindings.
		result.put("engine_bindings", (Bindings)evalContext.get("engine_bindings"));

		return result;
	}

	@Override
	protected Data evalExpressionAndInputs(Map<String,Object> evalContext, String expression) throws EvaluationException
	{
		boolean executeThenBlock = true;
		ScriptEngine engine = null;
		Bindings bindings = null;

		try
		{
			Map<String, Object> engineAndBindings = getEngineAndBindings(evalContext);

			engine = (ScriptEngine)engineAndBindings.get("script_engine");
			bindings = (Bindings)engineAndBindings.get("engine_bindings");

			// A script result that is not a Boolean throws ClassCastException, which the catch
			// below handles like any other error.
			Boolean result = (Boolean)engine.eval(expression,bindings);

			// This exception is also caught below, so a null result follows the same on-error
			// rules as a script error.
			if (result == null)
				throw new EvaluationException(this,"The expression '" + expression + "' does not evaluate to true or false");

			executeThenBlock = result.booleanValue();
		}
		catch (Exception e)
		{
			// Skip the then block if 'else' is set for errors, otherwise it still runs
			String onError = (String)getPropertyValue( "on-error" );

            logger.warn(e.getMessage());
            logger.info("onError="+onError);

			// With "else", the then block is skipped; with "fail", evaluation stops. Any other
			// value, including null, leaves executeThenBlock true, so the then block still runs
			// after an error.
			if ("else".equals(onError))
				executeThenBlock = false;

			// Stop execution if 'fail' flag is on
			else if ("fail".equals(onError))
				throw new EvaluationException(this,"ElseIf condition failed: " + e.getMessage());
		}

		// Only a true result, or an error under a non-else, non-fail setting, evaluates the
		// then-function; otherwise the placeholder Text("empty") is returned.
		return executeThenBlock ? getThenFunc().evaluate(evalContext,getViewLogger()) : new Text("empty");
	}

	@Override
	public String getName()
	{
		return "else-if";
	}

	@Override
	protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
	{
		// The Else-If function MUST have one and only one input 
		if (inputs.size() != 1)
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN,ONE_INPUT_FUNCTION_MSG,this));
	}


}
