package com.sl.surveyor.data.source;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.ModuleFilterUpdate;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.event.Event;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.SurveyorAPI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.velocity.app.VelocityEngine;
import org.jfree.data.general.SeriesException;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Abstract base class for a {@link Datasource} that provides common support
 * for template properties, post-processor scripts and metric support.
 */
public abstract class ExtendedDatasource extends SimpleDatasource {
    public static final String	ALIASES = "aliases";
    
    /** Update modes of a datasource. */
    static enum UpdateMode { STATIC, HISTORICAL, REALTIME, FUTURE };
    /** Update mode of this datasource. */
    protected UpdateMode		mode;
    
	/* Schema string of the datasource. */
	protected String			schema = null;

	/*
	 * Date format string, used when parsing strings into dates. */
	protected String			inputDateFormat = null;

	/*
	 * Limits to the interval of data available in a datasource. Generally, the
	 * earliest and latest timestamps in a database.
	 */
	protected Interval			databaseInterval = null;

	/* List of available tables, if this is a database datasource. */
	protected Set<String>		tables = null;
	
    /**
     * There are times that we know that certain data will be present, but
     * not all of it.  For those cases, we need to know what the 'grace'
     * period is to avoid showing problems in the view for data that hasn't
     * been loaded yet.
     * 
     * Let's try to determine if the data present here is good enough
     * to trust that all today's data is available.
     */
    protected boolean isDataCurrent() {
    	try {
    		// Data is current when the database end reaches at least midnight of the last expected
    		// day. Any exception, including an unset database interval, counts as not current.
    		Date dataBoundary = getStartOfLastExpectedDayOfData(databaseInterval.getEnd(), getDBCalendar(), mode);
    		return dataBoundary.after(databaseInterval.getEnd()) ? false : true;
    	} catch (Exception ex) {
    		logger.warn(ex.getMessage());
    		logger.debug("", ex);
    	}
    	return false;
    }

	/**
	 * Returns a calendar object to be used for interpreting dates in the database.
	 * @return Calendar
	 */
	protected Calendar getDBCalendar() {
		// Calendar.getInstance returns a new calendar at the current time on each call. Callers
		// may therefore mutate it without affecting anyone else.
		return ((getTimeZone() == null) ? Calendar.getInstance() : Calendar.getInstance(getTimeZone()));
	}
	
