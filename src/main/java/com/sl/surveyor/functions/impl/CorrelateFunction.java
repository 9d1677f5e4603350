package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.UnsupportedInputException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.statistics.Statistics;
import org.jfree.data.xy.XYSeries;

/**
 * <p>This function compares two series and pairs the values of the second series with the
 * values of the first series at the closest matching x-axis value, within a maximum offset.
 * Optionally the correlation co-efficient or the full linear fit statistics are produced
 * as a table.</p>
 */
public class CorrelateFunction extends SimpleFunction {
    /**
     * Failures are logged here at warn with only the message; the stack trace goes to debug.
     */
    private static final Logger logger = Logger.getLogger(CorrelateFunction.class);

    /** Produces a table with the co-efficient instead of the aligned series. */
    public static final String COEFFICIENT  = "coefficient";

    /** Maximum x-axis offset allowed when matching points of the two series. Default: 60000 */
    public static final String MAXOFFSET = "max-offset";

    /** Show the full statistics of the correlation. Default: false */
    public static final String FULLSTATS    = "full-stats";

    public CorrelateFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    /**
     * @see com.sl.surveyor.functions.impl.SimpleFunction#evaluateEx(java.util.Map)
     */
    @Override
    public Data evaluateEx(Map context) throws EvaluationException {
        Data data1 = inputs.get(0).evaluate(context, getViewLogger());
        Data data2 = inputs.get(1).evaluate(context, getViewLogger());

        // The 60000 fallback must match the default declared in CorrelateFunctionDef. It is in the
        // same units as the x values of the series.
        Integer maxoffset = this.getPropInteger(MAXOFFSET, context);
        if (maxoffset == null) {
            maxoffset = 60*1000;
        }

        try {
            Data result;

            // The single Series is always the base (series1), whichever input it came from. The
            // output x values come from its y values, and the array's items are paired against it.
            if (data1 instanceof Series && data2 instanceof Series) {
                result = bestFitAlign((Series)data1, (Series)data2, false, maxoffset);
            }

            else if (data1 instanceof Series && data2 instanceof SeriesArray) {
                result = processSeriesArray((Series)data1, (SeriesArray)data2, maxoffset);
            }

            else if (data2 instanceof Series && data1 instanceof SeriesArray) {
                result = processSeriesArray((Series)data2, (SeriesArray)data1, maxoffset);
            }

            else {
                throw new EvaluationException(this, "Unsupported input combination");
            }

            // Full stats wins when both flags are set; its table already includes the co-efficient
            // column.
            if (getPropBoolean(FULLSTATS, context)) {
                result = getStats(result);
            }
            
            else if (getPropBoolean(COEFFICIENT, context)) {
                result = getCoefficient(result);
            }

            return result;

        } catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
            throw new EvaluationException(this, e.getMessage());
        }
    }

    /**
     * @see com.sl.surveyor.functions.impl.SimpleFunction#getResultType()
     */
    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        // Only an explicit COEFFICIENT setting narrows the types: true gives a table only, false
        // drops TableData from the parent's types, and unset keeps all of them.
        Boolean coef = (Boolean)getPropertyValue(COEFFICIENT);

        if (coef != null) {
            if (coef.booleanValue()) {
                return Collections.singleton(TableData.class);
            }
            else {
                Collection<? extends Class<? extends Data>> types = super.getResultType();
                types.remove(TableData.class);
                return types;
            }
        }

        else {
            return super.getResultType();
        }
    }

    /**
     * @see com.sl.surveyor.functions.Function#getName()
     */
    @Override
    public String getName() {
        return "correlate";
    }

    /**
     * Produces a table with the correlation co-efficient of each series.
     */
    private TableData getCoefficient(Data data) throws Exception {
        TableData result = new TableData("r-squared", TableData.TableSegment.ROWS);
        result.addColumn("Name", String.class);
        result.addColumn("Co-efficient", Double.class);
        result.setAttributes(data);

        if (data instanceof Series) {
            // A single aligned series yields a one-row table.
            result.addRow(processSeries((Series)data, false));
        }

        else if (data instanceof SeriesArray) {
            for (Data d : ((SeriesArray)data).getItems()) {
                result.addRow(processSeries((Series)d, false));
            }
        }

        else {
            throw new UnsupportedInputException(this, data);
        }

        return result;
    }

    /**
     * Produces a table with the co-efficient, intercept and slope of each series.
     */
    private TableData getStats(Data data) throws Exception {
        TableData result = new TableData("r-squared", TableData.TableSegment.ROWS);
        result.addColumn("Name", String.class);
        result.addColumn("Co-efficient", Double.class);
        result.addColumn("Intercept", Double.class);
        result.addColumn("Slope", Double.class);
        result.setAttributes(data);

        if (data instanceof Series) {
            result.addRow(processSeries((Series)data, true));
        }

        else if (data instanceof SeriesArray) {
            for (Data d : ((SeriesArray)data).getItems()) {
                result.addRow(processSeries((Series)d, true));
            }
        }

        else {
            throw new UnsupportedInputException(this, data);
        }

        return result;
    }

    /**
     * Builds a table row with the statistics of a single aligned series.
     */
    private List<Object> processSeries(Series series, boolean fullstats) throws Exception {
        // In an aligned series, x is the first metric's value and y is the second's. The
        // correlation is therefore between the two metrics, not against time.
        XYSeries values = series.getValues();

        Number[] s1 = new Number[values.getItemCount()];
        Number[] s2 = new Number[values.getItemCount()];

        for (int i=0; i<values.getItemCount(); ++i) {
            s1[i] = values.getX(i);
            s2[i] = values.getY(i);
        }

        List<Object> row = new ArrayList<Object>();
        row.add(series.getMetric().getName());
        row.add(Statistics.getCorrelation(s1, s2));

        if (fullstats) {
            // The fit array holds the intercept then the slope, matching the column order of
            // getStats.
            double[] fit = Statistics.getLinearFit(s1, s2);

            row.add(fit[0]);
            row.add(fit[1]);
        }

        return row;
    }

    /**
     * Takes an input series and aligns all data points to the series then produces
     * an array of series for each output aligned series.
     */
    private SeriesArray processSeriesArray(Series series, SeriesArray array, Integer maxoffset) throws Exception {
        SeriesArray result = new SeriesArray("correlation");

        // Every item must be a Series; any other item fails the cast.
        for (Data item : ((Array)array).getItems()) {
            result.add(bestFitAlign(series, (Series)item, true, maxoffset));
        }

        result.setAttributes(array);

        // All aligned series share the base series, so the first one's axis labels stand for the
        // whole array.
        result.setProperty("xlabel", result.getSeries(0).getProperty("xlabel"));
        result.setProperty("ylabel", result.getSeries(0).getProperty("ylabel"));

        return result;
    }

    /**
     * Take two series and align them by timestamp where they share timestamps. The shared
     * timestamp results in an array of tuples [y_1, y_2]
     * 
     * @param isMS `true` if this is a multi-series correlation
     */
    private Series align(Series series1, Series series2, boolean isMS) throws Exception {
        String name;

        if (isMS) {
            name = series2.getName();
        }

        else {
            name = series1.getName() + " / " + series2.getName();
        }

        XYSeries newSeries = new XYSeries(name);

        XYSeries s1 = series1.getValues();
        XYSeries s2 = series2.getValues();

        int idx = -1;

        for (int i=0; i<s1.getItemCount(); ++i) {
            Number s1x = s1.getX(i);
            Number s1y = s1.getY(i);

            if ((idx = s2.indexOf(s1x)) >= 0) {
                Number s2y = s2.getY(idx);
                newSeries.add(s1y, s2y);
            }
        }

        Series result = new Series(newSeries);

        result.setAttributes(series1);

        String units = series1.getMetric().getUnits();
        result.setProperty("xlabel", series1.getName() + " (" + units + ")");

        units = series2.getMetric().getUnits();
        result.setProperty("ylabel", series2.getMetric().getDisplayName() + " (" + units + ")");

        updateMetricName(result, series1.getName() + " to " + series2.getName(), new HashMap());

        return result;
    }

    /**
     * Pairs each point of the first series with the closest point of the second series
     * that lies within the maximum offset.
     * 
     * @param isMS `true` if this is a multi-series correlation
     */
    private Series bestFitAlign(Series series1, Series series2, boolean isMS, Integer maxoffset) {
        // evaluateEx never passes null, because it supplies 60000 when the property is unset.
        int maxms = (int)maxoffset;
        String name;

        if (isMS) {
            name = series2.getName();
        }

        else {
            name = series1.getName() + " / " + series2.getName();
        }

        // The result is keyed by series1's y value, not by time, so its points are ordered by that
        // value.
        XYSeries newSeries = new XYSeries(name);

        XYSeries s1 = series1.getValues();
        XYSeries s2 = series2.getValues();

        // j never moves backwards, so both series must be ascending in x. Each point of series2 is
        // paired at most once.
        int j = 0;

        for (int i=0; i<s1.getItemCount(); ++i) {
            Number s1x = s1.getX(i);
            Number s1y = s1.getY(i);

            if (j >= s2.getItemCount()) {
                break;
            }

            for (; j<s2.getItemCount(); ++j) {
                Number s2x = s2.getX(j);

                // check the offset of the last point to see where we are
                double offset = s1x.doubleValue() - s2x.doubleValue();

                // A negative offset beyond the limit means series2 is ahead. This series1 point
                // gets no partner, and j stays put for the next one.
                if (offset < 0 && Math.abs(offset) > maxms) {
                    // the second series is already too far ahead of this point, so move on
                    break;
                }

                 // A positive offset beyond the limit matches neither branch, so the loop advances
                 // j and that series2 point is skipped for good.
                 if (offset == 0) {
                     newSeries.add(s1y, s2.getY(j));
                     ++j;
                     break;
                 }

                 else if (Math.abs(offset) <= maxms) {
                     // check the next point to see if that will better match to this X
                     for (int k=j+1; k<s2.getItemCount(); ++k) {
                         Number snx = s2.getX(k);

                         double nextoffset = Math.abs(s1x.doubleValue() - snx.doubleValue());

                         if (nextoffset == 0) {
                             j = k;
                             break;
                         }

                         else if (nextoffset < offset) {
                             offset = nextoffset;
                             j = k;
                         }

                         else {
                             // The offset has started heading off again, move on
                             break;
                         }
                     }

                     // add the closest point found
                     newSeries.add(s1y, s2.getY(j));
                     // Consuming the matched point keeps it from pairing with a later series1
                     // point.
                     ++j;
                     break;
                 }
            }
        }

        Series result = new Series(newSeries);

        // Attributes come from series1; the name and labels set after this override them.
        result.setAttributes(series1);

        String units = series1.getMetric().getUnits();
        result.setProperty("xlabel", series1.getName() + " (" + units + ")");

        units = series2.getMetric().getUnits();
        result.setProperty("ylabel", series2.getMetric().getDisplayName() + " (" + units + ")");

        updateMetricName(result, series1.getName() + " to " + series2.getName(), new HashMap());

        return result;
    }

}
