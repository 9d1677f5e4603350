/*
 * Runs a SQL query across a set of datasources through the data layer and returns the Data it
 * produces, with its interval set and an object attached built from the group and object
 * properties. evaluateEx builds the query variables from the context, the query properties of the
 * inputs and the group, interval and object properties. propertyChanged and getProperties keep the
 * object property's type in line with object-type. validateProperties reports datasources that are
 * missing or not online and an empty query.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class GetSqlDataFunction extends SimpleFunction
{
    private static final Logger logger = Logger.getLogger(GetSqlDataFunction.class);

    public static final String SQL = "sql";

    public static final String GROUP = "group";

    public static final String INTERVAL = "interval";

    public static final String OBJECT = "object";

    public static final String DATASOURCES = "datasources";

    public GetSqlDataFunction(List<Function> inputs, Map<String, PropertyDef> props,
                              FunctionDef def)
    {
        super(inputs, props, def);
    }


    @Override
    public String getName()
    {
        return "get-sql-data";
    }


    @Override
    public Data evaluateEx(Map context)
        throws EvaluationException
    {
        Data ret = null;

        String sql = (String)getPropertyValue(SQL);
        @SuppressWarnings("unchecked")
        Set<Datasource> dss = (Set<Datasource>)getPropObject(DATASOURCES, context);
        if (!dss.isEmpty())
        {
            int webDSCount = 0;
            // The function is refused only when every datasource is a Web API one; for example two
            // Web API sources out of two fail, one out of two proceeds.
            for (Datasource ds : dss)
            {
                if (ds.getModule().isWebAPI())
                {
                    ++webDSCount;
                }
            }
            if (webDSCount > 0 && webDSCount == dss.size())
            {
                throw new EvaluationException(this, "The get-sql-data function is not supported for Web API datasources.");
            }
        }

        // The variables start as a copy of the context; summary is forced to "false", and query
        // properties, then the group, interval and object properties, are written over earlier
        // entries with the same names.
        Map<String, Object> vars = new HashMap<String, Object>(context);
        vars.put("summary", "false");
        vars.putAll(getQueryProps(context));
        addIfNeeded(GROUP, vars);
        addIfNeeded(INTERVAL, vars);
        addIfNeeded(OBJECT, vars);
        Interval ivl = getPropInterval(INTERVAL, "baseDate", context);
        AnObject group = (AnObject)getPropAnGroup(GROUP, context);
        AnObject sys = getPropAnObject(OBJECT, context);
        // The selected object's name and aliases attribute are passed to the query as the
        // variables name and aliases.
        if (sys != null)
        {
            vars.put("name", sys.getName());
            vars.put("aliases", sys.getAttribute("aliases"));
        }

        try
        {
            // An empty datasource set is only rejected here; this EvaluationException is not
            // caught by the handler below.
            if (dss.isEmpty())
            {
                throw new EvaluationException(this, "No matching datasources found.");
            }
            ret = App.getData().getSqlData(sql, ivl, vars, dss);
            if (ret != null)
            {
                ret.setInterval(ivl);
                if (sys != null)
                {
                    // An object with a group gets the group as its parent; setParent is called on
                    // the value from copy() rather than on the object from the property. An object
                    // without a group leaves the result's object unset.
                    if (group != null)
                    {
                        sys = sys.copy();
                        sys.setParent(group);
                        ret.setObject(sys);
                    }
                }
                else if (group != null)
                {
                    ret.setObject(group);
                }
            }
            return ret;
        }
        catch (InterruptedException e)
        {
            throw new EvaluationException(this, e.getMessage(), e);
        }
    }


    private Map<String, Object> getQueryProps(Map evalContext)
    {
        Map<String, Object> ret = new HashMap<String, Object>();

        // Each query property visible at run time is read from the context by its id; a missing or
        // blank value falls back to the property's own value, and a property still without a value
        // is logged and left out.
        for (Map.Entry<String, PropertyDef> entry : SimpleDataFunction.getQueryPropsFromInputs(this).entrySet())
        {
            PropertyDef pd = entry.getValue();
            String value = null;
            if ((Boolean)pd.getAttribute("visible"))
            {
                value = (String)evalContext.get(pd.getId());
            }
            if (value == null || value.trim().length() == 0)
            {
                value = (String)pd.getPropertyValue();
            }
            if (value == null)
            {
                logger.warn("WARNING --- property " + pd.getName() + " is not defined.");
                continue;
            }
            ret.put(pd.getName(), value);
        }

        return ret;
    }


    private void addIfNeeded(String propName, Map<String, Object> map)
        throws EvaluationException
    {
        PropertyDef prop = getProperty(propName);
        // Unset properties add nothing; otherwise the value is resolved against the variables
        // built so far and stored under the property name.
        if (prop.getMode() != PropertyMode.UNSET)
        {
            Object o = getPropObject(propName, map);
            map.put(propName, o);
            if (propName.equals(OBJECT) && o instanceof AnObject)
            {
                ObjectType type = ((AnObject)o).getType();
                if (type != null)
                {
                    //for backwards compatibility, this maps to the selected system
                    map.put(type.getName(), o);
                }
            }
        }
    }


    /**
     * The context argument is not used: super is given an empty map, and the query properties of
     * the inputs are then added.
     */
    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context)
    {
        Set<PropertyDef> ret = super.getRuntimeRequirements(new HashMap<String, Object>());

        SimpleDataFunction.addQueryProps(ret, this);

        return ret;
    }


    @Override
    public void propertyChanged(PropertyDef pd)
    {
        super.propertyChanged(pd);

        //get the object property
        PropertyDef objectProp = getProperty(OBJECT);
        if (pd.getName().equals("object-type"))
        {
            //this reset if no type has ever been selected
            ObjectType newType = null;
            // A preset type equal to the object property's current type changes nothing. A new
            // type clears the object property unless it is preset to the iterator placeholder,
            // because an object of the old type would no longer match.
            if (pd.isPreset())
            {
                newType = (ObjectType)pd.getPropertyValue();
                if (newType == objectProp.getObjectType())
                {
                    //no change
                    return;
                }
                objectProp.setObjectType(newType);
                if (objectProp.isPreset())
                {
                    Object obj = objectProp.getPropertyValue();
                    //the iterator stays
                    if (obj instanceof AnObject && ((AnObject)obj).isIterator())
                    {
                        //dont stomp on this
                    }
                    else
                    {
                        objectProp.moveToNoValueMode(true);
                    }
                }
                else
                    objectProp.moveToNoValueMode(true);
            }
            else
            {
                //reset once this property is unset too, because the prop def is no longer using it
                objectProp.moveToNoValueMode(true);
                // With object-type no longer preset, the object property is cleared and its type
                // reset to UNKNOWN.
                objectProp.setObjectType(ObjectType.UNKNOWN);
            }
        }
    }


    @Override
    public Map<String, PropertyDef> getProperties()
    {
        Map<String, PropertyDef> props = super.getProperties();
        PropertyDef typeProp = props.get("object-type");
        // Each dependent property of a preset object-type is given that type every time the
        // properties are read, so object pickers use the current type.
        if (typeProp != null && typeProp.getMode() == PropertyMode.PRESET)
        {
            ObjectType ot = (ObjectType)typeProp.getPropertyValue();
            for (String depPropName : typeProp.getDependents())
            {
                PropertyDef depProp = props.get(depPropName);

                depProp.setObjectType(ot);
            }
        }
        return props;
    }


    @Override
    protected void validateProperties(Map<Function, Collection<ValidationMessage>> results,
                                      Deque<Function> ancestry)
    {
        super.validateProperties(results, ancestry);

        int valid = 0;
        boolean warned = false;
        Set<Datasource> dss = (Set<Datasource>)getPropertyValue(DATASOURCES);
        // A null datasource counts as an error and a datasource that is neither connected nor
        // refreshing as a warning; only the rest count as valid.
        for (Datasource ds : dss)
        {
            if (ds == null)
            {
                getOrCreateMessages(results).add(
                    new ValidationMessage(EventMessage.Type.ERROR, "Datasource is not online", this,
                                          getProperty(DATASOURCES)));
                warned = true;
            }
            else if (ds.getStatus() != Datasource.Status.connected && ds.getStatus() != Datasource.Status.refreshing)
            {
                getOrCreateMessages(results).add(
                    new ValidationMessage(EventMessage.Type.WARN, "The datasource " + ds.getName() + " is not online", this,
                                          getProperty(DATASOURCES)));
                warned = true;
            }
            else
            {
                ++valid;
            }
        }

        // The general error is added only when nothing else was reported, which here means an
        // empty datasource set: no warnings and zero valid.
        if (!warned && valid == 0)
        {
            getOrCreateMessages(results).add(
                new ValidationMessage(EventMessage.Type.ERROR, "No valid datasources specified", this,
                                      getProperty(DATASOURCES)));
        }

        String sql = (String)getPropertyValue(SQL);
        // A null, empty or whitespace-only query is reported as an error on the sql property.
        if (sql == null || sql.trim().isEmpty())
        {
            getOrCreateMessages(results).add(
                new ValidationMessage(EventMessage.Type.ERROR, "No SQL query specified", this,
                                      getProperty(SQL)));
        }
    }
}
