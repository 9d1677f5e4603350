/*
 * Declares the file system health and risk function: the input types it accepts, the properties it
 * reads, and how to create a DasFileSystemHealthAndRiskFunction bound to this definition. Each of
 * the eight transformations maps an input type to the same type, so the output type always follows
 * the input type. The allowed values of the function_result property come from the function class
 * itself.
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
 * Definition of the file system health and risk function.
 */
public class DasFileSystemHealthAndRiskFunctionDef extends SimpleFunctionDef {

    /**
     * Registers the definition under the name "FileSystemHealthAndRisk" when no name is given.
     */
    public DasFileSystemHealthAndRiskFunctionDef() {
        this("FileSystemHealthAndRisk");
    }
    
    public DasFileSystemHealthAndRiskFunctionDef(String fname) {
        super(fname);

        // Covers tables, category data, series and their arrays, property data, Html and plain
        // arrays. An input of any other type has no declared transformation.
        transformations.add(new FunctionTransformation(new Class[] { TableData.class }, TableData.class));
        transformations.add(new FunctionTransformation(new Class[] { CategoryData.class }, CategoryData.class));
        transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, SeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, MultiSeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[] { Series.class }, Series.class));
        transformations.add(new FunctionTransformation(new Class[] { PropertyData.class }, PropertyData.class));
        transformations.add(new FunctionTransformation(new Class[] { Html.class }, Html.class));
        transformations.add(new FunctionTransformation(new Class[] { Array.class }, Array.class));

        // A selection property whose options are taken from
        // DasFileSystemHealthAndRiskFunction.TYPES_ALL, so the definition and the function share
        // one list of allowed results.
        PropertyDef pd = new PropertyDef("function_result",
                PropertyDef.SELECT,
                false,
                true);
        pd.setOptions(DasFileSystemHealthAndRiskFunction.TYPES_ALL);
        propDefs.add(pd);
        // Unlike the other definitions in this package, none of these properties is given a
        // default value.
        propDefs.add(new PropertyDef("service",
                PropertyDef.STRING,
                false,
                false));
        // Declared as a string rather than a number, and with the same two flags as growth, which
        // differ from those of service, run_id and work_id.
        propDefs.add(new PropertyDef("efficiency_threshold",
                PropertyDef.STRING,
                true,
                true));
        propDefs.add(new PropertyDef("growth",
                PropertyDef.DOUBLE,
                true,
                true));
        // run_id and work_id are both declared as integers with the same flags as service.
        propDefs.add(new PropertyDef("run_id",
                PropertyDef.INTEGER,
                false,
                false));
        propDefs.add(new PropertyDef("work_id",
                PropertyDef.INTEGER,
                false,
                false));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        // Each call creates a new function instance for the given inputs and property values.
        return new DasFileSystemHealthAndRiskFunction(inputs, props, this);
    }

}
