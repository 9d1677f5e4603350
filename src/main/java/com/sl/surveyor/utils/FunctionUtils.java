/*
 * Helpers for building, validating and inspecting trees of Function objects that make up a view.
 * buildResultFromInputs sets up the input tree and evaluates it. A single Html-producing input is
 * evaluated directly; otherwise a report function built by getOuterFunction is evaluated, and the
 * tree is always torn down afterwards. The type-list methods compute the cartesian product of each
 * input's possible result types, and validateTemplate checks a report template's placeholders
 * against the input labels. putEvalContextIntoMap flattens an evaluation context into template
 * variables, and checkIfPermitted walks every function reachable from a view to test preset group
 * and object properties against a user's rights.
 */
package com.sl.surveyor.utils;

import com.sl.security.Roles;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.ReportDateRange;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewVisitorAdapter;
import com.sl.surveyor.ui.ZKUtils;

import java.io.Reader;
import java.io.StringReader;
import java.text.ChoiceFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.JDOMException;

public class FunctionUtils {

	/**
	 * Tokens matching AUTO_LAYOUT_PATTERN or COLUMN_LAYOUT_PATTERN switch validateTemplate into
	 * its layout-only checks.
	 */
	public static final Pattern AUTO_LAYOUT_PATTERN = Pattern.compile("%auto_layout%");

	public static final Pattern COLUMN_LAYOUT_PATTERN = Pattern.compile("%column_layout_(\\d+)%");

	/**
	 * Group 1 captures the text between the percent signs, which may hold letters, digits,
	 * underscores, hyphens and spaces.
	 */
	public static final Pattern PLACEHOLDER = Pattern.compile("%([ \\w\\-]*)%");

	/**
	 * Appended to every Html result. When the top window has zk loaded, clicks on anchors with
	 * class launchView are cancelled and sent to the server as an onLaunch event on the first
	 * window widget, carrying the link's href.
	 */
	private static final String LAUNCH_VIEW_JS = "\r\n" + "<script type=\"text/javascript\">\r\n" + "if (top && top.zk) {\r\n"
			+ "  var zk = top.zk;\r\n" + "  var jq = top.jq;\r\n" + "  jq(document).ready(function() {\r\n"
			+ "    jq('a.launchView', document).click(function(event) {\r\n" + "      event.preventDefault();\r\n"
			+ "      top.zAu.send(new zk.Event(zk.Widget.$(jq('@window')[0]), 'onLaunch',\r\n"
			+ "                                this.href, {toServer:true}));\r\n" + "    });\r\n" + "  });\r\n" + "}\r\n"
			+ "</script>";

	/**
	 * The tree is set up first because evaluation may depend on inputs' inputs, and the finally
	 * block tears it down even when evaluation or the XML import throws.
	 */
	public static Html buildResultFromInputs(List<Function> inputs, Map<String, Object> evalContext, ViewLogger vl) throws EvaluationException,
			JDOMException {
		try {
			// set the inputs (and their inputs) up, so that
			// evaluation can depend upon them.
			setUp(inputs);
			// The shortcut applies only to exactly one input whose only possible result type is
			// Html; a non-Html value returned anyway is wrapped in a new Html whose body is its
			// toString text.
			if (inputs.size() == 1) {
				Collection<? extends Class<? extends Data>> resultType = inputs.get(0).getResultType();
				if (resultType.size() == 1) {
					if (resultType.iterator().next() == Html.class) {
						Data data = inputs.get(0).evaluate(evalContext, vl);
						if (!(data instanceof Html)) {
							Html ret = new Html("");
							ret.setBodySection(data.toString(vl));
							data = ret;
						}
						Html ret = (Html) data;
						ret.setBodySection(ret.getBodySection() + FunctionUtils.LAUNCH_VIEW_JS);
						return ret;
					}
				}
			}

			Html result = null;
			// Otherwise the inputs go into a fresh report function whose template lists each by
			// index; for two inputs the template is a newline, then %0% and two breaks, a newline,
			// then %1% and two breaks, and a final newline.
			Function reportFunc = FunctionUtils.getOuterFunction("<report />");
			// The initial capacity allows about 15 characters per input line.
			StringBuilder inputSB = new StringBuilder(15 * inputs.size());
			inputSB.append('\n');
			for (int i = 0; i < inputs.size(); i++) {
				inputSB.append('%');
				inputSB.append(i);
				inputSB.append("%<br/><br/>");
				inputSB.append('\n');
			}
			reportFunc.getProperties().get("template").setPropertyValue(inputSB.toString());
			reportFunc.getInputs().addAll(inputs);

			// The cast relies on the report function yielding Html.
			result = (Html) reportFunc.evaluate(evalContext, vl);
			result.setBodySection(result.getBodySection() + FunctionUtils.LAUNCH_VIEW_JS);

			return result;
		} finally {
			tearDown(inputs);
		}
	}

