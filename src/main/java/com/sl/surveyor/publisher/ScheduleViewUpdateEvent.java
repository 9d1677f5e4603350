package com.sl.surveyor.publisher;

import com.sl.surveyor.ui.SurveyorForwardComposer;

public class ScheduleViewUpdateEvent extends ScheduleViewEvent {
	/**
	 * Package-visible and null until setWindow is called.
	 */
	SurveyorForwardComposer window = null;
	
	/** true if the user asked for this schedule to be run now. */  
	private boolean userRunNow = false;
	
	public ScheduleViewUpdateEvent(ReportSchedule schedule) {
		super(schedule);
	}
	public SurveyorForwardComposer getWindow() {
		return window;
	}

	public void setWindow(SurveyorForwardComposer window) {
		this.window = window;
	}
	
	/**
	 * The flag starts false, and no method ever clears it once set.
	 */
	public void setUserRunNow() {
		this.userRunNow = true;
	}
	
	public boolean isUserRunNow() {
		return userRunNow;
	}
}
