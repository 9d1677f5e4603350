/*
 * Runs a "do" body once for each item listed by an "in" child, binding each item into the shared
 * evaluation context. findInputs picks the two children and pushes the "over" setting into the
 * InFunction; the setting is pushed again on property change and at evaluation. evaluateEx saves
 * every context key it overwrites, binds each pass, gathers results through add and restores the
 * context in a finally block, so enclosing functions see their original entries. An empty result
 * from an outermost loop raises NoMatchingDataException unless empty results are allowed.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.DataUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The "loop" function, successor of for-each. Its "in" input lists the items to loop over (the
 * "over" property says what they are: intervals, groups, subgroups, instances or the objects of a
 * type named by its plural); its "do" input is evaluated once per item, with the item put into
 * the evaluation context: an interval under "interval", a group under "group", an object under
 * its type's name (and under "object" for a top-level object, under "instance" when looping over
 * instances). "iteration" counts the passes from 0. Html results are joined into one Html; other
 * results are collected into the matching array. The context entries set are put back afterwards.
 */
public class LoopFunction extends SimpleFunction {

	public static final String OVER = "over";
	public static final String EMPTY_LIST_ERROR = "empty-list-error";
	public static final String OVER_INTERVALS = "intervals";
	public static final String OVER_GROUPS = "groups";
	public static final String OVER_SUBGROUPS = "subgroups";
	public static final String OVER_INSTANCES = "instances";
	public static final String[] OVER_ALL = { OVER_INTERVALS, OVER_GROUPS, OVER_SUBGROUPS, OVER_INSTANCES };

	/** Context key telling a loop that it runs inside another loop. */
	static final String IN_LOOP = "parentWasLoop";

	/** The "in" input (what to loop over). */
	InFunction inFunction;
	/** The "do" input, whose input is the body. */
	Function doFunction;

