/*
 * The outcomes carried by ViewExecutionEvent and stored as a ViewExecutionRecord's outcome.
 */
package com.sl.surveyor.report;

public enum ViewExecutionEventType {
	started,
	finished,
	cancelled,
	failed
}
