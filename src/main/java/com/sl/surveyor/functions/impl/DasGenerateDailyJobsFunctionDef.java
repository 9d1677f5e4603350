/*
 * Defines a function named "GenerateDailyJobs" by default and creates DasGenerateDailyJobsFunction
 * instances bound to it. Its eight transformations each map one input of a data type to an output
 * of that same type. It declares a single integer property keyed by
 * DasGenerateDailyJobsFunction.RUN_ID.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Function to generate and dispatch the daily jobs for a Das run ID.
 */
public class DasGenerateDailyJobsFunctionDef extends SimpleFunctionDef {

    public DasGenerateDailyJobsFunctionDef() {
        // Delegates so that the default name and any custom name register identical
        // transformations and properties.
        this( "GenerateDailyJobs" );
    }

    public DasGenerateDailyJobsFunctionDef(String name) {
        super( name );
        // Each transformation maps a single input class to the same class, so the definition
        // accepts any of these eight types unchanged.
        transformations.add( new FunctionTransformation( new Class[]{ TableData.class }, TableData.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ CategoryData.class }, CategoryData.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ SeriesArray.class }, SeriesArray.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ MultiSeriesArray.class }, MultiSeriesArray.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ Series.class }, Series.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ PropertyData.class }, PropertyData.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ Html.class }, Html.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ Array.class }, Array.class ) );
        // Uses the RUN_ID constant, the same key generateDailyJobs reads from its evaluation
        // context, rather than a repeated literal.
        propDefs.add(new PropertyDef(DasGenerateDailyJobsFunction.RUN_ID, PropertyDef.INTEGER, true, true));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        // Passes this definition so the created function is linked back to it.
        return new DasGenerateDailyJobsFunction( inputs, props, this );
    }
}
