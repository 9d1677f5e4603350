/*
 * Keeps only the points of a series that lie at or below, or at or above, a chosen percentile of
 * its y values. processData expands the percentile property as a template against the data, the
 * evaluation context and the data's top-level object. It then passes the whole-number percentile
 * and the direction to processSeries, which computes the cut-off with Commons Math and copies the
 * matching points into a new series.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.stat.descriptive.rank.Percentile;
import org.jfree.data.xy.XYSeries;

public class PercentileFilterFunction extends SimpleFunction {
    public static final String PERCENTILE = "percentile";
    public static final String INCLUDE = "include";
    public static final String INCLUDE_ABOVE = "above";
    public static final String INCLUDE_BELOW = "below";
    public static final String[] INCLUDE_TYPES = {INCLUDE_BELOW, INCLUDE_ABOVE};

    public PercentileFilterFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    @Override
    public String getName() {
        return "percentile-filter";
    }

    @Override
    protected Data processData(Map context, Data data) throws EvaluationException {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("data", data);
        // Context entries are copied after "data", so a context key named "data" replaces the
        // input in the template map.
        p.putAll(context);
        AnObject topLevelObj = data.getTopLevelObject();
        if(topLevelObj != null) {
            p.put(topLevelObj.getType().getName(), topLevelObj);
        }
        String value = getPropString(PERCENTILE, context);
        // The percentile may be a template, such as one that reads a field of the top-level
        // object.
        value = StringUtils.applyTemplate(value, "", p);
        // Only a case-insensitive "above" selects the upper side; any other include value keeps
        // the lower side.
        boolean above = getPropString(INCLUDE, context).equalsIgnoreCase(INCLUDE_ABOVE);
        Series result;
        if(data instanceof Series){
            result = (Series)data;
            // The expanded text is parsed as a double and truncated, so "95.7" becomes a
            // percentile of 95.
            result = processSeries(Double.valueOf(value).intValue(), above, result);
        } else {
            throw new EvaluationException(this, "Unsupported input combination");
        }
        return result;
    }

    /**
     * Points equal to the cut-off are kept in both directions. For example, with y values 1
     * through 10 and a percentile of 90, Commons Math places the cut-off at 9.9. Below then keeps
     * 1 to 9, and above keeps only 10.
     */
    private Series processSeries(int value, boolean above, Series series) {
        XYSeries xyseries = series.getValues();
        // The new series sorts by x and does not accept duplicate x values.
        XYSeries newSeries = new XYSeries(series.getName(), true, false);
        double[] values = DataUtils.getOrderedValues(xyseries);
        Percentile p = new Percentile();
        double pval = p.evaluate(values, value);
        for(int i=0; i<xyseries.getItemCount(); i++) {
            double yval = xyseries.getY(i).doubleValue();
            if(((!above) && (yval <= pval)) || (above && (yval >= pval))) {
                newSeries.add(xyseries.getDataItem(i));
            }
        }
        Series result = new Series(newSeries);
        // The filtered series takes over the attributes of the input series.
        result.setAttributes(series);
        return result;
    }

}
