/*
 * Finds the x values (intervals) that series share. The inputs are merged by a temporary
 * CombineFunction whose result must be a SeriesArray, and it can be split by a group-by attribute
 * so each group is processed on its own. PeriodBucket counts how often each x occurs, and the type
 * property picks which counts survive. The output is either one series, taken from the first
 * series at those x values, or, when "values" is set, every series filtered to them.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Grouping;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.FunctionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;

public class CommonIntervalsFunction extends SimpleFunction {

    /**
     * Maps each x value to how many times it occurred across all series; a series with a repeated
     * x counts it more than once.
     */
    public static class PeriodBucket {
        private Map<Number, Integer> numbers = new HashMap<Number, Integer>();

        public void add(Number n) {
            Integer count = numbers.get(n);
            if (count != null) {
                numbers.put(n, count.intValue() + 1);
            } else {
                numbers.put(n, 1);
            }
        }

        /**
         * Keeps keys whose count equals count, or also exceeds it when orGreater is set. Example:
         * counts {1:2, 2:1, 3:2} give [1, 3] for (2, false) and all three keys for (1, true). The
         * result follows HashMap order, not x order.
         */
        public List<Number> getPeriods(int count, boolean orGreater) {
            List<Number> l = new ArrayList<Number>();
            for (Map.Entry<Number, Integer> entry : numbers.entrySet()) {
                int cnt = entry.getValue().intValue();
                if (cnt == count || (orGreater && (cnt > count))) {
                    l.add(entry.getKey());
                }
            }
            return l;
        }
    }
    private static final Logger logger = Logger.getLogger(CommonIntervalsFunction.class);
    public static final String TYPE = "type";
    public static final String GROUP_BY = "group-by";
    public static final String VALUES = "values";
    public static final String TYPE_AND = "and";
    public static final String TYPE_OR = "or";
    public static final String TYPE_XOR = "xor";
    public static final String[] TYPE_ALL = {TYPE_AND, TYPE_OR, TYPE_XOR};

    public CommonIntervalsFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    public Data evaluateEx(Map evalContext) throws EvaluationException {
        // The same map serves as both the property context and the evaluation context.
        return combine(evalContext, evalContext);
    }

    public String getName() {
        return "common-intervals";
    }

    private Data combine(Map context, Map evalContext) throws EvaluationException {
        // The temporary combiner reuses this function's inputs, properties and definition, so
        // merging follows CombineFunction's rules.
        CombineFunction cf = new CombineFunction(inputs, props, getDefinition());

        Data combined = cf.evaluate(evalContext, getViewLogger());

        if (!(combined instanceof SeriesArray)) {
            throw new EvaluationException(this, "Unsupported input combination");
        }

        SeriesArray ms = (SeriesArray) combined;

        String groupBy = getPropString(GROUP_BY, context);
        String type = getPropString(TYPE, context);

        if (groupBy != null) {
            // The user-facing "platform" is translated to the attribute name "platformType" before
            // grouping.
            if (groupBy.equalsIgnoreCase("platform")) {
                groupBy = "platformType";
            }

            Grouping grouping = ms.groupBy(groupBy);
            SeriesArray result = new SeriesArray(ms.getName() + " grouped-by " + groupBy);
            result.setAttributes(ms);

            Iterator<Object> it = grouping.getKeys().iterator();
            while (it.hasNext()) {
                Object groupByValue = it.next();
                SeriesArray groupedSeries = new SeriesArray(groupByValue.toString());
                if (logger.isDebugEnabled()) {
                    logger.debug("------>group is " + groupByValue + " with " + grouping.get(groupByValue).getItems().size() + " items.");
                }
                groupedSeries.add((grouping.get(groupByValue).getItems()));
                // Under "and", a group whose series count differs from the number of inputs is
                // dropped. Example: with three inputs, a group holding two series cannot share an
                // interval across all inputs.
                if (type.equalsIgnoreCase(TYPE_AND) && (groupedSeries.getSize() != inputs.size())) {
                    continue;
                }
                Data data = processSeriesArray(context, groupedSeries, groupByValue.toString(), type);
                // A multi-series result contributes its items unchanged, while a single series is
                // renamed from the group key before being added.
                if (data instanceof SeriesArray) {
                    result.add(((SeriesArray) data).getItems());
                } else {
                    Series s = (Series) data;
                    s.setName(getSeriesName(groupByValue.toString(), s));
                    result.add((Series) data);
                }
            }
            return result;
        }

        return processSeriesArray(context, ms, null, type);
    }

    private Data processSeriesArray(Map context, SeriesArray ms, String grouping, String type) throws EvaluationException {
        // The "values" property chooses the output shape: a SeriesArray of filtered series when
        // true, one Series otherwise.
        boolean keepValues = getPropBoolean(VALUES, context);

        Data result = new Series("Common Intervals");
        if (keepValues) {
            result = new SeriesArray("Common Intervals");
        }

        result.setAttributes(ms);

        PeriodBucket pb = new PeriodBucket();
        List<Data> allSeriesArray = ms.getItems();
        XYSeries[] allSeries = new XYSeries[ms.getSize()];

        for (int i = 0; i < ms.getSize(); i++) {
            XYSeries xyseries = ms.getSeries(i).getValues();
            allSeries[i] = xyseries;
            for (int j = 0; j < xyseries.getItemCount(); j++) {
                Number xval = xyseries.getX(j);
                // x values are counted as long, so fractional x values are truncated; 1.2 and 1.7
                // both count toward 1.
                pb.add(xval.longValue());
            }
        }
        // The count defaults to the number of series, which is the "and" rule and also what any
        // unrecognised type gets. Example with A{1,2,3} and B{2,3,4}: and gives {2,3}, or gives
        // {1,2,3,4}, xor gives {1,4}.
        int count = allSeriesArray.size();
        boolean orgreater = false;
        if (type.equalsIgnoreCase(TYPE_OR)) {
            count = 1;
            orgreater = true;
        } else if (type.equalsIgnoreCase(TYPE_XOR)) {
            count = 1;
            orgreater = false;
        }
        List<Number> intervals = pb.getPeriods(count, orgreater);

        if (keepValues) {
            for (int i = 0; i < allSeries.length; i++) {

                XYSeries series = allSeries[i];
                Comparable name;
                // The series name comes from getSeriesName when display-name is set, otherwise
                // from the group key plus the metric name, otherwise from the original key.
                if (((String) getPropertyValue("display-name")) != null) {
                    name = getSeriesName(series.getKey(), ms.getSeries(i));
                } else if (grouping != null) {
                    name = grouping + ":" + ms.getSeries(i).getMetric().getName();
                } else {
                    name = series.getKey();
                }
                // In JFreeChart's XYSeries(key, autoSort, allowDuplicateXValues) form, the new
                // series is kept sorted by x, so HashMap order of intervals does not matter.
                XYSeries newSeries = new XYSeries(name, true, false);
                for (int j = 0; j < intervals.size(); j++) {
                    Number xval = intervals.get(j);
                    int index = series.indexOf(xval);
                    // When values are kept, an interval a series lacks is simply left out of that
                    // series.
                    if (index >= 0) {
                        newSeries.add(xval, series.getY(index));
                    }
                }
                Series s = new Series(newSeries);
                s.setAttributes(ms.getSeries(i));
                ((SeriesArray) result).add(s);
            }
        } else {
            // Only the first series is read here; an interval it lacks gets y = -1. Example: xor
            // over A{1,2,3} and B{2,3,4} yields x 1 with A's y and x 4 with -1.
            XYSeries series = allSeries[0];
            XYSeries newSeries = new XYSeries(series.getKey(), true, false);
            for (int j = 0; j < intervals.size(); j++) {
                Number xval = intervals.get(j);
                int index = series.indexOf(xval);
                if (index >= 0) {
                    newSeries.add(xval, series.getY(index));
                } else {
                    newSeries.add(xval, -1);
                }
            }
            result = new Series(newSeries);
            result.setAttributes(ms.getSeries(0));

            // The single-series result has its metric renamed to "Common Intervals".
            updateMetricName(result, "Common Intervals", new HashMap<>());
        }


        return result;
    }

    @Override
    public Map<String, PropertyDef> getProperties() {
        // The group-by options are populated on a copy of the superclass's property map.
        Map<String, PropertyDef> propsCopy = new HashMap<String, PropertyDef>(super.getProperties());
        return FunctionUtils.populateGroupByOptions(propsCopy);
    }
}
