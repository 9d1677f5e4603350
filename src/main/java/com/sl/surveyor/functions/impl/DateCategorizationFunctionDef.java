/*
 * Describes the date-categorisation function to the framework. It accepts a Series or a
 * SeriesArray and yields CategoryData, declares the type, categories, buckets, prefix and
 * transpose properties with their defaults, and creates DateCategorizationFunction instances bound
 * to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.StandardValueTypes;
import com.sl.surveyor.functions.BooleanPropertyDef;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.MultiOptionPropertyDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.util.Utils;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DateCategorizationFunctionDef extends SimpleFunctionDef
{
    public DateCategorizationFunctionDef()
    {
        // The no-argument form registers the definition under the name "DateConversion".
        this("DateConversion");
    }
    public DateCategorizationFunctionDef(String name)
    {
        super(name);
        this.name = name;

        transformations.add(new FunctionTransformation(
                new Class[] {Series.class},
                CategoryData.class));
        transformations.add(new FunctionTransformation(
                new Class[] {SeriesArray.class},
                CategoryData.class));
        // type is a select defaulting to DAYS, with options built from every Type constant, which
        // evaluateEx matches after uppercasing.
        PropertyDef pd = new PropertyDef(DateCategorizationFunction.TYPE, PropertyDef.SELECT, false, false, DateCategorizationFunction.Type.DAYS.name());
        pd.setOptions(Utils.enumToNames(EnumSet.allOf(DateCategorizationFunction.Type.class)));
        propDefs.add(pd);
        // categories offers the StandardValueTypes names in TreeSet sorted order and has no
        // default, so evaluateEx falls back to "Average".
        pd = new MultiOptionPropertyDef(DateCategorizationFunction.CATEGORIES, false, false, null, new TreeSet(Arrays.asList(StandardValueTypes.types)));
        propDefs.add(pd);
        // buckets is a free string with no default; when it is unset, processSeries precreates
        // buckets from the chosen type.
        propDefs.add(new PropertyDef(DateCategorizationFunction.BUCKETS, PropertyDef.STRING, false, false));
        // prefix and transpose both default to false.
        propDefs.add(new BooleanPropertyDef(DateCategorizationFunction.PREFIX, true, false, Boolean.FALSE));
        propDefs.add(new PropertyDef(DateCategorizationFunction.TRANSPOSE, PropertyDef.BOOLEAN, true, false, Boolean.FALSE));
    }

    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        return new DateCategorizationFunction(inputs, props, this);
    }
}
