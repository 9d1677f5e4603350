/*
 * Names a combined bucket with a Date instead of joined range text.
 */
package com.sl.surveyor.data.buckets;

import java.util.Date;
import java.util.List;

public class CombinedTimeRangeBucket extends CombinedRangeBucket {
	
	public CombinedTimeRangeBucket(List<Range> ranges) {
		super(ranges);
	}

	/**
	 * The first start plus the spread to the last end gives the last end: start 1000 and end 5000
	 * give Date(5000).
	 */
	public Object getName() {
		double firstRangeStart = ranges.get(0).getStart();
		double lastRangeEnd = ranges.get(ranges.size()-1).getEnd();
		
		long spread = Math.round(lastRangeEnd - firstRangeStart);
		
		return new Date(Math.round(firstRangeStart) + spread);
	}
}
