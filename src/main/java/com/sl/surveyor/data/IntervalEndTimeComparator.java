/*
 * Orders intervals by end date alone, so intervals with equal ends compare as equal.
 */
package com.sl.surveyor.data;

import java.io.Serializable;
import java.util.Comparator;

class IntervalEndTimeComparator implements Comparator<Interval>, Serializable {
	private static final long serialVersionUID = 1L;
	
	@Override
	public int compare(Interval interval1, Interval interval2) {
		return interval1.getEnd().compareTo(interval2.getEnd());
	}

}
