/*
 * Collects values that fall inside one Range. The fields are protected so that a subclass can read
 * name and range when it builds its own label.
 */
package com.sl.surveyor.data.buckets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bucket of values that fall within a bucket range.
 *
 */
public class RangeBucket implements Bucket {
	protected String name = null;
	protected String key = null;
	protected Range range = null;
	protected List<Double> values = new ArrayList<Double>();
	
	public RangeBucket(Range range) {
		this.range = range;
	}
	
	public Object getName() {
		if (name != null) {
			return name;
		} else if ((int) range.getStart() == range.getStart() && (int) range.getEnd() == range.getEnd()) {
			return (int) range.getStart() + "-" + (int) range.getEnd();
		}
		
		return range.getStart() + "-" + range.getEnd();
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
	
	public boolean contains(double value) {
		return range.contains(value);
	}
	
	public double[] getValues() {
		// Copies into a new array, so changes to it do not reach the stored values.
		double[] ret = new double[values.size()];
		for (int i = 0; i < values.size(); i++) {
			ret[i] = values.get(i);
		}
		return ret;
	}

	public List<Range> getRange() {
		// Builds a new one-element list on each call.
		return new ArrayList<Range>(Collections.singleton(range));
	}
	
	public int getCount() {
		return values.size();
	}
}