	/**
	 * This mirrors setUp: each function is torn down before its own inputs.
	 */
	public static void tearDown(List<Function> inputs) {
		for (Function f : inputs) {
			f.tearDown();
			tearDown(f.getInputs());
		}
	}

	/**
	 * The walk is pre-order, so a function is set up before its inputs and their inputs.
	 */
	public static void setUp(List<Function> inputs) {
		for (Function f : inputs) {
			f.setUp();
			FunctionUtils.setUp(f.getInputs());
		}
	}

	/**
	 * Adds the next position of every type list for one input. With several types, repetitions is
	 * divided by their count, and each type fills that many consecutive lists before the next type
	 * takes over, cycling until all lists are filled; the reduced value is returned for the next
	 * input. A single type goes into every list and leaves repetitions unchanged.
	 */
	private static int appendInputs(List<List<Class<? extends Data>>> inputTypeLists, Collection<? extends Class<? extends Data>> inputResultType,
			int repetitions) {
		if (inputResultType.size() == 1) {
			Class<? extends Data> resultType = inputResultType.iterator().next();
			// a single result type goes into every list, and
			// "repetitions" stays unchanged.
			for (List<Class<? extends Data>> inputTypeList : inputTypeLists) {
				inputTypeList.add(resultType);
			}
		} else {
			// The list count is the product of all set sizes, so this divides evenly and
			// runningCount reaches the list count exactly at the end of a full cycle.
			repetitions /= inputResultType.size();
			int runningCount = 0;
			while (runningCount < inputTypeLists.size()) {
				for (Class<? extends Data> resultType : inputResultType) {
					// note: the below repetitions and runningCount are
					// compatible
					for (int i = 0; i < repetitions; i++) {
						inputTypeLists.get(runningCount).add(resultType);
						runningCount++;
					}
				}
			}
		}
		return repetitions;
	}

	/**
	 * Builds the cartesian product of the result type sets, one list per combination, with the
	 * first input varying slowest. Example: {A,B} and {C,D} give 4 lists; the first pass
	 * (repetitions 4 to 2) writes A,A,B,B and the second (2 to 1) writes C,D,C,D, yielding
	 * [A,C],[A,D],[B,C],[B,D]. An empty collection of sets yields one empty list.
	 */
	static List<List<Class<? extends Data>>> getInputTypeListsInternal(
			Collection<Collection<? extends Class<? extends Data>>> inputResultTypeSets) {
		// compute the total number of input lists (arrays, really) we will
		// build and pre-build it.
		// we're going to take the permutations of all possible combinations of
		// abstract function types, so we need
		// as many lists as there are possible inputs.
		int inputTypeListCount = 1;
		for (Collection<? extends Class<? extends Data>> inputResultType : inputResultTypeSets) {
			inputTypeListCount *= inputResultType.size();
		}

		List<List<Class<? extends Data>>> inputTypeLists = new ArrayList<List<Class<? extends Data>>>(inputTypeListCount);
		// the length of the resultTypeList we're building is
		// going to be the number of entries in resultTypes that were passed in.
		// that's just the basic combinatorial math of it.
		int resultTypeListLength = inputResultTypeSets.size();
		for (int i = 0; i < inputTypeListCount; i++) {
			inputTypeLists.add(new ArrayList<Class<? extends Data>>(resultTypeListLength));
		}

		// the size of the inner loops. for each input we have to go
		// around and add, whenever we hit the combinatorial limit we reset
		// repetitions and do the next input. whenever the repetitions are
		// reached, reset, and go around again. rinse and repeat.
		int repetitions = inputTypeListCount; // First one is the whole thing
		for (Collection<? extends Class<? extends Data>> inputResultType : inputResultTypeSets) {
			repetitions = appendInputs(inputTypeLists, inputResultType, repetitions);
		}

		return inputTypeLists;
	}

