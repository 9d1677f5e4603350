package com.sl.surveyor.utils.math;

import com.sl.surveyor.data.Series;

import java.util.Date;

import org.jfree.data.xy.XYSeries;

/**
 * compute fills the fitted fields, so run it before getValue, getFutureDate or the getters.
 */
public interface Regression {
	double getSlope();
	double getIntercept();
	
	double getIvlSize();
	double getIvlStart();
	
	void compute(double[][] values);
	void compute(Series series);
	void compute(XYSeries series);
	
    double getConfidentInterval(double[][] values);
	double getConfidentInterval(Series series);
	double getConfidentInterval(XYSeries series);

    /**
     * x is in the original units; implementations convert it to an interval position.
     */
    Number getValue(double x);

    //throws an exception if it cannot be calculated, which we should handle.
    //for example, if it's running negatively, it will never reach a value.
    //this would throw an exception.
	Date getFutureDate(double y) throws Exception;
}
