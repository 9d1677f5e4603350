/*
 * Helper functions over the data model, all static and sharing no state except the logger. The
 * object helpers read the application's data and groups through App, leave out objects held by the
 * exclusion group, and gather property names and values. The script helpers bind an object's
 * properties into a ScriptEngine so that conditions can select objects. The metric support map
 * uses them together with each module's query file and filters. The tree helpers flatten metric
 * and type hierarchies into maps keyed by path, and the data-type helpers choose array classes,
 * collapse arrays, merge tables, and convert or compare cell values.
 */
package com.sl.surveyor.utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;
import org.jfree.data.xy.XYSeries;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.AnnotationArray;
import com.sl.surveyor.data.Annotation;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.PropertyArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.pdr.DataServiceRequestHandler;
import com.sl.surveyor.report.FormatOptions;
import com.sl.util.Utils;

/**
 * Helpers over the data model: object sets and their properties, script conditions over
 * objects, conversions between data types, and metric and type trees.
 */
public final class DataUtils {

	private static final Logger logger = Logger.getLogger(DataUtils.class);

	private DataUtils() {
	}

	// ------------------------------------------------------------------ objects and properties

	/** The top-level objects of the type that no exclusion group holds. */
	public static Collection<AnObject> getIncludedObjects(ObjectType type) {
		return getIncludedObjects(App.getData().getTopLevelObjects(type));
	}

	/** The objects that no exclusion group holds (all of them when there is none). */
	public static Collection<AnObject> getIncludedObjects(Collection<AnObject> objects) {
		List<AnObject> ret = new ArrayList<AnObject>();
		if (objects == null)
			return ret;
		AnGroup exclusion = null;
		// If the exclusion group can't be read, it counts as absent and every object is kept.
		try {
			exclusion = App.getGroups() != null ? App.getGroups().getExclusionGroup() : null;
		} catch (Exception e) {
			logger.debug("No exclusion group", e);
		}
		// The excluded descendants are looked up once per object type and kept as a HashSet. A
		// collection of mixed types therefore costs one lookup per type, not one per object.
		Map<ObjectType, Collection<AnObject>> excludedByType = new HashMap<ObjectType, Collection<AnObject>>();
		for (AnObject o : objects) {
			if (exclusion != null) {
				Collection<AnObject> excluded = excludedByType.get(o.getType());
				if (excluded == null) {
					excluded = new HashSet<AnObject>(exclusion.getDescendants(o.getType(), true, false));
					excludedByType.put(o.getType(), excluded);
				}
				if (excluded.contains(o))
					continue;
			}
			ret.add(o);
		}
		return ret;
	}

	/** The names of every property the objects hold. */
	public static Set<String> getPropKeys(Collection<AnObject> objects) {
		// A TreeSet gives the keys in sorted order, so table columns built from them come in a
		// stable order.
		Set<String> ret = new TreeSet<String>();
		if (objects == null)
			return ret;
		for (AnObject o : objects) {
			Map<String, Object> props = o.getProperties();
			if (props != null)
				ret.addAll(props.keySet());
		}
		return ret;
	}

	/** Each property name of the objects with the values it takes. */
	public static Map<String, Set<Object>> getProps(Collection<AnObject> objects) {
		// Names are sorted, and each name's values keep first-seen order without duplicates. Null
		// values are skipped, so a property that is null on every object gets no entry.
		Map<String, Set<Object>> ret = new TreeMap<String, Set<Object>>();
		if (objects == null)
			return ret;
		for (AnObject o : objects) {
			Map<String, Object> props = o.getProperties();
			if (props == null)
				continue;
			for (Map.Entry<String, Object> e : props.entrySet()) {
				if (e.getValue() == null)
					continue;
				Set<Object> values = ret.get(e.getKey());
				if (values == null) {
					values = new LinkedHashSet<Object>();
					ret.put(e.getKey(), values);
				}
				values.add(e.getValue());
			}
		}
		return ret;
	}

