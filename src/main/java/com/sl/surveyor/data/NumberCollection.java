/*
 * Summary statistics over a list of doubles, extending the commons-math StatisticalSummary with
 * total, median, percentile, sum of squares and the raw numbers.
 */
package com.sl.surveyor.data;

import java.util.List;

import org.apache.commons.math.stat.descriptive.StatisticalSummary;

public interface NumberCollection extends StatisticalSummary {
	public double getTotal();
	public double getAverage();
	public double getAvg();
	public double getMinimum();
	public double getMaximum();
    public double getMedian();
    public double getStddev();
    public double getPercentile(double p);
    public double getSumOfSq();
    public double getSumOfSquares();

    public List<Double> getNumbers();
}
