/*
 * Collects values for a bucket made of several ranges. A value belongs to the bucket when it falls
 * in any one of the ranges.
 */
package com.sl.surveyor.data.buckets;

import java.util.ArrayList;
import java.util.List;

/**
 * Bucket of values that fall within any of several bucket ranges.
 *
 */
public class CombinedRangeBucket implements Bucket {
	private String key = null;
	protected List<Range> ranges = null;
	private List<Double> values = new ArrayList<Double>();

	public CombinedRangeBucket(List<Range> ranges) {
		this.ranges = ranges;
	}
	
	/**
	 * Appends to the same list object passed to the constructor, so a caller holding that list
	 * sees the new range too.
	 */
	public void addRange(Range range) {
		ranges.add(range);
	}
	
	/**
	 * Needs at least one range because it reads get(0). Doubles print with decimals, so [0,10) and
	 * [20,30) give "0.0-10.0,20.0-30.0".
	 */
	public Object getName() {
		String ret = "";
		
		ret = ranges.get(0).getStart() + "-" + ranges.get(0).getEnd();
		for (int i = 1; i < ranges.size(); i++) {
			ret += "," + ranges.get(i).getStart() + "-" + ranges.get(i).getEnd();
		}
		
		return ret;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void add(double value) {
		values.add(value);
	}
	
	public boolean isEmpty() {
		return values.isEmpty();
	}
	
	/**
	 * Whether the parameter value falls within any of the ranges.
	 */
	public boolean contains(double value) {
		// Checks ranges in list order and stops at the first match.
		for (Range rangeObj : ranges) {
			if (rangeObj.contains(value)) {
				return true;
			}
		}
		return false;
	}
	
	public double[] getValues() {
		double[] ret = new double[values.size()];
		for (int i = 0; i < values.size(); i++) {
			ret[i] = values.get(i);
		}
		return ret;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Range> getRange() {
		return ranges;
	}
	
	public int getCount() {
		return values.size();
	}
}