	/**
	 * Puts each value of the map into the script bindings under its name (strings trimmed), and
	 * an "object" value also under its type's name. Same as the data service's bindings.
	 */
	public static void putPropsIntoContext(Map<String, ?> props, Bindings bindings) {
		DataServiceRequestHandler.putPropsIntoBindings(props, bindings);
	}

	/**
	 * Puts an object's properties into the script bindings, then its name, null for each key of
	 * propKeys it lacks (so a condition on it is false rather than an error) and its platform's
	 * name as "platform".
	 */
	public static void putObjectPropsIntoContext(AnObject obj, Collection<String> propKeys, Bindings bindings) {
		putPropsIntoContext(obj.getProperties(), bindings);
		// "name" is bound after the properties, so it replaces any property called "name";
		// "platform" below does the same.
		bindings.put("name", obj.getName());
		if (propKeys != null) {
			for (String key : propKeys) {
				// containsKey keeps a property that is present with a null value; only names the
				// object lacks are added as null.
				if (!bindings.containsKey(key))
					bindings.put(key, null);
			}
		}
		if (obj.getPlatform() != null)
			bindings.put("platform", obj.getPlatform().getName());
	}

	/** The objects for which the script condition is true. */
	public static Collection<AnObject> filterSystems(Collection<AnObject> objects, String condition,
			Collection<String> propKeys, ScriptEngine engine) throws ScriptException {
		return filterSystems(objects, condition, propKeys, null, engine);
	}

	/**
	 * The objects for which the script condition gives true, run with the context values and each
	 * object's properties bound. Unavailable objects are skipped; an object on which the
	 * condition fails is left out (logged).
	 *
	 * @throws ScriptException when the condition is not valid script
	 */
	public static Collection<AnObject> filterSystems(Collection<AnObject> objects, String condition,
			Collection<String> propKeys, Map<String, ?> contextProps, ScriptEngine engine) throws ScriptException {
		List<AnObject> ret = new ArrayList<AnObject>();
		if (objects == null || condition == null || condition.trim().isEmpty())
			return ret;
		// Compiling once serves every object. A syntax error is thrown here as the
		// ScriptException, before any object is tried. Engines that can't compile parse the
		// condition again on each eval.
		CompiledScript compiled = engine instanceof Compilable ? ((Compilable) engine).compile(condition) : null;
		boolean foundProblem = false;
		for (AnObject o : objects) {
			if (o instanceof UnavailableAnObject)
				continue;
			// Each object gets fresh bindings, so the properties of one object never show up in
			// the next object's evaluation.
			Bindings bindings = engine.createBindings();
			// The context values go in first, so an object property with the same name replaces
			// them.
			putPropsIntoContext(contextProps, bindings);
			putObjectPropsIntoContext(o, propKeys, bindings);
			try {
				Object result = compiled != null ? compiled.eval(bindings) : engine.eval(condition, bindings);
				// Only a Boolean true selects an object: a result of 1 or "yes" leaves it out.
				if (Boolean.TRUE.equals(result))
					ret.add(o);
			} catch (Exception e) {
				// Only the first failing object is logged, so a condition that fails on every
				// object makes one log entry, not one per object.
				if (!foundProblem) {
					foundProblem = true;
					logger.debug("Condition failed on " + o.getName() + ": " + condition, e);
				}
			}
		}
		return ret;
	}

