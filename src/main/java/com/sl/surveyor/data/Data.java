/*
 * Gives every data kind a name, an owning object, a metric, an interval, a free-form property map
 * and five ordered lists of style scripts for table, row, column, header and cell. Subclasses
 * supply size, copy, toTable and toString(ViewLogger); hasData, isEmpty and the debug helpers
 * build on them. getNamedProperty resolves grouping keys such as "metric" or "group" against these
 * fields, falling back to the top-level object's own properties. Copies share the object, metric
 * and interval but get their own property map and script lists.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.Named;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.interval.ReportIntervalDefinition;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Sized;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Base class for named data with an object, metric, interval, properties and style scripts
 */

public abstract class Data extends AbstractStats implements Serializable, Sized, Named, NumberCollection{
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger(Data.class);

	public static final String GROUPBY_SYSTEM = "system";
	public static final String GROUPBY_TOP_LEVEL = "top-level";

	public static final String GROUPBY_METRIC = "metric";
	public static final String GROUPBY_NAME = "name";

	public static final String GROUPBY_INTERVAL = "interval";

	public static final String GROUPBY_INSTANCE = "instance";
	public static final String GROUPBY_INSTANCE_NAME = "instance-name";

	public static final String GROUPBY_GROUP = "group";
	public static final String GROUPBY_PLATFORM = "platformType";

	/**
	 * Holds every grouping key handled by getNamedProperty except GROUPBY_TOP_LEVEL.
	 */
	public static final String[] GROUPBY_ALL = { GROUPBY_SYSTEM,
												 GROUPBY_METRIC, GROUPBY_NAME, GROUPBY_INTERVAL,
												 GROUPBY_INSTANCE, GROUPBY_INSTANCE_NAME,
												 GROUPBY_GROUP,
												 GROUPBY_PLATFORM };

	/**
	 * Maps each listed class's simple name to the class, e.g. "Series" to Series.class; the map is
	 * unmodifiable after static initialization.
	 */
	public static final Map<String,Class<? extends Data>> TYPES;
	static {
		Class<? extends Data>[] dataClasses = new Class[]  {
				Annotation.class, Array.class, AnnotationArray.class, CategoryArray.class, CategoryData.class,
				ContourData.class, Html.class, HtmlArray.class, MultiSeriesArray.class, NumberData.class,
				PropertyArray.class, PropertyData.class, Series.class, SeriesArray.class, TableArray.class,
				TableData.class, Text.class
		};

		Map<String,Class<? extends Data>> types = new HashMap<String,Class<? extends Data>>(dataClasses.length);
		for(Class<? extends Data> dataClass : dataClasses) {
			types.put(dataClass.getSimpleName(), dataClass);
		}
		TYPES = Collections.unmodifiableMap(types);
	}

	/**
	 * The metric associated with this data
	 */
	private Metric metric;

	/**
	 * The data properties
	 */
	protected Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * The name of the data
	 */
	private String name;

	/**
	 * Script order is kept as added; the add methods allow duplicates, while addStyles skips
	 * scripts already present.
	 */
	private List<String> tableStyleScripts = new ArrayList<String>();
	private List<String> rowStyleScripts = new ArrayList<String>();
	private List<String> colStyleScripts = new ArrayList<String>();

	private List<String> headerStyleScripts = new ArrayList<String>();
	private List<String> cellStyleScripts = new ArrayList<String>();

	// Support objects
	private AnObject object;
	private Interval interval;

	/**
	 * Construction
	 * @param name
	 */
	public Data(final String name) {
		// Placeholder object, metric and interval are set so their getters return non-null values
		// on new data; the interval ends at construction time.
		super();
		this.name = name;
		this.object = new UnavailableAnObject();
		object.setName("no-object");
		this.interval =  new Interval(new Date(new Date().getTime() - 7 * 24 * 60 * 60), new Date());
		this.metric = new UnavailableMetric("no-metric");
	}

