/*
 * Collects values for one exact number. A value is accepted only when it equals that number
 * exactly, and the number is also shown as a Range of zero width.
 */
package com.sl.surveyor.data.buckets;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValueBucket implements Bucket {
	private String key = null;
	private Double value = null;
	private List<Double> values = new ArrayList<Double>();
	
	public ValueBucket(Double value) {
		this.value = value;
	}
	
	public Object getName() {
		// Keeps at most two decimals: 2.0 gives "2", and 2.456 gives "2.46".
		return new DecimalFormat("#.##").format(value);
	}
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public boolean contains(double value) {
		// Unboxes and compares exact doubles, so 3.0 matches bucket 3 but 3.0000001 does not.
		return value == this.value;
	}
	
	public void add(double value) {
		values.add(value);
	}
	
	public boolean isEmpty() {
		return values.isEmpty();
	}
	
	public double[] getValues() {
		double[] ret = new double[values.size()];
		for (int i = 0; i < values.size(); i++) {
			ret[i] = values.get(i);
		}
		return ret;
	}

	public List<Range> getRange() {
		// Range.contains accepts only this value for a zero-width range.
		return new ArrayList<Range>(Collections.singleton(new Range(value, value)));
	}
	
	public int getCount() {
		return values.size();
	}
}
