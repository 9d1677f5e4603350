package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.Named;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.PropertyArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.Intervals;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleDataFunction extends SimpleFunction {

	private static final Logger logger =
			LoggerFactory.getLogger(com.sl.surveyor.functions.impl.SimpleDataFunction.class);

	public static final String CONDITION = "condition";

	public static final String MODULE = "module";

	public static final String SUMM_TYPE = "summary-type";

	public static final String POINT_SIZE = "point-size";

	public static final String SUMM_OFF = "off";

	public static final String METRIC = "metric";

	public static final String BASE_DATE = "baseDate";

	public static final String GROUP = "group";

	public static final String NO_DATA_CACHE = "no-data-cache";

	public static final String SUMM_CHECK_PREFIX = "summ_check@";

	public static final String SUMM_TYPE_PREFIX = "summ_type@";

	public static final String OBJECT = "object";

	public static final String MAXDAYS = "maxdays";

	public static final String INCLUDE = "include-datatypes";

	public static final String EXCLUDE = "exclude-datatypes";

	public static final String METRIC_SUPPORT = "metric-support";

	public static final String METRIC_NAME = "metric-name";

	/**
	 * Possible data-type options. They include the data array
	 * subclasses.
	 */
	public static final String DATATYPE_SERIES = "Series";

	public static final String DATATYPE_SERIES_ARRAY = "SeriesArray";

	public static final String DATATYPE_MULTI_SERIES_ARRAY = "MultiSeriesArray";

	public static final String DATATYPE_TABLE = "Table";

	public static final String DATATYPE_PROPERTY = "PropertyData";

	public static final String[] DATATYPE_ALL = { DATATYPE_SERIES,
			DATATYPE_SERIES_ARRAY, DATATYPE_MULTI_SERIES_ARRAY, DATATYPE_TABLE,
			DATATYPE_PROPERTY };

	public static final String SKIP_DAYS = "skip-days";
	public static final String SKIP_NONE = "none";
	public static final String SKIP_WEEKENDS = "weekends";
	public static final String SKIP_HOLIDAYS = "holidays";
	public static final String SKIP_NON_BUSINESS = "non-business";
	public static final String[] SKIP_DAY_OPTIONS = { SKIP_NONE,
			SKIP_WEEKENDS, SKIP_HOLIDAYS, SKIP_NON_BUSINESS };

	public static final String ITERATOR = "$iterator";

	private static final String INTERVAL_ITERATOR_MSG =
			"'$iterator' is only valid for interval "
					+ "when it is preset.";

	private static final String INVALID_INTERVAL_MSG =
			"Preset interval is not valid. "
					+ "Start time should be earlier than end time.";

	private static final String SUMMARY_TYPE_NOT_AVAILABLE =
			"The point-size (summary-type) does not exist in an "
					+ "active datasource.";

	private static final String MODULE_IS_INACTIVE =
			"The property will have no effect while the module is inactive.";

	private static final String MODULE_DOESNT_EXIST = "No such module.";

	public static final String REQUEST_VARIABLES = "request-variables";
	public static final String MERGE_TABLE_DATA = "merge-table-data";

	public static final String DATASOURCE_SELECTION_CRITERIA = "datasource-selection-criteria";
	public static final String SORT_BY_PRIORITY = "by-priority";
	public static final String SORT_BY_LAST_DATE = "by-last-date";
	public static final String[] DATASOURCE_SELECTION_CRITERIA_OPTIONS = {
			SORT_BY_PRIORITY, SORT_BY_LAST_DATE };

	/**
	 * Constructor
	 *
	 * @param inputs
	 *            the inputs
	 * @param props
	 *            the properties
	 * @param functionDef
	 *            the function definition
	 */
	public SimpleDataFunction(
			List<Function> inputs,
			Map<String, PropertyDef> props,
			FunctionDef functionDef) {
		super(inputs, props, functionDef);
	}

	/**
	 * <p>Override so that the only input it will accept is a
	 * {@link PropertyFunction}.
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void validateInputs(
			Map<Function, Collection<ValidationMessage>> results,
			Deque<Function> ancestry) {

		boolean allValidInputs = true;

		for (Function input : getInputs()) {
			// The only inputs supported are property functions.
			if (!(input instanceof PropertyFunction)) {
				// The first non-property input ends the scan. One warning is issued however many
				// inputs are invalid, and no inputs means no warning.
				allValidInputs = false;
				break;
			}
		}
		if (!allValidInputs) {
			String message = "The only inputs supported are property functions.";
			getOrCreateMessages(results).add(new ValidationMessage(
					EventMessage.Type.WARN, message, this));
		}
	}

	/**
	 * <p>Checks the interval, the point-size (summary-type), the module and
	 * the object type properties, and that every property set to
	 * {@link #ITERATOR} is within a matching loop.
	 *
	 * {@inheritDoc}
	 */
	@Override
	protected void validateProperties(
			Map<Function, Collection<ValidationMessage>> results,
			Deque<Function> ancestry) {

		super.validateProperties(results, ancestry);

		PropertyDef intervalProp = getProperties().get("interval");
		if (intervalProp != null) {
			if (intervalProp.getMode() == PropertyMode.PROMPT) {
				IntervalDefinition intervalDef =
						(IntervalDefinition)intervalProp.getPropertyValue();
				// A $iterator interval is valid only when preset, because a prompted value cannot
				// be bound by a loop.
				if (intervalDef != null
						&& ITERATOR.equals(intervalDef.getName())) {
					getOrCreateMessages(results).add(new ValidationMessage(
							EventMessage.Type.WARN, INTERVAL_ITERATOR_MSG, this));
				}
			} else if (intervalProp.getMode() == PropertyMode.PRESET) {
				IntervalDefinition intervalDef =
						(IntervalDefinition)intervalProp.getPropertyValue();
				if (intervalDef != null
						&& !ITERATOR.equals(intervalDef.getName())) {
					// The preset interval is built and checked only when the application has a
					// data interval.
					if (App.getData().getInterval() != null) {
						Interval interval = intervalDef.buildInterval(null);
						// Equal start and end also warn, because start must come strictly before
						// end.
						if (!interval.getStart().before(interval.getEnd())) {
							getOrCreateMessages(results).add(new ValidationMessage(
									EventMessage.Type.WARN,
									INVALID_INTERVAL_MSG, this));
						}
					}
				}
			}
		}

		/** Check summary-type single value to verify that it exist in
		 * an active datasource.*/
		PropertyDef summProp = getProperty(SUMM_TYPE);
		if (summProp != null && summProp.isSet()) {
			Object value = summProp.getPropertyValue();
			PropEnum summEnum = PropertyDef.getEnum("__summary");
			// The value must appear in the "__summary" enumeration, which holds the values
			// available from active datasources.
			if (!summEnum.containsValue(value)) {
				getOrCreateMessages(results).add(new ValidationMessage(
						EventMessage.Type.ERROR, SUMMARY_TYPE_NOT_AVAILABLE,
						this, summProp));
			}
		}

		PropertyDef moduleProp = getProperty(MODULE);
		if (moduleProp != null && moduleProp.isSet()) {
			String value = (String)moduleProp.getPropertyValue();
			// An empty module name only warns. The inactive check comes first, then existence, and
			// the object type is checked only for a known, active module.
			if (value.length() == 0) {
				getOrCreateMessages(results).add(new ValidationMessage(
						EventMessage.Type.WARN, "No module specified.",
						this, moduleProp));
			} else {
				if (App.getData().getInactiveModules().contains(value)) {
					getOrCreateMessages(results).add(new ValidationMessage(
							EventMessage.Type.WARN, MODULE_IS_INACTIVE,
							this, moduleProp));
				} else {
					if (!App.getData().getModules().keySet().contains(value)) {
						getOrCreateMessages(results).add(new ValidationMessage(
								EventMessage.Type.WARN, MODULE_DOESNT_EXIST,
								this, moduleProp));
					} else {
						// check that object type belongs to this module
						PropertyDef objectTypeProp = getProperty("object-type");
						if (objectTypeProp != null && objectTypeProp.isSet()) {
							Module m = App.getData().getModules().get(value);
							ObjectType ot = (ObjectType) objectTypeProp.getPropertyValue();
							// The warning is given when the module is not one of the type's module
							// instances.
							if (!DataUtils.getModuleInstancesOf(ot).contains(m)) {
								getOrCreateMessages(results).add(new ValidationMessage(
										EventMessage.Type.WARN,
										"The object-type " + ot.getPath() + " doesn't belong to the module " + value,
										this, objectTypeProp));
							}
						}
					}
				}
			}
		}

		Map<String, Collection<String>> expected = getLoopOversExpected();
		Iterator<Function> ancestryIter = ancestry.iterator();
		// The walk stops early once every $iterator expectation has been met by an enclosing
		// function.
		while (ancestryIter.hasNext() && !expected.isEmpty()) {

			Function func = ancestryIter.next();

			// If this is a loop function, and it matches one of the ones
			// expected, then remove it from the expectations.
			if (func instanceof LoopFunction) {
				LoopFunction loopFunc = (LoopFunction)func;
				String loopOver = (String)func.getPropertyValue("over");

				Iterator<Map.Entry<String, Collection<String>>> iter =
						expected.entrySet().iterator();
				boolean found = false;
				// One loop satisfies at most one property, namely the first matching entry in
				// HashMap order.
				while (iter.hasNext() && !found) {
					Map.Entry<String, Collection<String>> entry = iter.next();
					if (entry.getValue().contains(loopOver)) {
						// The expectation is removed through the iterator, because the map is
						// being iterated.
						found = true;
						iter.remove();
					}
				}
				if (!found && "instances".equals(loopOver)) {
					// another special check, if looping over instances,
					// then look for the object when the type is object-type

					InFunction inFunc = loopFunc.inFunction;

					// A loop over instances satisfies "object" only when it iterates a top-level
					// object type, and only if no other expectation matched it.
					if ("object-type".equals(inFunc.getPropertyValue("type"))) {
						ObjectType objType = (ObjectType)inFunc.getPropertyValue("object-type");
						if (objType.isTopLevel()) {
							expected.remove(OBJECT);
						}
					}
				}

			} else if (func instanceof ForEachFunction) {
				// this is a special case - if the loop over function
				// is the "for each" function, then don't validate any
				// of the properties.
				expected.clear();
			}

		}

		// If there is still an $iterator expected, then issue a warning
		if (!expected.isEmpty()) {
			for (Map.Entry<String, Collection<String>> entry: expected.entrySet()) {
				String msg = entry.getKey() + " set to '"
						+ ITERATOR + "', but function not within a loop over "
						+ entry.getValue();
				getOrCreateMessages(results).add(new ValidationMessage(
						EventMessage.Type.WARN, msg, this));
			}
		}

	}

	/**
	 * <p>Returns a map of property names to valid loop types for that given
	 * property. Currently, for example, if the <code>interval</code>
	 * property is set to a <code>$iterator</code> value, then this function
	 * really should be within a <code>for each interval</code> function.
	 *
	 * @return the property names, expected iteration type map
	 */
	protected Map<String, Collection<String>> getLoopOversExpected() {
		Map<String, Collection<String>> expected = new HashMap<>(5);

		// First, add the interval
		populateLoopOver(expected, "interval", "intervals");

		// Second, add the group, group name in a loop could accept either 
		// "groups" or "subgroups"
		populateLoopOver(expected, SimpleDataFunction.GROUP, "groups", "subgroups");

		// Third, add an entry for each object type
		for (ObjectType t : App.getData().getObjectTypes()) {
			// A property named after an object type expects a loop over that type's plural name.
			populateLoopOver(expected, t.getName(), t.getPluralName());
		}

		return expected;
	}

	/**
	 * <p>Add the loop over requirement to the expected map, but only if
	 * the property has a $iterator set as the value.
	 *
	 * @param expected
	 *            the expected map
	 * @param propName
	 *            the property name
	 * @param overTypes
	 *            the types of loop function expected
	 */
	protected void populateLoopOver(
            Map<String, Collection<String>> expected,
            String propName,
            String... overTypes) {
        Collection<String> overTypeList = Arrays.asList(overTypes);
        PropertyDef propDef = getProperties().get(propName);
        if (propDef != null) {
            Object val = propDef.getPropertyValue();
            if (val != null) {
                // Named values are compared by name and all others by toString. A null value never
                // creates an expectation.
                String name =
                        val instanceof Named ?((Named) val).getName() : val.toString();
                if (ITERATOR.equals(name)) {
                    // Only properties whose value is $iterator enter the map, so an empty map
                    // means no loop is needed.
                    expected.put(propName, overTypeList);
                    if (logger.isDebugEnabled()) {
                        logger.debug(propName + " set to '"
                                + ITERATOR + "', expect a loop over " + overTypeList);
                    }
                }
            }
        }
    }

	/**
	 * <p>Check for AnObject and for possible {@link #ITERATOR} value.
	 *
	 * @param results
	 *            the results
	 * @param propName
	 *            the property name
	 */
	protected void checkForAnObjectIterator(
			Map<Function, Collection<ValidationMessage>> results,
			String propName) {

		PropertyDef prop = getProperties().get(propName);

		if (prop != null) {
			if (prop.getMode() == PropertyMode.PROMPT) {
				AnObject propVal = (AnObject)prop.getPropertyValue();
				if (propVal != null
						&& ITERATOR.equals(propVal.getName())) {
					String message = "'" + ITERATOR + "' is only valid for "
							+ propName + " when it is preset.";
					getOrCreateMessages(results).add(
							new ValidationMessage(
									EventMessage.Type.WARN, message, this));
				}
			}
		}
	}

	/**
	 * <p>Check for String and for possible {@link #ITERATOR} value.
	 *
	 * @param results
	 *            the results
	 * @param propName
	 *            the property name
	 */
	protected void checkForStringIterator(
			Map<Function, Collection<ValidationMessage>> results,
			String propName) {

		PropertyDef prop = getProperties().get(propName);
		if (prop != null) {
			if (prop.getMode() == PropertyMode.PROMPT) {
				String propVal = (String)prop.getPropertyValue();
				if (propVal != null && ITERATOR.equals(propVal)) {
					String message = "'" + ITERATOR + "' is only valid for "
							+ propName + " when it is preset.";
					getOrCreateMessages(results).add(
							new ValidationMessage(
									EventMessage.Type.WARN, message, this));
				}
			}
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initProps() {

		// set condition to object property
		if (getPropertyValue(CONDITION) != null) {
			// The condition is attached to the object property, or to the group property when
			// there is no object. If neither exists, the condition is not applied.
			PropertyDef theProp = props.get(OBJECT);

			if (theProp == null) {
				theProp = props.get(GROUP);
			}

			if (theProp != null) {
				String cond = (String)getPropertyValue(CONDITION);
				cond = StringUtils.replaceConditionChars(cond);
				theProp.setAttribute(CONDITION, cond);
			}
		}

		// convert summary-type value back to id
		PropertyDef summProp = props.get(SUMM_TYPE);
		if (summProp != null && summProp.isSet()) {
			// The stored value may be a display tag. It is replaced by the id, or kept as it is
			// when no tag matches.
			summProp.setPropertyValue(
					convertTagToId((String)summProp.getPropertyValue()));
		}

	}

	void refreshTopLevelObjects() {
		Iterator<PropertyDef> iter = this.props.values().iterator();
		PropertyDef pd;

		while (iter.hasNext()) {
			pd = iter.next();
			// 45 is the top-level object property type
			if ((pd.getType() == PropertyDef.ANOBJECT) && pd.isSet()) {
				// Objects named $iterator are left as they are, because they only resolve inside a
				// loop.
				AnObject tlo = (AnObject)pd.getPropertyValue();
				// skip iterator
				if (!tlo.getName().equals(SimpleDataFunction.ITERATOR)) {
					// remember current parent (it's chopped off in toString())
					AnObject oldParent = tlo.getParent();
					// convert to a string and back to get a fresh object
					String objStr = PropertyUtils.toString("", pd.getType(), tlo);
					// The round trip through the string form produces a new object for the same
					// name. It may be null if the name no longer resolves.
					AnObject freshObject = (AnObject)PropertyUtils.toObject(pd, objStr);
					if (freshObject != null) {
						freshObject.setParent(oldParent);
					}
					// The value is replaced even when the lookup returned null. In that case the
					// parent is not reattached.
					pd.setPropertyValue(freshObject);
				}
			}
		}
	}

	/**
	 * <p>Parses a comma separated string of type names into a list of Data
	 * classes. The allowed names are the values of the DATATYPE_* constants
	 * in this class, as listed in DATATYPE_ALL.
	 *
	 * @param typeStr
	 *            the string of types
	 *
	 * @return the list of classes
	 */
	private List<Class<? extends Data>> getTypeList(String typeStr) {

		List<Class<? extends Data>> ret = new ArrayList<Class<? extends Data>>();

		StringTokenizer st = new StringTokenizer(typeStr, ",");
		while (st.hasMoreElements()) {
			String element = (String)st.nextElement();
			// Names are matched without regard to case but are not trimmed, so "Series, Table"
			// makes " Table" fail to match. Names that have no branch here are ignored silently.
			if (element.equalsIgnoreCase(DATATYPE_SERIES)) {
				ret.add(Series.class);
			} else if (element.equalsIgnoreCase(DATATYPE_SERIES_ARRAY)) {
				ret.add(SeriesArray.class);
			} else if (element.equalsIgnoreCase(DATATYPE_MULTI_SERIES_ARRAY)) {
				ret.add(MultiSeriesArray.class);
			} else if (element.equalsIgnoreCase(DATATYPE_TABLE)) {
				ret.add(TableData.class);
			} else if (element.equalsIgnoreCase(DATATYPE_PROPERTY)) {
				ret.add(PropertyData.class);
			}
		}

		return ret;
	}

	/**
	 * <p>Gets the current included types for this function. Will
	 * return null if there are no data types set as include or exclude.
	 *
	 * @return the list of data classes
	 */
	@SuppressWarnings("rawtypes")
	public List<Class<? extends Data>> getIncludedTypes() {
		// First, check the include one
		String inc = (String)getPropertyValue(INCLUDE);
		String exc = (String)getPropertyValue(EXCLUDE);

		List<Class<? extends Data>> ret = null;

		// If there's an include list, pass forward
		if (inc != null) {
			// The include list wins outright, and the exclude list is ignored when both are
			// present. When neither is set, the result is null, not empty.
			ret = getTypeList(inc);
		} else if (exc != null) {
			// If there's an exclude, remove values
			String allTypesStr = "";
			// This builds "Series,SeriesArray,MultiSeriesArray,Table,PropertyData" as the starting
			// set, and the exclude list is then subtracted from it.
			for (String s: DATATYPE_ALL) {
				if (allTypesStr.length() == 0) {
					allTypesStr = s;
				} else {
					allTypesStr = allTypesStr + "," + s;
				}
			}

			ret = getTypeList(allTypesStr);

			// removeAll drops every occurrence, so a type repeated in either list is handled.
			ret.removeAll(getTypeList(exc));
		}

		return ret;

	}

	/**
	 * <p>Returns the data types this function may produce, depending on the
	 * function type and restricted by the include-types or exclude-types
	 * property.
	 *
	 * @return the set of supported types
	 */
	@SuppressWarnings("unchecked")
	public Set<Class<? extends Data>> getPossibleMetricTypes() {
		logger.trace("entering getPossibleMetricTypes");

		Set<Class<? extends Data>> allowed = new HashSet<Class<? extends Data>>();
		if ((this instanceof GetDataFunction) || (this instanceof LoadFunction)) {
			allowed.addAll(Arrays.asList(
					Series.class, SeriesArray.class, TableData.class, PropertyData.class));
		} else if (this instanceof GetGroupDataFunction) {

			// A collapsed group result cannot be PropertyData or any of the array types.
			if (getPropertyValue("collapsed").equals(Boolean.TRUE)) {
				allowed.addAll(Arrays.asList(Series.class, SeriesArray.class, TableData.class));

			} else {
				allowed.addAll(Arrays.asList(
						Series.class, SeriesArray.class, TableData.class, PropertyData.class,
						MultiSeriesArray.class, TableArray.class, PropertyArray.class
				));
			}
		} else {
			logger.warn("function \"" + toString()
					+ "\" is neither getData() or getGroupData()");
		}

		// Check the indicated datatypes (include or exclude).
		boolean includeType = true;
		List<Class<? extends Data>> types = (List<Class<? extends Data>>)getPropertyValue("include-types");

		// fall back to exclude-types if there are no set include-types
		if (types == null) {
			// exclude-types is consulted only when include-types is null. If both are set, include
			// wins.
			types = (List<Class<? extends Data>>)getPropertyValue("exclude-types");
			includeType = false;
		}

		if (types != null) {
			List<Class<? extends Data>> newTypes = new ArrayList<Class<? extends Data>>(allowed);
			if (includeType) {
				newTypes.retainAll(types);
			} else {
				newTypes.removeAll(types);
			}

			// If this is null or empty, then just return the "allowed" list
			if ((newTypes != null) && !newTypes.isEmpty()) {
				// An include or exclude filter that leaves nothing is ignored, and the full
				// allowed set is returned instead. An include-types list that matches no
				// producible type therefore has no effect.
				allowed = new HashSet<Class<? extends Data>>(newTypes);
			}
		}

		return allowed;
	}

	public static String convertTagToId(String tag) {
		Properties appProps = App.getProperties();
		Enumeration<?> e = appProps.propertyNames();
		while (e.hasMoreElements()) {
			String p = (String)e.nextElement();
			// Entries of the form summary.tag.<id>=<tag> are read in reverse, from tag to id. For
			// example, with summary.tag.abc=Daily, a call with "daily" returns "abc".
			if (p.startsWith("summary.tag.")) {
				String summId = p.substring("summary.tag.".length()).trim();
				String summTag = appProps.getProperty(p).trim();
				// Tags are trimmed and matched without regard to case. If two ids share a tag, the
				// id returned depends on the Properties enumeration order.
				if (summTag.equalsIgnoreCase(tag)) {
					return summId;
				}
			}
		}
		return tag;        // default fall through
	}

	/**
	 * <p>Checks an interval against a max number of days that is
	 * configured in the "maxdays" directive for the function.
	 *
	 * @param ivl the interval to check
	 * @param limit the limit (if any)
	 * @param summary summary indicator
	 *
	 * @throws EvaluationException if it's too big
	 */
	protected void checkMaxDays(Interval ivl,
                                Integer limit, String summary) throws EvaluationException {
        // The day limit applies only when the query is not summarised, meaning the summary is
        // null, "off" or "false", and only when a limit is given. Any other summary value skips
        // the check.
        if ((summary == null || summary.equalsIgnoreCase(SUMM_OFF)
                || summary.equalsIgnoreCase("false")) && limit != null) {
            // One day is 86,400,000 ms, so a limit of 7 allows 604,800,000 ms. The 1000L literal
            // makes the product long before it is multiplied by the limit, so large day counts do
            // not wrap around in int arithmetic.
            long length = 24 * 60 * 60 * 1000L * limit.intValue();

            // The comparison is strictly greater, so an interval of exactly the limit passes. For
            // a limit of 1, 00:00 to 24:00 is allowed, but one millisecond more throws.
            if ((ivl.getEnd().getTime() - ivl.getStart().getTime()) > length) {
                throw new EvaluationException(this, "Selected Interval (" +
                        ivl.toString() + ") is too large!  Should be no more than " +
                        limit + " day(s).");
            }
        }
    }

	protected SortedMap<String, Object> getQueryProps(Map evalContext) {
        // The TreeMap keeps the query keys sorted, so the same settings give the same key order.
        SortedMap<String, Object> ret = new TreeMap<String, Object>();

        // merge-table-data
        PropertyDef mp = props.get(MERGE_TABLE_DATA);
        // merge-table-data is passed on only when preset. A prompted value is not forwarded.
        if (mp.getMode() == PropertyMode.PRESET) {
            ret.put(MERGE_TABLE_DATA, mp.getPropertyValue());
        }

        PropertyDef summPD;
        String hardCodedValue, summaryValue = null;

        // Added summary
        summPD = props.get(SUMM_TYPE);
        try {
            hardCodedValue = null;
            // A preset summary-type takes precedence. Otherwise the evaluated value is read from
            // the context by the property id.
            if (summPD.getMode() == PropertyMode.PRESET) {
                hardCodedValue = (String)this.getPropertyValue(SUMM_TYPE);
            }

            if (hardCodedValue == null) {
                // nothing preset, so acquire evaluated
                summaryValue = (String)evalContext.get(summPD.getId());
            } else if (!hardCodedValue.equalsIgnoreCase("off")) {
                // A preset value of "off" leaves the summary null here, and it becomes "false"
                // below.
                summaryValue = hardCodedValue;
            }
        } catch (Exception pp) {
            // Any failure while resolving the summary is only logged. The query then proceeds with
            // summary "false".
            logger.warn("Error getting query props - " + pp.getMessage());
            logger.debug("", pp);
        }
        if (summaryValue == null ||
                summaryValue.equalsIgnoreCase(SUMM_OFF)) {
            summaryValue = "false";
        }
        // The "summary" key is always present and is never "off". Null and "off" are both sent as
        // "false".
        ret.put("summary", summaryValue);

        // find the immediate input property functions, and add
        // the values to the returned list.
        for (Map.Entry<String, PropertyDef> entry : getQueryPropsFromInputs(this).entrySet()) {
            PropertyDef pd = entry.getValue();

            String value = null;

            // if this property def is visible, then get it from the props,
            // otherwise ignore it
            if ((Boolean) pd.getAttribute("visible")) {
                // This test should give both prompt and pick list properties
                // strings - though if text is choosen then it will be overriden
                // potentially by the user.
                value = (String) evalContext.get(pd.getId());
            }

            // If a value is still not found, then just use the stringified
            // value from the property
            if (value == null || value.trim().length() == 0) {
                // A blank context value also falls back to the property's stored value, not only a
                // missing one.
                value = (String)pd.getPropertyValue();
            }

            if (value != null) {
                // Input properties are keyed by their input names and can overwrite fixed keys
                // such as "summary" that were put earlier.
                ret.put(pd.getName(), value);
            } else {
                logger.warn(
                        "WARNING --- property "
                        + pd.getName()
                        + " is not defined.");
            }
        }

        Boolean noDataCache =
                (Boolean)getPropertyValue(NO_DATA_CACHE);
        // The flag is always written as "true" or "false". A null value counts as false.
        ret.put(NO_DATA_CACHE, Boolean.toString(Boolean.TRUE.equals(noDataCache)));

        // datasource-selection-criteria
        String dsSortOrder = (String) getPropertyValue(DATASOURCE_SELECTION_CRITERIA);
        if (!StringUtils.isEmpty(dsSortOrder)) {
            ret.put(DATASOURCE_SELECTION_CRITERIA, dsSortOrder);
        }

        // module
        String module = (String)getPropertyValue(MODULE);
        if (!StringUtils.isEmpty(module)) {
            ret.put("module", module);
        }

        // add {request-variables} to the properties collection,
        // variable names are passed as CSV in a single property
        PropertyDef varsProp = props.get(SimpleDataFunction.REQUEST_VARIABLES);
        if (varsProp.getMode() == PropertyMode.PRESET) {
            String varsCSV =
                    (String)getPropertyValue(SimpleDataFunction.REQUEST_VARIABLES);
            if (varsCSV != null && varsCSV.length() > 0) {
                for (String varName : StringUtils.parseNamedList(varsCSV)) {
                    // A request variable that is missing from the context is still added with a
                    // null value. TreeMap accepts null values.
                    ret.put(varName, evalContext.get(varName));
                }
            }
        }

        return ret;
    }

	/**
	 * {@inheritDoc}
	 *
	 * <p>Override to provide specific values for the object type drop down,
	 * depending on what object type (if any) is selected.
	 */
	@Override
	public Map<String, PropertyDef> getProperties() {
        Map<String, PropertyDef> ret = super.getProperties();

        // Refresh list of object instances based on object type
        PropertyDef typeProp = ret.get("object-type");
        if (typeProp != null) {
            ObjectType ot = null;

            // If preset, just get the value - else clear out the
            // object value (it might be set to a $iterator, but
            // that's available even for prompt values)
            if (typeProp.isPreset()) {
                ot = (ObjectType)typeProp.getPropertyValue();
            } else {
                // The map is copied before keys are removed, so the map returned by super keeps
                // its entries.
                ret = new HashMap<String, PropertyDef>(ret);
                // Without a preset type, the instance-dependent properties are hidden, because
                // their choices depend on the type.
                ret.keySet().removeAll(Arrays.asList("object", GROUP, CONDITION, "objects", "instance"));
            }

            // Update all the dependent object values
            for (String depPropName : typeProp.getDependents()) {
                PropertyDef depProp = ret.get(depPropName);
                if (depProp != null) {
                    // ot is null here unless the type is preset, which clears the type on the
                    // dependents.
                    depProp.setObjectType(ot);
                }
            }
        }


        // Add the possible modules to the "module" selection list
        if (getProperty(MODULE) != null) {
            HashSet<String> moduleNames = new HashSet<String>();

            // Add the names of all the active modules
            for (Module m: App.getData().getModules().values()) {
                moduleNames.add(m.getName());
            }

            // if it's preset, add this value
            if (getProperty(MODULE).isSet()) {
                String val = (String)getPropertyValue(MODULE);
                if (!moduleNames.contains(val)) {
                    // A preset module that is not among the active ones is still offered, so the
                    // saved choice stays selectable.
                    moduleNames.add(val);
                }
            }

            // add a blank
            if (moduleNames.isEmpty()) {
                // The option list is never empty. It gets a single blank entry when there are no
                // modules and none is set.
                moduleNames.add("");
            }

            getProperty(MODULE).setOptions(moduleNames);
        }


        return ret;
    }

	/**
	 * @return the metric property, regardless of whether it's a "metric",
	 * "instance-metric", or "object-metric" property
	 */
	protected PropertyDef getMetricProp() {
        PropertyDef ret = props.get(METRIC);
        if (ret == null) {
            ret = props.get("instance-metric");
        }

        if (ret == null) {
            ret = props.get("object-metric");
        }

        return ret;
    }

	/**
	 * @return the object property, regardless of whether it's a "object",
	 * "objects", or "group" property
	 */
	protected PropertyDef getObjectProp() {
        PropertyDef ret = props.get("object");
        if (ret == null) {
            ret = props.get("objects");
        }
        if (ret == null) {
            ret = props.get(GROUP);
        }

        return ret;
    }

	@SuppressWarnings("rawtypes")
	@Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);

        addQueryProps(ret, this);

        PropertyDef typeProp = props.get("object-type");

        PropertyDef metricProp = getMetricProp();

        PropertyDef objProp = props.get("object");
        PropertyDef instanceProp = props.get("instance");
        // Unlike getObjectProp, "objects" is not considered here.
        if (objProp == null) {
            objProp = props.get(GROUP);
        }

        ObjectType ot = null;
        if (typeProp != null) {
            // PRESET uses the stored value, USER always reads the context, and PROMPT prefers the
            // context and falls back to the stored default.
            if (typeProp.getMode() == PropertyMode.PRESET) {
                ot = (ObjectType)typeProp.getPropertyValue();
            } else if (typeProp.getMode() == PropertyMode.USER) {
                ot = (ObjectType)context.get(typeProp.getId());
            } else if (typeProp.getMode() == PropertyMode.PROMPT) {
                if (context.containsKey(typeProp.getId())) {
                    ot = (ObjectType)context.get(typeProp.getId());
                } else {
                    ot = (ObjectType)typeProp.getPropertyValue();
                }
            }
        }

        if (ot == null) {
            // UNKNOWN stands in for an unresolved type, so the dependent properties below never
            // receive null.
            ot = ObjectType.UNKNOWN;
        }

        if (metricProp != null) {
            // The metric is always retyped, but it is required at runtime only when not preset.
            metricProp.setObjectType(ot);

            if (metricProp.getMode() != PropertyMode.PRESET) {
                ret.add(metricProp);
            }
        }

        if (objProp != null) {
            objProp.setObjectType(ot);
        }
        if (objProp != null && objProp.getMode() != PropertyMode.PRESET) {
            ret.add(objProp);
        }

        PropertyDef groupFilterProp = null;
        // The group acts as a filter only when a separate "object" property exists. It then shares
        // the object type.
        if ((objProp != null) && objProp.getName().equals("object")) {
            groupFilterProp = props.get(GROUP);
            // watch for loading functions
            if (groupFilterProp != null) {
                groupFilterProp.setObjectType(ot);
            }
        }

        // add instance if object is specified
        if (instanceProp != null
                && (instanceProp.getMode() != PropertyMode.PRESET)
                && (ot != ObjectType.UNKNOWN)) {
            // The instance is asked for only once the object has a value in the context and the
            // type is known.
            if (context.containsKey(objProp.getId())) {
                ret.add(instanceProp);
            }
        }

        return ret;
    }

	/**
	 * If the object type changes - deleted as the object list is no
	 * longer valid
	 *
	 * @param pd
	 *            the property changed
	 */
	@Override
    public void propertyChanged(PropertyDef pd) {
        super.propertyChanged(pd);

        PropertyDef metricProp = getMetricProp();

        PropertyDef objectProp = getObjectProp();
        if (pd.getName().equals("object-type")) {
            ObjectType newType = null;

            // if it is pre-set, then just get the object instance from
            // the property def value
            if (pd.isPreset()) {
                newType = (ObjectType)pd.getPropertyValue();

                // The comparison is by reference. The object property is reset only when the type
                // object actually changes.
                if (newType != metricProp.getObjectType()) {
                    metricProp.setObjectType(newType);
                    objectProp.setObjectType(newType);

                    // if the object is preset, keep it only if it is an iterator
                    if (objectProp.isPreset()) {
                        Object obj = objectProp.getPropertyValue();
                        if (!(obj instanceof AnObject)
                                || !((AnObject)obj).isIterator()) {
                            // A preset $iterator object survives a type change. Any other preset
                            // or prompted object is cleared, because it belonged to the old type.
                            objectProp.moveToNoValueMode(true);
                        }
                    } else {
                        objectProp.moveToNoValueMode(true);
                    }
                }

                // The metric is cleared on every preset type change, even when the type is the
                // same.
                metricProp.moveToNoValueMode(true);
            } else {
                // Moved to either ask for a type, or not to include it

                metricProp.moveToNoValueMode(true);
                // When the type is no longer preset, both dependents are cleared and set to
                // UNKNOWN.
                metricProp.setObjectType(ObjectType.UNKNOWN);
                objectProp.moveToNoValueMode(true);
                objectProp.setObjectType(ObjectType.UNKNOWN);
            }
        }
    }

	/**
	 * Adds the query properties of the input property functions that are
	 * visible, or are pick list or prompt properties.
	 *
	 * @param props the set to add to
	 * @param f the function whose inputs are searched
	 */
	static void addQueryProps(Set<PropertyDef> props, Function f) {
        for (PropertyDef pd: getQueryPropsFromInputs(f).values()) {
            // "visible" is always set by getQueryPropsFromInputs, so the unboxing has a value.
            // Pick-list and prompt properties are required even when hidden.
            if ((Boolean) pd.getAttribute("visible")) {
                props.add(pd);
            } else if (pd.getMode() == PropertyMode.PICK_LIST
                    || pd.getMode() == PropertyMode.PROMPT) {
                // If it's a pick list or a prompt, then include
                // it in the query regardless of the visibility
                props.add(pd);
            }
        }
    }

	/**
	 * <p>Rather than get the properties we map each original becomes a new
	 * property with a new name and a visibility attribute set.
	 *
	 * @param f
	 *            the function whose inputs will be searched for property functions
	 * @return property names to property defs
	 */
	@SuppressWarnings("rawtypes")
	static Map<String, PropertyDef> getQueryPropsFromInputs(Function f) {
        Map<String, PropertyDef> ret = new HashMap<String, PropertyDef>();

        // loop through the input functions, and pick out the property functions
        for (Function propFunc : f.getInputs()) {
            if (propFunc instanceof PropertyFunction) {
                String pname = (String) propFunc.getPropertyValue("name");
                Boolean pdisplay = (Boolean) propFunc.getPropertyValue("display");

                PropertyDef valueProp = propFunc.getProperties().get("value");

                // this property holds all the info, but it needs to become a new
                // name and have the visibility attribute reset
                PropertyDef prop = valueProp.copy();
                // The copy is renamed and rebound to f, so the property function's own "value"
                // definition keeps its name and owner.
                prop.setName(pname);
                prop.setFunction(f);
                // A display value of null counts as visible.
                prop.setAttribute("visible",
                        pdisplay == null || pdisplay);

                // If two inputs use the same name, the later one replaces the earlier.
                ret.put(pname, prop);
            }
        }

        return ret;
    }

	@Override
	protected Collection<PropertyDef> getXmlProps() {
        // filter the special "dataTypes" property from the
        // ones returned
        Map<String, PropertyDef> tempMap = new TreeMap<String, PropertyDef>();

        for (Map.Entry<String, PropertyDef> entry : getProperties().entrySet()) {
            // Entries are filtered by the PropertyDef name, not by the map key.
            if (!entry.getValue().getName().equals("dataTypes")) {
                tempMap.put(entry.getKey(), entry.getValue());
            }
        }

        // The TreeMap returns the remaining properties sorted by key.
        return tempMap.values();
    }

	/**
	 * If the skip-days attribute is set, this calls
	 * the business day filter on the incoming data.
	 *
	 * @param d
	 *            the input data object - goes through this method only
	 *            if it is not null and a series, table, or array
	 * @return the filtered value
	 */
	protected Data skipNonBusinessDays(Data d) {
        if (d == null) {
            return d;
        }

        String skipValue = (String)getPropertyValue(SKIP_DAYS);
        if (skipValue.equals(SKIP_NONE)) {
            return d;
        }

        // "non-business" turns on both weekend and holiday skipping. "holidays" and "weekends"
        // each turn on only one.
        boolean skipNonBusiness = skipValue.equals(SKIP_NON_BUSINESS);
        boolean skipHolidays = skipNonBusiness
                || skipValue.equals(SKIP_HOLIDAYS);
        boolean skipWeekends = skipNonBusiness
                || skipValue.equals(SKIP_WEEKENDS);
        // A value that is neither "none" nor one of the three skip options leaves the data
        // unchanged.
        if (!(skipWeekends || skipHolidays)) {
            return d;
        }

        // Now, do the actual filter
        for (Series s : collectAllSeries(d, null)) {
            // Only series are filtered, including those nested in arrays. Other Data kinds pass
            // through untouched.
            XYSeries xyseries = s.getValues();

            // Make a copy of the items so that they can be removed
            // from the series while iterating
            for (Object obj : new HashSet<Object>(xyseries.getItems())) {
                // The HashSet copy loses the point order. This does not matter, because each point
                // is judged on its own date.
                XYDataItem xy = (XYDataItem)obj;

                // The series x values are taken as epoch milliseconds, so each point maps to a
                // calendar date for the business-day test.
                Date date = new Date(xy.getX().longValue());

                if (!Intervals.isBusinessDay(date, skipWeekends, skipHolidays)) {
                    // Points are removed by x value. Every point on a non-business date is
                    // dropped, and the series object itself is changed in place.
                    xyseries.remove(xy.getX());
                }
            }
        }

        return d;
    }

	/**
	 * If a data object is a series, then adds it to the collection, else if
	 * it's an array, then recursively adds all nested series to the return.
	 *
	 * @param d
	 *            the input data
	 * @param c
	 *            collection into which to add values
	 * @return the collection of series
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	Collection<Series> collectAllSeries(Data d, Collection<Series> c) {
        if (c == null) {
            // The HashSet holds a series reached twice only once, so it is filtered only once.
            c = new HashSet<Series>();
        }

        if (d instanceof Series) {
            c.add((Series) d);

        } else if (d instanceof Array) {
            // Arrays are walked recursively to any depth. Data that is neither a series nor an
            // array adds nothing.
            for (Data child : ((Array)d).getItems()) {
                collectAllSeries(child, c);
            }
        }

        return c;
    }

    protected String toLogString(Interval _interval) {
        // The format uses short date and time in the default locale, so log text varies between
        // systems.
        DateFormat df = SimpleDateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT);

        return df.format(_interval.getStart()) + " - "
                + df.format(_interval.getEnd());
    }
}
