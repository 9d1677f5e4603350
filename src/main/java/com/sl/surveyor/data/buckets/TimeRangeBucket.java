/*
 * Names a range bucket by the Date of its rounded start unless a name is set.
 */
package com.sl.surveyor.data.buckets;

import java.util.Date;

public class TimeRangeBucket extends RangeBucket {

	public TimeRangeBucket(Range range) {
		super(range);
	}

	public Object getName() {
		return name != null ? name : new Date(Math.round(range.getStart()));
	}
}
