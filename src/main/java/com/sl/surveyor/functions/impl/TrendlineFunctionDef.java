/*
 * Declares the Trendline function: a Series or a SeriesArray input yields a SeriesArray. The
 * constructor sets up the regression-type and projection properties that TrendlineFunction reads,
 * and createInstance builds that runtime function bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

public class TrendlineFunctionDef extends SimpleFunctionDef {

    public TrendlineFunctionDef() {
    	this("Trendline");
    }
    
    public TrendlineFunctionDef(String name) {
    	super(name);
        this.name = name;
        
        transformations.add(new FunctionTransformation(new Class[]{Series.class}, SeriesArray.class));
        transformations.add(new FunctionTransformation(new Class[]{SeriesArray.class}, SeriesArray.class));

        
        // Multi-select over the long regression names, defaulting to linear; these are the names
        // TrendlineFunction searches for with String.contains.
        PropertyDef pd = new PropertyDef(TrendlineFunction.TYPE, PropertyDef.MULTISELECT, false, true, TrendlineFunction.REGRESSION_LINEAR);
        pd.setOptions(TrendlineFunction.REGRESSION_ALL);
        propDefs.add(pd);

        // Projection in days, defaulting to 0, which means no extension past the data.
        propDefs.add(new PropertyDef(TrendlineFunction.PROJECTION, PropertyDef.DOUBLE, true, true, 0d));
    }


    @Override
    public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props) {
        return new TrendlineFunction(inputs, props, this);
    }

}