	/**
	 * If any input has no possible result type, the whole product is abandoned and a single empty
	 * type list is returned.
	 */
	public static List<List<Class<? extends Data>>> getInputTypeLists(Collection<Function> inputs) {
		Collection<Collection<? extends Class<? extends Data>>> inputResultTypeSets;
		inputResultTypeSets = new ArrayList<>(inputs.size());
		for (Function f : inputs) {
			Collection<? extends Class<? extends Data>> resultTypeSet = f.getResultType();
			if (resultTypeSet.isEmpty()) {
				inputResultTypeSets = new ArrayList<>();
				break;
			}
			inputResultTypeSets.add(resultTypeSet);
		}
		return getInputTypeListsInternal(inputResultTypeSets);
	}

	/**
	 * Returns warnings only; an empty template with no inputs, or a template with no problems,
	 * yields an empty list.
	 */
	public static List<ValidationMessage> validateTemplate(String template, String[] inputLabels, Function func) {
		List<ValidationMessage> messages = new ArrayList<>();

		if (StringUtils.isEmpty(template)) {
			if (inputLabels.length > 0) {
				String msg = "Template is empty, but there is at least one input.";
				messages.add(new ValidationMessage(EventMessage.Type.WARN, msg, func));
			}
			return messages;
		}

		boolean autoLayoutFound = AUTO_LAYOUT_PATTERN.matcher(template).find();
		boolean columnLayoutFound = COLUMN_LAYOUT_PATTERN.matcher(template).find();

		// Layout tokens arrange the inputs themselves, so such templates are checked only for
		// mixing the two layouts or adding any other placeholder, and the index and label checks
		// below are skipped.
		if (autoLayoutFound || columnLayoutFound) {
			Matcher matcher = PLACEHOLDER.matcher(template);
			boolean placeholderFound = false;
			while (!placeholderFound && matcher.find()) {
				String matchStr = template.substring(matcher.start(), matcher.end());
				if (!matchStr.equalsIgnoreCase("%auto_layout%") && !matchStr.startsWith("%column_layout_")) {
					placeholderFound = true;
				}
			}

			if (autoLayoutFound && columnLayoutFound || placeholderFound) {
				String msg = "Auto and Column Layout shouldn't be combined with each other or placeholder tokens.";
				messages.add(new ValidationMessage(EventMessage.Type.WARN, msg, func));
			}

			return messages;
		}

		Matcher matcher = FunctionUtils.PLACEHOLDER.matcher(template);
		int index = 0;
		BitSet numericIndices = new BitSet();
		Set<String> labelVariables = new HashSet<>();
		// find(index) restarts the search at the end of the previous match. "elapsed" is ignored;
		// numeric placeholders set bits in numericIndices, and anything else is a label variable.
		while (index < template.length() && matcher.find(index)) {
			String placeholderText = matcher.group(1);
			if (!placeholderText.equals("elapsed")) {
				try {
					numericIndices.set(Integer.parseInt(placeholderText));
				} catch (NumberFormatException e) {
					labelVariables.add(placeholderText);
				}
			}

			index = matcher.end();
		}
		BitSet inputIndices = new BitSet();
		Set<String> referencedLabels = new HashSet<>();
		// Labeled inputs are collected by name and warned about when their position is also used
		// as a numeric placeholder; unlabeled inputs mark their positions in inputIndices.
		for (int i = 0; i < inputLabels.length; i++) {
			String inputLabel = inputLabels[i];
			if (inputLabel != null) {
				referencedLabels.add(inputLabel);
				if (numericIndices.get(i)) {
					StringBuilder sb = new StringBuilder("Input '");
					sb.append(inputLabel).append("' is also referenced as variable ").append(i);
					messages.add(new ValidationMessage(EventMessage.Type.WARN, sb.toString(), func));
				}
			} else {
				inputIndices.set(i);
			}
		}

		// BitSet.length() is the highest set bit plus one, so these compare the highest referenced
		// index with the highest unlabeled input position, not counts.
		int numericIndicesSize = numericIndices.length();
		int inputIndicesSize = inputIndices.length();
		ChoiceFormat isAreFormat = new ChoiceFormat(new double[] { 1, 2 }, new String[] { " is ", " are " });
		if (inputIndicesSize > numericIndicesSize) {
			ChoiceFormat inputsFormat = new ChoiceFormat(new double[] { 1, 2 }, new String[] { "input", "inputs" });
			// Counts unlabeled inputs beyond the highest numeric placeholder. Example: three
			// unlabeled inputs and template "%0%" give sizes 1 and 3, so bits 1 and 2 are counted
			// and the message reads "There are 2 more ordered inputs than variables in the
			// template."; ChoiceFormat picks " is " for 1 and " are " for 2 or more.
			int extraInputs = inputIndices.get(numericIndicesSize, inputIndicesSize).cardinality();
			StringBuilder sb = new StringBuilder("There").append(isAreFormat.format(extraInputs)).append(extraInputs).append(" more ordered ")
					.append(inputsFormat.format(extraInputs)).append(" than variables in the template.");
			messages.add(new ValidationMessage(EventMessage.Type.WARN, sb.toString(), func));
		} else if (numericIndicesSize > inputLabels.length) {
			int extraVariables = numericIndices.get(inputIndicesSize, numericIndicesSize).cardinality();
			ChoiceFormat variablesFormat = new ChoiceFormat(new double[] { 1, 2 }, new String[] { "variable", "variables" });
			StringBuilder sb = new StringBuilder("There").append(isAreFormat.format(extraVariables)).append(extraVariables).append(" more ordered ")
					.append(variablesFormat.format(extraVariables)).append(" than inputs in the template.");
			messages.add(new ValidationMessage(EventMessage.Type.WARN, sb.toString(), func));
		}

		// The TreeSet sorts the names in the message; the trailing comma is removed after the
		// loop.
		Set<String> unreferencedLabels = new TreeSet<>(labelVariables);
		unreferencedLabels.removeAll(referencedLabels);
		if (!unreferencedLabels.isEmpty()) {
			StringBuilder sb = new StringBuilder("Label variables in the template, but not the inputs: ");
			for (String unreferenced : unreferencedLabels) {
				sb.append(unreferenced).append(',');
			}
			sb.deleteCharAt(sb.length() - 1);
			messages.add(new ValidationMessage(EventMessage.Type.WARN, sb.toString(), func));
		}

		// These are labels no placeholder uses; their order follows the HashSet.
		Set<String> unusedLabels = new HashSet<>(referencedLabels);
		unusedLabels.removeAll(labelVariables);
		if (!unusedLabels.isEmpty()) {
			StringBuilder sb = new StringBuilder("Labeled inputs not used in the template: ");
			for (String unused : unusedLabels) {
				sb.append(unused).append(',');
			}
			sb.deleteCharAt(sb.length() - 1);
			messages.add(new ValidationMessage(EventMessage.Type.WARN, sb.toString(), func));
		}

		return messages;
	}

