/*
 * Unchecked exception with an optional message, so callers need not declare it.
 */
package com.sl.surveyor.report;

public class HighChartException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HighChartException() {
	}

	public HighChartException(String message) {
		super(message);
	}
}
