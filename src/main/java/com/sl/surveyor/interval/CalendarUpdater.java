package com.sl.surveyor.interval;

import java.util.Calendar;

/**
 * One step in resolving an interval endpoint: it sets or shifts a field of the calendar that
 * starts at the base date.
 */
public interface CalendarUpdater {
	/**
	 * True when the step was not given in the definition's properties but filled in.
	 */
	boolean isUsingDefault();

	void update(Calendar calendar);
}
