/*
 * Event carrying a source object with the interval it had before and after a change, both stored
 * as given.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.event.Event;

public class DataIntervalUpdate extends Event<Object> {
	private Interval oldInterval;
	private Interval newInterval;
	
	public DataIntervalUpdate(Object src, Interval oldInterval, Interval newInterval) {
		super(src);
		this.oldInterval = oldInterval;
		this.newInterval = newInterval;
	}
	
	public Interval getOldInterval() {
		return oldInterval;
	}
	
	public Interval getNewInterval() {
		return newInterval;
	}
}