	/**
	 * The metric, object and interval references are shared with the source, while the property
	 * map and style lists are copied, so changing them on one does not affect the other.
	 */
	public Data(final Data data) {
		this.name = data.name;
		this.metric = data.metric;
		this.object = data.object;
		this.interval = data.interval;
		this.properties = new HashMap<String,Object>(data.properties);
		setStyles(data);
	}
	
	public abstract Data copy();
	
	/**
	 * Replaces all five lists with copies of the other's lists, discarding any scripts this data
	 * already had.
	 */
	public void setStyles(final Data other) {
		this.tableStyleScripts = new ArrayList<String>(other.tableStyleScripts);
		this.rowStyleScripts = new ArrayList<String>(other.rowStyleScripts);
		this.headerStyleScripts = new ArrayList<String>(other.headerStyleScripts);
		this.cellStyleScripts = new ArrayList<String>(other.cellStyleScripts);
		this.colStyleScripts = new ArrayList<String>(other.colStyleScripts);
	}
	
	/**
	 * Appends only scripts not yet present, keeping order; e.g. this [a, b] plus other [b, c]
	 * gives [a, b, c]. Duplicates already in this list stay.
	 */
	public void addStyles(final Data other) {
		for(String script : other.tableStyleScripts) {
			if (!this.tableStyleScripts.contains(script)) {
				this.tableStyleScripts.add(script);
			}
		}
		
		for(String script : other.rowStyleScripts) {
			if (!this.rowStyleScripts.contains(script)) {
				this.rowStyleScripts.add(script);
			}
		}
		
		for(String script : other.headerStyleScripts) {
			if (!this.headerStyleScripts.contains(script)) {
				this.headerStyleScripts.add(script);
			}
		}
		
		for(String script : other.cellStyleScripts) {
			if (!this.cellStyleScripts.contains(script)) {
				this.cellStyleScripts.add(script);
			}
		}
		
		for(String script : other.colStyleScripts) {
			if (!this.colStyleScripts.contains(script)) {
				this.colStyleScripts.add(script);
			}
		}
	}
	
	@Override
	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * The object, metric and interval are replaced by the other's references and the property map
	 * by a copy of the other's map, so this data's own properties are lost; style scripts are
	 * merged instead of replaced.
	 */
	public void setAttributes(Data data) {
		setObjects(data);
		setMetric(data.metric);
		setInterval(data.interval);
		setProperties(data.getProperties());
		addStyles(data);
	}

	/**
	 * Get the data interval
	 * @return The data interval
	 */
	public Interval getInterval() {
		return interval;
	}

	/**
	 * Set the data interval
	 * @param interval
	 * @return This data
	 */
	public Data setInterval(Interval interval) {
		this.interval = interval;
		return this;
	}

	/**
	 * Set the data interval
	 * @param interval
	 */
	public void setInterval(ReportIntervalDefinition interval) {
		this.interval = new Interval(interval);
	}

	/**
	 * Get the data interval
	 * @return The data interval
	 */
	public Interval getDataInterval() {
		return getInterval();
	}

	/**
	 * @return the object if it is an instance, otherwise null
	 */
	public AnObject getInstance() {
		// Returns null when there is no object, its type is null, or the type is not an instance.
		return object != null && object.getType() != null && object.getType().isInstance() ? object : null;
	}

	/**
	 * @param obj the object to set
	 */
	public void setObject(AnObject obj) {
		this.object = obj;
	}

	public AnObject getTopLevel() {
		return getTopLevelObject();
	}

	/**
	 * @return the object
	 */
	public AnObject getObject() {
		return object;
	}

	public AnObject getTopLevelObject() {
		if(object == null) {
			return null;
		}

		return object.getTopLevel();
	}

	
	/**
	 * Set the metric
	 * @param metric
	 */
	public void setMetric(Metric metric){
		this.metric = metric;
	}

	/**
	 * Get the metric
	 * @return The metric
	 */
	public Metric getMetric() {
		return metric;
	}

	/**
	 * Take over the object of the given data
	 * @param data
	 */
	public void setObjects(Data data) {
		this.object = data.object;
	}

