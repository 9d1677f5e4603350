package com.sl.surveyor.utils.math;

import java.util.Date;

/**
 * Fits y = intercept * e^(slope * x) by least squares on ln(y) weighted by y. x is the 1-based
 * interval position of each point.
 */
public class ExponentialRegression extends AbstractRegression {
	public void compute(double[][] values) throws IllegalArgumentException {
        int n = values.length;

        if (n < 2) {
			throw new IllegalArgumentException("Not enough data.");
		}

        double sumXYLnY = 0.0d; //xy(ln(y))
        double sumXY = 0.0d; //xy
        double sumYLnY = 0.0d; // y(ln(y))
        double sumXSqY = 0.0d; //x^2y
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
		
		// can't do zero here in LN
        double firsty = (values[0][1] > 0.0) ? values[0][1] : 0.001;
        // The first point sits at position 1, so its x factors reduce to 1.
        sumY = firsty;
        sumXY = firsty;
        sumYLnY = firsty * Math.log(firsty);
        sumXYLnY = firsty * Math.log(firsty);
        sumXSqY = firsty;

        for (int i = 1; i < n; i++) {
            double delta = values[i][0] - values[0][0];
            double x = 1 + (1 * (delta / minIvl));
            double y = (values[i][1] > 0.0) ? values[i][1] : 0.001;
            Math.log(x);

            double LnY = Math.log(y);
            sumY += y;
            sumXY += x * y;
            sumYLnY +=  y * LnY;
            sumXYLnY +=  x * y * Math.log(y);
            sumXSqY +=  x * x * y;
        }

        slope = ((sumY * sumXYLnY) - (sumXY * sumYLnY)) / ((sumY * sumXSqY) - (sumXY * sumXY));
        // The intercept is stored already exponentiated, so getValue multiplies by it directly.
        intercept = Math.exp(((sumXSqY * sumYLnY) - (sumXY * sumXYLnY)) / ((sumY * sumXSqY) - (sumXY * sumXY)));
        firstInterval = values[0][0];
        ivlSize = minIvl;
    }
	
	//given a point on the x-axis, we need to return a point on the y-axis
	//so we reverse the formula to give us a y value for this x
	public Number getValue(double x) {
		// Every x inside one interval maps to the same position, so the curve steps between
		// intervals.
		Number v = intercept * (Math.pow(Math.E, (slope * getPosition(x))));
        double a = intercept * Math.exp(1.0);
        double b = slope * (150);
		return v;
	}

    /**
     * Always throws; no inverse is offered for this fit.
     */
    public Date getFutureDate(double y) throws Exception {
		throw new UnimplementedCalculationException();
	}
}
