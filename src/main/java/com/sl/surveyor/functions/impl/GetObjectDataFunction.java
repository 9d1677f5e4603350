/*
 * Fetches one metric for a set of objects of one object type over an interval, and returns either
 * a single Data or an array with one item per object. The constructor and propertyChanged keep the
 * objects and metric properties in line with the chosen object type. getProperties and
 * getRuntimeRequirements hide those two properties, or ask for them at run time, when that type is
 * not preset. evaluateEx turns a lone $iterator object into real objects, either from the
 * evaluation context or through selectors from buildSelectorFunctions. It then queries the data
 * layer and labels the result with a name, metric, interval and a placeholder object.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.ui.view.ObjectSelector;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.UnlicensedException;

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

import org.jdom.JDOMException;

public class GetObjectDataFunction extends SimpleDataFunction
{
    public static final String OBJECTS = "objects";

    public static final String OBJECT_METRIC = "object-metric";

    public static String DISPLAY_TEMPLATE = "display-template";

    public GetObjectDataFunction(List<Function> inputs, Map<String, PropertyDef> props,
                                 FunctionDef functionDef)
    {
        super(inputs, props, functionDef);

        //if the presets are unavailable then check whether we can use the main ones
        PropertyDef typeProp = props.get("object-type");
        // Only an available, preset object type triggers the cleanup: unknown types are pruned
        // first, and a stored metric is then re-resolved against the metrics of that type.
        if (!(typeProp.getPropertyValue() instanceof Unavailable) &&
            (typeProp.getMode() == PropertyMode.PRESET))
        {
            FunctionUtils.removeUnknownTypes(props, this);

            PropertyDef metricProp = props.get(OBJECT_METRIC);
            if (metricProp != null)
            {
                // An unavailable metric whose path lies under /objects is looked up again by the
                // rest of its path, e.g. a type path '/server' turns '/objects/server/metrics/cpu'
                // into 'cpu'; the stored metric is replaced only when that lookup finds a match.
                if (metricProp.getPropertyValue() instanceof Unavailable)
                {
                    Metric m = (Metric)metricProp.getPropertyValue();
                    if (m.getPath().startsWith("/objects"))
                    {
                        //is it the same level in the tree?
                        ObjectType type = (ObjectType)typeProp.getPropertyValue();
                        // The cut offset adds the OBJECTS length plus one, the type path
                        // length and 9 for "/metrics/", so a stored path shorter than the offset
                        // makes substring throw StringIndexOutOfBoundsException.
                        Metric newMetric = App.getData().getMetrics(type)
                            .getByPath(m.getPath().substring(OBJECTS.length() + 1 + type.getPath().length() + 9));
                        if (newMetric != null)
                        {
                            metricProp.setPropertyValue(newMetric);
                        }
                    }
                }
            }
        }
    }


    @Override
    public String getName()
    {
        return "get-object-data";
    }


    @Override
    public void propertyChanged(PropertyDef pd)
    {
        super.propertyChanged(pd);
        // Objects picked for the old type would not match the new one, so a preset list is
        // emptied; a lone $iterator placeholder is kept because it does not name concrete objects.
        if (pd.getName().equals("object-type"))
        {
            PropertyDef objectsProp = props.get(OBJECTS);
            if (objectsProp.getMode() == PropertyMode.PRESET)
            {
                @SuppressWarnings("unchecked")
                Collection<AnObject> objs = (Collection<AnObject>)objectsProp.getPropertyValue();
                if (!(objs.size() == 1 && objs.iterator().next().isIterator()))
                {
                    objectsProp.setPropertyValue(new ArrayList<AnObject>());
                }
            }

            //this also reset if no type has ever been selected
            PropertyDef metricsProp = props.get(OBJECT_METRIC);
            // A preset metric belongs to the old type's metric tree, so it is moved to USER mode
            // rather than kept.
            if (metricsProp.getMode() == PropertyMode.PRESET)
            {
                metricsProp.moveToMode(PropertyMode.USER);
            }
        }
    }


    @Override
    public Data evaluateEx(Map context)
        throws EvaluationException
    {
        // The licence check comes before any property is read, so an expired licence fails even
        // when the properties are incomplete.
        if (!Licensing.isValid()) throw new UnlicensedException("Unable to evaluate function - " + Licensing.getExpiredReason());

        ObjectType type = (ObjectType)getPropObject("object-type", context);
        Interval interval = getPropInterval("interval", "baseDate", context);
        Metric metric = getPropMetric(OBJECT_METRIC, context);
        // An unavailable metric is rejected here so the error can report its path, instead of
        // failing later inside the data layer.
        if (metric instanceof Unavailable)
        {
            throw new EvaluationException(this, "The metric '" + metric.getPath() + "' is unavailable");
        }
        String mname = getPropString("metric-name", context);

        @SuppressWarnings("unchecked")
        PropertyDef objectsProps = getProperty(OBJECTS);
        Collection<AnObject> objects = new ArrayList<AnObject>();
        // Preset objects are used exactly as stored; otherwise they are resolved at run time
        // against the type and context.
        if (objectsProps.isPreset())
        {
            objects = (Collection<AnObject>)objectsProps.getPropertyValue();
        }
        else
            objects = getPropAnObjects(OBJECTS, type, context);
        // Exactly one object flagged as an iterator is a placeholder; any other collection is
        // mapped up to the requested type before querying.
        boolean isIterator = (objects.size() == 1 && objects.iterator().next().isIterator());
        if (!isIterator)
        {
            //verify that the objects are of the right type
            objects = getObjectsOfType(type, objects);
        }

        if (isIterator)
        {
            // If nothing is bound under the type's name in the context, the placeholder becomes
            // every object the selectors match, and isIterator is cleared so those objects are
            // combined into an array below.
            if (!context.containsKey(type.getName()))
            {
                Collection<SelectorFunction> selFuncs = buildSelectorFunctions(type, getInputs(), context);
                ObjectSelector selector = new ObjectSelector(Collections.EMPTY_SET,
                                                             type, selFuncs, false,
                                                             null, null, null, null);
                // A selector that still needs a value cannot pick objects without an $iterator
                // binding, so evaluation stops here.
                if (selector.isSelectorRequired())
                    throw new EvaluationException(this, "No $iterator objects provided to get-object-data");

                try
                {
                    selector.init();
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (InstantiationException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                Object o = selector.getSelectedObjects();
                objects = (Collection<AnObject>)o;
                if (objects.size() == 0)
                    throw new EvaluationException(this, "No matching objects.");
                isIterator = false;
            }
            else
                objects = Collections.singleton((AnObject)context.get(type.getName()));
        }

        String summary = null;

        Integer maxdays = getPropInteger("maxdays", context);
        checkMaxDays(interval, maxdays, summary);

        try
        {
            Data result = null;

            DataLayer dl = App.getData();

            // Top-level types are queried one object at a time; deeper types go through a single
            // getObjectData call.
            if (type.getDepth() == 1)
            {
                //easy case, top level objects
                if (isIterator)
                {
                    result = dl.getData(objects.iterator().next(), interval, metric, getQueryProps(context));
                }
                else
                {
                    //combine into an array
                    Array arr = DataUtils.getContainingArray(metric);
                    for (AnObject o : objects)
                    {
                        // Each object is fetched again from the data layer by its top-level type
                        // and name; objects not found there are left out, while a found object
                        // without data still adds its null item.
                        AnObject tlo = dl.getObject(o.getTopLevel().getType(), o.getName());
                        if (tlo != null)
                        {
                            Data d = dl.getData(tlo, interval, metric, getQueryProps(context));
                            if (d != null)
                            {
                                d.setName(tlo.getName());
                            }
                            arr.addItem(d);
                        }
                    }
                    result = arr;
                }
            }
            else
            {
                result = dl.getObjectData(objects, type, metric, interval, getQueryProps(context));
                if (isIterator)
                {
                    // For the iterator case the array holds the single requested object, so its
                    // first item is returned directly.
                    result = (Data)((Array)result).getItems().get(0);
                }
            }

            result = skipNonBusinessDays(result);

            // The emptiness check runs after skipNonBusinessDays, so it tests the series as it
            // will be returned.
            if (!allowEmptySeries(context) && !result.hasData())
            {
                throw new NoDataException(this, "Does not have data.", interval, metric, objects);
            }

            result.setName(getSeriesName(result.getName(), result));

            result.setMetric(metric);
            // A metric-name value replaces only the metric label on the result; the data was
            // fetched with the configured metric.
            if (mname != null)
            {
                Metric m = new Metric(mname);
                result.setMetric(m);
            }
            result.setInterval(interval);
            // The result covers several objects (or one chosen by the context), so it carries a
            // placeholder object rather than any one of them.
            result.setObject(new AnObject("unknown"));

            return result;
        }
        catch (InterruptedException ie)
        {
            throw new EvaluationException(this, "Thread interrupted, evaluation cancelled.", ie);
        }
        catch (Exception e)
        {
            throw new NoDataException(this, "Could not get " + metric.getName() + " for " + objects + " - " +
                                            e.getMessage(), interval, metric, objects);
        }
    }


    /**
     * If the first object already has the required type, the collection is returned unchanged;
     * only that first object is checked. Otherwise each object is replaced by its nearest ancestor
     * of that type. For example, two children of one parent P of the required type both map to P,
     * and the set keeps it once.
     */
    private Collection<AnObject> getObjectsOfType(ObjectType required, Collection<AnObject> objs)
    {
        if (!objs.isEmpty() && objs.iterator().next().getType().equals(required))
            return objs;
        //work out what the type needs to be and then prune duplicates

        Collection<AnObject> ret = new HashSet<AnObject>();
        Iterator iterator = objs.iterator();
        while (iterator.hasNext())
        {
            AnObject o = (AnObject)iterator.next();
            // An object with no ancestor of the required type reaches null and is dropped.
            while (o != null)
            {
                if (o.getType().equals(required))
                {
                    ret.add(o);
                    break;
                }
                o = o.getParent();
            }
        }
        return ret;
    }


    @Override
    public Collection<? extends Class<? extends Data>> getResultType()
    {
        Metric metric = (Metric)getPropertyValue(GetObjectDataFunction.OBJECT_METRIC);
        if (metric != null && !(metric instanceof Unavailable))
        {
            return Collections.singleton(metric.getDataType());
        }
        else
        {
            return Arrays.asList(SeriesArray.class, TableArray.class,
                                 MultiSeriesArray.class, PropertyData.class);
        }
    }


    /**
     * Returns the selector inputs plus a match-all selector for each type from objType up to, but
     * not including, the root that no input selects. For example, with the chain root > site >
     * host and one input selector named host, a '*' selector is added for site only.
     */
    public Collection<SelectorFunction> buildSelectorFunctions(ObjectType objType,
                                                               List<Function> inputs, Map<String, ?> evalContext)
    {
        Collection<String> typeSelectors = new HashSet<String>();
        ObjectType ot = objType;
        while (!ot.isRoot())
        {
            typeSelectors.add(ot.getName());
            ot = ot.getParent();
        }

        List<SelectorFunction> selFuncs = new ArrayList<SelectorFunction>();
        for (Function f : inputs)
        {
            if (f instanceof SelectorFunction)
            {
                SelectorFunction selFunc = (SelectorFunction)f;
                String typePart = (String)f.getPropertyValue("name");
                selFuncs.add(selFunc);

                // An input that matches $iterator is swapped for an exact match on the name of the
                // object bound under the selector's name, when the context holds one.
                if (evalContext != null &&
                    selFunc.getType() == SelectorFunction.SelectorType.MATCH &&
                    "$iterator".equals(selFunc.getValue()))
                {
                    AnObject iteratorObj = (AnObject)evalContext.get(typePart);
                    if (iteratorObj != null)
                    {
                        selFuncs.remove(selFunc);
                        selFuncs.add(new SelectorFunction(typePart, SelectorFunction.SelectorType.MATCH, iteratorObj.getName()));
                    }
                }

                typeSelectors.remove(typePart);
            }
        }

        for (String n : typeSelectors)
        {
            try
            {
                // If building the selector fails, the exception is ignored and that type gets no
                // selector.
                selFuncs.add((SelectorFunction)FunctionUtils.getOuterFunction("<selector name='" + n + "' match='*' />"));
            }
            catch (JDOMException jde)
            {
                //should not happen
            }
        }

        return selFuncs;
    }


    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results,
                                      Deque<Function> ancestry)
    {
        super.validateProperties(results, ancestry);

        @SuppressWarnings("unchecked")
        Collection<AnObject> objs = (Collection<AnObject>)getPropertyValue(OBJECTS);

        if (objs != null)
        {
            // An empty object list is reported as an error; a null value skips all object checks.
            if (objs.isEmpty())
            {
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR,
                                "objects should contain at least one object", this));
            }
            else if (objs.size() == 1 && objs.iterator().next().isIterator())
            {
                // A lone $iterator placeholder is only valid when some LoopFunction appears
                // anywhere in the ancestry, not only as the direct parent.
                boolean parentIsLoop = false;
                for (Function f : ancestry)
                {
                    if (f instanceof LoopFunction)
                    {
                        parentIsLoop = true;
                        break;
                    }
                }
                if (!parentIsLoop)
                {
                    getOrCreateMessages(results).add(
                        new ValidationMessage(EventMessage.Type.ERROR,
                                              "'objects' can only be set to $iterator within a loop",
                                              this,
                                              props.get(OBJECTS)));
                }
                return;
            }
        }
    }


    @Override
    public Map<String, PropertyDef> getProperties()
    {
        // Without a preset object type there is no type to offer metrics or objects for, so both
        // are removed from a copy of the map, leaving the map from super untouched.
        Map<String, PropertyDef> ret = super.getProperties();

        if (props.get("object-type").getMode() != PropertyMode.PRESET)
        {
            ret = new HashMap<String, PropertyDef>(ret);
            ret.remove(OBJECT_METRIC);
            ret.remove(OBJECTS);
        }
        return ret;
    }


    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context)
    {
        // The mirror of getProperties: when object-type is not preset, the metric and objects must
        // be supplied at run time.
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);

        PropertyDef typeProp = props.get("object-type");
        if (typeProp.getMode() != PropertyMode.PRESET)
        {
            ret.add(props.get(OBJECT_METRIC));
            ret.add(props.get(OBJECTS));
        }
        return ret;
    }


    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results,
                                  Deque<Function> ancestry)
    {
        // Any input that is neither a property nor a selector function yields one warning;
        // super.validateInputs is not called here.
        boolean allValidInputs = true;
        for (Function input : this.getInputs())
        {
            if (!(input instanceof PropertyFunction) && !(input instanceof SelectorFunction))
            {
                allValidInputs = false;
                break;
            }
        }
        if (!allValidInputs)
        {
            String message = "The only inputs supported are property and selector functions";
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, message, this));
        }
    }
}
