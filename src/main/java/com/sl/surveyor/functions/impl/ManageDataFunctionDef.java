/*
 * Describes the manage-data function: its Html-producing transformations, its eleven property
 * definitions with their defaults and option lists, and the dependency links among them. It also
 * creates ManageDataFunction instances that read these definitions. The dependency links are what
 * ManageDataFunction.getProperties follows when it pushes a preset object-type to the properties
 * that depend on it.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Enables management operations for a logical collection of data (i.e. "rename" objects/metrics, "clean" the database,
 * delete data, etc.).
 */
public class ManageDataFunctionDef extends SimpleFunctionDef
{
    public ManageDataFunctionDef()
    {
        // Uses "ManageDataFunction" as the definition name when none is given.
        this("ManageDataFunction");
    }

    public ManageDataFunctionDef(String name)
    {
        super(name);
        // Declares Series and SeriesArray input signatures, each producing Html.
        transformations.add(new FunctionTransformation(new Class[]
            {
                Series.class
            }, Html.class));
        transformations.add(new FunctionTransformation(new Class[]
            {
                SeriesArray.class
            }, Html.class));

        // The defaults set up delete-data with before-N-days and 90 days. Left unchanged, the
        // function deletes records older than midnight 90 days before the run date.
        PropertyDef actionProp = new PropertyDef(ManageDataFunction.ACTION, PropertyDef.SELECT, false, true,
            ManageDataFunction.ACTION_DELETE_DATA, 1);
        // TreeSet sorts the action names alphabetically for the option list.
        actionProp.setOptions(new TreeSet(Arrays.asList(ManageDataFunction.ALL_ACTIONS)));
        propDefs.add(actionProp);
        PropertyDef rtProp = new PropertyDef(ManageDataFunction.RANGE_TYPE, PropertyDef.SELECT, false, true,
            ManageDataFunction.RANGE_TYPE_EARLIER_DAYS, 2);
        rtProp.setOptions(new TreeSet(Arrays.asList(ManageDataFunction.ALL_RANGE_TYPES)));
        propDefs.add(rtProp);
        propDefs.add(new PropertyDef(ManageDataFunction.RANGE_DAY_COUNT, PropertyDef.INTEGER, false, true, Integer.valueOf(90), 3));
        propDefs.add(new PropertyDef("interval", PropertyDef.TIME_INTERVAL, false, true, null, 4));
        propDefs.add(new PropertyDef("object-type", PropertyDef.TOP_LEVEL_TYPE, false, true, null, 2));
        propDefs.add(new PropertyDef(ManageDataFunction.OBJECT, PropertyDef.ANOBJECT, false, true, null, 3));
        propDefs.add(new PropertyDef("metric", PropertyDef.METRIC, false, false, null, 4));
        propDefs.add(new PropertyDef(ManageDataFunction.NEW_NAME, PropertyDef.STRING, false, true, null, 5));
        propDefs.add(new PropertyDef(StoreDataFunction.TABLE_NAME, PropertyDef.STRING, false, false, null, 6));
        propDefs.add(new PropertyDef(StoreDataFunction.TIME_COLUMN, PropertyDef.STRING, false, false, null, 7));
        propDefs.add(new PropertyDef(StoreDataFunction.DATASOURCE_NAME, PropertyDef.STRING, false, false, null, 8));

        // Links action to every other property, since the action decides which of them
        // ManageDataFunction.getProperties keeps.
        getProperty(ManageDataFunction.ACTION).setDependents(Arrays.asList("object-type",
            "metric", ManageDataFunction.OBJECT, "interval",
            ManageDataFunction.RANGE_TYPE, ManageDataFunction.RANGE_DAY_COUNT, ManageDataFunction.NEW_NAME,
            StoreDataFunction.TABLE_NAME, StoreDataFunction.DATASOURCE_NAME, StoreDataFunction.TIME_COLUMN));
        // object-type's dependents are the entries that receive its preset type through
        // setObjectType in ManageDataFunction.getProperties.
        getProperty("object-type").setDependents(Arrays.asList(ManageDataFunction.OBJECT,
            "metric", ManageDataFunction.NEW_NAME));
        getProperty(ManageDataFunction.RANGE_TYPE).setDependents(Arrays.asList("interval",
            ManageDataFunction.RANGE_DAY_COUNT));
        getProperty(StoreDataFunction.TABLE_NAME).setDependents(Arrays.asList(StoreDataFunction.TIME_COLUMN,
            StoreDataFunction.DATASOURCE_NAME));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        // Each instance shares this definition and gets the given inputs and property map.
        return new ManageDataFunction(inputs, props, this);
    }

}
