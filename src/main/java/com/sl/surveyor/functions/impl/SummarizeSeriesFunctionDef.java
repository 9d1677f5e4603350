/*
 * Defines the summarize-series function: it registers the accepted input-to-result type
 * transformations and the selectable properties, namely the summary type (default TOTAL),
 * group-by, level (default 0) and object type, and its factory builds a SummarizeSeriesFunction
 * bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.util.Utils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Multiple series are combined into one series
 *
 */
public class SummarizeSeriesFunctionDef extends SimpleFunctionDef {

    public SummarizeSeriesFunctionDef() {
        this("SummarizeSeries");
    }

    public SummarizeSeriesFunctionDef(String name) {
        super(name);
        
        this.name = name;
        
        transformations.add(new FunctionTransformation(new Class[] { Series.class, Series.class }, SeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class, SeriesArray.class }, SeriesArray.class));
    
        PropertyDef typePropDef = new PropertyDef(SummarizeSeriesFunction.TYPE_PROP, PropertyDef.SELECT, false, false, SummarizeSeriesFunction.Type.TOTAL.name());
        // The options are the names of every Type constant, so a constant added to the enum
        // becomes selectable here.
        typePropDef.setOptions(Utils.enumToNames(EnumSet.allOf(SummarizeSeriesFunction.Type.class)));
        propDefs.add(typePropDef);
        propDefs.add(new PropertyDef(SummarizeSeriesFunction.GROUP_BY, PropertyDef.SELECT, false, false));
        // A level of 0 with group-by "group" makes the function return a single Series rather than
        // a SeriesArray.
        propDefs.add(new PropertyDef(SummarizeSeriesFunction.LEVEL, PropertyDef.INTEGER, false, false, Integer.valueOf(0)));
        
        PropertyDef objTypePD = new PropertyDef("object-type", PropertyDef.TOP_LEVEL_TYPE, false, false);
        propDefs.add(objTypePD);
        // Group-by is registered as a dependent of object-type.
        objTypePD.setDependents(Arrays.asList(SummarizeSeriesFunction.GROUP_BY));
    }
 
    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        return new SummarizeSeriesFunction(inputs, props, this);
    }
}
