/*
 * Fits one or more regression curves to a time series and returns them alongside the original
 * data. process accepts a Series or a SeriesArray and passes each series that has data to
 * processSeries. processSeries computes the chosen regressions and samples every fitted curve on
 * one shared time step, from the series start to its end or to a projected end. It returns a
 * SeriesArray holding the original series followed by one series per curve, each tagged with a
 * trend property naming its role.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.math.ExponentialRegression;
import com.sl.surveyor.utils.math.LinearRegression;
import com.sl.surveyor.utils.math.LogarithmicRegression;
import com.sl.surveyor.utils.math.PowerRegression;
import com.sl.surveyor.utils.math.Regression;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.data.xy.XYSeries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrendlineFunction extends SimpleFunction {

    private static final Logger logger = LoggerFactory.getLogger(TrendlineFunction.class);

    /**
     * Property key for the chosen regression kinds; its value is read as a String and searched
     * with contains, so each long name found in it turns that regression on.
     */
    public static final String TYPE = "regression-type";
    /**
     * Key of the property written on every output series: data for the original, or a regression
     * name for a fitted curve.
     */
    public static final String TREND_TYPE = "trend";

    /**
     * Property key for the number of days the fitted curves run past the end of the input
     * interval.
     */
    public static final String PROJECTION = "projection";

    public static final String ORIG_DATA = "data";
    public static final String REGRESSION_LINEAR = "linear";
    public static final String REGRESSION_POWER = "power";
    protected static final String REGRESSION_EXP = "exponential";
    public static final String REGRESSION_EXP_SHORT = "exp";
    protected static final String REGRESSION_LOG = "logarithmic";
    public static final String REGRESSION_LOG_SHORT = "log";


    /**
     * Long names offered as options and matched in processSeries; the short exp and log forms are
     * used only when naming and tagging output series.
     */
    protected static final String[] REGRESSION_ALL = {REGRESSION_LINEAR, REGRESSION_POWER, REGRESSION_EXP, REGRESSION_LOG};


    public TrendlineFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
    	super(inputs, props, def);
	}

	@Override
    public Data processData(Map context, Data data) throws EvaluationException {
        return process(context, data);
    }

    @Override
    public String getName() {
        return "trendline";
    }

    @Override
    public Data process(Map context, Data data) throws EvaluationException {
        Array result;	//could be series array if multiple series input

        // A Series gives a SeriesArray of the original plus its curves, while a SeriesArray gives
        // a MultiSeriesArray with one such SeriesArray per input series that has data.
        if (data instanceof Series) {	//it is a series
        	if (data.hasData()) result = processSeries(context, (Series)data, false);
        	else result = new SeriesArray(data.getName());	//series without data gives an empty result
        }
        else if (data instanceof SeriesArray) {
            result = new MultiSeriesArray(data.getName());
        	for (Data series : ((Array)data).getItems()) {
        		// Each item is cast to Series, and items without data are left out instead of
        		// producing an empty entry.
        		if (series.hasData()) result.addItem(processSeries(context, (Series)series, true));
        	}
        }
        else throw new EvaluationException(this, "Unsupported input type - requires Series or SeriesArray");

        result.setAttributes(data);
        return result;
    }

    private SeriesArray processSeries(Map context, Series series, boolean isMS) {
        // The original series always comes first in the result, and its data tag is written on the
        // input series object itself.
        SeriesArray tempMS = new SeriesArray(series.getName());
        tempMS.setAttributes(series);
        tempMS.add(series);
        series.setProperty(TREND_TYPE, ORIG_DATA);
        double days = 0;
        try {
            // A missing or unreadable projection leaves days at 0, so the curves stop at the end
            // of the input interval.
            days = getPropDouble(PROJECTION, context);
        }
        catch (Exception e) {}

        Interval interval = series.getInterval();
        Date start = interval.getStart();
        Date end = interval.getEnd();
        if (days > 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(interval.getEnd());
            // The int cast truncates fractional days; for example, a projection of 7.9 moves the
            // end forward by 7 days.
            c.add(Calendar.DATE, (int) days);  // number of days to add
            end = c.getTime();
        }

        String type_list = (String) getPropertyValue(TYPE);
        XYSeries s = series.getValues();

        Regression power = null;
        Regression log = null;
        Regression exp = null;
        Regression linear = null;


        XYSeries pow_values = null;
        XYSeries log_values = null;
        XYSeries exp_values = null;
        XYSeries lin_values = null;
        XYSeries pow_plus = null;
        XYSeries pow_minus = null;

        // Starts at Double.MAX_VALUE and shrinks to the smallest step reported by any selected
        // regression, so every curve is sampled at the same x positions; if no kind matches, the
        // loop below runs once and adds nothing.
        double interval_size = Double.MAX_VALUE;

        // compute runs outside the try below, so a failure while fitting reaches the caller
        // instead of being logged here.
        if (type_list.contains(REGRESSION_POWER)) {
            //power
            power = new PowerRegression();
            power.compute(s);
            pow_values = new XYSeries(s.getKey() + " (power)", false, false);
            double x = power.getIvlSize();
            if (x < interval_size) interval_size = x;
        }
        if (type_list.contains(REGRESSION_LOG)) {
            //log
            log = new LogarithmicRegression();
            log.compute(s);
            log_values = new XYSeries(s.getKey() + " (log)", false, false);
            double x = log.getIvlSize();
            if (x < interval_size) interval_size = x;

        }
        if (type_list.contains(REGRESSION_EXP)) {
            //exp
            exp = new ExponentialRegression();
            exp.compute(s);
            exp_values = new XYSeries(s.getKey() + " (exp)", false, false);
            double x = exp.getIvlSize();
            if (x < interval_size) interval_size = x;
        }

        if (type_list.contains(REGRESSION_LINEAR)) {
            //linear
            linear = new LinearRegression();
            linear.compute(s);
            lin_values = new XYSeries(s.getKey() + " (linear)", false, false);
            double x = linear.getIvlSize();
            if (x < interval_size) interval_size = x;
        }

        try {
            // x values are millisecond timestamps, and the end is excluded: a start of 0, an end
            // of 10,000 and a step of 2,500 give points at 0, 2,500, 5,000 and 7,500. NaN values
            // are skipped, which leaves gaps in that curve.
            for (double xval = series.getInterval().getStart().getTime(); xval < end.getTime(); xval += interval_size) {
            	if (power != null) {
            		Number pv = power.getValue(xval);
            		if (!Double.isNaN(pv.doubleValue())) pow_values.add(xval, pv);
            	}
            	if (log != null) {
            		Number logv = log.getValue(xval);
            		if (!Double.isNaN(logv.doubleValue())) log_values.add(xval, logv);
            	}            		
            	if (exp != null) {
            		Number ev = exp.getValue(xval);
            		if (!Double.isNaN(ev.doubleValue())) exp_values.add(xval, ev);            		
            	}
            	if (linear != null) {
            		Number liv = linear.getValue(xval);
            		if (!Double.isNaN(liv.doubleValue())) lin_values.add(xval, liv);
            	}
            }

            // Curve series are added only after sampling finishes, so an exception inside the loop
            // leaves just the original series in the result. Curves are appended in the fixed
            // order power, log, exp, linear, whatever order the property lists them in.
            if (power != null) {
                Series pow_series = new Series(series.getName() + " (power)");
                pow_series.setAttributes(series);
                pow_series.setSeries(pow_values);
                // Tags use the long name for power and linear but the short forms for log and exp.
                pow_series.setProperty(TREND_TYPE, REGRESSION_POWER);
                tempMS.add(pow_series);
            }
            if (log != null) {
                Series log_series = new Series(series.getName() + " (" + REGRESSION_LOG_SHORT + ")");
                log_series.setAttributes(series);
                log_series.setSeries(log_values);
                log_series.setProperty(TREND_TYPE, REGRESSION_LOG_SHORT);
                tempMS.add(log_series);
            }
            if (exp != null) {
                Series exp_series = new Series(series.getName() + " (" + REGRESSION_EXP_SHORT + ")");
                exp_series.setAttributes(series);
                exp_series.setSeries(exp_values);
                exp_series.setProperty(TREND_TYPE, REGRESSION_EXP_SHORT);
                tempMS.add(exp_series);
            }
            if (linear != null) {
                Series lin_series = new Series(series.getName() + " (" + REGRESSION_LINEAR + ")");
                lin_series.setAttributes(series);
                lin_series.setSeries(lin_values);
                lin_series.setProperty(TREND_TYPE, REGRESSION_LINEAR);
                tempMS.add(lin_series);
            }
        }
        catch (IllegalArgumentException ee) {
            System.out.println("Error");
        }
        catch (Exception gen) {
            // Other failures are logged as warnings, with the stack trace only at debug level; the
            // partly filled result is still returned.
            logger.warn(gen.getMessage());
            if (logger.isDebugEnabled()) logger.debug("Error generating trendline - ", gen);
        }

        return tempMS;
    }


    @Override
    public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
        // The set from the superclass is returned as is; the projection check below leaves it
        // untouched.
        Set<PropertyDef> ret = super.getRuntimeRequirements(context);

        PropertyDef pd;
        pd = props.get(PROJECTION);
        if (ret.contains(pd)) {
            //projection days never require recalculate
        }        

        return ret;
    }
}