	public LoopFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
		findInputs();
	}

	/**
	 * The first InFunction becomes "in" and the first input of any other class becomes "do"; later
	 * inputs are ignored, which validateInputs reports as a warning. Both fields are reset first,
	 * so the call from initProps rebuilds them from the current inputs.
	 */
	private void findInputs() {
		inFunction = null;
		doFunction = null;
		for (Function f : inputs) {
			if (f instanceof InFunction && inFunction == null) {
				inFunction = (InFunction) f;
			} else if (doFunction == null && !(f instanceof InFunction)) {
				doFunction = f;
			}
		}
		if (inFunction != null) {
			inFunction.setOverType(getOver());
		}
	}

	private String getOver() {
		Object over = getPropertyValue(OVER);
		// Without a value the loop runs over groups, matching the definition's default.
		return over != null ? over.toString() : OVER_GROUPS;
	}

	@Override
	public void initProps() {
		super.initProps();
		// The fixed choices are extended with the plural name of every object type App.getData()
		// holds when properties are initialised.
		Set<String> options = new HashSet<String>(Arrays.asList(OVER_ALL));
		for (ObjectType ot : App.getData().getObjectTypes()) {
			options.add(ot.getPluralName());
		}
		getProperty(OVER).setOptions(options);
		findInputs();
	}

	@Override
	public void propertyChanged(PropertyDef pd) {
		super.propertyChanged(pd);
		if (OVER.equals(pd.getName()) && inFunction != null) {
			inFunction.setOverType(getOver());
		}
	}

	@Override
	public String getName() {
		return "loop";
	}

	@Override
	public String toString() {
		return "Loop(" + getOver() + ", " + inFunction + ", " + doFunction + ")";
	}

	/**
	 * The kind of the body's result, gathered per pass: Html stays Html, a Series gives a
	 * SeriesArray, a SeriesArray a MultiSeriesArray, and so on.
	 */
	@Override
	public Collection<? extends Class<? extends Data>> getResultType() {
		Set<Class<? extends Data>> ret = new HashSet<Class<? extends Data>>();
		if (doFunction == null) {
			return ret;
		}
		for (Class<? extends Data> c : doFunction.getResultType()) {
			ret.add(holderClassFor(c));
		}
		return ret;
	}

	private static Class<? extends Data> holderClassFor(Class<? extends Data> c) {
		// Html results are joined rather than collected, so Html maps to itself; every other class
		// maps to the array type DataUtils gives for it.
		return Html.class.isAssignableFrom(c) ? Html.class : DataUtils.getContainingArrayType(c);
	}

	@Override
	protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
		// Replaces the base check against the definition's transformations; with both children
		// found, more than two inputs only raises a warning.
		if (inFunction == null || doFunction == null) {
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
					"The loop function needs an 'in' function and a 'do' function.", this));
		} else if (inputs.size() > 2) {
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN,
					"Only the first 'in' and the first other input of a loop are used.", this));
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		if (inFunction == null || doFunction == null) {
			throw new EvaluationException(this, "The loop function needs an 'in' function and a 'do' function.");
		}
		// "do" only holds the body: its input is what each pass evaluates
		Function body = doFunction instanceof DoFunction ? (doFunction.getInputs().isEmpty() ? null : doFunction.getInputs().get(0)) : doFunction;
		// A DoFunction without an input leaves body null and fails here; an input of any other
		// class is itself the body.
		if (body == null) {
			throw new EvaluationException(this, "The 'do' function of the loop has no input.");
		}
		// Setting the over type just before listing keeps the InFunction in step with the current
		// property value.
		inFunction.setOverType(getOver());
		// The IN_LOOP entry marks a nested loop; the flag is handed to the InFunction and also
		// stops the empty-result error below.
		boolean inLoop = evalContext.containsKey(IN_LOOP);
		Collection<?> items = inFunction.getObjectsToLoopOver(evalContext, inLoop);
		if (items == null) {
			items = Collections.emptyList();
		}

		// Keep the entries this loop overwrites, to put them back afterwards.
		Map<Object, Object> saved = new HashMap<Object, Object>();
		Set<Object> absent = new HashSet<Object>();
		Data result = null;
		int iteration = 0;
		try {
			// IN_LOOP and "iteration" are recorded before they are set, so an enclosing loop gets
			// its own values back when this one ends.
			save(evalContext, IN_LOOP, saved, absent);
			save(evalContext, "iteration", saved, absent);
			evalContext.put(IN_LOOP, Boolean.TRUE);
			for (Object item : items) {
				// Cancellation is checked once per pass, in addition to the check
				// SimpleFunction.evaluate makes on entry to each function.
				if (Thread.currentThread().isInterrupted()) {
					throw new EvaluationException(this, "Loop was cancelled", new InterruptedException());
				}
				// A key's old value is recorded only the first time it is seen, so the value
				// restored is the one from before the loop, not from an earlier pass.
				for (Map.Entry<String, Object> e : bindings(item).entrySet()) {
					save(evalContext, e.getKey(), saved, absent);
					evalContext.put(e.getKey(), e.getValue());
				}
				// iteration counts passes started, skipped ones included: with three items where
				// the second has no data, the passes see 0, 1 and 2.
				evalContext.put("iteration", Integer.valueOf(iteration++));
				Data pass;
				try {
					pass = body.evaluate(evalContext, getViewLogger());
				} catch (NoDataException | NoMatchingDataException e) {
					getViewLogger().warn("loop: no data for " + item + " - " + e.getMessage(), this);
					continue;
				}
				result = add(result, pass);
			}
		} finally {
			// Saved values are put back and keys that were absent before are removed, so the
			// context leaves as it came in, even when a pass throws.
			for (Map.Entry<Object, Object> e : saved.entrySet()) {
				evalContext.put(e.getKey(), e.getValue());
			}
			for (Object key : absent) {
				evalContext.remove(key);
			}
		}

		// When no item gives data, an empty result of the first declared kind is built; with
		// several kinds, HashSet iteration order decides which.
		if (result == null) {
			Collection<? extends Class<? extends Data>> kinds = getResultType();
			Class<? extends Data> kind = kinds.isEmpty() ? Html.class : kinds.iterator().next();
			result = kind == Html.class ? new Html("", null, null, "", "") : newHolder(kind);
		}
		Boolean emptyError = (Boolean) getPropertyValue(EMPTY_LIST_ERROR);
		// Only an outermost loop raises this error, since a nested loop hands its empty result to
		// the enclosing pass; a null empty-list-error counts as true.
		if (!inLoop && !result.hasData() && !allowEmptySeries(evalContext) && (emptyError == null || emptyError)) {
			throw new NoMatchingDataException(this);
		}
		return result;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void save(Map context, Object key, Map<Object, Object> saved, Set<Object> absent) {
		// A key already recorded keeps its first state, whether saved or absent.
		if (saved.containsKey(key) || absent.contains(key)) {
			return;
		}
		if (context.containsKey(key)) {
			saved.put(key, context.get(key));
		} else {
			absent.add(key);
		}
	}

	/**
	 * The context entries for one loop item.
	 */
	private Map<String, Object> bindings(Object item) {
		Map<String, Object> ret = new HashMap<String, Object>();
		// An item of none of these classes is bound as "item"; a null item binds nothing, so
		// entries from an earlier pass stay visible to the body.
		if (item instanceof IntervalDefinition) {
			ret.put("interval", item);
		} else if (item instanceof AnGroup) {
			ret.put("group", item);
		} else if (item instanceof AnObject) {
			AnObject obj = (AnObject) item;
			ObjectType type = obj.getType();
			if (type != null) {
				ret.put(type.getName(), obj);
				if (type.isTopLevel()) {
					ret.put("object", obj);
				}
			}
			// Looping over instances binds the object under "instance" as well as under its type's
			// name.
			if (OVER_INSTANCES.equals(getOver())) {
				ret.put("instance", obj);
			}
		} else if (item != null) {
			ret.put("item", item);
		}
		return ret;
	}

	/**
	 * Adds one pass's result: Html bodies are joined, other results collected in an array.
	 */
	private Data add(Data result, Data pass) throws EvaluationException {
		if (pass == null) {
			return result;
		}
		if (pass instanceof Html) {
			// Starts from the result when it is already Html, else from a new empty Html; bodies
			// are appended in pass order and the last non-null head section wins.
			Html html = result instanceof Html ? (Html) result : new Html("", null, null, "", "");
			html.addBodySection(((Html) pass).getBodySection());
			if (((Html) pass).getHeadSection() != null) {
				html.setHeadSection(((Html) pass).getHeadSection());
			}
			return html;
		}
		// The holder's class comes from the first non-Html pass, which also lends its attributes;
		// later passes are added to that same holder.
		Array array = result instanceof Array ? (Array) result : null;
		if (array == null) {
			array = newHolder(holderClassFor(pass.getClass()));
			array.setAttributes(pass);
		}
		array.addItem(pass);
		return array;
	}

	private Array newHolder(Class<? extends Data> kind) {
		try {
			// Holders are built through a constructor taking one String, the loop's name; a class
			// without one, or any reflection failure, gives a plain Array.
			return (Array) kind.getConstructor(String.class).newInstance(getName());
		} catch (Exception e) {
			return new Array(getName());
		}
	}
}
