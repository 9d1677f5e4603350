/*
 * Defines the stats summary function: a Series, SeriesArray or MultiSeriesArray input each maps to
 * a CategoryData result, and one optional multiselect "categories" property offers the
 * StandardValueTypes summary options. createInstance builds a StatsSummaryFunction tied to this
 * definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.StandardValueTypes;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class StatsSummaryFunctionDef extends SimpleFunctionDef
{
    public StatsSummaryFunctionDef()
    {
        this("StatsSummary");
    }
    
    public StatsSummaryFunctionDef(String name)
    {
        super(name);
        this.name = name;
        transformations.add(new FunctionTransformation(new Class[]{Series.class}, CategoryData.class));
        transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, CategoryData.class));
        transformations.add(new FunctionTransformation(new Class[]{MultiSeriesArray.class}, CategoryData.class));
        // When this property is unset or matches no known category, StatsSummaryFunction falls
        // back to Average, Minimum, Maximum, Median and STDDEV.
        PropertyDef pd = new PropertyDef("categories", PropertyDef.MULTISELECT, false, false);
        pd.setOptions(StandardValueTypes.statsSummaryTypes);
        propDefs.add(pd);
    }

    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        return new StatsSummaryFunction(inputs, props, this);
    }

}
