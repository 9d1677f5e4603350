/*
 * Schedule view event that carries only the ReportSchedule passed to its constructor.
 */
package com.sl.surveyor.publisher;

public class ScheduleViewRenameEvent extends ScheduleViewEvent {
	public ScheduleViewRenameEvent(ReportSchedule schedule) {
		super(schedule);
	}
}
