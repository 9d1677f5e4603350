/*
 * Fetches one metric over an interval for every member of a group and returns the result as a data
 * array. evaluateEx takes the group either from the group property or, in raw mode, from
 * buildGroup, which matches permitted top-level objects against the names expressions. It then
 * optionally narrows the group with qualifySystems and drops object types that cannot supply the
 * metric. It fetches through App.getData() and post-processes with skipNonBusinessDays, an
 * optional metric rename, filterDataCondition and an optional collapse. The remaining overrides
 * keep the raw, object-type, group and names properties consistent with each other.
 */
package com.sl.surveyor.functions.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.HtmlArray;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.AnGroupImpl;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.UnlicensedException;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.apache.log4j.Logger;

public class GetGroupDataFunction extends SimpleDataFunction {
    private static final Logger logger = Logger.getLogger(GetGroupDataFunction.class);
    public static final String RAW = "raw";
    public static final String DATA_CONDITION = "data-condition";
    public static final String MAXDAYS = "maxdays";
    public static final String NAMES = "names";
    public static final String GET_GROUP = "get-group";
    public static final String COLLAPSED = "collapsed";
    public static final String RECURSE = "recurse";
    public static final String SHOW_MIXED_GROUPS = "show-mixed-groups";
    public static final String FETCH_ACROSS_TYPES = "fetch-across-types";

