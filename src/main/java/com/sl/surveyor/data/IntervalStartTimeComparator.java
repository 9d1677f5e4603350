/*
 * Orders intervals by start date alone; Interval.findStartLocation uses it for binary search over
 * interval lists.
 */
package com.sl.surveyor.data;

import java.io.Serializable;
import java.util.Comparator;

class IntervalStartTimeComparator implements Comparator<Interval>, Serializable {
	private static final long serialVersionUID = 1L;
	
	@Override
	public int compare(Interval interval1, Interval interval2) {
		return interval1.getStart().compareTo(interval2.getStart());
	}

}
