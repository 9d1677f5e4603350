/*
 * Keeps only the points of a Series that lie in runs of at least count consecutive values staying
 * within range of the run's first value, with no gap between neighbours larger than the interval
 * size. processData accepts only Series and passes them to processSeries, which returns a new
 * Series of the kept points carrying the input's attributes.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYSeries;

public class ConstantFilterFunction extends SimpleFunction {
  
  public static final String RANGE = "range";
  public static final String COUNT = "count";
  public static final String INTERVAL_SIZE = "interval-size";

  public ConstantFilterFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
    super(inputs, props, def);
  }

  @Override
  public String getName() {
    return "constant-filter";
  }

  @Override
  protected Data processData(@SuppressWarnings("rawtypes") Map context, 
                             Data data) throws EvaluationException {
    if (data instanceof Series) {
      return processSeries(context, (Series)data);
    } else {
      throw new EvaluationException(this, "Unsupported input combination");
    }
  }

  private Series processSeries(@SuppressWarnings("rawtypes") Map context, 
                               Series series) throws EvaluationException {
    XYSeries xyseries = series.getValues();
    long ivlsize = Long.MAX_VALUE;

    //check if interval-size is set as number of minutes
    Integer intervalOverride = getPropInteger(INTERVAL_SIZE, context);
    // interval-size is taken as minutes and x values as milliseconds, so 5 gives 5 * 60 * 1000 =
    // 300000. Without it, the smallest gap between neighbouring x values is used, and a series of
    // fewer than two points leaves Long.MAX_VALUE.
    if (intervalOverride != null) {
      ivlsize = intervalOverride.longValue() * 60L * 1000L;
    } else {
      ivlsize = Long.MAX_VALUE;
      for(int i = 0; i < xyseries.getItemCount() - 1; i++) {
        long ivlspan = xyseries.getX(i+1).longValue() - xyseries.getX(i).longValue();
        if (ivlspan < ivlsize) {
          ivlsize = ivlspan;     
        }
      }
    }

    XYSeries consValues = new XYSeries(series.getName(), true, false);
    int consvals = 1;
    int start = 0;
    double firstval = 0;

    // Each point is compared with the first value of the current run, not with its neighbour. E.g.
    // count 3, range 0.5, y = 10, 10.2, 9.9, 10.4, 12: points 0 to 2 are added when the run
    // reaches 3, and point 3 is added alone as the run grows to 4. The value 12 breaks the run,
    // which restarts at index 4.
    for (int i = 0; i < xyseries.getItemCount() - 1; i++) {
      double compval = 0;
      compval = xyseries.getY(i + 1).doubleValue();
      
      if (consvals == 1) {
        firstval = xyseries.getY(i).doubleValue();
      }
      
      long span = xyseries.getX(i + 1).longValue() - xyseries.getX(i).longValue();
      double range = getPropDouble(RANGE, context);
      int count = getPropInteger(COUNT, context).intValue();

      if (!(span <= ivlsize && firstval >= compval - range && firstval <= compval + range)) {
        consvals = 1;
        start = i + 1;
        continue;
      }
      consvals++;

      if (consvals == count) {
        for (int j = start; j < start + consvals; j++) {
          consValues.add(xyseries.getX(j), xyseries.getY(j));
        }
      } else if (consvals > count) {
          consValues.add(xyseries.getX(start + consvals - 1), xyseries.getY(start + consvals - 1));
      }
    }
    Series s = new Series(consValues);
    s.setAttributes(series);
    return s;
  }
}
