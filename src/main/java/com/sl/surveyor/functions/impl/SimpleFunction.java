/*
 * Provides the machinery every report function shares. Instances hold their inputs and PropertyDef
 * objects bound back to them. evaluate wraps the subclass's evaluateEx with cancellation checks,
 * the view logger's function stack, pass-through, scripts and cache clearing; by default
 * evaluateEx feeds the first input through process and processData. The getProp helpers all
 * resolve through getPropObject, which applies the property mode, templates and loop placeholder
 * substitution, while getPropConverted turns context strings into typed values. Other helpers name
 * series and metrics, derive result types, validate the tree recursively and write the function
 * back as view XML.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.StandardValueTypes;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.UnsupportedInputException;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.report.store.FunFactory;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Base of the report functions. It holds the inputs and the properties of one function instance,
 * resolves property values against the evaluation context, and wraps the subclass's
 * {@link #evaluateEx(Map)} with the steps every function shares: the view logger's function stack,
 * the "disabled" (pass-through), "pre-execution", "post-execution" and "clear-cache-on-exit"
 * properties. Validation checks the inputs against the definition's transformations and the
 * properties, then walks the inputs.
 */
public abstract class SimpleFunction implements Function {

	/** Source of ids for functions whose "id" property is not set. */
	private static final AtomicLong idSequence = new AtomicLong();

	/**
	 * Never null after construction; subclasses read it directly, and copy, findFirst, validate
	 * and toJDOM walk it in order.
	 */
	protected List<Function> inputs;
	/**
	 * Keyed by property name, never null after construction.
	 */
	protected Map<String, PropertyDef> props;
	/**
	 * May be null, which makes getResultType empty and skips validateInputs, but copy dereferences
	 * it.
	 */
	protected FunctionDef definition;

	/** Attribute value telling that a property's value is the element's text. */
	private static final String INLINE = "@inline";

	/** Id used when the "id" property holds no value. */
	private final String generatedId;

