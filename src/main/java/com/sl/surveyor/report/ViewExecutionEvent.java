/*
 * Event about a ViewExecution, which is its source, tagged with a ViewExecutionEventType. Only the
 * second constructor attaches a ViewExecutionRecord; with the first, getRecord returns null.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.event.Event;

public class ViewExecutionEvent extends Event<ViewExecution> {
	
	private ViewExecutionEventType type;
	private ViewExecutionRecord record;
	
	public ViewExecutionEvent(ViewExecutionEventType type, ViewExecution viewExec) {
		super(viewExec);
		this.type = type;
	}
	
	public ViewExecutionEvent(ViewExecutionEventType type, ViewExecution viewExec, ViewExecutionRecord record) {
		super(viewExec);
		this.type = type;
		this.record = record;
	}

	public ViewExecutionEventType getType() {
		return type;
	}

	public ViewExecutionRecord getRecord() {
		return record;
	}

	@Override
	public String toString() {
		return super.toString()+", type="+type;
	}
}
