/*
 * Describes the time-summarize function to the framework. Under a name defaulting to
 * "TimeSummarization", it declares that Series, SeriesArray and MultiSeriesArray inputs each map
 * to the same type. It also declares three properties: a select for type defaulting to days, a
 * select for category defaulting to average, and a boolean gaps defaulting to true. createInstance
 * builds a TimeSummarizationFunction bound to this definition.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionTransformation;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

/**
 * Definition of the time summarization function and its properties.
 */
public class TimeSummarizationFunctionDef extends SimpleFunctionDef
{
   public TimeSummarizationFunctionDef()
   {
      this("TimeSummarization");
   }
   public TimeSummarizationFunctionDef(String name)
   {
      super(name);
      // Sets the name field as well as passing it to super.
      this.name = name;
      // Each transformation keeps the input shape: a Series yields a Series, and likewise for
      // SeriesArray and MultiSeriesArray.
      this.transformations.add(new FunctionTransformation(new Class[] { Series.class }, Series.class));
      this.transformations.add(new FunctionTransformation(new Class[] { SeriesArray.class }, SeriesArray.class));
      this.transformations.add(new FunctionTransformation(new Class[] { MultiSeriesArray.class }, MultiSeriesArray.class));
      // add the properties
      PropertyDef pd = new PropertyDef(TimeSummarizationFunction.TYPE, PropertyDef.SELECT, false, false,
            TimeSummarizationFunction.TYPE_DAYS);
      // Options come from the function's own lists, so the selectable values match what
      // processData accepts.
      pd.setOptions(TimeSummarizationFunction.TYPE_LIST);
      propDefs.add(pd);
      pd = new PropertyDef(TimeSummarizationFunction.CATEGORY, PropertyDef.SELECT, false, false,
            TimeSummarizationFunction.CATEGORY_AVG);
      pd.setOptions(TimeSummarizationFunction.CATEGORY_LIST);
      propDefs.add(pd);
      // A default of true means periods with no data are left out unless the user turns gaps off.
      propDefs.add(new PropertyDef(TimeSummarizationFunction.GAPS, PropertyDef.BOOLEAN, false, false, Boolean.TRUE));
   }

   @Override
   public Function createInstance(List<Function> inputs, Map<String, PropertyDef> props)
   {
      // Each instance keeps this definition as its def.
      return new TimeSummarizationFunction(inputs, props, this);
   }
}
