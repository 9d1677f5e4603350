/*
 * Declares the TopBottomFilter function: the constructor lists which input types map to which
 * output types and declares the user-settable properties with their options and defaults.
 * createInstance then builds the runtime TopBottomFilterFunction bound to those property values
 * and to this definition, so the property names declared here are the keys that function reads.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.BooleanPropertyDef;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TopBottomFilterFunctionDef extends SimpleFunctionDef {

    public TopBottomFilterFunctionDef() {
    	this("TopBottomFilter");
    }
    
    public TopBottomFilterFunctionDef(String name) {
    	super(name);
        // Five input-to-output pairings are accepted; a MultiSeriesArray input can only yield a
        // MultiSeriesArray.
        transformations.add(new FunctionTransformation(new Class[]{Series.class}, Series.class));
        transformations.add(new FunctionTransformation(new Class[]{Series.class}, SeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, SeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, Series.class));
        transformations.add(new FunctionTransformation(new Class[]{MultiSeriesArray.class}, MultiSeriesArray.class));

        // Defaults to series; the options sit in a sorted TreeSet, so they are offered as days,
        // points, series.
        PropertyDef typeProp = new PropertyDef("type", PropertyDef.SELECT, false, false, "series");

        typeProp.setOptions(new TreeSet<>(Arrays.asList("series", "points", "days")));
        propDefs.add(typeProp);


        PropertyDef normalizeProp = new PropertyDef("location", PropertyDef.SELECT, true, false, "top");
        // Options are taken from TopBottomFilterFunction.LOCATION_ALL, and the default is top.
        normalizeProp.setOptions(new TreeSet<>(Arrays.asList(TopBottomFilterFunction.LOCATION_ALL)));
        propDefs.add(normalizeProp);

        // count defaults to 10, and toseries below defaults to false.
        propDefs.add(new PropertyDef("count", PropertyDef.INTEGER, true, false, 10));

        PropertyDef pd = new PropertyDef("category", PropertyDef.SELECT, false, false);
        pd.setOptions(new TreeSet<>(Arrays.asList(new String[]{"Average", "Minimum", "Maximum", "Sum"})));
        propDefs.add(pd);

        propDefs.add(new BooleanPropertyDef("toseries", true, false, Boolean.FALSE));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        return new TopBottomFilterFunction(inputs, props, this);
    }

}
