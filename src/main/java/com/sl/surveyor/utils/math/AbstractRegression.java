/*
 * Holds the fitted state shared by the regression types: slope, intercept, the x of the first
 * sample and the interval size. Each subclass's compute(double[][]) sets these, and its getValue
 * reads them back through getPosition. The series overloads only convert their input and then call
 * that compute. getConfidentInterval takes the root mean squared error of getValue against the
 * samples and caches it in stdErr.
 */
package com.sl.surveyor.utils.math;

import com.sl.surveyor.data.Series;
import com.sl.surveyor.utils.MathUtils;

import org.jfree.data.xy.XYSeries;

public abstract class AbstractRegression implements Regression {
    protected double slope;
    protected double intercept;
    protected double ivlSize;
    protected double firstInterval;
    /**
     * NaN means the error has not been computed yet; nothing shown resets it after a new compute.
     */
    protected double stdErr = 0.0/0.0;
	
    public abstract void compute(double[][] values);
	
	public void compute(XYSeries series) throws IllegalArgumentException {
		try {
			// Any exception, including one thrown by compute itself, is replaced by this one and
			// its cause is dropped.
			compute(MathUtils.getSeriesValues(series));
		} catch (Exception ex) {
			throw new IllegalArgumentException("Could not get values from series");
		}
	}
	
	public void compute(Series series) throws IllegalArgumentException {
        try {
            compute(series.getValues());
		} catch (Exception ex) {
			throw new IllegalArgumentException("Could not get values from series");
		}
    }
	
	public double getConfidentInterval() {
		return stdErr;
	}

    public double getConfidentInterval(double[][] values) {
        // Only the first call does the sum; later calls return the cached value even for different
        // data.
        if (Double.isNaN(stdErr)) {
			// MSE = Mean Squared Error
			// average MSE = Mean Squared Errors / number of values
			// the result is scaled by a fixed factor of 2.228138842
			double errSum = 0.0;
			for (int i = 0; i < values.length; i++) {
				double y = values[i][1];
				double yc = (Double) getValue(values[i][0]);
				double err = y - yc;
				double seop = Math.pow(err, 2.0);
				errSum += seop;	
			}
			//FIXME: the mean error should be calculated separately for each st dev range
			//otherwise near extremeties it's skewed far too much
			stdErr = 2.228138842 * Math.sqrt(errSum / (double)values.length);
		}
		return stdErr;
    }
	
	public double getConfidentInterval(XYSeries series) {
		return getConfidentInterval(MathUtils.getSeriesValues(series));
	}
	
	public double getConfidentInterval(Series series) {
        return getConfidentInterval(series.getValues());
    }
    
    protected int getPosition(double x) {
        // Maps x to a 1-based interval index, truncated toward zero: firstInterval 1000, ivlSize
        // 500 and x 2000 give 1 + 2 = 3.
        return 1 + (int)((x - firstInterval) / ivlSize);
    }
    
    protected long getX(int pos) {
        return (long)(firstInterval + (ivlSize * pos));
    }

    public double getIntercept() { return intercept; }
    public double getIvlSize() { return ivlSize; }
    public double getIvlStart() { return firstInterval; }
    public double getSlope() { return slope; }
}
