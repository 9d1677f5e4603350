/*
 * Defines the forecasting function. It accepts a single Series or a SeriesArray, returns a
 * SeriesArray in both cases, and declares a model choice plus a set of numeric, text and boolean
 * parameters. The option lists for model and accuracy indicators come from ForecastingFunction.
 * createInstance hands the inputs, the properties and this definition to a new
 * ForecastingFunction, which performs the evaluation.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.BooleanPropertyDef;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class ForecastingFunctionDef extends BaseForecastFunctionDef
{

    public ForecastingFunctionDef()
    {
        this("Forecasting");
    }

    public ForecastingFunctionDef(String name)
    {
        super(name);

        this.name = name;

        // Both accepted input shapes map to SeriesArray, so callers get the same result type
        // whether one Series or several arrive.
        transformations.add(new FunctionTransformation(new Class[]{Series.class}, SeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, SeriesArray.class));

        // Its value argument, "Polynomial Best Fit", sits beside the option list taken from
        // ForecastingFunction.MODEL_TYPES. Model and projection are the only properties here that
        // pass true for both flags.
        PropertyDef pd = new PropertyDef("forecasting-model", PropertyDef.SELECT, true, true, "Polynomial Best Fit");
        pd.setOptions(ForecastingFunction.MODEL_TYPES);
        propDefs.add(pd);

        pd = new PropertyDef("accuracy-indicators", PropertyDef.MULTISELECT, false, false);
        pd.setOptions(ForecastingFunction.ACCURACY_INDICATOR_TYPES);
        propDefs.add(pd);

        // Projection is passed 1.0 as a boxed Double, like the boxed Boolean values given to the
        // boolean properties further down.
        pd = new PropertyDef("projection", PropertyDef.DOUBLE, true, true, Double.valueOf(1.0));
        propDefs.add(pd);

        // From period onward every property passes true and then false for its two flags.
        // Accuracy-indicators, above, passes false twice.
        pd = new PropertyDef("period", PropertyDef.INTEGER, true, false);
        propDefs.add(pd);

        pd = new PropertyDef("weights", PropertyDef.STRING, true, false);
        propDefs.add(pd);

        pd = new PropertyDef("polynomial-order", PropertyDef.INTEGER, true, false);
        propDefs.add(pd);

        pd = new PropertyDef("exponential-best-fit", PropertyDef.BOOLEAN, true, false, Boolean.TRUE);
        propDefs.add(pd);

        pd = new PropertyDef("alpha", PropertyDef.DOUBLE, true, false);
        propDefs.add(pd);

        pd = new PropertyDef("beta", PropertyDef.DOUBLE, true, false);
        propDefs.add(pd);

        pd = new PropertyDef("gamma", PropertyDef.DOUBLE, true, false);
        propDefs.add(pd);

        pd = new PropertyDef("approach", PropertyDef.SELECT, true, false);
        // The approach choices are the two names listed here rather than a constant on
        // ForecastingFunction.
        String[] approaches = new String[]{"Hunter", "Roberts"};
        pd.setOptions(approaches);
        propDefs.add(pd);

        pd = new PropertyDef("seasonality-points", PropertyDef.INTEGER, true, false);
        propDefs.add(pd);

        // The last two use BooleanPropertyDef instead of PropertyDef with the BOOLEAN type;
        // display-data is given TRUE and projected-value FALSE.
        propDefs.add(new BooleanPropertyDef("display-data", true, false, Boolean.TRUE));
        propDefs.add(new BooleanPropertyDef("projected-value", true, false, Boolean.FALSE));
    }

    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
    {
        return new ForecastingFunction(inputs, props, this);
    }
}