	/**
	 * A group object is returned as is; otherwise the group is the parent of the top-level object,
	 * or null when there is none.
	 */
	public AnObject getGroup() {
		if(object == null) {
			return null;
		}
		else if (object.getType().isGroup()){
			return object;
		}
		else {
			AnObject topLevelObj = getTopLevelObject();
			if(topLevelObj != null) {
				return topLevelObj.getParent();
			}
			
			return null;
		}
	}

	/**
	 * Get the system
	 * @return The system
	 */
	@Deprecated
	public AnObject getSystem() {
		return object == null ? null : object.getSystem();
	}

	public abstract String toString(final ViewLogger vl);
	
	@Override
	public String toString() {
		return toString(ViewLogger.get());
	}

	/**
	 * Returns the live map, so callers' changes alter this data's properties.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Stores a copy; a null map makes the HashMap constructor throw NullPointerException.
	 */
	public void setProperties(Map<String, Object> properties) {
		this.properties = new HashMap<String, Object>(properties);
	}

	public void removeProperty(String name){
		properties.remove(name);
	}

	/**
	 * Depends on the subclass's size; e.g. ContourData reports its first series' item count.
	 */
	public boolean hasData() {
		return size() > 0;
	}
	
	public boolean isEmpty() {
		return !hasData();
	}

	public abstract int size();

	public Object getProperty(String name){
		return properties.get(name);
	}

	public void setProperty(String name, Object value){
		properties.put(name,value);
	}

	/**
	 * Builds a colon-joined history of names; calling it with "a" then "b" leaves "a:b" in the
	 * "transformations" property.
	 */
	public void transform(String name){
		String trans = (String) properties.get("transformations");
		String newval = "";
		if (trans == null)
			newval = name;
		else
			newval = trans + ":" + name;

		properties.put("transformations",newval);
	}

	/**
	 * @return the platform
	 */
	public Platform getPlatform() {
		AnObject anObj = getTopLevelObject();
		return anObj != null ? anObj.getPlatform() : null;
	}

	/**
	 * Keys are matched ignoring case. "system" yields the top-level object only when its type is
	 * named "system", and null otherwise. Unknown keys are looked up in the top-level object's own
	 * properties.
	 */
	public Object getNamedProperty(String propName) {
		Object propValue;
		if(propName.equalsIgnoreCase(GROUPBY_SYSTEM)) {
			propValue = getTopLevelObject();
			if (propValue instanceof AnObject && !((AnObject)propValue).getType().getName().equals("system")) {
				propValue = null;
			}
		}
		else if (propName.equalsIgnoreCase(GROUPBY_TOP_LEVEL)) {
			propValue = getTopLevelObject();
		}
		else if (propName.equalsIgnoreCase(GROUPBY_METRIC)) {
			propValue = getMetric();
		}
		else if (propName.equalsIgnoreCase(GROUPBY_NAME)) {
			propValue = getName();
		}
		else if (propName.equalsIgnoreCase(GROUPBY_INTERVAL)) {
			propValue = getInterval();
		}
		else if(propName.equalsIgnoreCase(GROUPBY_INSTANCE)) {
			propValue = getInstance();
		}
		else if(propName.equalsIgnoreCase(GROUPBY_INSTANCE_NAME)) {
			propValue = getInstance().getName();
		}
		else if (propName.equalsIgnoreCase(GROUPBY_GROUP)) {
			propValue = getGroup();
		}
		else if (propName.equalsIgnoreCase(GROUPBY_PLATFORM)) {
			propValue = getPlatform();
		}
		else {
			propValue = getTopLevelObject().getProperty(propName);
		}

		return propValue;
	}

	public String getNamedPropertyString(String propName) {
		Object o = getNamedProperty(propName);
		// A null value yields null instead of the string "null".
		return o != null ? o.toString() : null;
	}

	public int getSize() {
		return size();
	}

	public double getSlope() {
		return 0.0;
	}

	@Override
	public List<Double> getNumbers() {
		return Collections.emptyList();
	}

	/**
	 * Get the relevant dates for data
	 * @return The relevant dates for data
	 */
	public SortedSet<Date> getDates() {
		return new TreeSet<Date>();
	}