	/**
	 * Returns the collection already stored for the function, or stores and returns a new empty
	 * one so callers can add to it directly.
	 */
	public static final Collection<ValidationMessage> getOrCreateMessages(Function function, Map<Function, Collection<ValidationMessage>> results) {
		Collection<ValidationMessage> messages = results.get(function);
		if (messages == null) {
			messages = new ArrayList<>();
			results.put(function, messages);
		}
		return messages;
	}

	/**
	 * Types are filled in only when both the "objects" and "object-type" properties are set;
	 * iterator objects and objects with a known type are left alone.
	 */
	public static void removeUnknownTypes(Map<String, PropertyDef> props, Function f) {
		Collection<AnObject> objs = (Collection<AnObject>) f.getPropertyValue("objects");
		ObjectType type = (ObjectType) f.getPropertyValue("object-type");

		if (objs != null && type != null) {
			for (AnObject o : objs) {
				if (o != null) {
					if (o.isIterator()) {
						continue;
					}
					if (o.getType() == ObjectType.UNKNOWN) {
						assignObjectType(o, type);
					}
				}
			}
		}
	}

	/**
	 * In cases like "cpu", the baseObject, e.g. ROOT, won't know about cpu, so
	 * the type needs assigned
	 */
	public static void assignObjectType(AnObject o, ObjectType type) {
		// Walks the type's parent chain and the object's parent chain in step. The object takes
		// the given type, its parent the parent type, and so on up to but not including the root
		// type; only UNKNOWN types are replaced.
		ObjectType t = type;
		while (!t.isRoot()) {
			if (o.getType() == ObjectType.UNKNOWN) {
				o.setType(t);
			}
			t = t.getParent();
			o = o.getParent();
		}
	}

