package com.sl.surveyor.utils.math;

import java.util.Calendar;
import java.util.Date;

/**
 * Ordinary least squares fit of y = intercept + slope * x, where x is the interval position, not
 * the raw x value.
 */
public class LinearRegression extends AbstractRegression {
	public void compute(double[][] values) throws IllegalArgumentException {
        int n = values.length;

        if (n < 2) {
			throw new IllegalArgumentException("Not enough data.");
		}
		
		//workout the size of the interval we should use
		//smallest delta between successive intervals
		double minIvl = 0.0/0.0;
		// x values must ascend and be distinct. A zero or negative smallest gap makes the
		// positions divide by zero or run backwards.
		for (int i = 1; i < n; i++) {
			//delta is the size of the interval
			double delta = values[i][0] - values[i-1][0];
			if (Double.isNaN(minIvl) || delta<minIvl) {
				minIvl = delta; //store the new min
			}
		}

        double sumXY = 0.0d;
        double sumY = 0.0d;
        double sumX = 0.0d;
        double sumXSq = 0.0d;

        //set the values for the first interval
        sumY = values[0][1];
        sumX = 1; //because this value is always set to unity
        sumXSq = 1; //1 ^ 2
        sumXY = sumY * sumX;


        //skip the 0th interval - it is handled above
        for (int i = 1; i < n; i++) {
			double delta = values[i][0] - values[0][0];
			// Example: x values 0, 10, 30 give minIvl 10 and positions 1, 2, 4.
			double x = 1 + (1 * (delta / minIvl)); //x = ivl, if the interval is 1, otherwise calculate it
            double y = values[i][1];
            sumX += x;
            sumY += y;
            sumXSq += x * x;
            sumXY += (x * y);
        }

        double xAvg = sumX / (double)n;
        double yAvg = sumY / (double)n;

        // Both formulas share a denominator that is zero when every position is equal.
        intercept = ((yAvg * sumXSq) - (xAvg * sumXY)) / (sumXSq - (n * (xAvg * xAvg)));
        slope = (sumXY - (n * xAvg * yAvg)) / (sumXSq - (n * (xAvg * xAvg)));
        
        firstInterval = values[0][0];
        ivlSize = minIvl;
    }
	
	//given a point on the x-axis, we need to return a point on the y-axis
	//so we reverse the formula to give us a y value for this x
	public Number getValue(double x) {
        return ((slope * getPosition(x)) + intercept);
	}
	
	public Date getFutureDate(double y) {
		Date future = null;
		// Solves for the position and truncates it to int. A zero slope gives infinity or NaN,
		// which the cast turns into Integer.MAX_VALUE, MIN_VALUE or 0.
		long xval = getX((int)((y - intercept) / slope));
        // Only returns a date after the first sample; otherwise, or on any error, the result is
        // null.
        if (xval > firstInterval) {
            try {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(xval);
                future = c.getTime();
            } catch (Exception ex) {
				
			}
        }
        return future;
	}
}
