/*
 * Display row for one report event. It derives a run time from the event's first instance, and a
 * status and message from the messages of all its instances, both computed once in the
 * constructor. The two-argument constructor adds the schedule and its category name for listing.
 * setEvent replaces the event without recomputing runAt or status.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;

import java.util.Date;
import java.util.List;

public class ReportEventInfo {
	private String categoryName = "";
	private String scheduleName = "";
	private Date runAt;
	private ReportEventInstanceStatus status;
	private String message;
	private ReportEvent event;
	private ReportSchedule reportSchedule;

	public ReportEventInfo(ReportEvent event) {
		this.event = event;
		runAt = setRunAt(event);
		this.setStatus(event);		
	}

	public ReportEventInfo(ReportSchedule rs, ReportEvent event) {
		this(event);
		// rs and its category must be non-null; the names default to empty strings for the
		// one-argument constructor.
		scheduleName = rs.getName();
		categoryName = rs.getCategory().getName();
		reportSchedule = rs;
	}

	/**
	 * Summarize the resulting status of executing a schedule
	 * @param event
	 */
	private void setStatus(ReportEvent event) {
		// One counter per EventMessage.Type, indexed by ordinal, summed over the messages of every
		// instance.
		final int[] counts = new int[EventMessage.Type.values().length];
		for (ReportEventInstance rei : event.getInstances()) {
			for (EventMessage m : rei.getMessages()) {
				counts[m.getType().ordinal()]++;
			}
		}
		// Fatal wins, then errors and warnings count together as warnings, then info counts as
		// success, else unknown with a null message. For example, 2 errors and 3 warnings give
		// warn with "There were 5 warnings."
		if (counts[EventMessage.Type.FATAL.ordinal()] > 0) {
			setStatus(ReportEventInstanceStatus.fatal);
			setMessage("There were " + counts[EventMessage.Type.FATAL.ordinal()] + " fatal errors.");
		} else if (counts[EventMessage.Type.ERROR.ordinal()] > 0 || counts[EventMessage.Type.WARN.ordinal()] > 0) {
			setStatus(ReportEventInstanceStatus.warn);
			final int total = counts[EventMessage.Type.ERROR.ordinal()] + counts[EventMessage.Type.WARN.ordinal()];
			setMessage("There were " + total + " warnings.");
		} else if (counts[EventMessage.Type.INFO.ordinal()] > 0) {
			setStatus(ReportEventInstanceStatus.success);
			setMessage("There were " + counts[EventMessage.Type.INFO.ordinal()] + " messages.");
		} else {
			setStatus(ReportEventInstanceStatus.unknown);
		}
	}


	public void setMessage(String msg) {
		message = msg;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Takes runAt from the first instance: its execution start, or its
	 * creation date if it has not started. If the event has no instances,
	 * runAt is left unchanged.
	 * 
	 * @param event
	 * @return
	 */
	private Date setRunAt(ReportEvent event) {
		// Uses the event's own getFirst, not getFirstInstance below.
		ReportEventInstance firstInstance = event.getFirst();

		if (firstInstance != null) {
			if (firstInstance.getExecutionStart() != null)
				runAt = firstInstance.getExecutionStart();
			else
				runAt = firstInstance.getCreationDate();
		}

		return runAt;
	}

	@Override
	public String toString() {
		// The text is the instance list's own string form.
		return getEventInstances().toString();
	}

	public List<ReportEventInstance> getEventInstances() {
		return event.getInstances();
	}

	public ReportEventInstance getFirstInstance() {
		List<ReportEventInstance> instances = getEventInstances();
		// Returns null rather than throwing when the event has no instances; getLastInstance does
		// the same.
		return instances.isEmpty() ? null : instances.get(0);
	}

	public ReportEventInstance getLastInstance() {
		List<ReportEventInstance> instances = getEventInstances();
		return instances.isEmpty() ? null : instances.get(instances.size() - 1);
	}

	public ReportSchedule getReportSchedule() {
		return reportSchedule;
	}
	
	public void setReportSchdule(ReportSchedule reportSchedule) {
		this.reportSchedule = reportSchedule;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public Date getRunAt() {
		return runAt;
	}

	public void setRunAt(Date runAt) {
		this.runAt = runAt;
	}  

	public void setStatus(ReportEventInstanceStatus attribute) {
		this.status = attribute;  
	}

	public ReportEventInstanceStatus getStatus() {
		return status;
	}

	public ReportEvent getEvent() {
		return event;
	}

	public void setEvent(ReportEvent event) {
		this.event = event;
	}


}
