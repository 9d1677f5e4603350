/*
 * Schedule view event that carries its ReportSchedule, the category the schedule had before, and
 * an optional SurveyorForwardComposer, null when none was passed.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.ui.SurveyorForwardComposer;

public class ScheduleViewMoveEvent extends ScheduleViewEvent {
	/**
	 * Category the schedule belonged to before; it is stored as given, null included.
	 */
	private ScheduleCategory oldCategory;
	private SurveyorForwardComposer sfc = null;
	public ScheduleViewMoveEvent(ReportSchedule schedule, ScheduleCategory oldCategory, SurveyorForwardComposer sfc) {
		super(schedule);
		this.oldCategory = oldCategory;
		if (sfc != null)
			this.sfc = sfc;
	}
	public ScheduleCategory getOldCategory() {
		return this.oldCategory;
	}
	public SurveyorForwardComposer getSurveyorComposer() {
		return this.sfc;
	}
}
