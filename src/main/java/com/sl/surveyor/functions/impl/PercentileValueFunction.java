/*
 * Reduces a series, or each series of an array, to a single percentile value held in CategoryData.
 * evaluateEx resolves the percentile as a whole number, and getValue evaluates the first input and
 * names each result. processSeries then computes the value with Commons Math. Output names default
 * to "<n>th Percentile of <metric>" and the object name, unless the metric-name or display-name
 * templates are non-blank.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DataUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.math.stat.descriptive.rank.Percentile;
import org.jfree.data.xy.XYSeries;

public class PercentileValueFunction extends SimpleFunction {

	public PercentileValueFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}
	
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
    	Integer lim = null;
    	// Integer.valueOf accepts only whole numbers, so "95.5" throws a NumberFormatException
    	// here, unlike in the percentile filter.
    	String val = (String)this.getPropertyValue("value");
    	if(val != null) {
    		lim = Integer.valueOf(val);
    	}
    	// Without a stored value, the percentile is read from the evaluation context under the
    	// value property's id.
    	if(lim == null) {
    		String name = props.get("value").getId();
    		lim = new Integer((String)evalContext.get(name));
    	}
    	return getValue(lim, evalContext);
    }

	@Override
	public String getName() {
		return "percentile";
	}
	
	private Data getValue(Integer limit, Map context) throws EvaluationException {
        // Only the first input is evaluated.
        Data  data = inputs.get(0).evaluate(context, getViewLogger());
        CategoryData result = new CategoryData("percentile");
        String metricName = (String) this.getPropertyValue("metric-name");
        String newMetricName = null;
        String displayName = (String) this.getPropertyValue("display-name");
        String newDisplayName = null;
        if(data instanceof Series) {
            newMetricName = limit.toString() + "th Percentile of "+data.getMetric().getName();
            newDisplayName = data.getObject().getName();
            if((metricName != null) && (metricName.trim().length() > 0)) {
                newMetricName = processDataTemplate(metricName, data, true);
            }
            if((displayName != null) && (displayName.trim().length() > 0)) {
                newDisplayName = processDataTemplate(displayName, data, true);
            }
            // For a single series, the CategoryData from processSeries replaces the empty one
            // created above.
            result = processSeries(limit, (Series) data, newDisplayName, newMetricName);
        } else if(data instanceof SeriesArray) {
            // For an array, each series gets its own names and its own entry, all collected into
            // one result. For example, three series give three percentile entries.
            List ms = ((SeriesArray)data).getItems();
            for(int i=0; i<ms.size(); i++) {
                Series series = (Series) ms.get(i);
                newMetricName = limit.toString() + "th Percentile of "+series.getMetric().getName();
                newDisplayName = series.getObject().getName();
                if((metricName != null) && (metricName.trim().length() > 0)) {
                    newMetricName = processDataTemplate(metricName, series, true);
                }
                if((displayName != null) && (displayName.trim().length() > 0)) {
                    newDisplayName = processDataTemplate(displayName, series, true);
                }
                CategoryData cd = processSeries(limit, series, newDisplayName, newMetricName);
                result.add(cd);
            }
        } else {
            throw new EvaluationException(this, "Unsupported input combination");
        }
        // The result takes over the attributes of the evaluated input.
        result.setAttributes(data);
        return result;
	}
	
    private CategoryData processSeries(Integer limit, Series series, String displayName, String metricName) {
        CategoryData cd = new CategoryData("percentile");
        XYSeries xyseries = series.getValues();
        double[] values = DataUtils.getOrderedValues(xyseries);
        Percentile p = new Percentile();
        // Commons Math requires a percentile above 0 and at most 100.
        double pval = p.evaluate(values, limit.intValue());
        cd.add(pval, displayName, metricName);
        return cd;
    }
}
