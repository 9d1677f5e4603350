package com.sl.surveyor.utils;

import com.sl.surveyor.data.AxisItems;

import org.apache.commons.math.stat.descriptive.moment.Mean;
import org.apache.commons.math.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math.stat.descriptive.rank.Max;
import org.apache.commons.math.stat.descriptive.rank.Median;
import org.apache.commons.math.stat.descriptive.rank.Min;
import org.apache.commons.math.stat.descriptive.summary.Sum;
import org.apache.commons.math.stat.regression.SimpleRegression;
import org.apache.log4j.Logger;
import org.jfree.data.statistics.Statistics;
import org.jfree.data.xy.XYSeries;

/**
 * A small class which provides static methods for providing mathematical functions and calculations.
 * Delegates to Apache Commons Math
 *
 */
public class MathUtils {
    private static final Logger logger = Logger.getLogger(MathUtils.class);

    /**
     * Compute the requested statistic for the given number series
     *
     * @param values
     * @param type
     * @return the computed value as a double, or 0 if the requested value cannot be computed.
     */
    public static double compute(double[] values, int type) {
        // Unknown type codes return 0.
        double ret = 0;
        switch (type) {
            // Codes: 1 min, 2 max, 4 mean, 8 count, 16 sum, 256 median, 512 standard deviation.
            case 4: {
                Mean mean = new Mean();
                ret = mean.evaluate(values);
            }
            break;
            case 1: {
                Min min = new Min();
                ret = min.evaluate(values);
            }
            break;
            case 2: {
                Max max = new Max();
                ret = max.evaluate(values);
            }
            break;
            case 16: {
                Sum sum = new Sum();
                ret = sum.evaluate(values);
            }
            break;
            case 8:
                // For example, {3, 5, 7} gives 3.0.
                ret = values.length;
                break;
            case 256:
                Median median = new Median();
                ret = median.evaluate(values);
                break;
            case 512:
                // This is the bias-corrected sample deviation, e.g. {1, 2, 3} gives 1.0.
                StandardDeviation std = new StandardDeviation();
                ret = std.evaluate(values);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Uses linear least squares regression factors
     *
     * @param series
     * @param type
     * @return the computed value, or -1 if it cannot be computed
     */
    public static double compute(XYSeries series, int type) {
        // -1 is returned for unknown codes and whenever an exception is caught and logged.
        double ret = -1;
        try {
            SimpleRegression s = new SimpleRegression();
            s.addData(getSeriesValues(series));

            switch (type) {
                case 2048:
                    // Slope times the x span is the change of the fitted line across the series,
                    // e.g. slope 0.5 over x 100..300 gives 100. X values are truncated to long.
                    ret = s.getSlope() * (series.getX(series.getItemCount() - 1).longValue() - series.getX(0).longValue());
                    break;
                case 8192:
                    // 8192 gives R², 16384 the intercept.
                    ret = s.getRSquare();
                    break;
                case 16384:
                    ret = s.getIntercept();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.warn("ERROR: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Transforms the XYSeries to a 2 dimentional array for use in regression functions.
     *
     * @param series
     * @return the x/y values of the series
     */
    public static double[][] getSeriesValues(XYSeries series) {
        // Row i is {x, y}, the shape SimpleRegression.addData takes.
        double[][] result = new double[series.getItemCount()][2];
        for (int i = 0; i < series.getItemCount(); i++) {
            result[i][0] = series.getX(i).doubleValue();
            result[i][1] = series.getY(i).doubleValue();
        }
        return result;
    }

    /**
     * Builds a two-point fitted line from the first x to half the span past the last x, e.g. x
     * 0..100 gives points at 0 and 150.
     */
    public static XYSeries createRegressionSeries(XYSeries series) {
        AxisItems ai = new AxisItems(series);
        // getLinearFit returns {intercept, slope}.
        double linreg[] = Statistics.getLinearFit(ai.getXValues(), ai.getYValues());
        double slope = linreg[1];
        double intercept = linreg[0];


        XYSeries newSeries = new XYSeries(series.getKey() + "(LSR)", true, true);
        Number first = series.getX(0);
        newSeries.add(first, intercept + slope * first.longValue());
        Long last = series.getX(series.getItemCount() - 1).longValue();
        Long newlast = last + (last - first.longValue()) / 2;
        newSeries.add((Number) newlast, intercept + slope * newlast.longValue());
        return newSeries;
    }

}