	/**
	 * Wraps the XML fragment in a one-category, one-view document, imports it and returns that
	 * view's first input. If no view is visited, get(0) throws IndexOutOfBoundsException.
	 */
	public static Function getOuterFunction(String feXML) throws JDOMException {
		ViewExportImport importer = new ViewExportImport();
		Reader sr = new StringReader("<?xml version='1.0' ?>\r\n" + "<views>\r\n" + "  <category name=\"c\">\r\n" + "    <view name=\"v1\">" + feXML
				+ "</view>\r\n" + "  </category>\r\n" + "</views>");

		// A final list lets the anonymous visitor hand its result back.
		final List<Function> ret = new ArrayList<Function>(1);
		importer.loadViewCategoriesFromReader(sr, new ViewVisitorAdapter() {

			@Override
			public void visit(ViewInfo vi, ViewCategory vc, Element viewElem) {
				super.visit(vi, vc, viewElem);
				ret.add(vi.getInputs().get(0));
			}
		});
		return ret.get(0);
	}

	/**
	 * Collects runtime requirements from every function below the container, depth-first with a
	 * parent before its inputs; duplicates are kept.
	 */
	public static List<PropertyDef> getRuntimeProps(FunctionContainer container, Map<String, Object> context) {
		List<PropertyDef> requiredProps = new ArrayList<PropertyDef>();
		for (Function input : container.getInputs()) {
			requiredProps.addAll(input.getRuntimeRequirements(context));
			requiredProps.addAll(getRuntimeProps(input, context));
		}
		return requiredProps;
	}

	/**
	 * Maps each non-preset property id to its type's string form, sorted by id; a later definition
	 * with the same id replaces an earlier one.
	 */
	public static Map<String, String> buildRequiredProps(FunctionContainer container, Map<String, Object> context) {
		Map<String, String> requiredProps = new TreeMap<String, String>();
		for (PropertyDef pd : getRuntimeProps(container, context)) {
			// don't place the preset ones in the options
			// list. it doesn't make any sense to overwrite it.
			if (pd.getMode() != PropertyMode.PRESET) {
				requiredProps.put(pd.getId(), PropertyDef.getString(pd.getType()));
			}
		}
		return requiredProps;
	}

	/**
	 * Each entry is stored under its key with '@' and spaces turned into underscores, and again
	 * with hyphens also replaced. Null values are skipped unless putNulls is true. "now" is always
	 * set, and daterange, start and end are added when any interval definition was seen.
	 */
	public static void putEvalContextIntoMap(Map evalContext, Map<String, Object> map, boolean putNulls) throws EvaluationException {
		List<IntervalDefinition> intervals = new ArrayList<IntervalDefinition>();

		for (Object mapEntry : evalContext.entrySet()) {
			String ecentry = (String) ((Map.Entry) mapEntry).getKey();
			Object entry = ((Map.Entry) mapEntry).getValue();

			// Replace @ and spaces with underscores
			String key = ecentry.replaceAll("@", "_");
			key = key.replaceAll(" ", "_");

			// String arrays become one comma-separated string of trimmed items; for example {" a",
			// "b "} becomes "a, b".
			if (entry instanceof String[]) {
				String[] entryArray = (String[]) entry;
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < entryArray.length; i++) {
					sb.append(entryArray[i].trim());
					if (i < entryArray.length - 1) {
						sb.append(", ");
					}
				}
				entry = sb.toString();
			} else if (entry instanceof IntervalDefinition) {
				intervals.add((IntervalDefinition) entry);
				Interval ivl = ((IntervalDefinition) entry).buildInterval((Date) evalContext.get("baseDate"));
				entry = ivl;
			} else if (entry instanceof AnObject) {
				if (((AnObject) entry).getType().getName().equals("group")) {
					String name = ((AnObject) entry).getName();
					int dash = name.indexOf("-");
					if (dash > 0) {
						int at = ecentry.indexOf("@");
						String suffix = (at > 0) ? ecentry.substring(at) : "";
						map.put("app" + suffix, name.substring(0, dash).trim());
						map.put("appgroup" + suffix, name.substring(dash + 1).trim());
					}
				}
			}

			if (entry == null && putNulls == false) {
				continue;
			}

			map.put(key, entry);
			// This key differs from the first only when it contains a hyphen, since '@' and spaces
			// were already replaced.
			map.put(key.replaceAll("[@\\- ]", "_"), entry);
		}

		map.put("now", new ReportDate());

