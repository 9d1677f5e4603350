/*
 * Registers the DateContour function: it accepts only a Series and yields ContourData. It declares
 * an invert-colorbar flag defaulting to false and a type select limited to hours, days or weeks,
 * defaulting to hours, and creates DateContourFunction instances.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.ContourData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class DateContourFunctionDef extends SimpleFunctionDef
{
    public DateContourFunctionDef()
    {
        this("DateContour");
    }
    public DateContourFunctionDef(String name)
    {
        super(name);
        this.name = name;

        transformations.add(new FunctionTransformation(
                new Class[] {Series.class},
                ContourData.class));
        propDefs.add(new PropertyDef(DateContourFunction.INVERT_COLOR, PropertyDef.BOOLEAN, false, false, Boolean.FALSE));
        PropertyDef pd = new PropertyDef(DateContourFunction.TYPE, PropertyDef.SELECT, false, false, DateContourFunction.TYPE_HOURS);
        // The options are the same TYPE_ALL array that evaluateEx checks against, so both stay in
        // step.
        pd.setOptions(DateContourFunction.TYPE_ALL);
        propDefs.add(pd);
    }

    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        return new DateContourFunction(inputs, props, this);
    }
}