    public GetGroupDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef) {
        super(inputs, props, functionDef);
    }

    @Override
    public Data evaluateEx(Map context) throws EvaluationException {
        if (!Licensing.isValid()) {
            throw new UnlicensedException("Unable to evaluate function - " + Licensing.getExpiredReason());
        }
        ObjectType ot = getPropObjectType("object-type", context);
        AnGroup g;
        // Comparing against Boolean.TRUE treats a null raw value as false, so the group property
        // is used.
        if (Utils.equals(Boolean.TRUE, getPropertyValue("raw"))) {
            g = buildGroup(ot, context);
        } else {
            g = getPropAnGroup("group", context);
        }
        String cond = StringUtils.trim(getPropString("condition", context));
        // The member filter runs only when a group exists and the condition is non-blank after
        // trimming. qualifySystems then replaces g with a new group that holds copies of the
        // matching members.
        if (g != null && StringUtils.length(cond) > 0) {
            cond = StringUtils.replaceConditionChars(cond);
            g = qualifySystems(g, cond);
        }
        if (g == null) {
            throw new EvaluationException(this, "'$group' has not been defined for GetGroupData()");
        } else if (g.getChildren().isEmpty()) {
            throw new NoDataException(this, "No Systems match your group condition filter! : " + cond, (Interval) null, (Metric) null, (AnObject) null);
        } else {
            String _summary = getPropString("summary-type", context);
            // When no summary type is given, it falls back to the context entry keyed "summ_type@"
            // plus the metric property's id, which holds the metric's summary type.
            if (_summary == null) {
                PropertyDef metricProp = this.props.get("metric");
                _summary = (String) context.get("summ_type@" + metricProp.getId());
            }
            Interval ivl = getPropInterval("interval", "baseDate", context);
            Integer limit = getPropInteger("maxdays", context);
            // The interval, maxdays limit and summary type are checked before any member lookup or
            // data fetch.
            checkMaxDays(ivl, limit, _summary);
            Metric m = getPropMetric("metric", context);
            boolean getGroupData = getPropBoolean("get-group", context);
            boolean recurse = Utils.equals(Boolean.TRUE, getPropertyValue("recurse"));
            boolean fetchAcrossTypes = getPropBoolean(FETCH_ACROSS_TYPES, context);
            SetMultimap<ObjectType, AnObject> objTypes = HashMultimap.create();
            // Each member is copied, and the copy is parented to the group it was found under, so
            // later processing can tell which subgroup a value came from. The group's objects are
            // left untouched. With fetch-across-types false, only members of the selected object
            // type are kept.
            Map<AnGroup, Collection<AnObject>> descendantMap = g.getDescendantMap(g.getMemberType(), recurse, true);
            for (Map.Entry<AnGroup, Collection<AnObject>> e : descendantMap.entrySet()) {
                for (AnObject o : e.getValue()) {
                    if (fetchAcrossTypes || o.getType().equals(ot)) {
                        AnObject objWithGroupParent = o.copy();
                        objWithGroupParent.setParent((AnObject) e.getKey());
                        objTypes.put(o.getType(), objWithGroupParent);
                    }
                }
            }
            // Drop object types where no member supports the metric
            Iterator<ObjectType> iter = new HashSet<>(objTypes.keySet()).iterator();
            while (iter.hasNext()) {
                ObjectType otype = iter.next();
                boolean supported = false;
                Map<String, Set<AnObject>> typeSupport = App.getData().getMetricSupport(otype);
                if (typeSupport != null) {
                    Set<AnObject> supportedSystems = typeSupport.get(m.getPath());
                    if (supportedSystems != null) {
                        Collection<AnObject> groupSystems = objTypes.get(otype);
                        Iterator<AnObject> systemIter = groupSystems.iterator();
                        while (true) {
                            if (!systemIter.hasNext()) {
                                break;
                            }
                            AnObject sys = systemIter.next();
                            if (supportedSystems.contains(sys)) {
                                supported = true;
                                break;
                            }
                        }
                    }
                }
                if (!supported) {
                    objTypes.removeAll(otype);
                }
            }
            // An empty result is tolerated only when allow-empty is preset and true. In every
            // other case, evaluation fails here, naming the type, group and metric path.
            if (objTypes.isEmpty() && (this.props.get("allow-empty").getMode() != PropertyMode.PRESET || !((Boolean) getPropertyValue("allow-empty")).booleanValue())) {
                throw new EvaluationException(this, "No " + ot.getPluralName() + " in the group " + g.getName() + " supports " + m.getPath());
            }
            // A throwaway group with the original id and name carries only the surviving members
            // into the data request. Its member type is MIXED when fetching across types.
            AnGroup tempGroup = new AnGroupImpl(g.getId(), g.getName(), fetchAcrossTypes ? ObjectType.MIXED : ot);
            for (ObjectType otype2 : objTypes.keySet()) {
                for (AnObject o2 : objTypes.get(otype2)) {
                    tempGroup.addChild(o2);
                }
            }
            ViewLogger vl = getViewLogger();
            try {
                if (vl.isDataEnabled()) {
                    vl.data("request: " + tempGroup.getName() + "[" + tempGroup.getChildren().size() + "], " + m + ", " + toLogString(ivl));
                }
                // The get-group and recurse flags are passed through to the data request
                // unchanged.
                Array array = (Array) App.getData().getData((AnObject) tempGroup, m, ivl, getQueryProps(context), getGroupData, recurse);
                Array array2 = (Array) skipNonBusinessDays(array);
                String _mname = getPropString("metric-name", context);
                // Renaming sets the new metric on every item and on the array, so later functions
                // see a single consistent metric name.
                if (_mname != null) {
                    Metric newMetric = new Metric(_mname);
                    for (Data d : array2.getItems()) {
                        d.setMetric(newMetric);
                    }
                    array2.setMetric(newMetric);
                }
                Array array3 = filterDataCondition(array2, context);
                Data result = array3;
                if (getPropBoolean("collapsed", context)) {
                    result = DataUtils.collapse(array3);
                }
                // With allow-empty off, empty entries are pruned, but only when the result is
                // still an array, and anything without data fails. With allow-empty on, an empty
                // array fails only when no data-condition was set, so emptiness caused by the data
                // condition is accepted.
                if (!getPropBoolean("allow-empty", context)) {
                    if (result instanceof Array) {
                        ((Array) result).removeEmpties();
                    }
                    if (!result.hasData()) {
                        throw new NoDataException(this, "No group data available - " + g.getName() + ", " + m.getPath() + " for " + ivl.toString(), ivl, m, (AnObject) g);
                    }
                } else if (getPropString("data-condition", context) == null && array3.getItems().size() == 0) {
                    throw new NoDataException(this, "No group data available - " + g.getName() + ", " + m.getPath() + " for " + ivl.toString(), ivl, m, (AnObject) g);
                }
                return result;
            } catch (InterruptedException ie) {
                throw new EvaluationException(this, "Thread interrupted, evaluation cancelled.", ie);
            } catch (Exception e2) {
                logger.warn(e2.getMessage());
                logger.debug("", e2);
                throw new NoDataException(this, "Could not get metric \"" + m.getName() + "\" for group \"" + g.getName() + "\" in Interval " + ivl.toString() + ".\n\n  If you are using Hierarchical Groups, you may need to set the recurse property to 'true'.", ivl, m, (AnObject) g);
            }
        }
    }

    /**
     * Each item is bound as "data" and the script must return a Boolean. Returning false removes
     * the item, a null return keeps it with a warning, and a script exception removes just that
     * item. The loop walks a copy of the item list because removeItem changes the array during
     * iteration. Anything escaping the inner handler ends evaluation as an invalid condition. With
     * no data-condition, the array is returned as is.
     */
    private Array filterDataCondition(Array dataArray, Map context) throws EvaluationException {
        String condition = getPropString("data-condition", context);
        if (condition == null) {
            return dataArray;
        }
        ScriptEngine engine = App.getJSEngine();
        Bindings bindings = engine.createBindings();
        for (Data dataItem : new ArrayList<>(dataArray.getItems())) {
            bindings.put("data", dataItem);
            try {
                try {
                    Boolean result = (Boolean) engine.eval(condition, bindings);
                    if (result == null) {
                        logger.warn("No boolean return value for " + condition);
                    } else if (!result.booleanValue()) {
                        dataArray.removeItem(dataItem);
                    }
                } catch (Exception e) {
                    logger.warn("Exception processing " + condition + " for get-group-data - " + e.getMessage());
                    dataArray.removeItem(dataItem);
                }
            } catch (Exception ee) {
                logger.warn(ee.getMessage());
                logger.debug("", ee);
                throw new EvaluationException(this, "Invalid Condition Specified - " + ee.getMessage());
            }
        }
        return dataArray;
    }

    /**
     * Descendants are gathered with the recurse flag and filtered by the condition against the
     * member type's property keys. Each match is copied and reparented to a new group with id -1
     * that keeps the original name. Any failure, including a script error, becomes an "Invalid
     * Condition" evaluation error.
     */
    private AnGroup qualifySystems(AnGroup group, String condition) throws EvaluationException {
        ObjectType memberType = group.getMemberType();
        AnGroup newGroup = new AnGroupImpl(-1, group.getName(), memberType);
        try {
            boolean recurse = Utils.equals(Boolean.TRUE, getPropertyValue("recurse"));
            ScriptEngine engine = App.getJSEngine();
            Collection<AnObject> filteredObjects = DataUtils.filterSystems(group.getDescendants(group.getMemberType(), recurse, true), condition, App.getData().getPropKeys(memberType), engine);
            for (AnObject object : filteredObjects) {
                AnObject object2 = object.copy();
                object2.setParent((AnObject) newGroup);
                newGroup.addChild(object2);
            }
            return newGroup;
        } catch (Exception ee) {
            logger.warn(ee.getMessage());
            logger.debug("", ee);
            throw new EvaluationException(this, "Invalid Condition Specified - " + ee.getMessage());
        }
    }

    /**
     * Builds the raw-mode group from the objects the context's "user" may see for the type. The
     * names property is a comma-separated list of expressions. Unlike qualifySystems, matches are
     * added without copying, and a missing names value or an empty match fails evaluation.
     */
    private AnGroup buildGroup(ObjectType ot, Map context) throws EvaluationException {
        Collection<AnObject> topLevelObjs = null;
        try {
            topLevelObjs = ZKUtils.getPermittedObjects((String) context.get("user"), ot);
        } catch (Exception e) {
            throw new EvaluationException(this, "Fatal Error - Configuration no longer valid");
        }
        String regexCSV = getPropString(NAMES, context);
        if (regexCSV == null) {
            throw new EvaluationException(this, "Please enter one or more system expressions separated by commas.");
        }
        Collection<AnObject> matchingObjs = DataUtils.filterTopLevelObjs(topLevelObjs, regexCSV);
        if (matchingObjs.isEmpty()) {
            throw new EvaluationException(this, "No Machines matched Expression");
        }
        AnGroup newGroup = new AnGroupImpl(-1, "Dynamic Group", ot);
        for (AnObject matchingObj : matchingObjs) {
            newGroup.addChild(matchingObj);
        }
        return newGroup;
    }

    @Override
    public String getName() {
        return "get-group-data";
    }

    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        Metric metric = (Metric) getPropertyValue("metric");
        if (metric != null && metric.getDataType() != null && !(metric instanceof Unavailable)) {
            Class<? extends Data> metricArrayType = DataUtils.getContainingArrayType(metric.getDataType());
            Boolean collapsed = (Boolean) getPropertyValue("collapsed");
            if (collapsed != null && collapsed.booleanValue()) {
                if (metricArrayType == MultiSeriesArray.class) {
                    metricArrayType = SeriesArray.class;
                } else if (metricArrayType == TableArray.class) {
                    metricArrayType = TableData.class;
                }
            }
            return Collections.singleton(metricArrayType);
        }
        return Arrays.asList(SeriesArray.class, TableArray.class, CategoryArray.class, HtmlArray.class, MultiSeriesArray.class);
    }

    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        super.validateProperties(results, ancestry);
        // In addition to the inherited checks, the group property is checked for use with an
        // object iterator.
        checkForAnObjectIterator(results, "group");
    }

    @Override
    public String toString() {
        // Unset properties appear as placeholders, for example "GetGroupData($metric, $object,
        // $interval)".
        Metric metric = (Metric) getPropertyValue("metric");
        IntervalDefinition interval = (IntervalDefinition) getPropertyValue("interval");
        AnObject group = (AnObject) getPropertyValue("group");
        String m = metric == null ? "$metric" : metric.getPath();
        String i = interval == null ? "$interval" : interval + "";
        String g = group == null ? "$object" : group.getName();
        return "GetGroupData(" + m + ", " + g + ", " + i + ")";
    }

    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);
        // In raw mode the group is not needed at run time, and the names property is required
        // instead unless it is preset.
        if (Utils.equals(getPropertyValue("raw"), Boolean.TRUE)) {
            ret.remove(this.props.get("group"));
            PropertyDef objectNamesProp = this.props.get(NAMES);
            if (objectNamesProp != null && !objectNamesProp.isPreset()) {
                ret.add(objectNamesProp);
            }
        }
        addQueryProps(ret, this);
        return ret;
    }

    @Override
    public Map<String, PropertyDef> getProperties() {
        // A copy is edited so the underlying property map is not changed. The group is hidden
        // until object-type is preset, and raw mode selects whether group or names is shown.
        Map<String, PropertyDef> ret = new HashMap<>(super.getProperties());
        if (!this.props.get("object-type").isPreset()) {
            ret.keySet().removeAll(Arrays.asList("group"));
        }
        if (!Utils.equals(getPropertyValue("raw"), Boolean.TRUE)) {
            ret.remove(NAMES);
        } else {
            ret.remove("group");
        }
        return ret;
    }

    @Override
    public void propertyChanged(PropertyDef pd) {
        super.propertyChanged(pd);
        // Only object-type changes matter here: a preset type is passed on to the names property,
        // otherwise names reverts to UNKNOWN.
        if (pd.getName().equals("object-type")) {
            PropertyDef objectsProp = this.props.get(NAMES);
            if (pd.isPreset()) {
                ObjectType newType = (ObjectType) pd.getPropertyValue();
                objectsProp.setObjectType(newType);
                return;
            }
            objectsProp.setObjectType(ObjectType.UNKNOWN);
        }
    }
}
