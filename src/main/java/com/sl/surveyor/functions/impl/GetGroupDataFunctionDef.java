/*
 * Declares the GetGroupData function: the result types it can produce without inputs, its property
 * definitions with their defaults and dependents, and creation of GetGroupDataFunction instances
 * bound to this definition. Property names are shared with GetGroupDataFunction through its
 * constants, so both sides must change together.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.ui.UIUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GetGroupDataFunctionDef extends SimpleDataFunctionDef {
    public GetGroupDataFunctionDef() {
        this("GetGroupData");
    }

    public GetGroupDataFunctionDef(String name) {
        super(name);
        // Each transformation takes an empty input list, so the function produces these result
        // types from its properties alone.
        this.transformations.add(new FunctionTransformation(new Class[0], TableData.class));
        this.transformations.add(new FunctionTransformation(new Class[0], Series.class));
        this.transformations.add(new FunctionTransformation(new Class[0], SeriesArray.class));
        this.transformations.add(new FunctionTransformation(new Class[0], MultiSeriesArray.class));
        this.transformations.add(new FunctionTransformation(new Class[0], TableArray.class));
        this.transformations.add(new FunctionTransformation(new Class[0], PropertyArray.class));
        this.propDefs.add(new PropertyDef("group", PropertyDef.GROUP, true, true));
        this.propDefs.add(new PropertyDef("metric", PropertyDef.METRIC, true, true));
        this.propDefs.add(new PropertyDef("get-group", PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
        this.propDefs.add(new PropertyDef("condition", PropertyDef.STRING, true, false));
        PropertyDef rawProperty = new PropertyDef("raw", PropertyDef.BOOLEAN, false, false, Boolean.FALSE);
        // Changing raw affects group and names, matching how GetGroupDataFunction swaps between
        // those two properties.
        rawProperty.setDependents(Arrays.asList("group", GetGroupDataFunction.NAMES));
        this.propDefs.add(rawProperty);
        // Object-type and metric-support are fetched with getProperty rather than added, so they
        // must already be defined by the superclass constructor when these lines run.
        getProperty("object-type").setDependents(Arrays.asList("group", "metric", GetGroupDataFunction.NAMES));
        this.propDefs.add(new PropertyDef("collapsed", PropertyDef.BOOLEAN, true, false, Boolean.FALSE));
        this.propDefs.add(new PropertyDef(GetGroupDataFunction.NAMES, PropertyDef.STRING, true, true));
        this.propDefs.add(new PropertyDef("data-condition", PropertyDef.STRING, true, false));
        // Recurse, show-mixed-groups and fetch-across-types all default to TRUE. So unless
        // changed, subgroups are descended and members of every object type are fetched.
        this.propDefs.add(new PropertyDef("recurse", PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
        getProperty("metric-support").setOptions(UIUtils.METRIC_ALL);
        this.propDefs.add(new PropertyDef(GetGroupDataFunction.SHOW_MIXED_GROUPS, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
        this.propDefs.add(new PropertyDef(GetGroupDataFunction.FETCH_ACROSS_TYPES, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        // Each instance receives this definition along with its inputs and property map.
        return new GetGroupDataFunction(inputs, props, this);
    }
}
