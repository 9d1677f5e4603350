/*
 * Evaluates a conditional: leading child functions feed a script expression, a then child runs
 * when it holds, and else-if children followed by an optional else child run otherwise.
 * getInnerFunctions sorts the children by type on every call and records the then child in the
 * base class, so the constructor calls it once before any evaluation. getEngineAndBindings builds
 * script bindings from the current object, the context and the expression inputs.
 * evalExpressionAndInputs then runs the expression and picks a branch.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.GroupQueryUtils;
import com.sl.util.Pair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

public class IfFunction extends IfFunctionBase
{
	private final static Logger logger = Logger.getLogger(IfFunction.class);
	private static final MessageFormat EXPR_DATA_AFTER_THEN_MSG = new MessageFormat("The expression input ''{0}'' must appear before the ''then'' function");
	private static final String ELSEIF_AFTER_ELSE_MSG = "'else-if' must come before 'else'";
	private static final String ELSEIF_BEFORE_THEN_MSG = "'else-if' must come after 'then'";
	private static final String ELSE_NOT_LAST_MSG = "The 'else' function must be the last child of this function";
	private static final String ONE_THEN_FUNCTION_MSG = "This function must always contain a 'then' function.";

	/**
	 * Classes that draw a warning when used as expression inputs; the lookup uses getClass(), so a
	 * subclass of one of these is not flagged.
	 */
	private static final Set<Class<?>> PROBLEM_INPUTS = new HashSet<Class<?>>(Arrays.asList(new Class<?>[]{IfFunction.class,LoopFunction.class,ForEachFunction.class,ChartFunction.class,ReportWriterFunction.class,TemplateFunction.class,AnnotateFunction.class,TableFormatFunction.class}));

	/**
	 * Holds the children split by role; it is rebuilt from inputs on each call rather than cached.
	 */
	class InnerFunctions
	{
		List<Function> exprFunctions = new ArrayList<Function>();
		Function thenFunc ;
		List<ElseIfFunction> elseIfFunctions= new ArrayList<ElseIfFunction>();
		Function elseFunc;
	}

	public IfFunction(List<Function> inputs, Map<String,PropertyDef> props,FunctionDef functionDef)
	{
		super(inputs, props, functionDef);
		getInnerFunctions();
	}

	private InnerFunctions getInnerFunctions()
	{
		InnerFunctions ret = new InnerFunctions();
		// Children are classified in input order. With several then or else children the last of
		// each kind wins, and anything that is not then, else or else-if counts as an expression
		// input.
		for(Function f: inputs)
		{
			if (f instanceof ElseFunction)
				ret.elseFunc =f;
			else
			if (f instanceof ThenFunction)
			{
				ret.thenFunc = f;
				// Keeps the base class's then reference in step, since evaluateEx and
				// getResultType there read it directly.
				setThenFunc(f);
			}
			else
			if (f instanceof ElseIfFunction)
				ret.elseIfFunctions.add((ElseIfFunction) f);
			else
				ret.exprFunctions.add(f);
		}
		return ret;
	}

	List<ElseIfFunction> getElseIfFunctions()
	{
		return getInnerFunctions().elseIfFunctions;
	}

	/**
	 * Adds the types of every else-if child and of the else child to the then types from the base,
	 * since any of them may supply the result.
	 */
	public Collection<? extends Class<? extends Data>> getResultType()
	{
		Collection<Class<? extends Data>> resultTypeSet = new HashSet<Class<? extends Data>>(super.getResultType());
		InnerFunctions innerFunctions = getInnerFunctions();
		for(Function f:innerFunctions.elseIfFunctions)
			resultTypeSet.addAll(f.getResultType());
		if (innerFunctions.elseFunc != null)
			resultTypeSet.addAll(innerFunctions.elseFunc.getResultType());
		return resultTypeSet;
	}

	@Override
	protected Map<String, Object> getEngineAndBindings(Map<String, Object> evalContext)
			throws EvaluationException {
		// The flag goes into the context because getScriptEngine reads it from there, so it must
		// be put before that call.
		boolean useGroovyEngine = "groovy".equals(getPropString(ENGINE_TYPE,evalContext));
		evalContext.put("IS_GROOVY_ENGINE",useGroovyEngine);
		ScriptEngine engine = getScriptEngine(evalContext);

		Bindings bindings = engine.createBindings();
		bindings.put("logger",ViewLogger.get());
		// Add bindings for the scalar inputs first
		int emptyKeyCount = 0;
		AnObject object = (AnObject)evalContext.get("object");
		// An object named $iterator is skipped. Otherwise the object is bound as object and under
		// its type name, and each property becomes a binding, with String values trimmed.
		if (object != null && (!object.getName().equals("$iterator")))
		{
			bindings.put("object",object);
			bindings.put(object.getType().getName(),object);
			bindings.put("name",object.getName());
			bindings.put("platform",object.getPlatform().getName());
			// Add in each attribute as a binding name
			for (Map.Entry<String, Object> entry : object.getProperties().entrySet())
			{
				Object value = entry.getValue();
				String name = entry.getKey();

				if(value instanceof String)
					value = ((String) value).trim();

				if(!name.equals(""))
					bindings.put(name, value);
				else
				{
					emptyKeyCount++;
					logger.debug("Error - Empty name in system properties, value was " + value);
				}
			}
		}

		bindings.put("groupapi",new GroupQueryUtils());
		for (Map.Entry<String, Object> entry : evalContext.entrySet())
		{
			Object value = entry.getValue();
			// String arrays become one comma-separated string with trimmed elements, e.g. {" x",
			// "y "} becomes "x, y".
			if(value instanceof String[])
			{
				String[] entryArray = (String[])value;
				StringBuilder sb=new StringBuilder();
				for(int i=0;i<entryArray.length;i++)
				{
					sb.append((entryArray[i]).trim());
					if(i<(entryArray.length-1))
						sb.append(", ");
				}
				value=sb.toString();
			}
			else if (value instanceof IntervalDefinition)
			{
				value = ((IntervalDefinition)value).buildInterval((Date)evalContext.get("baseDate"));
			}
			// Null values are skipped, leaving that name unbound.
			if (value == null)
			{
				logger.debug(entry.getKey() + " is null.");
				continue;
			}
			// Keys are bound twice, first with @ turned into _, then with -, @ and spaces turned
			// into _, so my-key@x is bound as my-key_x and my_key_x.
			String name =  entry.getKey().replaceAll("@","_");
			if(!("".equals(name)))
			{
				// Bind the given name
				bindings.put(name, value);

				// Bind the name in groovy form (replace '@', '-' and spaces with _)
				name = name.replaceAll("[@\\- ]","_");
				bindings.put(name, value);
			}
			else
			{
				emptyKeyCount++;
				logger.debug("Error - Empty name in evaluation Context entry set, value was " + value);
			}
		}

		// Next add bindings for the inputs (both scalar and tabular) using character names
		int charCode = 'a';
		InnerFunctions innerFunctions = getInnerFunctions();
		for (Function exprInput : innerFunctions.exprFunctions)
		{
			Data exprData;
			try {
				// Inputs reporting no data or no matching data are bound as an empty Series named
				// empty, so the expression still runs.
				exprData = exprInput.evaluate(evalContext, getViewLogger());
			} catch (NoMatchingDataException e) {
				exprData = new Series("empty");
			} catch (NoDataException e) {
				exprData = new Series("empty");
			}
			if(exprData != null)
				bindings.put(Character.toString((char) charCode),exprData);
			charCode++;
		}
		evalContext.put(ENGINE_BINDINGS,bindings);
		if(emptyKeyCount>0)
			logger.debug("Error - There were " + emptyKeyCount + " empty name values");
		Map<String,Object> result = new HashMap<String, Object>();
		result.put(SCRIPT_ENGINE,engine);
		result.put(ENGINE_BINDINGS,bindings);
		return result;
	}

	/**
	 * Do the actual evaluation.  First evaluate the inputs to the predicate, then evaluate the predicate and then
	 * execute the appropriate block, returning whatever it returns.
	 */
	protected Data evalExpressionAndInputs(Map<String, Object> evalContext,String expression)
			throws EvaluationException {
		// The then branch is the default and is also taken when the script returns null.
		boolean executeThenBlock = true;
		logger.debug("Evaluating condition '" + expression + "'");
		ScriptEngine engine = null;
		try {
			Map<String,Object> engineAndBindings = getEngineAndBindings(evalContext);
			engine = (ScriptEngine) engineAndBindings.get(SCRIPT_ENGINE);
			Bindings bindings = (Bindings) engineAndBindings.get(ENGINE_BINDINGS);
			// A non-Boolean result fails this cast and is handled like any other evaluation error
			// below.
			Boolean result = (Boolean) engine.eval(expression,bindings);
			// A null value is treated as true
			if(result == null)
			{
				logger.warn("No boolean return value for " + expression);
			}
			else
				executeThenBlock = (boolean) result;
		} catch (Exception ee) {
			// An interruption wrapped in an EvaluationException is rethrown unchanged. Any other
			// failure follows on-error: then or else forces that branch, and any other value,
			// including the default fail, throws.
			if (ee instanceof EvaluationException && (ee.getCause() instanceof InterruptedException))
				throw (EvaluationException)ee;
			String onError = (String) getPropertyValue("on-error");
			logger.warn("Evaluation failed - " + ee.getMessage());
			logger.trace("onError=" + onError);
			if ("then".equals(onError))
				executeThenBlock = true;
			else if ("else".equals(onError))
				executeThenBlock =false;
			else {
				logger.debug("IF Condition Failed",ee);
				throw new EvaluationException(this, "IF condition failed: " + ee.getMessage());
			}
		}

		logger.debug("Executing '" + (executeThenBlock ? "then" : "else") + "' branch");
		Data ret = null;
		InnerFunctions innerFunctions = getInnerFunctions();
		// Else-if children are tried in input order and the first result with data wins. The else
		// child runs only if none had data, and with no else the method returns null.
		if (!executeThenBlock) {
			// Evaluate the else-if blocks first, going to the else block only if none of them succeed.
			for (Function func : innerFunctions.elseIfFunctions) {
				Data elseIfRet = func.evaluate(evalContext, getViewLogger());
				if (elseIfRet.hasData())
				{
					ret = elseIfRet;
					break;
				}
			}
			if (ret == null && innerFunctions.elseFunc != null)
			{
				ret = innerFunctions.elseFunc.evaluate(evalContext, getViewLogger());
			}
		} else {
			ret = getThenFunc().evaluate(evalContext, getViewLogger());
		}
		evalContext.remove(SCRIPT_ENGINE);
		return ret;
	}


	public String getName()
	{
		return "if";
	}

	@Override
	protected void validateInputs(Map<Function, Collection<ValidationMessage>> results,Deque<Function> ancestry) {
		InnerFunctions inner = getInnerFunctions();
		for(Function exprFunc:inner.exprFunctions)
		{
			if (PROBLEM_INPUTS.contains(exprFunc.getClass()))
				getOrCreateMessages(results,exprFunc).add(new ValidationMessage(EventMessage.Type.WARN,"Unlikely input for 'if' function.",exprFunc));
		}
		if (getThenFunc() == null)
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,ONE_THEN_FUNCTION_MSG,this));

		// Positions come from indexOf, so a missing then or else gives -1 and skips the checks
		// that need it; e.g. [a, then, else, x] reports that else is not last.
		int thenPos = inputs.indexOf(inner.thenFunc);
		int elsePos = inputs.indexOf(inner.elseFunc);
		if (thenPos != -1 && elsePos != -1 && elsePos !=(inputs.size()-1))
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,ELSE_NOT_LAST_MSG,this));

		for(Function elseIfFunc: inner.elseIfFunctions)
		{
			int elseIfPos = inputs.indexOf(elseIfFunc);
			// With no then child thenPos is -1, which no else-if position can be below, so only
			// the after-else check can fire.
			if (elseIfPos < thenPos)
				getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,ELSEIF_BEFORE_THEN_MSG,this));
			else
			if (elsePos != -1 && elseIfPos > elsePos)
				getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,ELSEIF_AFTER_ELSE_MSG,this));
		}

		if (thenPos != -1)
		{
			// Every child after then must be else-if or else; e.g. [then, a] flags a by name.
			for(int i=thenPos+1;i<inputs.size();i++)
			{
				Function f = inputs.get(i);
				if (!(f instanceof ElseIfFunction || f instanceof ElseFunction))
				{
					getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, EXPR_DATA_AFTER_THEN_MSG.format(new Object[]{f.getName()}),this));
				}
			}
		}
	}

	/**
	 * Offers else only while none exists. else-if is paired with the else child's index, e.g. [a,
	 * then, else] gives (else-if, 2), or with -1 when there is no else.
	 */
	public List<Pair<String,Integer>> getFunctionsAllowedToAdd()
	{
		List<Pair<String,Integer>> ret = new ArrayList<Pair<String, Integer>>();
		InnerFunctions inner = getInnerFunctions();
		int elsePos = inputs.indexOf(inner.elseFunc);
		if (inner.elseFunc == null)
			ret.add(new Pair("else",-1));
		if (elsePos == -1)
			ret.add(new Pair("else-if",-1));
		else
			ret.add(new Pair("else-if",elsePos));
		return ret;
	}

}
