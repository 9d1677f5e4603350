/*
 * Schedule view event that carries its ReportSchedule plus the SurveyorForwardComposer given at
 * construction; getSurveyorComposer returns it, or null if none was passed.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.ui.SurveyorForwardComposer;

public class ScheduleViewCreateEvent extends ScheduleViewEvent {
	private SurveyorForwardComposer sfc = null;
	public ScheduleViewCreateEvent(ReportSchedule schedule, SurveyorForwardComposer sfc) {
		super(schedule);
		if (sfc != null)
			this.sfc = sfc;
		
	}
	public SurveyorForwardComposer getSurveyorComposer() {
		return this.sfc;
	}
}
