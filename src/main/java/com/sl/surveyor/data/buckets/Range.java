/*
 * Holds a start and end bound that buckets use to test membership.
 */
package com.sl.surveyor.data.buckets;

import java.util.Date;

/**
 * Describes a start and end value for a data bucket.
 *
 */
public class Range {
	private double start;
	private double end;
	
	public Range(Number start, Number end) {
		this.start = start.doubleValue();
		// A null end leaves end at 0.0.
		if (end != null) {
			this.end = end.doubleValue();
		}
	}
	
	public double getStart() {
		return start;
	}
	
	public double getEnd() {
		return end;
	}
	
	public boolean contains(double value) {
		// Start is inclusive and end exclusive, but a zero-width range matches its single value:
		// Range(5,5) holds 5, and Range(5,6) excludes 6.
		return (value >= start && value < end) || (start == end && value == start);
	}
	
	public String toString() {
		// Treats both bounds as epoch milliseconds.
		return "Range: " + new Date((long) start) + " to " + new Date((long) end);
	}

	public boolean equals(Range r) {
		if (start == r.getStart() && end == r.getEnd()) {
			return true;
		}
		return false;
	}
}