	public SimpleFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		this.inputs = inputs != null ? inputs : new ArrayList<Function>();
		this.props = props != null ? props : new HashMap<String, PropertyDef>();
		this.definition = def;
		// Each PropertyDef is told its owner, so a map shared by two instances ends up bound to
		// the one built last.
		for (PropertyDef pd : this.props.values()) {
			pd.setFunction(this);
		}
		// Ids count up across all instances (f1, f2, ...); the AtomicLong keeps them distinct when
		// functions are built on several threads.
		generatedId = "f" + idSequence.incrementAndGet();
	}

	/**
	 * The work of the function, called by {@link #evaluate(Map, ViewLogger)}. By default the first
	 * input (if any) is evaluated and its result handed to {@link #process(Map, Data)}.
	 */
	public Data evaluateEx(@SuppressWarnings("rawtypes") Map evalContext) throws EvaluationException {
		// Only the first input is evaluated; without inputs null is passed on, which processData
		// turns into a "has no input data" error.
		Data data = inputs.isEmpty() ? null : inputs.get(0).evaluate(evalContext, getViewLogger());
		return process(evalContext, data);
	}

	/**
	 * Processes the input data: an array item by item into an array of the same kind, anything
	 * else through {@link #processData(Map, Data)}.
	 */
	protected Data process(@SuppressWarnings("rawtypes") Map context, Data data) throws EvaluationException {
		if (data instanceof Array) {
			// The result is a new array of the input's own class with its attributes copied;
			// nested arrays recurse, and items processed to null are dropped, so the output may be
			// shorter than the input.
			Array result = ((Array) data).newInstance();
			result.setAttributes(data);
			for (Data item : ((Array) data).getItems()) {
				Data processed = process(context, item);
				if (processed != null) {
					result.addItem(processed);
				}
			}
			return result;
		}
		return processData(context, data);
	}

	/**
	 * Processes one (non-array) data item; functions that use the default evaluation override it.
	 */
	protected Data processData(@SuppressWarnings("rawtypes") Map context, Data data) throws EvaluationException {
		if (data == null) {
			throw new EvaluationException(this, getName() + " has no input data");
		}
		// Any input that reaches this default fails as unsupported, so a subclass using the
		// default evaluation must override processData.
		throw new UnsupportedInputException(this, data);
	}

	// ---------------------------------------------------------------- identity

	public String getId() {
		PropertyDef idProp = props.get(PropertyDef.ID);
		Object id = idProp != null ? idProp.getPropertyValue() : null;
		// An empty id counts as unset, falling back to the generated one.
		if (id != null && id.toString().length() > 0) {
			return id.toString();
		}
		return generatedId;
	}

	public FunctionDef getDefinition() {
		return definition;
	}

	public List<Function> getInputs() {
		return inputs;
	}

	public String getDeprecationMessage() {
		return definition != null ? definition.getDeprecationMessage() : null;
	}

	@Override
	public String toString() {
		// Renders the tree as name(input, input), recursing through each input's toString.
		StringBuilder sb = new StringBuilder(getName()).append('(');
		for (int i = 0; i < inputs.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(inputs.get(i));
		}
		return sb.append(')').toString();
	}

	// ---------------------------------------------------------------- result types

	/**
	 * The result classes of the definition's transformations whose input classes match the result
	 * types of the inputs (Data.class on either side matches any class). The collection returned
	 * is a new one, so callers may change it.
	 */
	public Collection<? extends Class<? extends Data>> getResultType() {
		Set<Class<? extends Data>> ret = new HashSet<Class<? extends Data>>();
		if (definition == null) {
			return ret;
		}
		// Each list is one combination of the inputs' possible result classes, position by
		// position.
		List<List<Class<? extends Data>>> inputTypeLists = FunctionUtils.getInputTypeLists(inputs);
		for (FunctionTransformation xform : definition.getTransformations()) {
			List<Class<? extends Data>> accepted = xform.getInputClasses();
			for (List<Class<? extends Data>> typeList : inputTypeLists) {
				// One matching combination is enough to add a transformation's result class, so
				// the remaining combinations are skipped.
				if (matches(accepted, typeList)) {
					ret.add(xform.getResultClass());
					break;
				}
			}
		}
		return ret;
	}

	private static boolean matches(List<Class<? extends Data>> accepted, List<Class<? extends Data>> actual) {
		if (accepted.size() != actual.size()) {
			return false;
		}
		for (int i = 0; i < accepted.size(); i++) {
			Class<? extends Data> a = accepted.get(i);
			Class<? extends Data> b = actual.get(i);
			// Classes must be equal, not merely assignable: accepted [Series] against actual
			// [SeriesArray] fails, while Data on either side matches anything.
			if (a != Data.class && b != Data.class && !a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- evaluation

	public Data evaluate(Map<String, Object> inputs) throws EvaluationException {
		// Uses the current thread's view logger.
		return evaluate(inputs, ViewLogger.get());
	}

	/**
	 * Evaluates this function: "disabled=pass-through" hands the first input's result on
	 * unchanged; otherwise the pre-execution script, evaluateEx and the post-execution script run
	 * in turn, and "clear-cache-on-exit" removes the context's cache afterwards.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Data evaluate(Map<String, Object> evalContext, ViewLogger viewLogger) throws EvaluationException {
		// Checked before anything is pushed, so a cancelled thread stops at the next function it
		// enters.
		if (Thread.currentThread().isInterrupted()) {
			throw new EvaluationException(this, "Evaluation of " + getName() + " was cancelled", new InterruptedException());
		}
		ViewLogger vl = viewLogger != null ? viewLogger : ViewLogger.get();
		// The pop in the finally block keeps the logger's function stack balanced even when
		// evaluation throws.
		vl.pushCurrentFunction(this);
		try {
			// Pass-through skips this function's scripts and evaluateEx entirely; a function
			// without inputs then returns null.
			if ("pass-through".equals(getPropertyValue("disabled"))) {
				vl.function(getName() + " is disabled - passing its input through", this);
				return inputs.isEmpty() ? null : inputs.get(0).evaluate(evalContext, vl);
			}
			String pre = getPropString("pre-execution", evalContext);
			if (pre != null && pre.trim().length() > 0) {
				// The pre-execution script's return value is ignored; only its effect on the
				// context or the function counts.
				runScript(pre, evalContext, null, vl);
			}
			Data result = evaluateEx((Map) evalContext);
			String post = getPropString("post-execution", evalContext);
			if (post != null && post.trim().length() > 0) {
				// A post-execution script that returns Data replaces the result; any other return
				// value, null included, leaves the result as it is.
				Object ret = runScript(post, evalContext, result, vl);
				if (ret instanceof Data) {
					result = (Data) ret;
				}
			}
			if (vl.isDataEnabled() && result != null) {
				vl.data(getName() + " returned " + result.getClass().getSimpleName() + " '" + result.getName() + "'", this);
			}
			return result;
		} finally {
			vl.popCurrentFunction();
			// The cache entry is removed whether evaluation succeeded or threw.
			if (Boolean.TRUE.equals(getPropertyValue("clear-cache-on-exit")) && evalContext != null) {
				evalContext.remove(Cache.CONTEXT_KEY);
			}
		}
	}

	/**
	 * Runs a pre- or post-execution Groovy script with the context, this function, the view logger
	 * and (after evaluation) the result bound.
	 */
	private Object runScript(String script, Map<String, Object> evalContext, Data result, ViewLogger vl) throws EvaluationException {
		try {
			// The context is bound under both evalContext and context, and data is null when the
			// pre-execution script runs.
			ScriptEngine engine = App.getGroovyEngine();
			Bindings bindings = engine.createBindings();
			bindings.put("evalContext", evalContext);
			bindings.put("context", evalContext);
			bindings.put("function", this);
			bindings.put("logger", vl);
			bindings.put("data", result);
			return engine.eval(script, bindings);
		} catch (Exception e) {
			// Any script failure, at compile time or at run time, becomes an EvaluationException
			// naming this function.
			throw new EvaluationException(this, "Script of " + getName() + " failed: " + e.getMessage(), e);
		}
	}

	public void setUp() {
	}

	public void tearDown() {
	}

	public ViewLogger getViewLogger() {
		// Returns the thread's logger, not the one passed to evaluate, so subclasses log through
		// ViewLogger.get().
		return ViewLogger.get();
	}

	// ---------------------------------------------------------------- properties

	public Map<String, PropertyDef> getProperties() {
		return props;
	}

	public PropertyDef getProperty(String propertyName) {
		return props.get(propertyName);
	}

	/**
	 * The value the property holds in its mode; an unset property gives its default value.
	 */
	public Object getPropertyValue(String name) {
		PropertyDef pd = props.get(name);
		if (pd == null) {
			return null;
		}
		Object value = pd.getPropertyValue();
		// A null value falls back to the default only in UNSET mode; a preset null stays null.
		if (value == null && pd.getMode() == PropertyMode.UNSET) {
			value = pd.getDefaultValue();
		}
		return value;
	}

	/**
	 * The value of the given property of this function, as {@link #getPropertyValue(String)}.
	 */
	protected Object getPropertyValue(PropertyDef pd) {
		return pd == null ? null : getPropertyValue(pd.getName());
	}

	public void initProps() {
	}

	public void propertyChanged(PropertyDef propertyDef) {
	}

	public Map<String, Collection<PropertyDef>> getGroupedProperties() {
		Map<String, Collection<PropertyDef>> ret = new TreeMap<String, Collection<PropertyDef>>();
		// All properties go into one "general" group, ordered by sort order and then by name; two
		// properties equal in both would collapse into one TreeSet entry.
		Collection<PropertyDef> general = new TreeSet<PropertyDef>(new java.util.Comparator<PropertyDef>() {
			public int compare(PropertyDef a, PropertyDef b) {
				int c = a.getSortOrder() - b.getSortOrder();
				return c != 0 ? c : a.getName().compareTo(b.getName());
			}
		});
		general.addAll(getProperties().values());
		ret.put("general", general);
		return ret;
	}

	/**
	 * The properties to be supplied when the view runs: those in prompt, pick-list or user mode.
	 */
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> valueBundle) {
		Set<PropertyDef> ret = new HashSet<PropertyDef>();
		for (PropertyDef pd : props.values()) {
			PropertyMode mode = pd.getMode();
			// Only the mode decides; valueBundle is not consulted.
			if (mode == PropertyMode.PROMPT || mode == PropertyMode.PICK_LIST || mode == PropertyMode.USER) {
				ret.add(pd);
			}
		}
		return ret;
	}

	/**
	 * The value of a property at run time. A preset value is used as it is (a "variable" string
	 * property is first run through the template engine with the context); prompt, pick-list and
	 * user properties take the context entry under the property's id, falling back to the prompt
	 * default; an unset property takes its default value.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Object getPropObject(String name, Map context) {
		PropertyDef pd = props.get(name);
		if (pd == null) {
			return null;
		}
		Object value;
		switch (pd.getMode()) {
			case PRESET:
				value = pd.getPropertyValue();
				if (pd.isVariable() && value instanceof String && context != null) {
					// The template runs over a copy of the context, so the template step does not
					// change the caller's map.
					Map<String, Object> p = new HashMap<String, Object>(context);
					value = StringUtils.applyTemplate((String) value, name, p);
				}
				// The placeholder check runs after the template step, so a template that yields
				// the placeholder is replaced as well.
				if (context != null && isIteratorValue(value)) {
					value = getIteratorValue(pd, value, context);
				}
				break;
			case UNSET:
				value = pd.getDefaultValue();
				break;
			default:
				// Prompt, pick-list and user modes look up the context by the property's id, not
				// its name.
				value = context != null ? context.get(pd.getId()) : null;
				if (value == null) {
					value = pd.getPropertyValue();
					if (value instanceof PropEnum) {
						PropEnum pe = (PropEnum) value;
						// Without a context value, a PropEnum yields the value under its default
						// key, or null when it has no default.
						value = pe.getDefault() != null ? pe.getValues().get(pe.getDefault()) : null;
					}
				} else if (pd.getMode() == PropertyMode.PICK_LIST && value instanceof String
						&& pd.getPropertyValue() instanceof PropEnum) {
					Map<String, Object> values = ((PropEnum) pd.getPropertyValue()).getValues();
					if (values.containsKey(value)) {
						value = values.get(value);
					}
				}
				// The definition default is the last fallback for every mode handled here.
				if (value == null) {
					value = pd.getDefaultValue();
				}
				break;
		}
		return value;
	}

	/** Whether a preset value is the "$iterator" placeholder a loop fills in. */
	private static boolean isIteratorValue(Object value) {
		if (value instanceof AnObject) {
			// Objects and interval definitions count by their iterator flag or the placeholder
			// name, an Interval only by its flag, any other value only by equality with the
			// placeholder.
			return ((AnObject) value).isIterator() || SimpleDataFunction.ITERATOR.equals(((AnObject) value).getName());
		}
		if (value instanceof IntervalDefinition) {
			return ((IntervalDefinition) value).isIterator() || SimpleDataFunction.ITERATOR.equals(((IntervalDefinition) value).getName());
		}
		if (value instanceof Interval) {
			return ((Interval) value).isIterator();
		}
		return SimpleDataFunction.ITERATOR.equals(value);
	}

	/**
	 * The current item of an enclosing loop for a "$iterator" value: the context entry under the
	 * property's object type name, then under the property's name, then "object". Without one the
	 * placeholder is kept.
	 */
	@SuppressWarnings("rawtypes")
	private static Object getIteratorValue(PropertyDef pd, Object value, Map context) {
		Object current = null;
		// For object values the type's name is tried first, which is the key LoopFunction binds an
		// object under.
		if (value instanceof AnObject && pd.getObjectType() != null) {
			current = context.get(pd.getObjectType().getName());
		}
		if (current == null) {
			current = context.get(pd.getName());
		}
		if (current == null && value instanceof AnObject) {
			current = context.get("object");
		}
		// A context entry that is itself a placeholder is not taken, so an unresolved value from
		// an enclosing scope never replaces the property's own.
		if (current == null || isIteratorValue(current)) {
			return value;
		}
		return current;
	}

	@SuppressWarnings("rawtypes")
	protected String getPropString(String name, Map context) {
		Object value = getPropObject(name, context);
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof String[]) {
			// A string array becomes one comma separated string, e.g. {"a", "b"} gives "a,b";
			// other values are formatted by PropertyUtils for the property's type.
			return String.join(",", (String[]) value);
		}
		PropertyDef pd = props.get(name);
		// pd is not null here, because getPropObject returns null for an unknown name.
		return PropertyUtils.toString(name, pd.getType(), value);
	}

	@SuppressWarnings("rawtypes")
	protected Boolean getPropBoolean(String name, Map context) {
		Object value = getPropObject(name, context);
		if (value == null || value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String[]) {
			String[] a = (String[]) value;
			// Only the first element of a string array counts, and an empty array is false; any
			// string other than "true" in some case gives false.
			return a.length > 0 && Boolean.valueOf(a[0].trim());
		}
		return Boolean.valueOf(value.toString().trim());
	}

	@SuppressWarnings("rawtypes")
	protected Integer getPropInteger(String name, Map context) throws EvaluationException {
		Object value = getPropObject(name, context);
		if (value == null || value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof Number) {
			// Other numbers are truncated toward zero, e.g. 2.9 gives 2.
			return ((Number) value).intValue();
		}
		String s = value.toString().trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			try {
				// A decimal string such as "3.7" fails Integer.valueOf and becomes 3 here;
				// "3000000000" becomes Integer.MAX_VALUE, since the cast clamps values outside the
				// int range.
				return (int) Double.parseDouble(s);
			} catch (NumberFormatException e2) {
				throw new EvaluationException(this, "'" + s + "' is not a valid integer for property " + name + " of " + getName());
			}
		}
	}

	@SuppressWarnings("rawtypes")
	protected Double getPropDouble(String name, Map context) throws EvaluationException {
		Object value = getPropObject(name, context);
		if (value == null || value instanceof Double) {
			return (Double) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		String s = value.toString().trim();
		// A blank string means no value rather than an error.
		if (s.length() == 0) {
			return null;
		}
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			throw new EvaluationException(this, "'" + s + "' is not a valid number for property " + name + " of " + getName());
		}
	}

	/**
	 * The interval of a time-interval property, built from its definition with the base date the
	 * context holds under baseDateKey.
	 */
	@SuppressWarnings("rawtypes")
	protected Interval getPropInterval(String name, String baseDateKey, Map context) throws EvaluationException {
		Object value = getPropConverted(name, context);
		if (value instanceof IntervalDefinition) {
			// The base date is read from the context under baseDateKey; without a context or key,
			// buildInterval gets null.
			Date baseDate = context != null && baseDateKey != null ? (Date) context.get(baseDateKey) : null;
			return ((IntervalDefinition) value).buildInterval(baseDate);
		}
		// Any other value is taken as a ready Interval, or null.
		return (Interval) value;
	}

	@SuppressWarnings("rawtypes")
	protected AnObject getPropAnObject(String name, Map context) throws EvaluationException {
		return (AnObject) getPropConverted(name, context);
	}

	/**
	 * The objects of an objects property; a single object is wrapped. They are not filtered by the
	 * type: the caller does that, except for the $iterator placeholder, which must pass.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Collection<AnObject> getPropAnObjects(String name, ObjectType type, Map context) throws EvaluationException {
		Object value = getPropConverted(name, context);
		if (value == null) {
			return new ArrayList<AnObject>();
		}
		if (value instanceof AnObject) {
			// Every branch returns a new ArrayList, so the caller may change it.
			return new ArrayList<AnObject>(Collections.singletonList((AnObject) value));
		}
		return new ArrayList<AnObject>((Collection<AnObject>) value);
	}

	@SuppressWarnings("rawtypes")
	protected AnGroup getPropAnGroup(String name, Map context) throws EvaluationException {
		Object value = getPropObject(name, context);
		if (value instanceof String) {
			String s = (String) value;
			// A group given by name is looked up through App.getGroups(); an empty name gives
			// null.
			value = s.length() == 0 ? null : App.getGroups().getGroupByName(s);
		}
		return (AnGroup) value;
	}

	@SuppressWarnings("rawtypes")
	protected Metric getPropMetric(String name, Map context) throws EvaluationException {
		return (Metric) getPropConverted(name, context);
	}

	@SuppressWarnings("rawtypes")
	protected ObjectType getPropObjectType(String name, Map context) throws EvaluationException {
		return (ObjectType) getPropConverted(name, context);
	}

	/** The property's value, a context string converted to the property's type. */
	@SuppressWarnings("rawtypes")
	private Object getPropConverted(String name, Map context) throws EvaluationException {
		Object value = getPropObject(name, context);
		// Only strings are converted; values that are already typed pass through unchanged.
		return value instanceof String ? convert(name, (String) value) : value;
	}

	/** Converts a context string to the property's type. */
	private Object convert(String name, String value) throws EvaluationException {
		PropertyDef pd = props.get(name);
		// An empty string gives null rather than a conversion error.
		if (value.length() == 0) {
			return null;
		}
		try {
			return PropertyUtils.toObject(pd, value);
		} catch (RuntimeException e) {
			// Runtime conversion errors are rethrown as an EvaluationException naming the value,
			// the property and this function.
			throw new EvaluationException(this, "'" + value + "' is not valid for property " + name + " of " + getName(), e);
		}
	}

	// ---------------------------------------------------------------- naming helpers

	/**
	 * Whether an empty result is allowed: the "allow-empty" property, or else the context's
	 * "allow-empty" entry.
	 */
	@SuppressWarnings("rawtypes")
	protected boolean allowEmptySeries(Map context) {
		PropertyDef pd = props.get("allow-empty");
		// A property in any mode but UNSET decides alone; otherwise the context decides, accepting
		// a Boolean or "true" in any case, and only then the property's default.
		if (pd != null && pd.getMode() != PropertyMode.UNSET) {
			return Boolean.TRUE.equals(getPropBoolean("allow-empty", context));
		}
		Object ctx = context != null ? context.get("allow-empty") : null;
		if (ctx != null) {
			return Boolean.TRUE.equals(ctx) || "true".equalsIgnoreCase(ctx.toString());
		}
		return Boolean.TRUE.equals(getPropertyValue("allow-empty"));
	}

	/**
	 * The series name: the "display-name" property, as a template over the data, or else the name
	 * given, or else the function's name.
	 */
	protected String getSeriesName(@SuppressWarnings("rawtypes") Comparable name, Data data) {
		String displayName = (String) getPropertyValue("display-name");
		// A blank display name counts as none; a non-blank one may use the data bindings, such as
		// $object.
		if (displayName != null && displayName.trim().length() > 0) {
			return processDataTemplate(displayName, data, true);
		}
		return name == null ? getName() : name.toString();
	}

	/**
	 * Names the metric of the data (and of every item of an array): the "metric-name" property as
	 * a template over the data and the bindings given, or else the name given.
	 */
	protected void updateMetricName(Data data, String name, Map<String, Object> bindings) {
		if (data == null) {
			return;
		}
		// Array items are renamed first, and then the array itself goes through the same naming.
		if (data instanceof Array) {
			for (Data item : ((Array) data).getItems()) {
				updateMetricName(item, name, bindings);
			}
		}
		String template = (String) getPropertyValue("metric-name");
		String newName = name;
		if (template != null && template.trim().length() > 0) {
			Map<String, Object> p = dataBindings(data, true);
			if (bindings != null) {
				p.putAll(bindings);
			}
			newName = StringUtils.applyTemplate(template, "metric_name_template", p);
		}
		if (newName == null) {
			return;
		}
		Metric old = data.getMetric();
		Metric m = new Metric(newName);
		if (old != null) {
			// The new metric keeps the old units and data type; its display name is set to the new
			// name only when the old metric had a display name.
			m.setDisplayName(old.getDisplayName() != null ? newName : null);
			m.setUnits(old.getUnits());
			m.setDataType(old.getDataType());
		}
		data.setMetric(m);
	}

	/**
	 * Names every series in the data. With useTemplate the name is a template over each series
	 * (e.g. "$object:$instance"); with keepExisting only series without a name are renamed.
	 */
	protected void updateSeriesName(Data data, String name, boolean useTemplate, boolean keepExisting) {
		if (data == null || name == null) {
			return;
		}
		if (data instanceof Array) {
			for (Data item : ((Array) data).getItems()) {
				updateSeriesName(item, name, useTemplate, keepExisting);
			}
			return;
		}
		// With keepExisting, an item with a non-empty name keeps it.
		if (keepExisting && data.getName() != null && data.getName().length() > 0) {
			return;
		}
		String newName = useTemplate ? processDataTemplate(name, data, true) : name;
		data.setName(newName);
		// The XYSeries key is set as well, keeping it in step with the data's name.
		if (data instanceof Series && ((Series) data).getValues() != null) {
			((Series) data).getValues().setKey(newName);
		}
	}

	/**
	 * Applies a name template to one data item, with $name, $object, $system, $instance, $group,
	 * $metric, $data, the object type names and (with includeProperties) the data's properties
	 * bound.
	 */
	protected String processDataTemplate(String template, Data data, boolean includeProperties) {
		// A template without '$' is returned unchanged, without calling the template engine.
		if (template == null || template.indexOf('$') < 0) {
			return template;
		}
		return StringUtils.applyTemplate(template, "data_name_template", dataBindings(data, includeProperties));
	}

	private Map<String, Object> dataBindings(Data data, boolean includeProperties) {
		Map<String, Object> p = new HashMap<String, Object>();
		if (data == null) {
			return p;
		}
		if (includeProperties && data.getProperties() != null) {
			for (Map.Entry<String, Object> e : data.getProperties().entrySet()) {
				if (e.getValue() != null) {
					// Keys have '@', '-' and spaces replaced by '_', e.g. "cpu-count" is bound as
					// cpu_count; null values are skipped.
					p.put(e.getKey().replaceAll("[@\\- ]", "_"), e.getValue());
				}
			}
		}
		// These fixed bindings are put after the data's properties and replace any with the same
		// names.
		p.put("data", data);
		p.put("name", data.getName() != null ? data.getName() : "");
		if (data.getMetric() != null) {
			p.put("metric", data.getMetric().getName());
			p.put("metric_label", data.getMetric().toString());
		}
		// Walking from the data's object up through its parents, the nearest object of each type
		// wins.
		for (AnObject o = data.getObject(); o != null; o = o.getParent()) {
			if (o.getType() != null && !p.containsKey(o.getType().getName())) {
				p.put(o.getType().getName(), o.getName());
			}
		}
		AnObject top = data.getTopLevelObject();
		p.put("object", top != null ? top.getName() : "");
		AnObject system = data.getSystem();
		// system falls back to the top-level object's name, and then to an empty string.
		p.put("system", system != null ? system.getName() : (top != null ? top.getName() : ""));
		AnObject instance = data.getInstance();
		p.put("instance", instance != null ? instance.getName() : "");
		AnObject group = data.getGroup();
		if (group != null) {
			p.put("group", group.getName());
		}
		return p;
	}

	/**
	 * The mask of the statistics named in a comma separated list ("Average,Minimum"), matched
	 * without regard to case against the standard value types.
	 */
	protected int getCategoryMask(String categories) {
		int mask = 0;
		if (categories == null) {
			return mask;
		}
		// Tokens are trimmed and compared ignoring case, and unknown names add nothing, e.g.
		// "Average, foo" sets only the bit for Average.
		StringTokenizer st = new StringTokenizer(categories, ",");
		while (st.hasMoreTokens()) {
			String cat = st.nextToken().trim();
			for (int i = 0; i < StandardValueTypes.types.length; i++) {
				if (StandardValueTypes.types[i].equalsIgnoreCase(cat)) {
					mask |= StandardValueTypes.typevals[i];
				}
			}
		}
		return mask;
	}

	/**
	 * Checks that the items of the arrays are all of one data class.
	 */
	protected void checkArrayTypes(Array... arrays) throws EvaluationException {
		Class<?> itemClass = null;
		for (Array array : arrays) {
			for (Data item : array.getItems()) {
				// Null items are skipped; classes must match exactly, so a subclass next to its
				// parent class fails.
				if (item == null) {
					continue;
				}
				if (itemClass == null) {
					itemClass = item.getClass();
				} else if (itemClass != item.getClass()) {
					throw new EvaluationException(this, getName() + " requires array items of one type, found "
							+ itemClass.getSimpleName() + " and " + item.getClass().getSimpleName());
				}
			}
		}
	}

	// ---------------------------------------------------------------- tree helpers

	public boolean contains(@SuppressWarnings("rawtypes") Class aClass) {
		return findFirst(aClass) != null;
	}

	/**
	 * Depth first search of the input tree (not this function itself).
	 */
	public Function findFirst(@SuppressWarnings("rawtypes") Class aClass) {
		// Preorder depth first: each input is tested before its own subtree, and the first match
		// in input order wins.
		for (Function f : inputs) {
			if (aClass.isInstance(f)) {
				return f;
			}
			Function found = f.findFirst(aClass);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public List<Pair<String, Integer>> getFunctionsAllowedToAdd() {
		return new ArrayList<Pair<String, Integer>>();
	}

	/**
	 * A copy of this function with copied properties and copied inputs.
	 */
	public Function copy() {
		List<Function> newInputs = new ArrayList<Function>(inputs.size());
		for (Function f : inputs) {
			newInputs.add(f.copy());
		}
		Map<String, PropertyDef> newProps = new HashMap<String, PropertyDef>();
		for (Map.Entry<String, PropertyDef> e : props.entrySet()) {
			newProps.put(e.getKey(), e.getValue().copy());
		}
		// The copy is a new instance built by the definition, with its own generated id unless
		// "id" is set.
		return definition.createInstance(newInputs, newProps);
	}

	// ---------------------------------------------------------------- validation

	/**
	 * Validates this function (its inputs, whose messages are dropped with ignoreFunctionInputs,
	 * then its properties, which may rest on what the input checks prepared, such as a compiled
	 * script) and then, with this function added to the ancestry, each of its inputs the same way.
	 * "suppress-validation" skips this function's own checks.
	 */
	public void validate(Map<Function, Collection<ValidationMessage>> validationMsgs, Deque<Function> context, boolean ignoreFunctionInputs) {
		if (context == null) {
			context = new ArrayDeque<Function>();
		}
		// suppress-validation skips only this function's own checks; its inputs are still
		// validated below.
		if (!Boolean.TRUE.equals(getPropertyValue("suppress-validation"))) {
			// With ignoreFunctionInputs, the input check writes to a throwaway map, while property
			// checks still report.
			validateInputs(ignoreFunctionInputs ? new HashMap<Function, Collection<ValidationMessage>>() : validationMsgs, context);
			validateProperties(validationMsgs, context);
		}
		// The ancestry holds this function while its inputs validate and is popped even on error,
		// so each input sees its own chain of parents.
		context.push(this);
		try {
			for (Function f : inputs) {
				f.validate(validationMsgs, context, ignoreFunctionInputs);
			}
		} finally {
			context.pop();
		}
	}

	/**
	 * Checks the inputs against the definition's transformations.
	 */
	protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
		if (definition == null) {
			return;
		}
		Collection<ValidationMessage> msgs = definition.validateInputs(this);
		if (msgs != null && !msgs.isEmpty()) {
			getOrCreateMessages(results).addAll(msgs);
		}
	}

	/**
	 * Reports a deprecated function, and required preset properties that hold no value.
	 */
	protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
		String deprecation = getDeprecationMessage();
		if (deprecation != null) {
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, deprecation, this));
		}
		for (PropertyDef pd : props.values()) {
			// Only preset properties are checked, since prompt, pick-list and user values arrive
			// at run time.
			if (pd.isRequired() && pd.isPreset() && pd.getPropertyValue() == null) {
				getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
						"Property '" + pd.getName() + "' requires a value.", this, pd));
			}
		}
	}

	protected Collection<ValidationMessage> getOrCreateMessages(Map<Function, Collection<ValidationMessage>> results) {
		return FunctionUtils.getOrCreateMessages(this, results);
	}

	protected Collection<ValidationMessage> getOrCreateMessages(Map<Function, Collection<ValidationMessage>> results, Function function) {
		return FunctionUtils.getOrCreateMessages(function, results);
	}

	// ---------------------------------------------------------------- XML

	/**
	 * The properties written to XML.
	 */
	protected Collection<PropertyDef> getXmlProps() {
		// Sorted by property name, which gives a stable attribute order in the XML.
		return new TreeMap<String, PropertyDef>(getProperties()).values();
	}

	/**
	 * The element name of this function: the FunFactory tag of its definition.
	 */
	protected String getTag() {
		// Finds the tag by identity with this definition in the FunFactory registry, falling back
		// to getName() when the definition is not registered.
		for (Map.Entry<String, FunctionDef> e : FunFactory.functions.entrySet()) {
			if (e.getValue() == definition) {
				return e.getKey();
			}
		}
		return getName();
	}

	/**
	 * The element of this function in the view XML form that FunFactory reads back: one attribute
	 * per property that is not unset, but for template text read from a file ("prompt:", "enum:"
	 * and "enum-type:" prefixes for the prompt and pick-list modes; the first multi-line value as
	 * "@inline" with the value as the element's CDATA text), "unique" and "_variables" lists, and
	 * the inputs as child elements.
	 */
	public Element toJDOM() {
		Element e = new Element(getTag());
		List<String> unique = new ArrayList<String>();
		List<String> variables = new ArrayList<String>();
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		String inline = null;
		for (PropertyDef pd : getXmlProps()) {
			String name = pd.getName();
			if (TemplateFunction.TEMPLATE.equals(name) && getPropertyValue(TemplateFunction.FILE) != null) {
				continue; // the text was read from the file, which is read again when the view loads
			}
			// unique lists every property that is not shared, except id.
			if (!pd.isShared() && !PropertyDef.ID.equals(name)) {
				unique.add(name);
			}
			if (pd.isVariable()) {
				variables.add(name);
			}
			String value = null;
			switch (pd.getMode()) {
				case PRESET:
					Object v = pd.getPropertyValue();
					// A preset value equal to its default is left out unless the property is
					// required; since && binds tighter than ||, a null value is always left out.
					if (v == null || v.equals(pd.getDefaultValue()) && !pd.isRequired()) {
						break;
					}
					value = PropertyUtils.toString(name, pd.getType(), v);
					break;
				case PROMPT:
					Object def = pd.getPropertyValue();
					// A prompt writes the prefix followed by the formatted default, or the bare
					// prefix when there is none.
					value = FunFactory.PROMPT + (def == null ? "" : PropertyUtils.toString(name, pd.getType(), def));
					break;
				case PICK_LIST:
					PropEnum pe = (PropEnum) pd.getPropertyValue();
					// A PropEnum registered under its name is written by reference; any other is
					// written inline, prefixed with the object type's path unless the type is
					// "system" or the property is untyped.
					if (pe != null && pe.getName() != null && PropertyDef.getEnum(pe.getName()) != null) {
						value = FunFactory.ENUM_TYPE + pe.getName();
					} else if (pe != null) {
						String typePath = pd.isTyped() && pd.getObjectType() != null && !"system".equals(pd.getObjectType().getName())
								? pd.getObjectType().getPath() + ":" : "";
						value = FunFactory.ENUM + typePath + pe.toEnumString();
					}
					break;
				// Other modes, such as unset and user, write no attribute.
				default:
					break;
			}
			if (value != null) {
				// a multi-line value (script, template) goes into the element's text, as the view
				// description does, since attribute values lose their line breaks
				if (inline == null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
					inline = value;
					value = INLINE;
				}
				// Only the first multi-line value moves to the element's text; a later one stays
				// an attribute.
				attrs.put(name, value);
			}
		}
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			e.setAttribute(a.getKey(), a.getValue());
		}
		if (!unique.isEmpty()) {
			e.setAttribute("unique", String.join(",", unique));
		}
		if (!variables.isEmpty()) {
			e.setAttribute("_variables", String.join(",", variables));
		}
		if (inline != null) {
			e.addContent(new CDATA(inline));
		}
		// Inputs become child elements in order, each written by its own toJDOM.
		for (Function f : inputs) {
			e.addContent(f.toJDOM());
		}
		return e;
	}

	public String toXml(String indent) {
		// A null or empty indent also turns off new lines in the output.
		XMLOutputter out = new XMLOutputter(indent, indent != null && indent.length() > 0);
		return out.outputString(toJDOM());
	}

	public String toXml() {
		return toXml("  ");
	}
}
