/*
 * Holds the logic shared by script-driven conditionals. evaluateEx reads the expr property and
 * runs the then function directly when the expression is blank; otherwise it rewrites the
 * expression with StringUtils.replaceConditionChars and passes it to the subclass's
 * evalExpressionAndInputs. The subclass sets the then function through setThenFunc, and that
 * function also gives the base result type. getScriptEngine picks the Groovy or JavaScript engine
 * from App according to a flag the subclass puts in the evaluation context.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;

public abstract class IfFunctionBase extends SimpleFunction
{
	public final static String EXPR_PROP = "expr";

	/**
	 * Keys under which the engine and its bindings are passed, both in returned maps and in the
	 * evaluation context.
	 */
	protected final static String SCRIPT_ENGINE = "script_engine";
	protected final static String ENGINE_BINDINGS = "engine_bindings";
	static final String ONERROR_PROP = "on-error";
	static final String ONERROR_FAIL = "fail";
	static final String ONERROR_THEN = "then";
	static final String ONERROR_ELSE = "else";
	/**
	 * Allowed on-error values; IfFunctionDef offers them as select options with fail as the
	 * default.
	 */
	static final String[] ONERROR_ALL = new String[]{ONERROR_FAIL,ONERROR_THEN,ONERROR_ELSE};
	public static final String ENGINE_TYPE = "engine-type";
	public static final String ENGINE_GROOVY = "groovy";
	public static final String ENGINE_JAVASCRIPT = "javascript";
	static final String [] ENGINE_ALL = new String[]{ENGINE_GROOVY,ENGINE_JAVASCRIPT};

	private Function thenFunc;

	public IfFunctionBase(List<Function> inputs, Map<String,PropertyDef> props,FunctionDef functionDef)
	{
		super(inputs, props,functionDef);
	}

	protected Function getThenFunc() {
		return thenFunc;
	}

	protected void setThenFunc(Function thenFunc) {
		this.thenFunc = thenFunc;
	}

	public Data evaluateEx(Map evalContext) throws EvaluationException {
		String expression = getPropString(EXPR_PROP,evalContext);
			// If there's no expression, then the THEN is always run
		if(expression.trim().length() ==0)
		{
			return thenFunc.evaluate(evalContext,getViewLogger());
		}

		// Replace the condition characters in the expression
		expression = StringUtils.replaceConditionChars(expression);

		return evalExpressionAndInputs(evalContext,expression);
	}

	/**
	 * Create/retrieve a scriptEngine and return all the bindings as two elements in a hash
	 */
	protected abstract Map<String, Object> getEngineAndBindings(Map<String, Object> evalContext)
			throws EvaluationException;

	protected abstract Data evalExpressionAndInputs(Map<String, Object> evalContext, String expression)
			throws EvaluationException;

	public Collection<? extends Class<? extends Data>> getResultType()
	{
		Collection<Class<? extends Data>> resultTypeSet = new HashSet<Class<? extends Data>>(1);
		if (thenFunc != null)
			resultTypeSet.addAll(thenFunc.getResultType());
		return resultTypeSet;
	}


	public ScriptEngine getScriptEngine(Map<String, Object> evalContext) throws EvaluationException
	{
		// IS_GROOVY_ENGINE must already be in the context as a Boolean; a missing key fails when
		// it is unboxed.
		boolean useGroovyEngine = (Boolean)evalContext.get("IS_GROOVY_ENGINE");
		if(useGroovyEngine)
			return App.getGroovyEngine();
		return App.getJSEngine();
	}
}