	/**
	 * Get the relevant intervals for data
	 * @return The relevant intervals for data
	 */
	@Deprecated
	public Set<Number> getIntervals() {
		return new TreeSet<Number>();
	}

	/**
	 * Add a row style script
	 */
	public void addRowStyleScript(final String script) {
		// Scripts that StringUtils.isEmpty reports as empty are skipped, as in every add method
		// here.
		if(!StringUtils.isEmpty(script)) {
			rowStyleScripts.add(script);
		}
	}

	public void addLowPriorityHeaderStyleScript(final String script) {
		if(!StringUtils.isEmpty(script)) {
			// Inserting at index 0 puts the script ahead of every script already in the list.
			headerStyleScripts.add(0, script);
		}
	}

	public void addLowPriorityCellStyleScript(final String script) {
		if(!StringUtils.isEmpty(script)) {
			cellStyleScripts.add(0, script);
		}
	}

	/**
	 * Add a header style script
	 */
	public void addHeaderStyleScript(final String script) {
		if(!StringUtils.isEmpty(script)) {
			headerStyleScripts.add(script);
		}
	}

	/**
	 * Add a cell style script
	 */
	public void addCellStyleScript(final String script) {
		if(!StringUtils.isEmpty(script)) {
			cellStyleScripts.add(script);
		}
	}

	public void addTableStyleScript(final String script) {
		if(!StringUtils.isEmpty(script)) {
			tableStyleScripts.add(script); 
		}
	}

	/**
	 * @return the styleScripts
	 */
	public List<String> getCellStyleScripts() {
		// The view is read-only but tracks later additions to this data.
		return Collections.unmodifiableList(cellStyleScripts);
	}

	/**
	 * @return the styleScripts
	 */
	public List<String> getRowStyleScripts() {
		return Collections.unmodifiableList(rowStyleScripts);
	}
	
	public List<String> getColStyleScripts() {
		return Collections.unmodifiableList(colStyleScripts);
	}

	public List<String> getHeaderStyleScripts() {
		return Collections.unmodifiableList(headerStyleScripts);
	}

	/**
	 * @return the styleScripts
	 */
	public List<String> getTableStyleScripts() {
		return Collections.unmodifiableList(tableStyleScripts);
	}

	/**
	 * Convert to a tableData instance
	 */
	public abstract TableData toTable();

	//Methods for displaying info for development

	public void debugInfo() {
		// Logs one line with the class, name, object, metric path and interval name, writing
		// "<null>" for any missing part.
		final ViewLogger vl = ViewLogger.get();

		if (vl.isDebugEnabled()) {
			vl.debug(this.getClass().getSimpleName() + ", " + getName() + ", " +
					(getObject() != null ? getObject() : "<null>") + ", " +
					(getMetric() != null ? getMetric().getPath() : "<null>") + ", " +
					(getInterval() != null ? getInterval().getName() : "<null>"));
		}
	}

	public void debugContents(final int limit) {
		final ViewLogger vl = ViewLogger.get();
		if (vl.isDebugEnabled()) {
			// Contents are shown through the table conversion; a null table logs "Content not
			// supported" instead.
			final TableData table = toTable();
			if (table != null) {
				table.debugContents(limit);
			}
			else {
				vl.debug("Content not supported");
			}
		}
	}

	public void debug(final int limit) {
		final ViewLogger vl = ViewLogger.get();
		if (vl.isDebugEnabled()) {
			debugInfo();
			// Contents are logged only when size is above zero, after the summary line.
			if (hasData()) {
				debugContents(limit);
			}
		}
	}

	public void debug() {
		// Integer.MAX_VALUE as the limit means no practical cap on the rows logged.
		debug(Integer.MAX_VALUE);
	}
	
	/**
	 * Certain data types like text may want to contract down to a simpler form for display. 
	 * This method will perform that contraction.
	 * 
	 * @return The contracted data
	 */
	public Data collapseContents() {
		// The base returns this instance unchanged; subclasses may return a simpler replacement.
		return this;
	}
}
