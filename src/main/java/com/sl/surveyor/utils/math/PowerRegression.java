package com.sl.surveyor.utils.math;

import java.util.Calendar;
import java.util.Date;

/**
 * Fits y = intercept * x^slope by least squares of ln(y) on ln(x), with x as the interval
 * position.
 */
public class PowerRegression extends AbstractRegression {
	public void compute(double[][] values) throws IllegalArgumentException {
        int n = values.length;

        if (n < 2) {
			throw new IllegalArgumentException("Not enough data.");
		}

        double sumLnX = 0.0d; //lnx
        double sumLnY = 0.0d; //ln(y)
        double sumLnXSq = 0.0d; //ln(x)^2
        double sumLnXY = 0.0d; //ln(x)*ln(y)
		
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
        double y0 = values[0][1];
        sumLnY = Math.log(y0 > 0 ? y0 : 0.001); //0 should be substituted - we're using logs here - and a hack to get round no sample at 0
        sumLnXSq = sumLnX * sumLnX;
        sumLnXY = (sumLnX * sumLnY);

        for (int i = 1; i < n; i++) {
			double delta = values[i][0] - values[0][0];
            double x = 1 + (1 * (delta / minIvl)); //x = ivl;
			
			double y = values[i][1];
            double LnX = Math.log(x);
            double LnY = Math.log(y > 0 ? y : 0.001); //see above
            sumLnX += LnX;
            sumLnY += LnY;
            double xx = (LnX * LnX);
            sumLnXSq += xx;
            double xy = (LnX * LnY);
            sumLnXY += xy;
        }

        // b is the exponent and a is the natural log of the multiplier.
        double b = ((n * sumLnXY) - (sumLnX * sumLnY)) / ((n * sumLnXSq) - (sumLnX * sumLnX));
        double a = ((sumLnY - (b * sumLnX))) / n;
        // Example: a = ln 2 gives intercept 2.
        intercept = Math.pow(Math.exp(1.0), a);
        slope = b;
        
        firstInterval = values[0][0];
        ivlSize = minIvl;
    }
	
	//given a point on the x-axis, we need to return a point on the y-axis
	//so we reverse the formula to give us a y value for this x
	public Number getValue(double x) {
        // With a negative slope, position 0 gives Infinity.
        return (intercept * (Math.pow(getPosition(x), slope)));
	}
	
	public Date getFutureDate(double y) throws Exception  {
		Date future = null;
		// With a positive intercept the curve stays above 0, so no position can reach a
		// non-positive y.
		if (y <= 0) {
			throw new InvalidValueException("Invalid value - y never reaches 0.");
		}
		
		// Inverts y = intercept * x^slope and truncates. Example: intercept 2, slope 0.5, y 6
		// gives 3^2 = 9, then getX(9).
		long xval = getX((int)Math.pow(y / intercept, 1 / slope));
        // Null unless the date falls after the first sample.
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
