package com.sl.surveyor.utils.math;

import java.util.Date;

/**
 * Least squares fit of y = intercept + slope * ln(x) over interval positions.
 */
public class LogarithmicRegression extends AbstractRegression {

	public void compute(double[][] values) throws IllegalArgumentException {
        int n = values.length;

        if (n < 2) {
			throw new IllegalArgumentException("Not enough data.");
		}

        double sumLnX = 0.0d; 
        double sumLnXSq = 0.0d; //ln(x)^2
		double sumYLnX = 0.0d; //y*ln(x)
        double sumY = 0.0d; //y
		
		//workout the size of the interval we should use
		//smallest delta between successive intervals
		double minIvl = 0.0/0.0;
		for (int i = 1; i < n; i++) {
			//delta is the size of the interval
			double delta = values[i][0] - values[i-1][0];
			if (Double.isNaN(minIvl) || delta<minIvl) {
				minIvl = delta; //store the new min
			}
		}
		
		//set the values for the first interval
        sumLnX = Math.log(1); //because this value is always set to unity
        sumY = values[0][1];
        sumLnXSq = sumLnX * sumLnX;
        // ln(1) is 0, so the first point adds only to sumY.
        sumYLnX += (sumY * sumLnX);

        for (int i = 1; i < n; i++) {
			double delta = values[i][0] - values[0][0];
            double LnX = Math.log(1 + (1 * (delta / minIvl))); //x = ivl;
            double y = values[i][1];
            sumLnX += LnX;
            sumY += y;
            sumLnXSq += (LnX * LnX);
            sumYLnX += (y * LnX);
        }

        slope = (((double)n * sumYLnX) - (sumY * sumLnX)) / (((double)n * sumLnXSq) - (sumLnX * sumLnX));
        intercept = ((sumY - (slope * sumLnX))) / (double)n;
        firstInterval = values[0][0];
        ivlSize = minIvl;
    }
	
	//given a point on the x-axis, we need to return a point on the y-axis
	//so we reverse the formula to give us a y value for this x
	public Number getValue(double x) {
        // An x one interval or more before firstInterval gives position 0 or less, where ln
        // returns -Infinity or NaN.
        return (intercept + (slope * Math.log(getPosition(x))));
	}
	
	/**
	 * Always throws; no inverse is offered for this fit.
	 */
	public Date getFutureDate(double y) throws UnimplementedCalculationException {
		throw new UnimplementedCalculationException();
    }
}
