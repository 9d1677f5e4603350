/*
 * Repeats a body input once per item and appends each Html result it returns into one combined
 * Html page. initProps reads the $item property and picks one of three loop kinds. An object loop
 * visits systems or groups chosen by an include or exclude filter. An interval loop walks day,
 * week or month slices of the context's interval. A data-driven loop walks the series, table rows
 * or category rows produced by the first input and renders the second input for each. Each pass
 * reaches the body only through the shared evaluation context, writing keys such as iteration,
 * system, group, object, series and interval just before the body is evaluated.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;

public class ForEachFunction extends SimpleFunction {

    private static Logger logger = Logger.getLogger(ForEachFunction.class.getName());

    public static final String EMPTY_LIST_ERROR = "empty-list-error";
    public static final String ITEM = "item";
    public static final String FILTER = "filter";
    public static final String FILTER_TYPE = "filter-type";
    public static final String RAW = "raw";

    public static final String TYPE_GROUP = "group";
    public static final String TYPE_SYSTEM = "system";
    public static final String TYPE_SYSTEM_IN_GROUP = "system-in-group";
    public static final String TYPE_SELECTED = "selected";
    public static final String TYPE_SYSTEM_DATE = "system-dates";
    public static final String TYPE_DATES = "dates";
    public static final String TYPE_INSTANCE = "instance";
    public static final String TYPE_I_F_VALUE = "i-f-value";
    public static final String TYPE_DAY = "day";
    public static final String TYPE_WEEK = "week";
    public static final String TYPE_MONTH = "month";
    /**
     * Items in TYPES_ALL that are in neither OBJECT_TYPES nor INTERVAL_TYPES (instance,
     * system-dates, dates, i-f-value, selected) are treated as data-driven by initProps.
     */
    private static final String[] OBJECT_TYPES = {TYPE_SYSTEM, TYPE_GROUP, TYPE_SYSTEM_IN_GROUP};
    private static final String[] INTERVAL_TYPES = {TYPE_DAY, TYPE_WEEK, TYPE_MONTH};
    public static final String[] TYPES_ALL = {
        TYPE_SYSTEM,
        TYPE_INSTANCE,
        TYPE_GROUP,
        TYPE_SYSTEM_DATE,
        TYPE_DATES,
        TYPE_DAY,
        TYPE_WEEK,
        TYPE_MONTH,
        TYPE_I_F_VALUE,
        TYPE_SYSTEM_IN_GROUP,
        TYPE_SELECTED
    };

    public static final String FILTER_INCLUDE = "include";
    public static final String FILTER_EXCLUDE = "exclude";
    public static final String FILTER_NONE = "none";
    public static final String[] FILTER_ALL = {
        FILTER_INCLUDE,
        FILTER_EXCLUDE,
        FILTER_NONE
    };


    /**
     * Lower-cased $item, set only when the property names one of TYPES_ALL. It stays null
     * otherwise: evaluateEx then refuses to run, and getRuntimeRequirements asks for nothing.
     */
    private String item;
    private String filter;
    /**
     * After initProps this always holds one of FILTER_ALL, defaulting to exclude when the property
     * is missing or unknown.
     */
    private String filterType;
    /**
     * When true, the filter is a list of name patterns tested against every candidate name,
     * instead of a list of picked names that are looked up directly.
     */
    private boolean raw = false;
    /**
     * Stays null when item is null, so the methods that compare it check item first.
     */
    private String iteratorType; //OBJECT,INTERVAL,DATADRIVEN


    public ForEachFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {

        super(inputs, props, def);
        // Properties are parsed once, at construction, so item, filterType, raw and iteratorType
        // are fixed for the life of this instance.
        initProps();

    }


    protected void validateInputs(Map<Function,Collection<ValidationMessage>> results, Deque<Function> ancestry) {

        super.validateInputs(results, ancestry);

        // Input-count warnings are added only when the superclass reported nothing. A data-driven
        // loop needs a data source plus a body, while the other kinds need only a body.
        if (results.isEmpty()) {

            if (inputs.size() == 2 && !"DATADRIVEN".equals(iteratorType)) {

                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, iteratorType + " " + getName() + " must not have two inputs.", this));

            } else if (inputs.size() == 1 && "DATADRIVEN".equals(iteratorType)) {

                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, "Data-driven " + getName() + " must have two inputs.", this));

            }

        }

    }


    /**
     * Normalises the item, filter-type, raw and filter properties into fields. For example, an
     * item of "Week" gives item "week" and iteratorType INTERVAL, and a missing filter-type
     * becomes exclude.
     */
    public void initProps() {

        String item = (String)getPropertyValue(ForEachFunction.ITEM);

        if (item != null && item.trim().length() > 0 && Arrays.asList(ForEachFunction.TYPES_ALL).contains(item.toLowerCase())) {

            this.item = item.toLowerCase();

            if (Arrays.asList(ForEachFunction.OBJECT_TYPES).contains(item.toLowerCase())) {
                iteratorType = "OBJECT";
            } else if (Arrays.asList(ForEachFunction.INTERVAL_TYPES).contains(item.toLowerCase())) {
                iteratorType = "INTERVAL";
            } else {
                iteratorType = "DATADRIVEN";
            }

        }

        String ftype = (String)getPropertyValue(ForEachFunction.FILTER_TYPE);

        if (ftype != null && ftype.trim().length() > 0 && Arrays.asList(ForEachFunction.FILTER_ALL).contains(ftype.toLowerCase())) {

            this.filterType = ftype.toLowerCase();

        }


        if (this.filterType == null)
            this.filterType = ForEachFunction.FILTER_EXCLUDE;


        Boolean raw =  (Boolean)getPropertyValue(ForEachFunction.RAW);

        if (raw != null && raw) {

            this.raw = true;

            // A raw filter of type none is switched to include, so the raw text acts as an include
            // list.
            if (ForEachFunction.FILTER_NONE.equals(this.filterType))
                this.filterType = ForEachFunction.FILTER_INCLUDE;

        } else if (ForEachFunction.FILTER_NONE.equalsIgnoreCase(ftype) && ForEachFunction.TYPE_SYSTEM.equalsIgnoreCase(item)) {

            this.filterType = ForEachFunction.FILTER_INCLUDE;

        }


        // A non-blank fixed filter removes the runtime prompt: getRuntimeRequirements returns
        // nothing for it, and objectLoop uses it instead of reading a context value.
        String filter = (String)getPropertyValue(ForEachFunction.FILTER);

        if (filter != null && filter.trim().length() > 0) {

            this.filter = filter;
            this.raw = true; //a provided filter is always applied as raw text.

        }

    }



    /**
     * Dispatches on input count and iteratorType. Two inputs are accepted only for data-driven
     * loops, and data-driven loops accept nothing else.
     */
    public Data evaluateEx(Map evalContext) throws EvaluationException {

        Data result = new Html("", null, null, "", "");
        String parent = (String)evalContext.get("parentWasForEach");
        boolean parentWasForEach = parent != null;
        evalContext.put("parentWasForEach","true"); // so we can tell if we are inside a nested for each loop.
        IntervalDefinition original = (IntervalDefinition)evalContext.get("interval"); // we will reset later, as we manipulate it here.

        if (item == null) {  //"$item" hasn't been picked/defined yet.
            throw new EvaluationException(this,"'$item' has not been defined for ForEach()");
        }

        if (inputs.size() == 2) {

            if (!iteratorType.equals("DATADRIVEN")) {
                throw new EvaluationException(this, iteratorType + " statements must not have two inputs.");
            }

            result = dataDriven(evalContext);

        } else if (iteratorType.equals("DATADRIVEN")) {

            throw new EvaluationException(this, "Data Driven statements must have two inputs.");

        } else if (iteratorType.equals("INTERVAL")) {

            result = intervalLoop(evalContext);

        } else { //OBJECT

            result = objectLoop(evalContext);

        }

        // The context interval is put back because intervalLoop and loopOverSeriesDates replace it
        // on every pass.
        evalContext.put("interval", original);

        Boolean is_err = (Boolean)getPropertyValue(ForEachFunction.EMPTY_LIST_ERROR);
        // Silent is true only when empty-list-error is explicitly false. An unset property counts
        // as not silent, so an empty outer loop still fails.
        boolean silent = is_err != null && !(is_err.booleanValue());

        // Only a loop evaluated without the parentWasForEach marker already in the context can
        // raise NoMatchingDataException, and then only if empty series are not allowed and the
        // combined output has no data.
        if (!parentWasForEach && !allowEmptySeries(evalContext) && !result.hasData() && !silent) {
            throw new NoMatchingDataException(this);
        }

        return result;

    }



    /**
     * First builds the set of filter entries, then either visits each entry by name (include
     * without raw) or scans every system or group name and keeps those the patterns select.
     */
    private Html objectLoop(Map evalContext) throws EvaluationException {

        Html result = new Html("", null, null, "", "");
        int cnt = 0;
        Set filterItems = new HashSet();
        String filter = this.filter;

        // The runtime value is read from the context under the filter property's id. A
        // multi-select value is read as a String[], and any other value goes through
        // getFilterList.
        if (filter == null) { //selection is made at runtime

            PropertyDef pd = props.get(ForEachFunction.FILTER);
            String name = pd.getId();

            if (pd.getType() == PropertyDef.MULTISELECT) { //multi-select

                String[] fvals = (String[])evalContext.get(name);

                for (int i = 0; i < fvals.length; i++)
                    filterItems.add(fvals[i]);

            } else { //text

                filterItems = getFilterList(evalContext.get(name));

            }

        } else { //pre-selected filter

            filterItems = getFilterList(filter);

        }

        // System-in-group loops visit systems, so they use the same system lookup and context keys
        // as the plain system loop.
        boolean isSystem = item.equals(ForEachFunction.TYPE_SYSTEM) || item.equals(ForEachFunction.TYPE_SYSTEM_IN_GROUP);

        if (filterType.equals(ForEachFunction.FILTER_INCLUDE) && !raw) { //loop over the selected items (manually selected by user, not filter)

            String name;
            AnObject object;

            for (Iterator it = filterItems.iterator(); it.hasNext(); ) {

                name = (String) it.next();

                if (isSystem) {
                    object = App.getData().getObject(ObjectType.SYSTEM, name);
                } else {
                    object = App.getGroups().getGroupByName(name);
                }

                // Names that do not resolve are skipped before the counter moves, so iteration
                // numbers count rendered sections only.
                if (object instanceof UnavailableAnObject)
                    continue;

                evalContext.put("iteration", Integer.valueOf(cnt++));

                if (isSystem) {
                    evalContext.put("system", object);
                    evalContext.put("object",object);
                } else {
                    evalContext.put("group", object);
                }

                // Input 1 is the body for object loops, because these loops take a single input.
                addSection(result, evalContext, 1);

            }

        } else { //we have to run thru the entire list and select items to include/exclude

            Collection allItems = new HashSet();

            if (item.equals(ForEachFunction.TYPE_SYSTEM)) {

                try {

                    allItems = App.getData().getAllNames(ObjectType.SYSTEM);

                } catch (Exception e) {

                    throw new EvaluationException(this, "Fatal Error - Configuration is no longer valid.");

                }


            } else if (item.equals(ForEachFunction.TYPE_GROUP) || item.equals(ForEachFunction.TYPE_SYSTEM_IN_GROUP)) { //for each group or system in group, get list of all groups or systems in group.

                try {

                    Collection objSet;

                    if (item.equals(ForEachFunction.TYPE_SYSTEM_IN_GROUP)) {

                        AnGroup obj;

                        // With filter type none, the group comes from the context (the runtime
                        // group property or an outer group loop). Otherwise the group name is read
                        // from the group@filter key.
                        if (filterType.equals(ForEachFunction.FILTER_NONE)) {

                            obj = (AnGroup)evalContext.get("group");

                        } else { // user has specified a group explicitly

                            String group = (String)evalContext.get("group@filter");

                            if (group.equals("_all_"))
                                throw new Exception("'All Computers' is not a valid group  for the 'system-in-group' type of the for-each function. Please select a valid group of use the 'system' type");

                            obj = (AnGroup)App.getGroups().getGroupByName(group);

                            if (obj == null)
                                throw new Exception("Group '" + group + "' not found.");

                        }

                        // The boolean flags are passed straight to getDescendants; only system
                        // descendants are requested.
                        objSet = obj.getDescendants(ObjectType.SYSTEM, false, true);

                    } else { //TYPE_GROUP

                        objSet = App.getGroups().getRootGroup().getChildren();

                    }

                    // Group and system-in-group names go into a TreeSet, so they are visited in
                    // natural string order.
                    allItems = new TreeSet();

                    for (Iterator it = objSet.iterator(); it.hasNext(); ) {

                        allItems.add(((AnObject) it.next()).getName());

                    }

                } catch (Exception e) {

                    logger.warn(e.getMessage());
                    logger.debug("",e);

                    if (item.equals(ForEachFunction.TYPE_SYSTEM_IN_GROUP)) {
                        throw new EvaluationException(this, "Error Processing group! - " + e.getMessage());
                    } else {
                        throw new EvaluationException(this, "Error Processing all groups list! - " + e.getMessage());
                    }

                }

            }

            List patterns = new ArrayList();

            for (Iterator fii = filterItems.iterator(); fii.hasNext(); ) {

                String instance = (String)fii.next();
                // Each entry is lower-cased and every '*' becomes '.*', then compiled
                // case-insensitively. For example, "web*" becomes web.*, which matches "WEB01".
                Pattern p = Pattern.compile(instance.toLowerCase().replaceAll("\\*", ".*"), Pattern.CASE_INSENSITIVE);
                patterns.add(p);

            }

            String name;
            AnObject object;

            for (Iterator it = allItems.iterator(); it.hasNext(); ) {

                name = (String) it.next();

                if (isSystem) {
                    object = App.getData().getObject(ObjectType.SYSTEM,name);
                } else {
                    object = App.getGroups().getGroupByName(name);
                }

                boolean inFilter = true;

                // With type none every name passes. With exclude the match is inverted: patterns
                // {"test*"} drop "test-db" and keep "prod-db". An empty filter therefore keeps
                // every name under exclude and none under include.
                if (!filterType.equals(ForEachFunction.FILTER_NONE)) {

                    inFilter = inFilterList(patterns, name);

                    if (filterType.equals(ForEachFunction.FILTER_EXCLUDE)) {
                        inFilter = !inFilter;
                    }

                }

                // Filtering runs before the availability check, and unavailable objects are
                // skipped without using an iteration number.
                if (!inFilter || (object instanceof UnavailableAnObject)) {
                    continue;
                }

                evalContext.put("iteration", Integer.valueOf(cnt++));

                if (isSystem) {
                    evalContext.put("system", object);
                    evalContext.put("object",object);
                } else {
                    evalContext.put("group", object);
                }

                addSection(result, evalContext, 1);

            }

        }

        return result;

    }



    /**
     * Walks consecutive slices that begin at the context interval's start, not at a calendar week
     * or month boundary. The interval local keeps the value read here, so replacing the context's
     * interval on each pass never moves the end bound.
     */
    private Html intervalLoop(Map evalContext) throws EvaluationException {

        Html result = new Html("", null, null, "", "");
        int cnt = 0;
        IntervalDefinition interval = (IntervalDefinition)evalContext.get("interval");
        Date start = interval.buildInterval(null).getStart();
        Calendar s = Calendar.getInstance();
        Calendar e = Calendar.getInstance();
        s.setTime(start);
        e.setTime(start);
        // A slice starts at 00:00 and ends at 23:59 of the last day of its day, week or month.
        s.set(Calendar.HOUR_OF_DAY,0);
        s.set(Calendar.MINUTE,0);
        e.set(Calendar.HOUR_OF_DAY,23);
        e.set(Calendar.MINUTE,59);
        // Example: a start of 10 March gives a week slice 10 March 00:00 to 16 March 23:59, and a
        // month slice 10 March to 9 April 23:59, since one month is added and then one day
        // removed.
        if (item.equals("week")) {
            e.add(Calendar.DAY_OF_MONTH, 6);
        } else if (item.equals("month")) {
            e.add(Calendar.MONTH, 1);
            e.add(Calendar.DAY_OF_MONTH, -1);
        }

        // The loop continues while a slice's start is before the interval end, so the last slice
        // may run past the end.
        while (s.getTime().before(interval.buildInterval(null).getEnd())) {

            evalContext.put("iteration", Integer.valueOf(cnt++));
            evalContext.put("interval", new IntervalDefinition(null,null,s.getTime(),e.getTime()));
            addSection(result, evalContext, 1);

            // Start and end advance by the same step, so every slice keeps the width set before
            // the loop.
            if (item.equals("day")) {
                s.add(Calendar.DAY_OF_MONTH, 1);
                e.add(Calendar.DAY_OF_MONTH, 1);
            } else if (item.equals("week")) {
                s.add(Calendar.DAY_OF_MONTH, 7);
                e.add(Calendar.DAY_OF_MONTH, 7);
            } else if (item.equals("month")) {
                s.add(Calendar.MONTH, 1);
                e.add(Calendar.MONTH, 1);
            }

        }

        return result;

    }


    /**
     * adds a section to the output
     */
    private void addSection(Html result, Map evalContext, int feno) throws EvaluationException {

        // feno is a 1-based input position: 1 for object and interval loops, and 2 for data-driven
        // loops, where input 1 is the data source. The body must return Html, because its result
        // is cast here.
        Function f1 = inputs.get(feno - 1);

        Html section = (Html)f1.evaluate(evalContext, getViewLogger());

        // Bodies are appended in call order, while the head, export and content-type values are
        // overwritten, so the last section's values win.
        result.addBodySection(section.getBodySection());
        result.setHeadSection(section.getHeadSection());
        result.setProperty("export",section.getProperty("export"));
        result.setProperty("content-type",section.getProperty("content-type"));

    }


    /**
     * Returns true as soon as any pattern matches the whole lower-cased name; an empty pattern
     * list matches nothing.
     */
    private boolean inFilterList(List patterns, String name) {

        for (int i = 0; i < patterns.size(); i++) {

            Pattern pattern = (Pattern)patterns.get(i);

            if (pattern.matcher(name.toLowerCase()).matches())
                return true;

        }

        return false;

    }


    /**
     * Recursively flattens arrays into cummulative, adding every Series found at any depth and
     * ignoring other types. setAttributes is called on every visited node, children before their
     * parent, so the top-level input is applied last.
     */
    private void getAllSeries(Data input, SeriesArray cummulative) {

        if (input instanceof Array) {

            Array array = (Array)input;

            for (int i = 0;i < array.getSize(); i++) {
                getAllSeries(array.getItems().get(i), cummulative);
            }

        } else if (input instanceof Series) {

            cummulative.addItem(input);

        }

        cummulative.setAttributes(input);

    }



    /**
     * Evaluates input 1 once, normalises the result to a supported shape, then renders input 2
     * once per series, table row or category row.
     */
    private Html dataDriven(Map evalContext) throws EvaluationException {

        Html result = new Html("", null, null, "", "");

        Data data;

        try {

            data = inputs.get(0).evaluate(evalContext, getViewLogger());

        } catch (EvaluationException ee) {
            // Only an interruption propagates. Any other failure gives an empty result, which
            // evaluateEx may still turn into NoMatchingDataException.
            if (ee.getCause() instanceof InterruptedException) {
                throw ee;
            }
            logger.warn("Data Driven input has no data or threw an exception - continuing");
            logger.debug("",ee);
            return result;
        }

        // The body can read the input under the data key as it was before it is collapsed or
        // flattened.
        evalContext.put("data", data);

        // This is an exact class comparison, so subclasses of Array skip collapse and fall through
        // to the instanceof branches.
        if (data.getClass().equals(Array.class)) { //combine the data in the array into 1 collection of data of the same type (if possible)

            try {

                data = ((Array)data).collapse();

            } catch (Exception e) {
                throw new EvaluationException(this, "Invalid input - data array passed to for-each Function is composed of different types.");
            }

        } else if (data instanceof MultiSeriesArray) { //convert multi series array to series array...

            SeriesArray sa = new SeriesArray(data.getName());
            getAllSeries(data, sa);
            data = sa;

        }

        if (data != null && data.hasData()) {

            logger.debug("for-each loop=" + data.getClass().getName());

            if (data instanceof SeriesArray) {

                List ms = ((SeriesArray)data).getItems();

                for (int i=0; i< ms.size(); i++) {

                    Series series = (Series)ms.get(i);
                    // Here the iteration number is the series index in the array. A single Series
                    // or table rows leave the iteration key untouched.
                    evalContext.put("iteration", Integer.valueOf(i));
                    evalContext.put("series", series);

                    // An instance-level series is processed with its instance; otherwise the
                    // series' system is used.
                    AnObject theObject = series.getInstance();

                    if (theObject == null)
                        theObject = series.getSystem();

                    result = processObject(result, theObject, series, evalContext);

                }

            } else if (data instanceof Series) {

                result = processObject(result, ((Series)data).getSystem(), (Series)data, evalContext);

            } else if (data instanceof TableData) {

                result = iterateEachTableRow(evalContext, result, (TableData)data);

            } else if (data instanceof TableArray) { //Array of Table

                TableData table;

                for (Iterator it = ((TableArray)data).getItems().iterator(); it.hasNext(); ) {

                    table = (TableData)it.next();
                    result = iterateEachTableRow(evalContext, result, table);

                }

            } else if (data instanceof CategoryData) { //Category Data

                DefaultCategoryDataset cd = ((CategoryData)data).getCategory();

                for (int i = 0; i < cd.getRowCount(); i++) {

                    try {

                        // Each row key is taken as an object name. Unknown names become instance
                        // objects under the data's system, so every row still renders.
                        String name = (String)cd.getRowKey(i); //row key names the object
                        Series series = new Series(name);

                        AnObject theObject = App.getData().getObject(ObjectType.SYSTEM,name);

                        if (theObject instanceof UnavailableAnObject) {
                            theObject = new AnObject(name, ObjectType.INSTANCE, data.getSystem());
                        }

                        result = processObject(result, theObject, null, evalContext);

                    } catch (EvaluationException ee) {
                        throw ee;
                    } catch (Exception e) {
                        logger.warn(e.getMessage());
                        logger.debug("",e);
                    }

                }

            } else if (data != null) {

                throw new EvaluationException(this, "Invalid input type on data driven for-each.");

            } else {

                Boolean complain =  (Boolean)getPropertyValue(ForEachFunction.EMPTY_LIST_ERROR);

                if (complain != null && complain) {
                    throw new EvaluationException(this,"No Data Found in Loop Input.");
                } else {
                    logger.warn("No Data Found in Input Loop.");
                }

            }

        }

        return result;

    }


    /**
     * Resolves a row to an object, using the NAME column or else the System column. Any failure is
     * logged and rethrown as an EvaluationException with its message.
     */
    AnObject getTableRowObject(TableData table, int row) throws EvaluationException {

        AnObject ret;
        int namecol = table.getColumnNum("NAME");

        try {

            if (namecol == -1)
                namecol = table.getColumnNum("System");

            if (namecol == -1) {
                throw new EvaluationException(this,"TableData Driven ForEach must have column 'NAME' in the result set.");
            }

            String objectName = (String)table.getCell(row, namecol);

            ret = App.getData().getObject(ObjectType.SYSTEM,objectName);

            if (!(ret instanceof UnavailableAnObject)) {

                // A table tied to a group gets a copy re-parented to that group, so the object
                // returned by the lookup is not changed.
                if (table.getGroup() != null) {
                    ret = ret.copy();
                    ret.setParent(table.getGroup());
                }

            }  else {

                ret = new AnObject(objectName, ObjectType.INSTANCE, table.getSystem());

            }

        } catch (Exception e) {

            logger.warn(e.getMessage());
            logger.debug("",e);
            throw new EvaluationException(this, e.getMessage());

        }

        return ret;

    }


    private Html iterateEachTableRow(Map evalContext, Html result, TableData table) throws EvaluationException {

        // Rows are rendered in row order, and a row that cannot be resolved stops the whole loop.
        for (int i = 0; i < table.getRowCount(); i++) {

            AnObject object = getTableRowObject(table, i);
            result = processObject(result, object, null, evalContext);

        }

        return result;

    }


    /**
     * Date item types ignore object and render one section per distinct day of the series.
     * Otherwise the object's top-level ancestor is published under its type name and under object
     * before input 2 is rendered.
     */
    private Html processObject(Html result, AnObject object, Series series, Map evalContext) throws EvaluationException {

        if (item.equals(ForEachFunction.TYPE_SYSTEM_DATE) | item.equals(ForEachFunction.TYPE_DATES)) {

            result = loopOverSeriesDates(result, series, evalContext);

        } else {

            if (object.getType().isInstance())
                evalContext.put("instance", object);

            AnObject tlo = object.getTopLevel();

            if (tlo != null) {
                evalContext.put(tlo.getType().getName(), tlo);
                evalContext.put("object", tlo);
            }

            addSection(result, evalContext, 2);

        }

        return result;

    }


    /**
     * system and object both hold the series' top-level object for every day rendered from it.
     */
    Html loopOverSeriesDates(Html result, Series series, Map evalContext) throws EvaluationException {

        evalContext.put("system", series.getTopLevel());
        evalContext.put("object", series.getTopLevel());

        List<IntervalDefinition> intervals = getUniqueDaysAsIntervals(series);

        for (IntervalDefinition intervalDef : intervals) {
            evalContext.put("interval", intervalDef);
            addSection(result, evalContext, 2);
        }

        return result;

    }



    /**
     * Each x value is read as epoch milliseconds and truncated to local midnight, and the first
     * point on each day yields a 00:00 to 23:59 interval. For example, points at 09:15 and 17:40
     * on one day plus one point the next day give two intervals, in series order.
     */
    private List<IntervalDefinition> getUniqueDaysAsIntervals(Series series) {

        List<IntervalDefinition> ret = new ArrayList<IntervalDefinition>();
        Date startDate;
        Set datesAlreadyUsed = new HashSet();
        XYSeries xy = series.getValues();

        for (int j = 0; j < xy.getItemCount(); j++) {

            Calendar s = Calendar.getInstance();
            s.setTimeInMillis(xy.getX(j).longValue());
            s.set(Calendar.HOUR_OF_DAY,0);
            s.set(Calendar.MINUTE,0);
            s.set(Calendar.SECOND,0);
            s.set(Calendar.MILLISECOND,0);

            startDate = s.getTime();

            if (!(datesAlreadyUsed.contains(startDate))) {

                s.set(Calendar.HOUR_OF_DAY, 23);
                s.set(Calendar.MINUTE, 59);
                datesAlreadyUsed.add(startDate);
                IntervalDefinition interval = new IntervalDefinition(null, null, startDate, s.getTime());
                ret.add(interval);

            }

        }

        return ret;

    }



    /**
     * Get the list of values stored in the filter
     */
    private Set getFilterList(Object filter) {

        // A null value gives an empty set, a String is split on commas, and a String[] is copied.
        // Duplicates collapse, and entries are not trimmed, so a space after a comma stays part of
        // the name. Any other type is logged and yields an empty set.
        Set flist = new HashSet();

        if (filter == null) {
            return flist;
        }

        if (filter instanceof String) {
            flist = new HashSet(Arrays.asList(((String)filter).split(",")));
        } else if (filter instanceof String[]) {

            String[] list = (String[])filter;

            for (int i=0;i<list.length;i++)
                flist.add(list[i]);

        } else {
            logger.warn("Invalid Object specified for getFilterList().");
        }

        return flist;

    }


    public String getName() {

        // This fixed name appears in the validation messages built by validateInputs.
        return "for-each";

    }


    /**
     * Renders the inputs' own text joined by ", ", for example ForEach("week",<input>), with $item
     * shown while item is unset.
     */
    public String toString() {

        String s = "";

        for (int i = 0; i < inputs.size(); i++) {

            s += inputs.get(i);

            if (i < inputs.size() - 1) {
                s += ", ";
            }

        }

        String item = this.item;

        if (item == null) {
            item = "$item";
        }

        return "ForEach(\"" + item + "\"," + s + ")";

    }


    /**
     * Reports what must be asked before evaluation. There is nothing to ask for an unset item, a
     * fixed filter or a data-driven loop, and an interval loop asks for an interval; every other
     * case returns the filter property.
     */
    public Set<PropertyDef> getRuntimeRequirements(Map<String,Object> context) {

        PropertyDef pd;
        Set<PropertyDef> ret = new HashSet<PropertyDef>();

        if (item == null) {
            return ret;
        }

        if (iteratorType.equalsIgnoreCase("INTERVAL")) {

            pd = new PropertyDef("interval",PropertyDef.TIME_INTERVAL,true,false);
            pd.setFunction(this);
            ret.add(pd);
            return ret;

        } else if (filter != null || iteratorType.equals("DATADRIVEN")) {  //filter already defined or data driven: nothing to ask for
            return ret;
        }

        // This is the same PropertyDef instance that objectLoop reads, so the type set below
        // decides whether objectLoop expects a String[] or text.
        pd = props.get(ForEachFunction.FILTER);

        if (raw) {

            pd.setType(PropertyDef.STRING);

        } else if (item.equals(ForEachFunction.TYPE_SYSTEM)) {

            pd.setType(PropertyDef.MULTISELECT);

            try {

                Set nameSet = new TreeSet(App.getData().getAllNames(ObjectType.SYSTEM));
                pd.setOptions(nameSet);

            } catch (Exception e) {
                // If system names cannot be loaded, the prompt is still returned, without the
                // options set here.
                logger.error("Unhandled Exception, please contact support.");
            }

        } else if (item.equals(ForEachFunction.TYPE_SYSTEM_IN_GROUP)) {

            if (filterType.equals(ForEachFunction.FILTER_NONE)) { //need to select group..

                // This property is named group, which matches the context key objectLoop reads for
                // system-in-group loops with filter type none.
                pd = new PropertyDef("group",PropertyDef.GROUP,true,false);
                pd.setObjectType(ObjectType.SYSTEM);
                pd.setFunction(this);

            } else { //need to select group and optional filter.

                pd.setType(PropertyDef.MULTIOBJECT);

            }

        } else if (item.equals(ForEachFunction.TYPE_GROUP)) {

            pd.setType(PropertyDef.MULTISELECT);

            Set groupNames = new TreeSet();
            Groups groups = App.getGroups();
            AnGroup exclusionGroup = App.getGroups().getExclusionGroup();

            // Only direct children of the root group are offered, leaving out the exclusion group.
            for (AnObject group : groups.getRootGroup().getChildren()) {

                if (!group.equals(exclusionGroup)) {
                    groupNames.add(group.getName());
                }

            }

            pd.setOptions(groupNames);

        }

        ret.add(pd);

        return ret;

    }

}
