/*
 * Carries out one maintenance action on stored performance data, chosen by the action property,
 * and reports the outcome as Html text. The actions are deleting all data or one table's rows,
 * cleaning the database, deleting a type, deleting or renaming a metric or object, and deleting
 * data by time range. evaluateEx reads the properties for the chosen action and hands the work to
 * a new DataStorer. getProperties cuts the property map down to the entries a preset action uses.
 * propertyChanged clears metric and object selections when object-type changes, and
 * validateProperties reports the entries each action still needs before it can run.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayerException;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.datastorage.DataStorer;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManageDataFunction extends SimpleFunction
{
    /**
     * Returned by getName and used as the Html title and in the error text written by evaluateEx.
     */
    public static final String NAME = "das-manage-data";

    /**
     * Property keys read from the evaluation context and the property map; "object-type", "metric"
     * and "interval" are used as string literals instead.
     */
    public static final String ACTION = "action";
    public static final String OBJECT = "object";
    public static final String RANGE_TYPE = "range-type";
    public static final String RANGE_DAY_COUNT = "days";
    public static final String NEW_NAME = "new-name";

    /**
     * The first three values take a user-chosen interval and select records before, inside or
     * after it. The two day-based values build their interval from today's midnight and the days
     * property.
     */
    public static final String RANGE_TYPE_EARLIER_INT = "before-the-interval";
    public static final String RANGE_TYPE_WITHIN_INT = "within-the-interval";
    public static final String RANGE_TYPE_LATER_INT = "after-the-interval";
    public static final String RANGE_TYPE_LATER_DAYS = "after-N-days-from-now";
    public static final String RANGE_TYPE_EARLIER_DAYS = "before-N-days-before-now";
    /**
     * The definition wraps this in a TreeSet, so the select options come out in alphabetical
     * order, not in this order.
     */
    public static final String[] ALL_RANGE_TYPES = {RANGE_TYPE_EARLIER_INT, RANGE_TYPE_WITHIN_INT, RANGE_TYPE_LATER_INT,
        RANGE_TYPE_EARLIER_DAYS, RANGE_TYPE_LATER_DAYS};

    /**
     * Matched with equals in evaluateEx; a null or unknown action matches no branch, so nothing is
     * deleted and the Html comes back with no text added.
     */
    public static final String ACTION_DELETE_ALL = "delete-all";
    public static final String ACTION_CLEAN = "clean";
    public static final String ACTION_DELETE_DATA = "delete-data";
    public static final String ACTION_DELETE_METRIC = "delete-metric";
    public static final String ACTION_DELETE_OBJECT = "delete-object";
    public static final String ACTION_DELETE_TYPE = "delete-type";
    public static final String ACTION_RENAME_OBJECT = "rename-object";
    public static final String ACTION_RENAME_METRIC = "rename-metric";
    /**
     * Option list for the action select; the definition also sorts it through a TreeSet.
     */
    public static final String[] ALL_ACTIONS = {ACTION_DELETE_ALL, ACTION_CLEAN, ACTION_DELETE_DATA, ACTION_DELETE_METRIC,
        ACTION_DELETE_OBJECT, ACTION_DELETE_TYPE, ACTION_RENAME_OBJECT, ACTION_RENAME_METRIC};

    public ManageDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
    {
        super(inputs, props, def);
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * Reads the action and the properties it needs, then calls the matching DataStorer operation
     * and appends a summary line such as a record count. Missing required values throw
     * EvaluationException. DataLayerException and SQLException are turned into error text in the
     * returned Html.
     */
    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException
    {
        // Only the delete-data branch assigns this; it is both the deletion range and the interval
        // shown in the report.
        Interval deletionInterval = null;
        Html ret = new Html(NAME);
        // Checked before any storage call, so a wrongly wired function fails before it deletes
        // anything.
        if (inputs.size() != 0)
            throw new EvaluationException(this, getName() + " does not allow any inputs.");
        // A fresh storer for each evaluation; no storage state is kept on the function between
        // runs.
        DataStorer dataStorer = new DataStorer();
        String action = getPropString(ACTION, evalContext);
        try
        {
            if (ACTION_DELETE_ALL.equals(action))
            {
                String table = getPropString(StoreDataFunction.TABLE_NAME, evalContext);
                // A null table-name means the whole application store is cleared; a table name
                // limits deletion to that table, reached through the optional datasource.
                if (table == null)
                {
                    dataStorer.clearAllData();
                    ret.addText("<br>All performance data has been deleted from the application database.");
                }
                else
                {
                    String datasource = getPropString(StoreDataFunction.DATASOURCE_NAME, evalContext);
                    dataStorer.clearAllTableData(table, datasource);
                    ret.addText("<br>All records have been removed from table '" + table + "'");
                }

            }
            else if (ACTION_CLEAN.equals(action))
            {
                // cleanDatabase returns how many records it removed, and that count is shown to
                // the user.
                int recCount = dataStorer.cleanDatabase();
                ret.addText("<br>The application database has been cleaned.");
                ret.addText("<br>Records removed : " + recCount);
            }
            else if (ACTION_DELETE_TYPE.equals(action))
            {
                ObjectType type = getPropObjectType("object-type", evalContext);
                // The SYSTEM type is protected by comparing names, so any type whose name matches
                // SYSTEM's is refused.
                if (type.getName().equals(ObjectType.SYSTEM.getName()))
                    throw new EvaluationException(this, "You may not delete the '" + ObjectType.SYSTEM.getName() + "' object-type");
                dataStorer.deleteType(type);
                ret.addText("<br>Object type '" + type + "' has been removed from the application database.");
            }
            else if (ACTION_DELETE_METRIC.equals(action))
            {
                ObjectType type = getPropObjectType("object-type", evalContext);
                Metric metric = getPropMetric("metric", evalContext);
                if (metric == null)
                    throw new EvaluationException(this, getName() + " no metric was specified.");
                // The metric is identified to the storer by its path together with its object
                // type.
                dataStorer.deleteMetric(type, metric.getPath());
                ret.addText("<br>Metric '" + metric.getPath() + "' of type '" + type.getPath() + "' has been removed from the application database.");
            }
            else if (ACTION_RENAME_METRIC.equals(action))
            {
                ObjectType type = getPropObjectType("object-type", evalContext);
                Metric metric = getPropMetric("metric", evalContext);
                if (metric == null)
                    throw new EvaluationException(this, getName() + " no metric was specified.");
                String newName = getPropString(NEW_NAME, evalContext);
                // A null or empty new name is rejected here, before the storer is called;
                // validateProperties reports the same case ahead of time.
                if (newName == null || newName.isEmpty())
                    throw new EvaluationException(this, getName() + " no new metric name was specified.");
                dataStorer.renameMetric(type, metric.getPath(), newName);
                // The message shows the metric's name, while renameMetric was given its path.
                ret.addText("<br>Metric '" + metric.getName() + "' of type '" + type.getPath() + "' has been renamed '"
                    + newName + "' in the application database.");
            }
            else if (ACTION_DELETE_OBJECT.equals(action))
            {
                ObjectType type = getPropObjectType("object-type", evalContext);
                AnObject object = getPropAnObject(OBJECT, evalContext);
                if (object == null)
                    throw new EvaluationException(this, getName() + " no object was specified.");
                dataStorer.deleteObject(type, object);
                ret.addText("<br>Object '" + object.getName() + "' of type '" + type.getPath() + "' has been removed from the application database.");
            }
            else if (ACTION_RENAME_OBJECT.equals(action))
            {
                ObjectType type = getPropObjectType("object-type", evalContext);
                AnObject object = getPropAnObject(OBJECT, evalContext);
                if (object == null)
                    throw new EvaluationException(this, getName() + " no object was specified.");
                String newName = getPropString(NEW_NAME, evalContext);
                // Same guard as for metrics: the rename runs only with a non-empty new name.
                if (newName == null || newName.isEmpty())
                    throw new EvaluationException(this, getName() + " no new object name was specified.");
                dataStorer.renameObject(type, object, newName);
                ret.addText("<br>Object '" + object.getName() + "' of type '" + type.getPath() + "' has been renamed '"
                    + newName + "' in the application database.");
            }
            else if (ACTION_DELETE_DATA.equals(action))
            {
                String rangeType = getPropString(RANGE_TYPE, evalContext);
                // Any range type other than the three interval-based ones, null included, takes
                // this computed-interval path.
                if (!RANGE_TYPE_EARLIER_INT.equals(rangeType)
                    && !RANGE_TYPE_WITHIN_INT.equals(rangeType)
                    && !RANGE_TYPE_LATER_INT.equals(rangeType))
                {
                    // Starts from the current time in the default time zone and truncates it to
                    // midnight, so every day-based boundary falls at the start of a day.
                    Calendar calcedTime = new GregorianCalendar();
                    calcedTime.set(Calendar.HOUR_OF_DAY, 0);
                    calcedTime.set(Calendar.MINUTE, 0);
                    calcedTime.set(Calendar.SECOND, 0);
                    calcedTime.set(Calendar.MILLISECOND, 0);
                    // Unboxed by the negation or addition below, so this path depends on days
                    // being set; validateProperties reports an unset days value for these range
                    // types.
                    Integer rangeDayCount = getPropInteger(RANGE_DAY_COUNT, evalContext);
                    // Only before-N-days counts backwards; every other value here, including null,
                    // is treated as after-N-days.
                    if (RANGE_TYPE_EARLIER_DAYS.equals(rangeType))
                    {
                        // Example: run at 15:30 with days = 90, the boundary is midnight 90 days
                        // before today; the interval runs from the 1970 epoch to that midnight.
                        calcedTime.add(Calendar.DAY_OF_MONTH, -rangeDayCount);
                        deletionInterval = new Interval(null, "Past", new Date(0), calcedTime.getTime());
                        // Rewritten so the selection mapping below deletes what lies inside the
                        // computed interval.
                        rangeType = RANGE_TYPE_WITHIN_INT;
                    }
                    else
                    {
                        calcedTime.add(Calendar.DAY_OF_MONTH, rangeDayCount);
                        // Date(Long.MAX_VALUE) is the latest representable Date, so the interval
                        // is open-ended into the future. With days = 7 it starts at midnight seven
                        // days from today.
                        deletionInterval = new Interval(null, "Future", calcedTime.getTime(), new Date(Long.MAX_VALUE));
                        rangeType = RANGE_TYPE_WITHIN_INT;
                    }
                }
                else
                {
                    // For the interval-based range types, the interval comes from the interval
                    // property, resolved by getPropInterval with the baseDate key.
                    deletionInterval = getPropInterval("interval", "baseDate",
                        evalContext);
                    if (deletionInterval == null)
                        throw new EvaluationException(this, getName() + " no interval was specified.");
                }
                // Converts the range type into the storer's selection mode: within maps to INSIDE,
                // after to AFTER and before to BEFORE.
                DataStorer.IntervalSelectionType selectionType = null;
                if (rangeType == null || RANGE_TYPE_WITHIN_INT.equals(rangeType))
                    selectionType = DataStorer.IntervalSelectionType.INSIDE;
                else if (RANGE_TYPE_LATER_INT.equals(rangeType))
                    selectionType = DataStorer.IntervalSelectionType.AFTER;
                else if (RANGE_TYPE_EARLIER_INT.equals(rangeType))
                    selectionType = DataStorer.IntervalSelectionType.BEFORE;
                // As for delete-all, no table name means the application store; with a table, the
                // time column tells deleteTableData which column holds the timestamps to compare
                // with the interval.
                String table = getPropString(StoreDataFunction.TABLE_NAME, evalContext);
                int recCount = 0;
                if (table == null)
                    recCount = dataStorer.deleteData(deletionInterval, selectionType);
                else
                {
                    String datasource = getPropString(StoreDataFunction.DATASOURCE_NAME, evalContext);
                    String timeColumn = getPropString(StoreDataFunction.TIME_COLUMN, evalContext);
                    recCount = dataStorer.deleteTableData(table, datasource, deletionInterval, selectionType, timeColumn, true);
                }
                // Reports the interval actually used, which helps because day-based intervals are
                // computed at run time.
                ret.addText("<br>Selected interval : " + deletionInterval.toString());
                ret.addText("<br>Records removed : " + recCount);
            }
        }
        catch (DataLayerException e)
        {
            // Storage failures become error text in the returned Html instead of an exception.
            // EvaluationExceptions thrown for missing properties are not caught here and still
            // propagate.
            ret.addText("<p>Error");
            ret.addText("<br>Problem processing the " + NAME + " function.");
            ret.addText("<br>  " + e.getMessage());
            // The extra stack-trace text is appended only when the exception carries one.
            if (e.getStackTraceJ() != null)
                ret.addText("<br>  " + e.getStackTraceJ());
        }
        catch (SQLException e)
        {
            // SQL failures get the same error header, but only their message is shown.
            ret.addText("<p>Error");
            ret.addText("<br>Problem processing the " + NAME + " function.");
            ret.addText("<br>  " + e.getMessage());
        }
        return ret;
    }

    /**
     * Starts from the inherited property map and takes out the entries the preset action does not
     * use. The result drives what getProperties callers, including validateProperties, see. If the
     * action is not preset, every property except input-labels is kept.
     */
    @Override
    public Map<String, PropertyDef> getProperties()
    {
        Map<String, PropertyDef> ret = super.getProperties();
        // Copying into a new HashMap keeps the removals below from touching the map returned by
        // super. The PropertyDef objects are still shared, so setObjectType changes the same
        // definitions.
        ret = new HashMap<String, PropertyDef>(ret);
        // input-labels is always dropped because this function accepts no inputs.
        ret.keySet().removeAll(Arrays.asList(new String[]
            {
                "input-labels"
            }));

        // A preset object-type is pushed to each of its dependents. If object-type is not preset,
        // ot stays null and the dependents are given a null type.
        PropertyDef typeProp = ret.get("object-type");
        if (typeProp != null)
        {
            ObjectType ot = null;
            if (typeProp.isPreset())
                ot = (ObjectType) typeProp.getPropertyValue();
            for (String depPropName : typeProp.getDependents())
            {
                PropertyDef depProp = ret.get(depPropName);
                if (depProp != null)
                    depProp.setObjectType(ot);
            }
        }
        PropertyDef actionProp = ret.get(ACTION);
        if (actionProp != null && actionProp.isPreset())
        {
            if (ACTION_DELETE_TYPE.equals(actionProp.getPropertyValue()))
            {
                // delete-type keeps only action and object-type from this function's own
                // properties.
                ret.keySet().removeAll(Arrays.asList(new String[]
                    {
                        "interval", RANGE_TYPE, RANGE_DAY_COUNT, OBJECT, "metric",
                        NEW_NAME, StoreDataFunction.TABLE_NAME, StoreDataFunction.TIME_COLUMN, StoreDataFunction.DATASOURCE_NAME
                    }));
            }
            else if (ACTION_DELETE_ALL.equals(actionProp.getPropertyValue()))
            {
                // delete-all keeps the table, time-column and datasource entries. This lets it
                // target a single table, although validation treats the time column and datasource
                // there as ignored.
                ret.keySet().removeAll(Arrays.asList(new String[]
                    {
                        "object-type", "interval", RANGE_TYPE, RANGE_DAY_COUNT, OBJECT,
                        "metric", NEW_NAME
                    }));
            }
            else if (ACTION_CLEAN.equals(actionProp.getPropertyValue()))
            {
                // clean takes no parameters, so only the action property remains.
                ret.keySet().removeAll(Arrays.asList(new String[]
                    {
                        "object-type", "interval", RANGE_TYPE, RANGE_DAY_COUNT, OBJECT,
                        "metric", NEW_NAME,
                        StoreDataFunction.TABLE_NAME, StoreDataFunction.TIME_COLUMN, StoreDataFunction.DATASOURCE_NAME
                    }));
            }
            else if (ACTION_DELETE_DATA.equals(actionProp.getPropertyValue()))
            {
                // delete-data keeps the range, interval, days and table properties; the range-type
                // check below then trims them further.
                ret.keySet().removeAll(Arrays.asList(new String[]
                    {
                        "object-type", OBJECT, "metric", NEW_NAME
                    }));
                // With a preset range type, only one of interval and days is kept: day-based types
                // drop interval, and interval-based types drop days.
                PropertyDef rangeTypeProp = ret.get(RANGE_TYPE);
                if (rangeTypeProp != null && rangeTypeProp.isPreset())
                {
                    if (RANGE_TYPE_LATER_DAYS.equals(rangeTypeProp.getPropertyValue())
                        || RANGE_TYPE_EARLIER_DAYS.equals(rangeTypeProp.getPropertyValue()))

                    {
                        ret.keySet().removeAll(Arrays.asList(new String[]
                            {
                                "interval"
                            }));
                    }
                    else
                        ret.keySet().removeAll(Arrays.asList(new String[]
                            {
                                RANGE_DAY_COUNT
                            }));
                }
            }
            else if (ACTION_DELETE_METRIC.equals(actionProp.getPropertyValue()))
            {
                // delete-metric keeps action, object-type and metric.
                ret.keySet().removeAll(Arrays.asList(new String[]
                    {
                        "interval", RANGE_TYPE, RANGE_DAY_COUNT, OBJECT, NEW_NAME,
                        StoreDataFunction.TABLE_NAME, StoreDataFunction.TIME_COLUMN, StoreDataFunction.DATASOURCE_NAME
                    }));
            }
            else if (ACTION_RENAME_METRIC.equals(actionProp.getPropertyValue()))
            {
                // rename-metric keeps action, object-type, metric and new-name.
                ret.keySet().removeAll(Arrays.asList(new String[]
                    {
                        "interval", RANGE_TYPE, RANGE_DAY_COUNT, OBJECT,
                        StoreDataFunction.TABLE_NAME, StoreDataFunction.TIME_COLUMN, StoreDataFunction.DATASOURCE_NAME
                    }));
            }
            else if (ACTION_DELETE_OBJECT.equals(actionProp.getPropertyValue()))
            {
                // delete-object keeps action, object-type and object.
                ret.keySet().removeAll(Arrays.asList(new String[]
                    {
                        "interval", RANGE_TYPE, RANGE_DAY_COUNT, "metric", NEW_NAME,
                        StoreDataFunction.TABLE_NAME, StoreDataFunction.TIME_COLUMN, StoreDataFunction.DATASOURCE_NAME
                    }));
            }
            else if (ACTION_RENAME_OBJECT.equals(actionProp.getPropertyValue()))
            {
                // rename-object keeps action, object-type, object and new-name.
                ret.keySet().removeAll(Arrays.asList(new String[]
                    {
                        "interval", RANGE_TYPE, RANGE_DAY_COUNT, "metric",
                        StoreDataFunction.TABLE_NAME, StoreDataFunction.TIME_COLUMN, StoreDataFunction.DATASOURCE_NAME
                    }));
            }
        }

        return ret;
    }

    /**
     * Keeps the metric and object selections consistent with object-type. Both are looked up in
     * props without null checks, so both entries must be present whenever object-type changes.
     */
    @Override
    public void propertyChanged(PropertyDef pd)
    {
        super.propertyChanged(pd);
        // Only object-type changes affect other properties here; all other changes go to super
        // alone.
        if ("object-type".equals(pd.getName()))
        {
            PropertyDef metricProp = props.get("metric");
            PropertyDef objectProp = props.get(OBJECT);
            if (pd.isPreset())
            {
                ObjectType newType = (ObjectType) pd.getPropertyValue();
                // Compared by reference. A preset metric tied to another type is switched to the
                // new type and cleared; a metric with no preset value is left alone.
                if (newType != metricProp.getObjectType())
                {
                    if (metricProp.isPreset())
                    {
                        metricProp.setObjectType(newType);
                        metricProp.moveToNoValueMode(true);
                    }
                }
                // The object selection follows the same rule as the metric selection above.
                if (newType != objectProp.getObjectType())
                {
                    if (objectProp.isPreset())
                    {
                        objectProp.setObjectType(newType);
                        objectProp.moveToNoValueMode(true);
                    }
                }
            }
            else
            {
                // When object-type has no preset value, both selections fall back to the UNKNOWN
                // type and are cleared.
                metricProp.setObjectType(ObjectType.UNKNOWN);
                metricProp.moveToNoValueMode(true);
                objectProp.setObjectType(ObjectType.UNKNOWN);
                objectProp.moveToNoValueMode(true);
            }
        }
    }

    /**
     * Adds error messages for the properties the current action needs, mostly mirroring the checks
     * evaluateEx makes at run time. It reads the trimmed map from getProperties, so only entries
     * kept for the preset action are present.
     */
    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
    {
        super.validateProperties(results, ancestry);
        Map<String, PropertyDef> props = getProperties();
        PropertyDef actionProp = props.get(ACTION);
        // The constant is on the left of equals, so an action with no value matches no branch and
        // adds no messages.
        if (ACTION_DELETE_OBJECT.equals(actionProp.getPropertyValue()))
        {
            PropertyDef objectProp = props.get(OBJECT);
            if (objectProp != null && objectProp.isSet())
            {
                AnObject object = (AnObject) objectProp.getPropertyValue();
                // An object whose name equals "$iterator" is reported as an error for
                // delete-object.
                if (object.getName().equals("$iterator"))
                {
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                        "$iterator is not a valid resource selection.", this));
                }
            }
            else
            {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                    "Object is required.", this));
            }
        }
        else if (ACTION_RENAME_OBJECT.equals(actionProp.getPropertyValue()))
        {
            // rename-object checks its object the same way as delete-object, and also requires a
            // new name.
            PropertyDef objectProp = props.get(OBJECT);
            if (objectProp != null && objectProp.isSet())
            {
                AnObject object = (AnObject) objectProp.getPropertyValue();
                if (object.getName().equals("$iterator"))
                {
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                        "$iterator is not a valid resource selection.", this));
                }
            }
            else
            {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                    "Object is required.", this));
            }
            PropertyDef newNameProp = props.get(NEW_NAME);
            // Unset, null-valued and empty new names all produce the same error.
            if (newNameProp == null
                || !newNameProp.isSet()
                || ((String) newNameProp.getPropertyValue()).isEmpty())
            {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                    "New name is required.", this));
            }
        }
        else if (ACTION_DELETE_METRIC.equals(actionProp.getPropertyValue()))
        {
            // delete-metric requires the metric to be set; object-type is not checked here.
            PropertyDef metricProp = props.get("metric");
            if (metricProp == null
                || !metricProp.isSet())
            {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                    "Metric is required.", this));
            }
        }
        else if (ACTION_RENAME_METRIC.equals(actionProp.getPropertyValue()))
        {
            PropertyDef metricProp = props.get("metric");
            if (metricProp == null
                || !metricProp.isSet())
            {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                    "Metric is required.", this));
            }
            PropertyDef newNameProp = props.get(NEW_NAME);
            if (newNameProp == null
                || !newNameProp.isSet()
                || ((String) newNameProp.getPropertyValue()).isEmpty())
            {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                    "New name is required.", this));
            }
        }
        else if (ACTION_DELETE_DATA.equals(actionProp.getPropertyValue()))
        {
            // Uses the same three-value test as evaluateEx, so both methods agree on which range
            // types need the days property.
            String rangeType = (String) props.get(RANGE_TYPE).getPropertyValue();
            if (!RANGE_TYPE_EARLIER_INT.equals(rangeType)
                && !RANGE_TYPE_WITHIN_INT.equals(rangeType)
                && !RANGE_TYPE_LATER_INT.equals(rangeType))
            {
                PropertyDef daysProp = props.get(RANGE_DAY_COUNT);
                if (daysProp == null || !daysProp.isSet())
                {
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                        "A number of days is required.", this));
                }
            }
            else
            {
                // For interval-based range types, only the "$iterator" name is rejected; an unset
                // interval passes here, and evaluateEx throws when no interval resolves.
                PropertyDef intervalProp = props.get("interval");
                if (intervalProp != null && intervalProp.isSet())
                {
                    IntervalDefinition intDef = (IntervalDefinition) intervalProp.getPropertyValue();
                    if (intDef.getName().equals("$iterator"))
                    {
                        getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                            "$iterator is not a valid interval selection.", this));
                    }
                }
            }
            // Without a table, a time column or datasource is an error. With a table, the name
            // must be non-empty and a time column is required, since deleteTableData compares that
            // column with the interval.
            String tablename = (String) props.get(StoreDataFunction.TABLE_NAME).getPropertyValue();
            if (tablename == null)
            {
                if (props.get(StoreDataFunction.TIME_COLUMN).getPropertyValue() != null)
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                        "A time-column should not be specified unless a table-name is specified", this));
                if (props.get(StoreDataFunction.DATASOURCE_NAME).getPropertyValue() != null)
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                        "A datasource should not be specified unless a table-name is specified", this));
            }
            else
            {
                if (tablename.isEmpty())
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                        "The table name should not be blank.", this));
                String timeColumn = (String) props.get(StoreDataFunction.TIME_COLUMN).getPropertyValue();
                if (timeColumn == null || timeColumn.isEmpty())
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                        "A time-column must be specified when a table-name is specified", this));
            }
        }
        else if (ACTION_DELETE_ALL.equals(actionProp.getPropertyValue()))
        {
            // delete-all checks the same table rules, but here a time column or datasource next to
            // a table only produces INFO messages.
            String tablename = (String) props.get(StoreDataFunction.TABLE_NAME).getPropertyValue();
            if (tablename == null)
            {
                if (props.get(StoreDataFunction.TIME_COLUMN).getPropertyValue() != null)
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                        "A time-column should not be specified unless a table-name is specified", this));
                if (props.get(StoreDataFunction.DATASOURCE_NAME).getPropertyValue() != null)
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                        "A datasource should not be specified unless a table-name is specified", this));
            }
            else
            {
                if (tablename.isEmpty())
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                        "The table name should not be blank.", this));
                if (props.get(StoreDataFunction.TIME_COLUMN).getPropertyValue() != null)
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.INFO,
                        "The time-column is ignored for delete-all", this));
                if (props.get(StoreDataFunction.DATASOURCE_NAME).getPropertyValue() != null)
                    getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.INFO,
                        "The datasource is ignored for delete-all", this));
            }
        }
    }

}