		if (intervals.size() > 0) {
			Date baseDate = (Date) evalContext.get("baseDate");
			List<Interval> reportIvls = new ArrayList<Interval>();
			// Each interval is built again here from the same base date.
			for (IntervalDefinition intvlDef : intervals) {
				Interval ivl = intvlDef.buildInterval(baseDate);
				reportIvls.add(ivl);
			}
			getDateRange(evalContext, map, reportIvls);
		}
	}

	/**
	 * Spans the earliest start and latest end of all non-null intervals; for example, [1000, 2000]
	 * and [1500, 3000] in milliseconds give a daterange from 1000 to 3000. Nothing is written if
	 * no interval was usable or the latest end is exactly 0.
	 */
	private static void getDateRange(Map evalContext, Map<String, Object> p, List<Interval> intervals) {
		long sd = Long.MAX_VALUE;
		long ed = 0L;
		for (Interval ivl : intervals) {
			if (ivl == null) {
				continue;
			}
			long isd = ivl.getStart().getTime();
			long ied = ivl.getEnd().getTime();
			if (isd < sd) {
				sd = isd;
			}
			if (ied > ed) {
				ed = ied;
			}
		}
		if (sd != Long.MAX_VALUE && ed != 0L) {
			Date ivlsd = new Date(sd);
			Date ivled = new Date(ed);
			p.put("daterange", new ReportDateRange(ivlsd, ivled));
			p.put("start", new ReportDate(ivlsd));
			p.put("end", new ReportDate(ivled));
		}
	}

	/**
	 * Offers the property keys of the preset object type, or of MIXED when the type is not preset,
	 * plus Data.GROUPBY_ALL. The current value is added so it stays selectable, and the TreeSet
	 * sorts and removes duplicates. Both "group-by" and "object-type" entries must be present.
	 */
	public static Map<String, PropertyDef> populateGroupByOptions(Map<String, PropertyDef> props) {
		PropertyDef gb = props.get("group-by");
		String groupByVal = (String) gb.getPropertyValue();
		PropertyDef objTypePD = props.get("object-type");
		ObjectType objType = (objTypePD.isPreset() ? (ObjectType) objTypePD.getPropertyValue() : ObjectType.MIXED);
		Set<String> options = new TreeSet<>(App.getData().getPropKeys(objType));
		options.addAll(Arrays.asList(Data.GROUPBY_ALL));

		if (groupByVal != null) {
			options.add(groupByVal);
		}

		gb.setOptions(options);
		return props;
	}

	/**
	 * A null user, a null view or a user with no group list counts as permitted. Otherwise every
	 * function reachable from the view is examined, and the first preset group outside the user's
	 * groups, or preset object outside the user's permitted objects, returns false.
	 */
	public static boolean checkIfPermitted(String userName, ViewInfo liveView) {
		if (userName == null || liveView == null) {
			return true;
		}

		Collection<String> permittedGroups = Roles.getInstance().getGroupsByUser(userName);

		if (permittedGroups == null) {
			return true;
		}

		Map<ObjectType, Collection<AnObject>> objs = new HashMap<ObjectType, Collection<AnObject>>();

		// A HashSet means a function reached through several paths is checked once.
		Collection<Function> all = new HashSet<Function>();
		for (Function f : liveView.getInputs()) {
			getAllFunctions(f, all);
		}

		for (Function f : all) {
			for (PropertyDef pd : f.getProperties().values()) {
				// 12: group property, 45: object property
				if (pd.getType() == PropertyDef.GROUP && pd.isPreset()) {
					AnGroup g = (AnGroup) pd.getPropertyValue();
					// Null groups and Unavailable groups are not checked.
					if (g != null && !(g instanceof Unavailable)) {
						if (!permittedGroups.contains(g.getName())) {
							return false;
						}
					}
				} else if (pd.getType() == PropertyDef.ANOBJECT && pd.isPreset()) {
					AnObject o = (AnObject) pd.getPropertyValue();
					if (o == null || o.getType() == null) {
						continue;
					}
					// Permitted objects are fetched once per object type and cached in objs.
					if (!objs.containsKey(o.getType())) {
						objs.put(o.getType(), ZKUtils.getPermittedObjects(userName, o.getType()));
					}
					if (!objs.get(o.getType()).contains(o)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Adds the function and, recursively, all its inputs to the given collection, which is also
	 * returned.
	 */
	public static Collection<Function> getAllFunctions(Function f, Collection<Function> all) {
		all.add(f);
		for (Function func : f.getInputs()) {
			getAllFunctions(func, all);
		}
		return all;
	}
}
