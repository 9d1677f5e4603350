/*
 * Base schedule view event: an Event whose payload is the ReportSchedule handed straight to the
 * superclass.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

public class ScheduleViewEvent extends Event<ReportSchedule> {
	public ScheduleViewEvent(ReportSchedule schedule) {
		super(schedule);
	}
}
