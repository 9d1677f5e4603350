/*
 * An unchecked exception, so store and scheduling methods can throw it without declaring it.
 */
package com.sl.surveyor.publisher;

/**
 * A schedule, target, category or event instance cannot be stored, changed or scheduled as asked.
 */
public class ScheduleException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ScheduleException(String message) {
		super(message);
	}

	public ScheduleException(String message, Throwable cause) {
		super(message, cause);
	}
}
