/*
 * Counts the points of each input series and returns the counts as category data. evaluateEx
 * evaluates the first input and hands the result to process. process renames each member of a
 * SeriesArray, recurses into other arrays, and passes single items to processData, which records
 * one count per series. When the result is a non-empty array, evaluateEx then collapses it and
 * merges its category contents, so counts of the same kind are gathered into one place.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Function to take an array and produce the categorised counted per type.
 */
public class CountFunction extends SimpleFunction {
    private static final Logger         logger              = Logger.getLogger(CountFunction.class);

    public CountFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef funcdef) {
        super(inputs, props, funcdef);
    }

    /** {@inheritDoc} */
    @Override
    public Data evaluateEx(Map context) throws EvaluationException {
        // Only the first input is used; any further inputs are ignored.
        Data data = inputs.get(0).evaluate(context, getViewLogger());
        Data result = process(context, data);

        // "collapses" the data into like units so that each type is gathered together
        if (result instanceof Array) {
            // An empty array is returned as it is, without the collapse step.
            if (result.hasData()) {
                try {
                    Array collapsed = ((Array)result).collapse();
                    // The cast expects collapse to return a CategoryArray; any other type, or a
                    // failure in either step, is reported as an invalid data format.
                    result = ((CategoryArray)collapsed).collapseContents();
                }
                catch(Exception e) {
                    logger.warn(e.getMessage());
                    logger.debug("", e);

                    throw new EvaluationException(this, "Fatal Error : Invalid data format");
                }
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected Data process(Map context, Data data) throws EvaluationException {

        if (data instanceof SeriesArray) {
            CategoryArray result = new CategoryArray(data.getName());

            for (Data elem : ((Array)data).getItems()) {
                // A "date" property changes how the elements are labelled, so series from
                // different dates end up in distinct categories.
                String date = (String)elem.getProperty("date");

                if (date != null) {
                    updateMetricName(elem, elem.getName(), new HashMap());
                    updateSeriesName(elem, date, false, false);
                }

                else {
                    // name the metric after the object and the series after the metric
                    String metricdef = elem.getMetric().getName();
                    // The metric name is read into metricdef before this call, because the call
                    // renames the metric of the same element and the series must take the name the
                    // metric had before.
                    updateMetricName(elem, elem.getObject().getName(), new HashMap());
                    updateSeriesName(elem, metricdef, false, false);
                }

                result.addItem(processData(context, elem));
            }

            result.setAttributes(data);

            return result;
        }

        else if(data instanceof Array) {
            // This checks that the member types are suitable before each member is processed
            // recursively.
            checkArrayTypes((Array)data);

            Array result = new Array(data.getName());

            for (Data elem : ((Array)data).getItems()) {
                result.addItem(process(context, elem));
            }

            try {
                // If collapsing fails, the uncollapsed array is kept, so mixed content still
                // produces a result instead of an error.
                result = result.collapse();
            }
            catch (Exception e) {
                 // never mind - just use the result as is
            }

            result.setAttributes(data);

            return result;
        }

        else {
            // Single items, such as a lone Series, go straight to processData.
            return processData(context, data);
        }
    }

    /**
     * Process an element and produce the count totals value.
     *
     * @param data
     * @return
     */
    @Override
    protected CategoryData processData(Map context, Data data) {
        CategoryData result = new CategoryData(data.getName());

        // Input that is not a Series produces empty category data that carries only the copied
        // attributes.
        if (data instanceof Series) {
            Series series = (Series)data;

            // Stores the number of points in the series, keyed by the series name and the metric
            // name that process assigned earlier.
            result.add(series.getCount(), series.getName(), series.getMetric().getName());
        }

        result.setAttributes(data);

        return result;
    }

    /**
     * @see com.sl.surveyor.functions.Function#getName()
     */
    @Override
    public String getName() {
        return "count";
    }

}