	/**
	 * The objects whose name matches one of the comma separated patterns; '*' stands for any
	 * text and '?' for one character, case is ignored.
	 */
	public static Collection<AnObject> filterTopLevelObjs(Collection<AnObject> objects, String patternCSV) {
		List<Pattern> patterns = new ArrayList<Pattern>();
		// Each pattern is compiled once for all objects. For example "web*, db?" gives two
		// patterns.
		for (String p : StringUtils.parseNamedList(patternCSV)) {
			patterns.add(Pattern.compile(wildcardToRegex(p), Pattern.CASE_INSENSITIVE));
		}
		List<AnObject> ret = new ArrayList<AnObject>();
		if (objects == null)
			return ret;
		for (AnObject o : objects) {
			for (Pattern p : patterns) {
				// matches() needs the whole name to match: "web*" keeps "web01" but not "myweb".
				if (p.matcher(o.getName()).matches()) {
					ret.add(o);
					break;
				}
			}
		}
		return ret;
	}

	private static String wildcardToRegex(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '*')
				sb.append(".*");
			else if (c == '?')
				sb.append('.');
			else
				sb.append(Pattern.quote(String.valueOf(c)));
		}
		return sb.toString();
	}

	/**
	 * A table of the objects: a "Name" column and one column per property.
	 */
	public static TableData createPropertiesTable(Collection<AnObject> objects) {
		TableData t = new TableData("properties");
		Set<String> keys = getPropKeys(objects);
		// The columns are added before the null check, so a null collection still gives a table
		// with its headers.
		t.addColumn("Name", String.class);
		for (String key : keys)
			t.addColumn(key, Object.class);
		if (objects == null)
			return t;
		for (AnObject o : objects) {
			List<Object> row = new ArrayList<Object>();
			row.add(o.getName());
			for (String key : keys)
				row.add(o.getProperties() == null ? null : o.getProperties().get(key));
			t.addRow(row);
		}
		return t;
	}

	/**
	 * The object of a discovered row: names holds the object's name first and the names of its
	 * ancestors after it, up to the top level. Objects already known (refObjs: type path to
	 * objects by lower-case name or path) are reused; new ones are added there.
	 */
	public static AnObject getObject(List<String> names, ObjectType type, Map<String, Map<String, AnObject>> refObjs) {
		List<ObjectType> types = new ArrayList<ObjectType>();
		// types[i] is the type of names[i], since both run from the object up toward the root
		// type, which is not included.
		for (ObjectType t = type; t != null && !t.isRoot(); t = t.getParent())
			types.add(t);
		AnObject parent = null;
		boolean parentIsNew = false;
		// Walks from the topmost name down, so each parent exists before its child is made.
		for (int i = names.size() - 1; i >= 0; i--) {
			// Names beyond the length of the type chain fall back to the given type.
			ObjectType t = i < types.size() ? types.get(i) : type;
			String name = names.get(i);
			Map<String, AnObject> known = refObjs.get(t.getPath());
			if (known == null) {
				known = new HashMap<String, AnObject>();
				refObjs.put(t.getPath(), known);
			}
			// Top-level objects are keyed by lower-case name, others by their parent's path plus
			// their name. Same-named children of different parents stay apart, and names that
			// differ only in case are merged.
			String key = parent == null ? name.toLowerCase() : (parent.getPath() + "/" + name).toLowerCase();
			AnObject obj = known.get(key);
			// Ancestors are reused, but the row's own object (i == 0) is always a new instance; a
			// known one only gives it its platform and a copy of its properties. Example: for
			// names ["cpu0", "host1"] with host1 known, cpu0 gets host1 as parent but is not added
			// to host1's children.
			boolean isNew = obj == null || i == 0;
			if (isNew) {
				AnObject existing = obj;
				obj = new AnObject(name, t, parent);
				if (existing != null) {
					obj.setPlatform(existing.getPlatform());
					obj.setProperties(new HashMap<String, Object>(existing.getProperties()));
				}
				// The leaf is not stored, so each call returns its own object.
				if (i > 0)
					known.put(key, obj);
				// known objects are shared with the datasource's published state: only objects
				// made here get children
				if (parent != null && parentIsNew)
					parent.addChild(obj);
			}
			parent = obj;
			parentIsNew = isNew;
		}
		return parent;
	}

	/**
	 * An object built from its path names (top level first), of unknown types that the caller
	 * sets.
	 */
	public static AnObject buildObject(List<String> names) {
		AnObject parent = null;
		for (String n : names) {
			// Names are trimmed, and each object becomes the child of the one before it. The
			// deepest object is returned, and an empty list gives null.
			AnObject o = new AnObject(n.trim(), ObjectType.UNKNOWN, parent);
			if (parent != null)
				parent.addChild(o);
			parent = o;
		}
		return parent;
	}

	public static ObjectType getDefaultObjectType() {
		return ObjectType.SYSTEM;
	}

	/** The object type of the data, or of the first item of an array that has one. */
	public static ObjectType getContainedObjectType(Data data) {
		if (data == null)
			return null;
		if (data instanceof Array) {
			// Depth first: the first item that has a type wins. If no item has one, the array's
			// own object decides.
			for (Data d : ((Array) data).getItems()) {
				ObjectType t = getContainedObjectType(d);
				if (t != null)
					return t;
			}
		}
		AnObject o = data.getObject();
		return o != null ? o.getType() : null;
	}

	/** The modules whose object hierarchy has the type. */
	public static Collection<Module> getModuleInstancesOf(ObjectType type) {
		List<Module> ret = new ArrayList<Module>();
		if (type == null)
			return ret;
		for (Module m : App.getData().getModules().values()) {
			ObjectType h = m.getObjectHierarchy();
			// A non-null result from getByPath means the type is in the module's hierarchy.
			if (h != null && h.getByPath(type.getPath()) != null)
				ret.add(m);
		}
		return ret;
	}

	/**
	 * For each metric of the module for the type, the objects of map whose platform has a query
	 * for it under the schema and that pass the metric's filters. Keys are metric paths
	 * ("/CPU/Utilization").
	 */
	public static Map<String, Set<AnObject>> createMetricSupportMap(ObjectType type, Map<String, AnObject> map,
			Module module, String schema, Map<String, ?> datasourceProps) {
		Map<String, Set<AnObject>> ret = new HashMap<String, Set<AnObject>>();
		Metric root = module.getMetrics(type);
		if (root == null || map == null)
			return ret;
		SqlQueryFile qf = module.getQueryFile();
		// getMetrics flattens the whole tree, but only leaf metrics carry queries here.
		for (Metric m : getMetrics(root).values()) {
			if (!m.isLeaf())
				continue;
			Set<AnObject> supported = new HashSet<AnObject>();
			for (AnObject o : map.values()) {
				// Objects without a platform are matched against queries for Platform.UNKNOWN.
				Platform p = o.getPlatform() != null ? o.getPlatform() : Platform.UNKNOWN;
				// An object supports a metric only when the query file has a query for its type
				// path, platform, metric path and schema together.
				if (qf != null && qf.getMetricQuery(type.getPath(), p, m.getPath(), schema) != null)
					supported.add(o);
			}
			// When there is no query file, supported is already empty, so the filters are skipped.
			if (qf != null)
				supported = applyMetricFilters(qf.getFilters(type.getPath()), m, supported, datasourceProps);
			// Metrics that no object supports are left out, so a missing key means the metric is
			// unsupported.
			if (!supported.isEmpty())
				ret.put(m.getPath(), supported);
		}
		return ret;
	}

	/**
	 * The objects that pass the filters of the metric and of the folders above it (filters keep
	 * metric paths without a leading slash): none when a datasource condition over the datasource
	 * properties gives false, those an object condition gives true for. A condition that can't be
	 * run filters nothing, as for the datasource filters of a type.
	 */
	private static Set<AnObject> applyMetricFilters(Collection<SqlQuery> filters, Metric m, Set<AnObject> objects,
			Map<String, ?> datasourceProps) {
		// Filter paths have no leading slash: "/CPU/Utilization" becomes "CPU/Utilization". A
		// filter on "CPU" applies to it, but one on "CP" does not, because of the "/" check.
		String path = m.getPath().substring(1);
		for (SqlQuery f : filters) {
			String fp = f.getMetricPath();
			if (fp == null || !(path.equals(fp) || path.startsWith(fp + "/")))
				continue;
			ScriptEngine engine = App.getJSEngine();
			try {
				if (Utils.isNotEmpty(f.getDatasourceCondition())) {
					Bindings bindings = engine.createBindings();
					putPropsIntoContext(datasourceProps, bindings);
					// Only an explicit false drops every object; null or any other result lets the
					// filter go on to its object condition.
					if (Boolean.FALSE.equals(engine.eval(f.getDatasourceCondition(), bindings)))
						return new HashSet<AnObject>();
				}
				if (Utils.isNotEmpty(f.getObjectCondition()))
					objects = new HashSet<AnObject>(filterSystems(objects, f.getObjectCondition(), getPropKeys(objects), datasourceProps, engine));
			} catch (ScriptException e) {
				// A filter that fails is skipped, and objects keeps whatever the earlier filters
				// left.
				logger.warn("Could not evaluate the filter of " + m.getPath() + ": " + e.getMessage());
			}
		}
		return objects;
	}

	// ------------------------------------------------------------------ trees

	/** Every metric under the root (the root itself left out), by path. */
	public static Map<String, Metric> getMetrics(Metric root) {
		// The TreeMap orders metrics by path, so a folder's path comes before the paths under it.
		Map<String, Metric> ret = new TreeMap<String, Metric>();
		if (root != null)
			addMetrics(root, ret);
		return ret;
	}

	private static void addMetrics(Metric m, Map<String, Metric> ret) {
		for (Metric child : m.getChildren()) {
			// Metrics with the same path overwrite one another, and the last one visited stays.
			ret.put(child.getPath(), child);
			addMetrics(child, ret);
		}
	}

	/** Puts every type under root (root left out) into types by path. */
	public static void getAllTypes(ObjectType root, Map<String, ObjectType> types) {
		if (root == null)
			return;
		for (ObjectType child : root.getChildren()) {
			types.put(child.getPath(), child);
			getAllTypes(child, types);
		}
	}

	/** "a, b, c" for the platforms. */
	public static String getPlatformsString(Collection<String> platforms) {
		// A TreeSet sorts the names and removes duplicates before they are joined.
		return platforms == null ? "" : StringUtils.toString(new TreeSet<String>(platforms), ", ");
	}

	// ------------------------------------------------------------------ data types

	/** The array class that holds items of the data type. */
	public static Class<? extends Data> getContainingArrayType(Class<? extends Data> type) {
		if (type == null)
			return Array.class;
		// The checks are made in order, and the first type that matches wins; types that match
		// none, and null, give a plain Array.
		if (Series.class.isAssignableFrom(type))
			return SeriesArray.class;
		if (SeriesArray.class.isAssignableFrom(type))
			return MultiSeriesArray.class;
		if (TableData.class.isAssignableFrom(type))
			return TableArray.class;
		if (CategoryData.class.isAssignableFrom(type))
			return CategoryArray.class;
		if (Annotation.class.isAssignableFrom(type))
			return AnnotationArray.class;
		if (Html.class.isAssignableFrom(type))
			return HtmlArray.class;
		if (PropertyData.class.isAssignableFrom(type))
			return PropertyArray.class;
		return Array.class;
	}

	/** A new, empty array for the metric's data, named and tagged with the metric. */
	public static Array getContainingArray(Metric metric) {
		Array ret;
		try {
			// Every array class needs a public constructor taking a String. If any reflective step
			// fails, the result is a plain Array, so the caller always gets an array tagged with
			// the metric.
			ret = (Array) getContainingArrayType(metric.getDataType()).getConstructor(String.class)
					.newInstance(metric.getName());
		} catch (Exception e) {
			ret = new Array(metric.getName());
		}
		ret.setMetric(metric);
		return ret;
	}

	/** A new, empty data of the same class, with the same name and attributes. */
	public static Data copyDataType(Data data) throws Exception {
		// Unlike getContainingArray there is no fallback: a class without a public String
		// constructor makes this throw.
		Data ret = data.getClass().getConstructor(String.class).newInstance(data.getName());
		ret.setAttributes(data);
		return ret;
	}

	/**
	 * Collapses an array into one data: tables into one table with a first column naming each
	 * table's object (column named after the object type), arrays of arrays into one array,
	 * other items as Array.collapseContents does.
	 */
	public static Data collapse(Array array) {
		// Tables are collapsed by this branch also when they sit in a generic Array whose item
		// type is TableData.
		if (array instanceof TableArray || TableData.class.equals(array.getItemType())) {
			ObjectType ot = getContainedObjectType(array);
			// The name column is the object type's name in proper case, or "Name" when no item has
			// an object.
			String nameCol = ot != null ? StringUtils.properCase(ot.getName()) : "Name";
			List<TableData> tables = new ArrayList<TableData>();
			for (Data d : array.getItems()) {
				TableData t = (TableData) d;
				// Only tables that have data and lack that column get one. They are copied first,
				// so the array's own items are not changed. The name comes from the table's named
				// property, or else from its object.
				if (t.hasData() && t.findCol(nameCol) == null) {
					t = t.copy();
					String name = t.getNamedPropertyString(nameCol);
					if (name == null && t.getObject() != null)
						name = t.getObject().getName();
					t.addColumn(nameCol, String.class, 0, name);
				}
				tables.add(t);
			}
			// An array with no items makes merge return null, so an empty table named after the
			// array is returned instead.
			TableData ret = merge(tables);
			if (ret == null)
				ret = new TableData(array.getName());
			ret.setAttributes(array);
			return ret;
		}
		// Arrays of arrays are first collapsed as a whole; if the inner arrays can't be combined,
		// the contents are collapsed instead.
		if (!array.getItems().isEmpty() && array.getItems().get(0) instanceof Array) {
			try {
				return array.collapse();
			} catch (Exception e) {
				logger.debug("Array items of different types, collapsing contents", e);
			}
		}
		return array.collapseContents();
	}

	/** One table with the rows of all tables (columns joined by name); null for none. */
	public static TableData merge(List<TableData> tables) {
		if (tables == null || tables.isEmpty())
			return null;
		// The merged table takes the name of the first table and adds each table's rows and styles
		// in list order.
		TableData ret = new TableData(tables.get(0).getName());
		for (TableData t : tables) {
			ret.add(t);
			ret.addStyles(t);
		}
		return ret;
	}

	public static TableData toTable(CategoryData data, FormatOptions opts) {
		return data.toTable(opts != null && opts.transpose);
	}

	public static TableData toTable(Series series, FormatOptions opts, DateFormat dateFormat) {
		// A single series is wrapped in a one-item SeriesArray with the series' attributes, so it
		// gets the same table layout as an array.
		SeriesArray sa = new SeriesArray(series.getName(), new Series[] { series });
		sa.setAttributes(series);
		return toTable(sa, opts, dateFormat);
	}

	public static TableData toTable(SeriesArray series, FormatOptions opts, DateFormat dateFormat) {
		return series.toTable(opts != null && opts.transpose, dateFormat);
	}

	/** The y values of the series in ascending order, NaN left out. */
	public static double[] getOrderedValues(XYSeries series) {
		// The array is sized for every item and then trimmed to the n values kept: y values 3, NaN
		// and 1 give [1, 3].
		double[] values = new double[series.getItemCount()];
		int n = 0;
		for (int i = 0; i < series.getItemCount(); i++) {
			Number y = series.getY(i);
			if (y != null && !Double.isNaN(y.doubleValue()))
				values[n++] = y.doubleValue();
		}
		values = Arrays.copyOf(values, n);
		Arrays.sort(values);
		return values;
	}

	/**
	 * Orders two cell values: nulls first, numbers by value, dates by time, strings ignoring
	 * case, other comparables naturally, anything else by its text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compareObjects(Object a, Object b) {
		// Also covers two nulls, which compare as equal.
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		// Numbers of different classes are compared as doubles: Integer 2 against Double 2.5 gives
		// a negative result. Longs above 2^53 can lose precision.
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof Date && b instanceof Date)
			return ((Date) a).compareTo((Date) b);
		if (a instanceof String && b instanceof String)
			return ((String) a).compareToIgnoreCase((String) b);
		// b must be of a's class or a subclass of it. A compareTo that still throws
		// ClassCastException falls back to comparing the text.
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			try {
				return ((Comparable) a).compareTo(b);
			} catch (ClassCastException e) {
				// fall through to the text
			}
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}

	/**
	 * The value as the class (a column's type): numbers between number types, text parsed,
	 * dates from times; null when it cannot be converted.
	 */
	public static Object convertObject(Class<?> cls, Object value) {
		// Null values, a null class and values that already fit are returned unchanged.
		if (value == null || cls == null || cls.isInstance(value))
			return value;
		try {
			if (cls == String.class)
				return value.toString();
			if (Number.class.isAssignableFrom(cls)) {
				Number n;
				if (value instanceof Number)
					n = (Number) value;
				else if (value instanceof Date)
					n = ((Date) value).getTime();
				else if (value instanceof Boolean)
					n = ((Boolean) value) ? 1 : 0;
				else
					n = Double.valueOf(value.toString().trim());
				if (cls == Double.class)
					return n.doubleValue();
				if (cls == Float.class)
					return n.floatValue();
				if (cls == Long.class)
					return n.longValue();
				if (cls == Integer.class)
					return n.intValue();
				if (cls == Short.class)
					return n.shortValue();
				if (cls == Byte.class)
					return n.byteValue();
				if (cls == java.math.BigDecimal.class)
					return new java.math.BigDecimal(n.toString());
				if (cls == java.math.BigInteger.class)
					return java.math.BigInteger.valueOf(n.longValue());
				// Other Number subclasses get a Double.
				return n.doubleValue();
			}
			if (Date.class.isAssignableFrom(cls) && value instanceof Number)
				return new Date(((Number) value).longValue());
			if (cls == Boolean.class)
				return Boolean.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			// Only text that is not a number gives null. Other pairs that can't be converted fall
			// through and return the value unchanged: a String asked for as a Date stays a String.
			logger.debug("Cannot convert '" + value + "' to " + cls.getSimpleName());
			return null;
		}
		return value;
	}

	/**
	 * A box-and-whisker dataset of the category data: for each column the values of all its rows,
	 * under the data's name.
	 */
	@SuppressWarnings("rawtypes")
	public static DefaultBoxAndWhiskerCategoryDataset category2bawcs(CategoryData data) {
		DefaultBoxAndWhiskerCategoryDataset ret = new DefaultBoxAndWhiskerCategoryDataset();
		if (data == null)
			return ret;
		List columns = data.getColumnNames();
		for (int c = 0; c < columns.size(); c++) {
			List<Double> values = new ArrayList<Double>();
			// Null and NaN cells are left out, so each column's box uses only real values.
			for (Number n : data.getColumn(c)) {
				if (n != null && !Double.isNaN(n.doubleValue()))
					values.add(n.doubleValue());
			}
			// Each column becomes one box; all boxes share the data's name as their row key.
			ret.add(values, data.getName(), (Comparable) columns.get(c));
		}
		return ret;
	}

	/** Writes the data to standard output (for trying things out). */
	public static void print(Data data) {
		// A null data prints "null"; anything else is printed as its table.
		System.out.println(data == null ? "null" : data.toTable().toString());
	}
}