	/**
	 * Determines end of the last expected date of data based on the update mode of the datasource.
	 * @param dataEnd Date The current data boundary.
	 * @param cal Calendar intended to use to accomplish the calculations
	 * @param mode UpdateMode the datasource's update mode
	 */
	static Calendar getEndOfLastExpectedDayOfData(Date dataEnd, Calendar cal, UpdateMode mode) {
        // Mutates the passed calendar. HISTORICAL ignores dataEnd and steps back one day from the
        // calendar's current time. REALTIME keeps the calendar's current time. Every other mode,
        // null included, moves to dataEnd.
        if (mode == UpdateMode.HISTORICAL) {
            /* if the datasource is "historical" then the last "current" date is actually yesterday. */
        	cal.add(Calendar.DAY_OF_YEAR, -1);
        } else if (mode != UpdateMode.REALTIME ) {
            /* if mode is "static" or "future", use the supplied data end date. */
        	cal.setTime(dataEnd);
        } // if "mode" is real-time, use the calendar's current date
        
		// The end is 23:59:59.000, not .999, so a record stamped 23:59:59.500 falls after it. For
		// example, a HISTORICAL calendar reading 10:15 yields 23:59:59.000 of the previous day.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	/**
	 * Determines start of the last expected date of data based on the update mode of the datasource.
	 * @param dataEnd Date The current data boundary.
	 * @param cal Calendar intended to use to accomplish the calculations
	 * @param mode UpdateMode the datasource's update mode
	 */
	static Date getStartOfLastExpectedDayOfData(Date dataEnd, Calendar cal, UpdateMode mode) {
		// Picks the day by the same mode rules as the end, then rewinds the same calendar to
		// 00:00:00.000 of that day.
		getEndOfLastExpectedDayOfData(dataEnd, cal, mode);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Returns the schema of a data source.
	 * @return String 
	 */
    public String getSchema() {
        return schema;
    }

    /**
     * Sets the schema for a data source.
     * @param schema String 
     */
    protected synchronized void setSchema(String schema) {
        this.schema = schema;
    }

    /**
     * Returns the datasource's interval, with the end adjusted to the last
     * expected day of data.
     */
    @Override
    public Interval getInterval() {
        Interval ret = super.getInterval();
        if(ret != null){
            ret = getPublishedInterval(ret);
        }
        return ret;
    }
    
    /**
     * Builds an interval object from a supplied interval of data. The end of
     * the interval is set to the end of the last expected day of data, which
     * depends on the update mode of the datasource; when that day is before
     * the data starts (historical data that all came today), to the end of
     * the day the data ends.
     * @param dataIvl Interval
     * @return Interval
     */
    @Override
	protected Interval getPublishedInterval(Interval dataIvl) {
        Date end = getEndOfLastExpectedDayOfData(dataIvl.getEnd(), getDBCalendar(), mode).getTime();
        if (end.before(dataIvl.getStart())) {
            end = getEndOfLastExpectedDayOfData(dataIvl.getEnd(), getDBCalendar(), UpdateMode.STATIC).getTime();
        }
        return new Interval(dataIvl.getStart(), end);
	}
	
	/**
     * Returns the set of object types that have been deleted.
     */
    protected Set<ObjectType> getDeletedTypes(DatasourceState state) {
        // Deleted types are those holding objects that are no longer children of the hierarchy
        // root.
        Set<ObjectType> ret = new HashSet<ObjectType>();
        ret.addAll(getAllObjects().keySet());
        ret.removeAll(getModule().getObjectHierarchy().getChildren());
        return ret;
    }
	    
    /**
     * Initializes the metric support map for an object type. The map is a
     * mapping of metric paths to the objects with metric support.
     * @param type ObjectType Type of object to populate for
     * @param map Map the set of objects to determine support for.
     */
    @Override
	public void populateMetricSupport(ObjectType type, Map<String, AnObject> map) {
		Map<String, ?> datasourceProps = getDatasourceProps(null, databaseInterval);

		Map<String, Set<AnObject>> ms = DataUtils.createMetricSupportMap(type, map, getModule(), schema, datasourceProps);
		
		if(type.isPersistent()) {
			Metric m = getModule().getMetrics(type).getByPath("Config/Properties");
			if(m != null) {
				// Every object in the map supports Config/Properties when that metric exists. The
				// key carries a leading slash, but the lookup path does not.
				ms.put("/Config/Properties", new HashSet<AnObject>(map.values()));
			}
		}
		setMetricSupport(type, ms);
	}
	
	/**
	 * Get the format for displaying dates.
	 * @return DateFormat using the VIS_DATE_FORMAT pattern, 
	 * 			with the timezone set according to the data source time zone
	 */
	DateFormat getDateFormat() {
		/* set date format */
		String VIS_DATE_FORMAT = "yy/MM/dd";
		// A new format is built on each call, since SimpleDateFormat instances cannot be shared
		// across threads.
		SimpleDateFormat ret = new SimpleDateFormat(VIS_DATE_FORMAT);
		if (getTimeZone() != null) {
			ret.setTimeZone(getTimeZone());
		}
		return ret;
	}
	
	/**
	 * Logs a message about duplicate points, if there are any problematic
	 * dates. The message also appears in the ViewLogger.
	 * @param problemDates List<Date> list of problematic dates 
	 */
	protected void logProblemDates(List<Date> problemDates) {
		if(!problemDates.isEmpty()) {
			// The last date is the one most recently recorded.
			Date lastDate = problemDates.get(problemDates.size() - 1);
			String msg = 
				getName() + ": " + problemDates.size() + " duplicate point(s) found, last one at time value " + lastDate +
	            ", possibly caused by daylight time transition or poorly structured query" +
	            " (try finer time granularity or group by).";
				
			logger.debug(msg);

			/* show the error in the ViewLogger window */
			ViewLogger viewLogger = ViewLogger.get();
			if((viewLogger != null) && viewLogger.isErrorEnabled()){
				viewLogger.error(msg);
			}
		}
	}
	
	protected static String applyTemplate(
		VelocityEngine velocityEngine, String template, Map<String, ?>props, String desc) {
		
		String ret = null;
		
		try {
			
			ret = StringUtils.applyTemplate(velocityEngine, props, desc, template);			
			
		} catch(RuntimeException rte) {
			ViewLogger vl = ViewLogger.get();
			
			// The message goes to the data level when enabled, otherwise to the error level, so it
			// is shown once.
			if(vl.isDataEnabled()) {
				vl.data("Error parsing template: " + rte.getMessage());			
			} else if(vl.isErrorEnabled()) {
				vl.error("Error parsing template: " + rte.getMessage());			
			}			
		
			// A schema error is rethrown directly with a message naming the missing schema, rather
			// than the wrapping runtime exception.
			if(rte.getCause() instanceof IllegalSchemaException) {
				IllegalSchemaException ise = (IllegalSchemaException) rte.getCause();
				if(vl.isDataEnabled()) {
					vl.data("Error parsing template: " + desc + "\nThe schema " + ise.getSchema() + " does not exist");
				} else if(vl.isErrorEnabled()) {
					vl.error("Error parsing template: " + desc + "\nThe schema " + ise.getSchema() + " does not exist");
				}
				ise.setMessage("Error parsing template: " + desc + "\nThe schema " + ise.getSchema() + " does not exist");
				throw ise;
			} else {			
				throw rte;
			}
		}
		
		return ret;
	}
	
	/**
	 * Evaluates the datasource level filters contained in the query file and
	 * returns the result of the last one that yields a boolean (true if none do).
	 */
	protected boolean passesAnyFilters(ObjectType type) {
		boolean ret = true;
		// Only filters without a metric path are evaluated, each with fresh bindings. A filter
		// that fails or yields a non-Boolean leaves the result unchanged. The last Boolean wins,
		// and with no filters the result is true.
		for(SqlQuery q : getModule().getQueryFile().getFilters(type.getPath())) {
			if(q.getMetricPath() == null) {
				String condition = q.getDatasourceCondition();
				ScriptEngine engine = App.getJSEngine();
				Bindings bindings = engine.createBindings();
				bindings.putAll(getDatasourceProps(null, null));
				Object result = null;
				try {
					result = engine.eval(condition, bindings);
				} catch(Exception ee) {
					logger.debug(this + ": Could not evaluate filter: " + condition);
					logger.debug(this + ": " + ee.getMessage());
				}
				if(result instanceof Boolean) {
					ret = ((Boolean) result).booleanValue();
				}				
			}
		}
		return ret;
	}

	/* delegating methods that add database specific properties */
	protected Map<String, Object> getDatasourceProps(AnObject topLevelObject, Interval ivl) {
		return getDatasourceProps(topLevelObject, ivl, true);
	}

	/**
	 * Calls super.getContextProps, not this class's override, because the override delegates back
	 * here and would recurse. Later steps overwrite earlier keys: context props, dynamic props,
	 * non-null properties, special variables. Password keys are removed last so no earlier step
	 * can put them back.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> getDatasourceProps(AnObject topLevelObject, Interval ivl, boolean removePasswordProps) {
		/* get the basic props */
		Map<String, Object> ret = super.getContextProps(topLevelObject);

		/* get the dynamic props from the configure interface */
		Map<String, Object> dynamicProps = getDynamicProperties();
		for(String propName : dynamicProps.keySet()){
			ret.put(propName, dynamicProps.get(propName));
		}

		/* schema names known to the query file */
		List<String> schemaList = getModule().getQueryFile().getSchemaNames();
		/* copy property values that were set in the interface, not null values*/
		for(Map.Entry<String, Object> entry : getProperties().entrySet()){
			if(entry.getValue() != null){
				ret.put(entry.getKey(), entry.getValue());
			}
		}
		
		/* special variables */
		String tempSchema = getSchema();
		if(tempSchema != null) {
			ret.put("schema", new VelocitySchema(tempSchema, schemaList));
		}
		if (topLevelObject != null) {
			ObjectType type = topLevelObject.getType();
			// Looks the object up in this datasource by lowercased name. If it is not found, no
			// name, object or alias entries are added.
			topLevelObject = getObject(type, topLevelObject.getName().toLowerCase());
			if (topLevelObject != null) {
				String objName = topLevelObject.getName();
				ret.put("name", objName);
				ret.put(type.getName(), topLevelObject);
				ret.put("object", topLevelObject);
				/* quoted, comma separated list of the object's aliases and name */
				StringBuilder aliases = new StringBuilder();
				// For aliases {a, b} on object X: "aliaslist" is 'a','b', while ALIASES and
				// "names" are 'a','b','X'. Without aliases, "names" is just 'X'.
				Set<String> aliaslist = (Set<String>) topLevelObject.getAttribute(ALIASES);
				if (aliaslist != null) {
					boolean first = true;
					for (String alias : aliaslist) {
						if (first) {
							first = false;
						} else {
							aliases.append(",");
						}
						aliases.append("'").append(alias).append("'");
					}
					ret.put("aliaslist", aliases.toString());
					aliases.append(",'").append(objName).append("'");
					ret.put(ALIASES, aliases.toString());
				} else {
					aliases.append("'").append(objName).append("'");
				}
				ret.put("names", aliases.toString());
			}
		}
        
        if (ivl != null) {
        	/* format the interval bounds according to the module's date storage format */
        	Module.DateStorageFormat dateStorageFormat = getModule().getDateStorageFormat();
        	
        	Object start = null;
        	Object end = null;
        	// Integer division drops milliseconds, so the bounds are whole epoch seconds as longs.
        	if (dateStorageFormat == Module.DateStorageFormat.epoch_seconds) {
        		// epoch in seconds
        		start = ivl.getStart().getTime() / 1000;
        		end = ivl.getEnd().getTime() / 1000;
        	} else {
        		DateFormat df = null;
        		// The configured input format is used only for century and datestamp storage.
        		// Every other format falls back to yy/MM/dd. Both are rendered in the datasource
        		// time zone.
        		if ((dateStorageFormat == Module.DateStorageFormat.century || dateStorageFormat == Module.DateStorageFormat.datestamp)
        			&& inputDateFormat != null) {
        			
        			df = new SimpleDateFormat(inputDateFormat);
        		} else {
        			df = getDateFormat();
        		}
        		if (getTimeZone() != null) {
        			df.setTimeZone(getTimeZone());
        		}
        		start = df.format(ivl.getStart());
        		end = df.format(ivl.getEnd());
        	}
        	// Added alongside start and end so templates can choose seconds, minutes and so on
        	// through EpochTime.
        	ret.put("epochInterval", new EpochInterval(ivl));
        	ret.put("start", start);
        	ret.put("end", end);
        }

        if (null != tables) {
        	ret.put("tables", tables);
        }
        
		if (removePasswordProps) {
        	/* these properties should no longer be present! */
        	for(String passwordKey : getPasswordPropKeyNames()) {
				ret.remove(passwordKey);
			}
		}
		
		return ret;
	}

	/** Runs a post-processor script that fills a map of objects to their data. */
	@SuppressWarnings("unchecked")
	protected Map<AnObject, Data> processGetObjectMetricPostProcessor(TableData table, Metric metric, String script, Map<String, Object> queryProps, Interval ivl) throws InterruptedException {
		Map<AnObject, Data> ret = new HashMap<AnObject, Data>();
		ViewLogger vl = ViewLogger.get();

		try {
			ScriptEngine engine = App.getGroovyEngine();
			Bindings bindings = engine.createBindings();
			// The fixed bindings below are put after the query props, so they override any query
			// prop with the same name.
			DataUtils.putPropsIntoContext(queryProps, bindings);
			bindings.putAll(queryProps);
			bindings.put("logger", vl);
			bindings.put("table", table);
			bindings.put("interval", ivl);
            bindings.put("surveyor", new SurveyorAPI());
			bindings.put("dataMap", new HashMap());
			
            engine.eval(script, bindings);
            
            // Returns whatever the script leaves under "dataMap", even if it rebinds it. After a
            // script error the empty map is returned.
            ret = (Map<AnObject,Data>) bindings.get("dataMap");
		} catch(ScriptException se) {
			// An interruption inside the script is rethrown so cancellation reaches the caller,
			// not just the log.
			if(se.getCause() instanceof InterruptedException) {
				throw (InterruptedException) se.getCause();
			}
			vl.error(se);
			logger.warn("Error executing post-processor for metric: " + metric.getPath() + ": " + se.getMessage());
			logger.debug(se.getMessage(), se);
		}
		return ret;
	}
	
	/**
	 * Only the first element decides whether any remapping happens. Objects with no system are
	 * returned untouched.
	 */
	protected Collection<AnObject> toDatasourceSystems(Collection<AnObject> objs) {
		if(objs == null || objs.isEmpty()) {
			return objs;
		}
		AnObject first = objs.iterator().next();
		if(first.getSystem() == null) {
			return objs;
		}
		else {
			Collection<AnObject> ret = new HashSet<AnObject>();
			for(Iterator<AnObject> it = objs.iterator(); it.hasNext();) {
				AnObject obj = it.next();
				if(obj != null && obj.getType().isTopLevel()) {
					// Top-level objects are swapped for this datasource's instance with the same
					// name.
					ret.add(getObject(obj.getType(), obj.getName()));
				} else {
					ret.add(obj);
					// Walks up to the first top-level ancestor and re-parents its child onto this
					// datasource's instance. This mutates the caller's objects. If no instance is
					// found, the old parent stays.
					for(AnObject o = obj; o.getParent() != null; o = o.getParent()) {
						if(o.getParent().getType().isTopLevel()) {
							AnObject newParent = getObject(o.getParent().getType(), o.getParent().getName().toLowerCase());
							if(newParent != null) {
								o.setParent(newParent);
							}
							break;
						}
					}
				}
			}
			return ret;
		}
	}

	/** Constructs a map of unique objects, taking aliases into account. */
	@SuppressWarnings("unchecked")
	protected Map<String, AnObject> buildPathsToObjects(Collection<AnObject> objects) {
		Map<String, AnObject> pathsToObject = new HashMap<String, AnObject>();
		for(AnObject o : objects) {
			String objPath = o.getPath();
			pathsToObject.put(objPath, o);
			AnObject objSys = o.getSystem();
			if(objSys != null && objSys.getAttribute(ALIASES) != null) {
				for(String alias : (Collection<String>) objSys.getAttribute(ALIASES)) {
					// Each object is also reachable with each alias of its system in place of the
					// system name. For example, "db1/t1" with alias "prod" also maps "prod/t1".
					// When two objects share a key, the later one wins.
					pathsToObject.put(objPath.replace(objSys.getName() + "/", alias + "/"), o);
				}
			}
		}
				
		return pathsToObject;
	}
	
	protected Map<Platform, Collection<AnObject>> groupObjectsByPlatform(Collection<AnObject> objects) {
		Map<Platform, Collection<AnObject>> objectsByPlatform = new HashMap<Platform, Collection<AnObject>>();
		for(AnObject o : objects) {
			AnObject tlObject = o.getTopLevel();
			// Objects with no top-level object are dropped. The platform may be null, and a
			// HashMap accepts that as a key.
			if(tlObject != null) {
				Platform platform = tlObject.getPlatform();
                final Collection<AnObject> platformObjects = objectsByPlatform.get(platform);
                if(platformObjects != null) {
                    platformObjects.add(o);
                } else {
                    Collection<AnObject> tmp = new HashSet<AnObject>();
                    tmp.add(o);
                    objectsByPlatform.put(platform, tmp);
                }
            }
		}
		return objectsByPlatform;
	}
	
	protected Collection<SqlQuery> getUniqueQueries(
		ObjectType type, 
		String metricPath, 
		Map<Platform, Collection<AnObject>> objectsByPlatform, 
		Map<String, Collection<AnObject>> uniqueSqlToObjects) {
		
        Collection<SqlQuery> uniqueQueries = new HashSet<SqlQuery>();	
		for(Map.Entry<Platform, Collection<AnObject>> entry : objectsByPlatform.entrySet()) {
			SqlQuery query = 
				getModule().getQueryFile().getMetricQuery(
					type.getPath(), 
					entry.getKey(), 
					metricPath, 
					getSchema());
				
			if(query != null) {
				
				// Platforms whose queries share the same SQL text are merged, and only the first
				// SqlQuery is kept. Later platforms' objects are added into the first platform's
				// collection from objectsByPlatform, so that map's collection grows too.
				Collection<AnObject> queryObjects = uniqueSqlToObjects.get(query.getSql());
				if(queryObjects == null) {
					uniqueSqlToObjects.put(query.getSql(), entry.getValue());
					uniqueQueries.add(query);
				} else {
					queryObjects.addAll(entry.getValue());
				}
			} else {
		        logger.info(this + ": No matching query for metric " + metricPath + "[platform = " + entry.getKey() + "]");
			}
		}
		return uniqueQueries;
 	}
			
	/** Utility method for passing objects in various contexts. */ 
	protected void addTypeQueryProps(ObjectType type, Collection<AnObject> platformObjects, Map<String, Object> queryProps) {
		StringBuilder typeList = null;
		
		String typeName = type.getName();
		// Names are wrapped in single quotes as given, so a, b becomes 'a','b'.
		for(AnObject o : platformObjects) {
			if(typeList == null) {
				typeList = new StringBuilder("'" + o.getName() + "'");
			} else {
				typeList.append(",'" + o.getName() + "'");
			}
		}
		queryProps.put(typeName + "_list", typeList.toString());
		
		// Re-usable [velocity] way to get objects
		queryProps.put("web_objecttype", type);
		queryProps.put("web_objectlist", platformObjects);
		// also add the objects under the plural name of the type
		queryProps.put(type.getPluralName(), platformObjects);
		
		// A type named like "policy" is also bound as "policys", alongside its plural name.
		if(typeName.endsWith("y")){
			// also add it with a plain "s" suffix in addition to the plural name
			queryProps.put(typeName + "s", platformObjects);
		}
		
	}

	/**
	 * Returns the context properties together with the tables, schema and
	 * input date format of the datasource.
	 */
    public Map<String, Object> getStaticProperties() {
        Map<String, Object> props = getContextProps(null);
    	if (null != tables) {
    		props.put("tables", tables);
    	}
		// The schema is put even when null, unlike tables and inputDateFormat.
		props.put("schema", getSchema());
    	if (null != inputDateFormat) {
    		props.put("inputDateFormat", inputDateFormat);
    	}
    	return props;
    }

	/**
	 * Add point to series. Added so we could make the changes in one place.
	 * @param dataItem XYDataItem
	 * @param xy XYSeries
	 * @param theDate Date
	 * @param ivl Interval
	 * @param problemDates List<Date>
	 */
	protected void addPointToXYSeries(XYDataItem dataItem, XYSeries xy, Date theDate, Interval ivl, List<Date> problemDates) {
		// Null dates are skipped. Interval bounds are inclusive, and capacity management adds
		// points regardless of the interval.
		if(theDate != null) {
			if(ivl == null || App.isCapacityManagement() || 
				( !theDate.before(ivl.getStart()) && !theDate.after(ivl.getEnd()) ) ) {
				try{
					xy.add(dataItem);
				}catch(SeriesException e){
					// XYSeries.add throws SeriesException for an x value already present when
					// duplicates are not allowed. These dates feed logProblemDates.
					problemDates.add(theDate);
				}
			}
		}
	}
    	
    /**
     * Numeric text is trimmed before parsing. A NumberFormatException propagates to the caller.
     * Classes other than String, Double and Integer give null.
     */
    private static Object toObject(Class<?> colClass, String mappedValue) {
		if(colClass == String.class) {
			return mappedValue;
		}
		if(colClass == Double.class) {
			return Double.valueOf(mappedValue.trim());
		}
		if(colClass == Integer.class) {
			return Integer.valueOf(mappedValue.trim());
		}
		return null;
	}
    
    public static enum RowProcessorAction { _add, _ignore, _replace, _overwrite };
    
    /**
     * A column's processors are looked up by lowercased name, and Date columns are never
     * processed. The first pattern, in insertion order, that matches the whole value wins. Its
     * replacement then goes through replaceAll, so group references work. For example, (\d+)K with
     * $1000 turns "5K" into "5000", and an Integer column then gets 5000.
     */
    public static Object applyProcessors(Object obj, String columnName, Class<?> colClass,
    			Map<String, LinkedHashMap<Pattern, Pattern>> columnProcessors) {
		Object orig = obj;
    	Object ret = obj;
    	
    	if(columnProcessors == null || columnProcessors.isEmpty()) {
    		return ret;
    	}
    	
    	Map<Pattern, Pattern> colMap = columnProcessors.get(columnName.toLowerCase());
    	if(colMap != null && colClass != Date.class) {
    		if(obj != null) {
	    		for(Map.Entry<Pattern, Pattern> e : colMap.entrySet()) {
	    			Pattern p = e.getKey();
	    			if(p != SqlQuery.NULL_PATTERN) { 
	    				if(p.matcher(obj.toString()).matches()) {
		    				String newVal = obj.toString().replaceAll(e.getKey().toString(), e.getValue().toString());
	    					ret = newVal;
	    					break;
	    				}
	    			}
	    		}
    		} else {
    			// The NULL_PATTERN entry supplies a value only for null input. For non-null input
    			// it is skipped.
    			if(colMap.get(SqlQuery.NULL_PATTERN) != null) {
    				ret = colMap.get(SqlQuery.NULL_PATTERN).toString();	
    			}
    		}
    		
    		// If the processed text cannot convert to the column class, the original unprocessed
    		// value is returned instead.
    		if(ret != null && colClass != String.class) {
    			try {
    				ret = toObject(colClass, ret.toString());
    			} catch(Exception ex) {
    				logger.warn(ex.getMessage());
    				logger.debug("", ex);
    				ret = orig;
    			}
    		}
    	}    	
    	return ret;
    }
    	    
	protected Data processMetricPostProcessor(TableData table, Metric metric, String script, Map<String, Object> queryProps, Interval ivl) throws InterruptedException {
    	Data ret = table;
		ViewLogger vl = ViewLogger.get();
		try {
			ScriptEngine engine = App.getGroovyEngine();
			Bindings bindings = engine.createBindings();
			DataUtils.putPropsIntoContext(queryProps, bindings);
			bindings.putAll(queryProps);
			bindings.put("logger", vl);
			bindings.put("table", table);
			bindings.put("interval", ivl);
            bindings.put("surveyor", new SurveyorAPI());
			Data d = null;
			// The output container type follows the metric's data type, and TableData is the
			// default.
			if(metric.getDataType() == Series.class) {
				d = new Series(metric.getName());				
			} else if(metric.getDataType() == SeriesArray.class) {
				d = new SeriesArray(metric.getName());				
			} else if(metric.getDataType() == PropertyData.class) {
				d = new PropertyData(metric.getName());
			} else {
				d = new TableData(metric.getName());				
			}
			bindings.put("data", d);
            engine.eval(script, bindings);
            // The script may replace the bound object. After a script error the input table is
            // returned unchanged.
            ret = (Data) bindings.get("data");
		} catch(ScriptException se) {
			if(se.getCause() instanceof InterruptedException) {
				throw (InterruptedException) se.getCause();
			}
			vl.error(se);
			logger.warn("Error executing post-processor for metric: " + metric.getPath() + ": " + se.getMessage());
			logger.debug(se.getMessage(), se);
		}
		return ret;
    }
    
	@Override
	public Set<String> discoverWorkloadSets(AnObject system, Interval ivl) throws Exception {
		return null; 
	}

	@Override
	public Map<String, Object> getContextProps(AnObject system) {
		// Routing through getDatasourceProps gives callers the datasource props with password keys
		// removed.
		return getDatasourceProps(system, null);
	}
	
	/**
	 * Propagate events between datasource and module. When modules are imported, or metrics are added and/or
	 * removed by the user, this code will update the metricSupport Map so that we will know if that metric
	 * is supported by any of our objects.
	 * @param ev Event
	 */
	@Override
	public void update(Event ev) {
		// Nothing is rebuilt unless the datasource is connected.
		super.update(ev);
		if (getStatus() == Datasource.Status.connected) {
			/* don't update unless already connected */
			if (ev instanceof ModuleEvent) {
				/* rebuild metric support for all objects, since metrics have been added and/or removed */
				ModuleEvent me = (ModuleEvent) ev;
				if (me.isMetricsUpdate()) {
					for (ObjectType t : getModule().getObjectHierarchy()) {
						// update the metric-support for this type if it is persistent & it has objects!
						// (a type made persistent while connected has none until they are discovered)
						if (t.isPersistent() && getPublishedState().getObjects(t) != null && !getPublishedState().getObjects(t).isEmpty()) {
							populateMetricSupport(t, getDatasourceState().getObjects(t));
						}
					}
				}
			} else if (ev instanceof ModuleMetricUpdate){
				/* only rebuild metric support and purge cache for affected metrics, not others! */
				ModuleMetricUpdate e = (ModuleMetricUpdate) ev;
				if (e.isRebuild()) {
					DatasourceState state = getDatasourceState();
					if(state == null) {
						return;
					}
					ObjectType type = e.getObjectType();
					populateMetricSupport(type, state.getObjects(type));
				} else {
					Metric metric = e.getMetric();
					Metric oldMetric = e.getOldMetric();
					
					// Only metrics of this datasource's module are handled. A definition change
					// purges the cache only when the metric actually differs from the old one.
					if(metric.getRoot().getModule() == getModule()) {
						if(e.isImplementationRelated() || e.isRename() || e.isDelete() || e.isSupportRelated() || 
						   (e.isDefinitionRelated() && !metric.equals(oldMetric))) {
							purgeRawDataCache(metric);
						}
						if(e.isRename() || e.isDelete() || e.isSupportRelated() || e.isImplementationRelated()) {
							updateMetricSupport(e);
						}
					}
				}
			}
			else if(ev instanceof ModuleFilterUpdate){
				ModuleFilterUpdate mfu = (ModuleFilterUpdate) ev;
				if(mfu.getModule() == getModule()){
					if(mfu.getMetric() == null){
						// refresh to view changes in an object filter
						if(mfu.getObjectType().isTopLevel()){
							// An object filter change refreshes only when the filtered type is
							// top-level.
							refresh(true);
						}					
					}else{
						// rebuild metric support for the filtered type
						ObjectType ot = mfu.getObjectType();
						populateMetricSupport(ot, getDatasourceState().getObjects(ot));
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void updateMetricSupport(ModuleMetricUpdate ev) {
		Metric metric = ev.getMetric();
		DatasourceState state = getDatasourceState();
		// An empty folder and a missing state need no rebuild. Only depth-1 types are handled.
		if(state == null || (metric.isFolder() && metric.isEmpty())) {
			return;
		}
		ObjectType type = ev.getObjectType();
		// only types at depth 1 are handled here
		if(ev.getObjectType().getDepth() != 1) {
			return;
		}
		addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Metric support rebuilding"));
		if(ev.isSupportRelated() || metric.isFolder() || ev.isImplementationRelated()) {
			populateMetricSupport(type, state.getObjects(type));
		} else {
			if(ev.isRename()) {
				// A rename moves the supporting object set to the new path key.
				Set<AnObject> removedValue = getMetricSupport(type) == null ? null : getMetricSupport(type).remove(ev.getOldMetric().getPath());
				if(removedValue != null) {
					getMetricSupport(type).put(metric.getPath(), removedValue);
				}
			} else if(ev.isDelete()) {
				if(getMetricSupport(type) != null) {
					getMetricSupport(type).remove(metric.getPath());
				}
			}
		}
		addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), type.getName() + " metric-support rebuilt"));
		return;
	}
	
	/**
	 * Resolves time in milliseconds into different time measurements.
	 */
	public class EpochTime {
		private long millis;
		public EpochTime(long millis) {
			this.millis = millis;
		}
		public long getMillis() { return millis; }
		/**
		 * Each step is integer division and truncates. For example, 90061000 ms gives 90061 s,
		 * 1501 min, 25 h and 1 day.
		 */
		public long getSeconds() { return millis/1000; }
		public long getMinutes() { return millis/1000/60; }
		public long getHours() { return millis/1000/60/60; }
		public long getDays() { return millis/1000/60/60/24; }
		public void setMillis(long millis) {
			this.millis = millis;
		}
		
		@Override
		public String toString() {
			// Renders as epoch seconds, so a template writing the value directly gets seconds.
			return Long.toString(getSeconds());
		}
	}
	
	public class EpochInterval {
		private Interval interval;
		public EpochInterval(Interval ivl) {
			this.interval = ivl;
		}
		public EpochTime getStart() {
			// A new EpochTime is built on each call, so setMillis on it never changes the
			// interval.
			return new EpochTime(interval.getStart().getTime());
		}
		public EpochTime getEnd() {
			return new EpochTime(interval.getEnd().getTime());
		}
	}
}
