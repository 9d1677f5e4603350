/*
 * Computes descriptive statistics over the list from getNumbers, skipping null and NaN entries.
 * Each statistic builds a fresh Commons Math evaluator and filters the list again, so results
 * follow the current contents with no caching, and the short-named methods only delegate. The
 * iterator and toString use the raw list, nulls and NaN included.
 */
package com.sl.surveyor.data;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.math.stat.descriptive.moment.Mean;
import org.apache.commons.math.stat.descriptive.moment.Variance;
import org.apache.commons.math.stat.descriptive.rank.Max;
import org.apache.commons.math.stat.descriptive.rank.Median;
import org.apache.commons.math.stat.descriptive.rank.Min;
import org.apache.commons.math.stat.descriptive.rank.Percentile;
import org.apache.commons.math.stat.descriptive.summary.Sum;
import org.apache.commons.math.stat.descriptive.summary.SumOfSquares;

/**
 * Descriptive statistics over the valid (non-null, non-NaN) numbers, computed with Apache Commons Math.
 */
public abstract class AbstractStats implements NumberCollection, Iterable {
	/**
	 * Fills an array sized to the whole list and trims it only when entries were skipped; e.g. [1,
	 * null, NaN, 4] leaves j=2 and returns [1, 4], while a list with nothing skipped is returned
	 * without copying.
	 */
	private double[] getValidNumbers() {
		List<Double> orig = getNumbers();
		double[] ret = new double[orig.size()];
		int j = 0;
		for(Double d : orig) {
			if(d==null || Double.isNaN(d))
				continue;
			ret[j++]=d;
		}
		if(j==orig.size())
			return ret;
		return Arrays.copyOf(ret, j);
	}

	public double getMean() {
		Mean m = new Mean();
		double[] numbers = getValidNumbers();
		return m.evaluate(numbers);
	}
	
	/**
	 * Variance's default is the bias-corrected (n-1) form, so a single valid value gives 0.
	 */
	public double getVariance() {
		Variance v = new Variance();
		return v.evaluate(getValidNumbers());
	}
	
	public double getStandardDeviation() {
		return Math.sqrt(getVariance());
	}

	@Override
	public double getStddev() {
		return getStandardDeviation();
	}
	
	/**
	 * Applies the same null/NaN test as getValidNumbers but only counts, building no array.
	 */
	public long getN() {
		int i=0;
		for(Double d : getNumbers())
			if(d!=null && !Double.isNaN(d))
				i++;
		return i;
	}

	public double getSum() {
		Sum sum = new Sum();
		return sum.evaluate(getValidNumbers());
	}

	@Override
	public double getTotal() {
		return getSum();
	}

	@Override
	public double getAverage() {
		return getMean();
	}
	@Override
	public double getAvg() {
		return getMean();
	}




	@Override
	public double getMinimum() {
		return getMin();
	}


	@Override
	public double getMaximum() {
		return getMax();
	}


	public double getMax() {
		Max m = new Max();
		return m.evaluate(getValidNumbers());
	}

	public double getMin() {
		Min m = new Min();
		return m.evaluate(getValidNumbers());
	}
	




	@Override
	public double getSumOfSq() {
		return getSumOfSquares();
	}

	@Override
	public double getSumOfSquares() {
		SumOfSquares ss = new SumOfSquares();
		return ss.evaluate(getValidNumbers());
	}

	/**
	 * p is a percentage as Percentile takes it, e.g. 50 gives the median.
	 */
	@Override
	public double getPercentile(double p) {
		Percentile pp = new Percentile(p);
		return pp.evaluate(getValidNumbers());
	}

	@Override
	public double getMedian() {
		Median m = new Median();
		return m.evaluate(getValidNumbers());
	}


	
	
	@Override
	public Iterator iterator() {
		return getNumbers().iterator();
	}

	/**
	 * Return a string of the array, bounded by square brackets (same format as json)
	 */
	public String toString() {
		boolean first=true;
		StringBuilder sb = new StringBuilder("[");

		// Null entries print as "null", e.g. [1.0, null] becomes "[1.0, null]".
		for(Double d : getNumbers()) {
			if(!first)
				sb.append(", ");
			sb.append(""+d);
			first = false;
		}
		return sb.append("]").toString();
	}
}
