/*
 * Schedule view event that carries only the ReportSchedule passed to its constructor.
 */
package com.sl.surveyor.publisher;

public class ScheduleViewDeleteEvent extends ScheduleViewEvent {
	public ScheduleViewDeleteEvent(ReportSchedule schedule) {
		super(schedule);
	}
}
