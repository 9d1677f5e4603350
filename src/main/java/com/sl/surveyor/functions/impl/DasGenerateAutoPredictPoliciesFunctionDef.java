/*
 * Defines a function named "GenerateAutoPredictPolicies" by default, or any name a caller
 * supplies, and creates DasGenerateAutoPredictPoliciesFunction instances bound to it. Each of its
 * eight transformations maps one input of a data type to an output of that same type. The
 * definition also declares an integer run_id property.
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
 * Function to dispatch an AutoPredict job for a Das run ID.
 */
public class DasGenerateAutoPredictPoliciesFunctionDef extends SimpleFunctionDef {

    public DasGenerateAutoPredictPoliciesFunctionDef() {
        // The no-argument constructor only supplies the default name, so both constructors end up
        // registering the same transformations and property.
        this( "GenerateAutoPredictPolicies" );
    }

    public DasGenerateAutoPredictPoliciesFunctionDef(String name) {
        super( name );
        // Each FunctionTransformation pairs a one-element array of input classes with an output
        // class of the same type, so the transformations differ only in which data type is passed
        // through.
        transformations.add( new FunctionTransformation( new Class[]{ TableData.class }, TableData.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ CategoryData.class }, CategoryData.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ SeriesArray.class }, SeriesArray.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ MultiSeriesArray.class }, MultiSeriesArray.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ Series.class }, Series.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ PropertyData.class }, PropertyData.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ Html.class }, Html.class ) );
        transformations.add( new FunctionTransformation( new Class[]{ Array.class }, Array.class ) );
        // The property key is the literal "run_id". It is not taken from a shared constant.
        propDefs.add(new PropertyDef("run_id", PropertyDef.INTEGER, true, true));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        // Passes this definition into the new instance so the instance is tied to the definition
        // that created it.
        return new DasGenerateAutoPredictPoliciesFunction( inputs, props, this );
    }
}
