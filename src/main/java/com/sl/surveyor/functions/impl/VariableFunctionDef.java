/*
 * Describes a function type whose constructor fills the inherited transformations and propDefs
 * lists. The transformations state which input types the function accepts and what it can output.
 * The property definitions declare a name, a plain-text value, a return-result flag and a script
 * engine choice. createInstance later builds a VariableFunction from the chosen inputs and
 * property values, handing it this definition as well.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class VariableFunctionDef extends SimpleFunctionDef
{
    public static final String ENGINE_TYPE = "engine-type";
    
    public static final String ENGINE_GROOVY = "groovy";
    public static final String ENGINE_PYTHON = "python";
    
    /**
     * Used as the option list of the engine-type select property, whose default is ENGINE_GROOVY.
     */
    static final String[] ENGINE_ALL = { ENGINE_GROOVY, ENGINE_PYTHON };
 
    public VariableFunctionDef ()
    {
        // A definition built this way is named "VariableFunctionDef".
        this ("VariableFunctionDef");
    }

    public VariableFunctionDef (String name)
    {
        super(name);
        // Each transformation pairs an array of input classes with one output class. TableData,
        // Series, MultiSeriesArray, SeriesArray, TableArray, CategoryData and PropertyData each
        // get two entries: one producing Html and one producing the same type. With the Html to
        // Html entry and the four no-input entries, 19 transformations are registered in all.
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ TableData.class }, Html.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ TableData.class }, TableData.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ Series.class }, Html.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ Series.class }, Series.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ MultiSeriesArray.class }, Html.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ MultiSeriesArray.class }, MultiSeriesArray.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ SeriesArray.class }, Html.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ SeriesArray.class }, SeriesArray.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ TableArray.class }, Html.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ TableArray.class }, TableArray.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ CategoryData.class }, Html.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ CategoryData.class }, CategoryData.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ PropertyData.class }, Html.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ PropertyData.class }, PropertyData.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{ Html.class }, Html.class));
        // An empty input array registers a form that takes no inputs. Such forms can produce only
        // Html, TableData, Series or SeriesArray.
        transformations.add(new FunctionTransformation (
                new Class<?>[]{  }, Html.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{  }, TableData.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{  }, Series.class));
        transformations.add(new FunctionTransformation (
                new Class<?>[]{  }, SeriesArray.class));

        propDefs.add(new PropertyDef ("name", PropertyDef.STRING, false, true, ""));
        propDefs.add(new PropertyDef ("value", PropertyDef.PLAIN_TEXT, false, false, ""));
        // The return-result flag defaults to Boolean.FALSE.
        propDefs.add(new PropertyDef ("return-result", PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
        // The engine-type property defaults to groovy, and setOptions limits its choices to the
        // values in ENGINE_ALL.
        PropertyDef pd = new PropertyDef (ENGINE_TYPE, PropertyDef.SELECT, false, false, ENGINE_GROOVY);
        pd.setOptions(ENGINE_ALL);
        propDefs.add(pd);
        
    }

    @Override
    public Function createInstance(List<Function> inputs,
            Map<String, PropertyDef> props)
    {
        // Each call builds a new VariableFunction and passes it the inputs, the property map and
        // this definition.
        return new VariableFunction(inputs, props, this);
    }
}
