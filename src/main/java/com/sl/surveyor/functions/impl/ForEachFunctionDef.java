/*
 * Describes a deprecated for-each function. The constructor registers the input combinations it
 * accepts, each ending in an Html input and yielding Html, and declares its properties.
 * createInstance builds the ForEachFunction that does the work from this definition. The option
 * lists for item and filter-type come from constants on ForEachFunction, so both classes must
 * agree on the item kinds and filter kinds.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ForEachFunctionDef extends SimpleFunctionDef
{
    public ForEachFunctionDef()
    {
        this("ForEachFunction");
    }

    public ForEachFunctionDef(String name)
    {
        super(name);

        this.name = name;

        // The first form takes Html alone, and every other form puts a data input first and Html
        // second; all eight forms produce Html.
        transformations.add(new FunctionTransformation(new Class[]{Html.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{Series.class, Html.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{TableData.class, Html.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{CategoryData.class, Html.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{Array.class, Html.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class, Html.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{MultiSeriesArray.class, Html.class}, Html.class));
        transformations.add(new FunctionTransformation(new Class[]{TableArray.class, Html.class}, Html.class));

        // Item and filter-type offer the full option lists that ForEachFunction exposes.
        // filter-type, raw and empty-list-error each pass a fifth value argument, "none", FALSE
        // and TRUE respectively, while item and filter pass none.
        PropertyDef pd = new PropertyDef("item", PropertyDef.SELECT, false, false);
        pd.setOptions(ForEachFunction.TYPES_ALL);
        propDefs.add(pd);

        pd = new PropertyDef("filter-type", PropertyDef.SELECT, false, false, "none");
        pd.setOptions(ForEachFunction.FILTER_ALL);
        propDefs.add(pd);
        propDefs.add(new PropertyDef("filter", PropertyDef.STRING, false, false));
        propDefs.add(new PropertyDef("raw", PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
        propDefs.add(new PropertyDef("empty-list-error", PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
    }

    @Override
    public String getDeprecationMessage()
    {
        // Points users to the loop function in place of this one.
        return "Use the 'loop' function instead.";
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        // Each call yields a new ForEachFunction and passes this definition along with the given
        // inputs and properties.
        return new ForEachFunction(inputs, props, this);
    }

}
