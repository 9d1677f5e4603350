/*
 * Fetches one metric's data for one object over an interval and returns it as the function's
 * result. During property setup the object property is linked to the group property, and a preset
 * object type is pushed into the object and metric properties; a later object-type change clears
 * group and condition. evaluateEx checks the licence, resolves the properties against the context,
 * reparents ungrouped objects onto a group, queries App.getData(), then trims non-business days,
 * renames the result and can swap its metric. Several entry points call refreshTopLevelObjects
 * before they read properties.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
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
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.UnlicensedException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GetDataFunction extends SimpleDataFunction
{
    public GetDataFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef functionDef)
    {
        super(inputs, props, functionDef);
    }

    @Override
    public void initProps()
    {
        super.initProps();

        // A group property, when present, is attached to the object property under the
        // "group-prop" attribute; the object property must exist at that point.
        if (props.get("group") != null)
        {
            PropertyDef sysProp = props.get("object");
            sysProp.setAttribute("group-prop", props.get("group"));
        }

        // With a preset object type, object and metric both receive that same type, so all three
        // properties agree.
        if (props.get("object-type").getMode() == PropertyMode.PRESET)
        {
            props.get("object").setObjectType((ObjectType) getPropertyValue("object-type"));
            props.get("metric").setObjectType((ObjectType) getPropertyValue("object-type"));
        }
    }

    @Override
    public Data evaluateEx(Map context) throws EvaluationException
    {
        // The licence is checked before any property or data access, so an expired licence fails
        // with UnlicensedException and its reason, and nothing is queried.
        if (!Licensing.isValid())
            throw new UnlicensedException("Unable to evaluate function - " + Licensing.getExpiredReason());

        // Runs before the object and group properties are resolved below.
        refreshTopLevelObjects();

        AnObject _object = getPropAnObject("object", context);
        Interval _interval = getPropInterval("interval", "baseDate", context);
        Metric _metric = getPropMetric("metric", context);
        String _mname = getPropString("metric-name", context);
        String _summary = getPropString("summary-type", context);
        AnGroup _group = (AnGroup) context.get("group");
        ViewLogger vl = getViewLogger();

        // Without an explicit summary-type, the summary falls back to the context entry whose key
        // is "summ_type@" followed by the metric property's id. It may still be null after this.
        if (_summary == null)
        {
            PropertyDef metricProp = props.get("metric");
            _summary = (String) context.get("summ_type@" + metricProp.getId());
        }

        // The day limit is enforced before the fetch, using the summary resolved above.
        checkMaxDays(_interval, getPropInteger("maxdays", context), _summary);

        Data result = null;


        // A missing object is not an error: it is logged and null is returned, so callers must
        // accept a null result.
        if (_object == null)
        {
            vl.data("No object was specified");
            return result;
        }
        else
        {
            // An object with no parent, or whose parent is the all-objects group for its type,
            // counts as ungrouped. A preset group takes precedence over the context group, and
            // only a copy is reparented, so the object held by the property or the context is left
            // unchanged.
            if (_object.getParent() == null || _object.getParent().getName().equals(PreviewWindow.getAllObjectsGroup(_object.getType()).getName()))
            {
                AnObject presetGroup = (AnObject) getPropertyValue("group");
                if (presetGroup != null)
                {
                    _object = _object.copy();
                    _object.setParent(presetGroup);
                }
                else if (_group != null)
                {
                    _object = _object.copy();
                    _object.setParent((AnObject) _group);
                }
            }
        }

        try
        {
            // skipNonBusinessDays runs before the emptiness check, so its output is what gets
            // tested. Empty data passes only when allowEmptySeries allows it for this context.
            result = App.getData().getData(_object, _metric, _interval, getQueryProps(context), false, false);
            result = skipNonBusinessDays(result);

            if (!allowEmptySeries(context) && !result.hasData())
                throw new NoDataException(this, "Does not have data.", _interval, _metric, _object);

            // Rename
            result.setName(getSeriesName(result.getName(), result));

            // handle metric-name
            if (_mname != null)
            {
                // A metric-name value replaces the result's metric with a new Metric built from
                // that name.
                Metric m = new Metric(_mname);
                result.setMetric(m);
            }

            return result;
        }
        catch (InterruptedException ie)
        {
            // An interruption is reported apart from other failures and rethrown as
            // EvaluationException, so a cancellation does not surface as missing data.
            vl.data("Request interrupted", this);
            throw new EvaluationException(this, "Thread interrupted, evaluation cancelled.", ie);
        }
        catch (Exception e)
        {
            // Any other failure becomes a NoDataException that names the metric path, the object
            // and the cause's message. It is logged first only when data logging is on.
            if (vl.isDataEnabled())
                vl.error("Error fetching data: " + e.getMessage(), this);
            throw new NoDataException(this, "Could not get " + _metric.getPath() + " for system " + _object.getName() +" - " + e.getMessage(), _interval, _metric, _object);

        }
        finally
        {
            // Runs after a return and after every throw. result is still null if the fetch itself
            // failed, and the first branch reports that case.
            if (vl.isDataEnabled())
            {
                if (result == null)
                    vl.data("data-result is null", this);
                else if (!result.hasData())
                    vl.data("result is empty");
                else
                    vl.data("result-size is " + result.size());
            }
        }
    }

    @Override
    public String getName()
    {
        return "get-data";
    }

    @Override
    public Collection<? extends Class<? extends Data>> getResultType()
    {

        // Before a metric is chosen, or when it is Unavailable, the four candidate types are all
        // offered; otherwise the metric's own data type is the only result.
        Metric metric = (Metric) getPropertyValue("metric");

        // We don't know the type of metric
        if (metric == null || metric instanceof Unavailable)
            return Arrays.asList(Series.class, TableData.class, SeriesArray.class, PropertyData.class);

        return Collections.singleton(metric.getDataType());
    }

    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry)
    {
        // Objects are refreshed before the inherited validation runs, and the iterator checks run
        // after it.
        refreshTopLevelObjects();

        super.validateProperties(results, ancestry);

        // Double-check the iterated object and group values.
        checkForAnObjectIterator(results, "object");
        checkForAnObjectIterator(results, "group");
    }

    @Override
    public String toString()
    {
        Metric metric = (Metric) getPropertyValue("metric");
        IntervalDefinition interval = (IntervalDefinition) getPropertyValue("interval");
        AnObject object = (AnObject) getPropertyValue("object");

        // Unset properties show as placeholders. For example, only a metric with path p gives
        // GetData(p, $object, $interval).
        String m = metric == null ? "$metric" : metric.getPath();
        String i = interval == null ? "$interval" : "" + interval;
        String o = object == null ? "$object" : object.getName();

        return "GetData(" + m + ", " + o + ", " + i + ")";
    }

    /**
     * Group and condition are not prompted for at runtime.
     */
    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context)
    {
        refreshTopLevelObjects();
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);
        ret.remove(props.get("group"));
        ret.remove(props.get("condition"));
        return ret;
    }

    @Override
    public Map<String, PropertyDef> getProperties()
    {
        // Remove the dataTypes property
        Map<String, PropertyDef> ret = new TreeMap<String, PropertyDef>(super.getProperties());
        // Because the TreeMap is a copy, removing dataTypes leaves the inherited map untouched,
        // and the returned properties come out ordered by name.
        ret.remove("dataTypes");

        return ret;
    }

    @Override
    public void propertyChanged(PropertyDef pd)
    {
        super.propertyChanged(pd);

        // A change of object type puts group and condition into no-value mode and sets their type
        // to UNKNOWN, so neither keeps a value chosen under the previous type.
        if (pd.getName().equals("object-type"))
        {
            PropertyDef objProp = props.get("group");
            objProp.moveToNoValueMode(true);
            objProp.setObjectType(ObjectType.UNKNOWN);

            PropertyDef conditionProp = props.get("condition");
            conditionProp.moveToNoValueMode(true);
            conditionProp.setObjectType(ObjectType.UNKNOWN);
        }
    }
}
