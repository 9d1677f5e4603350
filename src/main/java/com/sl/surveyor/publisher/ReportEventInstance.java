/*
 * Holds one report-run record: the ids linking it to its schedule and run group, its status,
 * output target details, timing and the messages logged for it. The no-argument and list
 * constructors fill defaults (pending, html, the file option, empty strings, creation time now).
 * The false-flag constructor leaves every field null, so only fields set afterwards take part in a
 * search. Locations and email recipients are stored as single ';'-joined strings and split on
 * request.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportTarget.Format;
import com.sl.surveyor.publisher.ReportTarget.ReportOption;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One report produced by one run of a schedule for one of its targets (table event_instance, its
 * messages in instance_message). All instances of one run share an event group id.
 */
public class ReportEventInstance {
	/**
	 * Null until set; the ids are boxed, so an unset id can be told apart from 0.
	 */
	private Integer id;
	private Integer eventGroupId;
	private Integer scheduleId;
	private ReportEventInstanceStatus status;
	private String title;
	private String fileName;
	/** ';'-separated report locations (files or index.html paths); "" for email only */
	private String location;
	private String emailDestination;
	private Format format;
	private ReportOption reportOption;
	private String inputs;
	/**
	 * Set at construction when defaults are used; execution start and end stay null until they are
	 * set.
	 */
	private Date creationDate;
	private Date executionStart;
	private Date executionEnd;
	/**
	 * Starts empty and is never null, because setMessages replaces null with a new empty list.
	 */
	private List<EventMessage> messages = new ArrayList<EventMessage>();

	public ReportEventInstance() {
		this(true);
	}

	/**
	 * @param initDefaults false gives an instance with every field unset, to search the store by
	 *        example
	 */
	public ReportEventInstance(boolean initDefaults) {
		// Even without defaults, messages is an empty list, because the field initializer runs
		// either way.
		if (initDefaults) {
			status = ReportEventInstanceStatus.pending;
			title = "";
			fileName = "";
			location = "";
			emailDestination = "";
			format = Format.html;
			reportOption = ReportOption.file;
			inputs = "";
			creationDate = new Date();
		}
	}

	/**
	 * A new instance that starts with a copy of the run's messages (none when null).
	 */
	public ReportEventInstance(List<EventMessage> messages) {
		this(true);
		if (messages != null) {
			// Copies the entries, so later changes to the caller's list do not show here; the
			// EventMessage objects themselves are shared.
			this.messages.addAll(messages);
		}
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getEventGroupId() {
		return eventGroupId;
	}

	public void setEventGroupId(Integer eventGroupId) {
		this.eventGroupId = eventGroupId;
	}

	public Integer getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Integer scheduleId) {
		this.scheduleId = scheduleId;
	}

	public ReportEventInstanceStatus getStatus() {
		return status;
	}

	public void setStatus(ReportEventInstanceStatus status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * The locations split at ';'; empty when there is none.
	 */
	public String[] getLocations() {
		// Null and "" both give an empty array. Otherwise split keeps inner empty entries and
		// drops trailing ones, so "a;;b;" gives [a, "", b].
		if (location == null || location.isEmpty()) {
			return new String[0];
		}
		return location.split(";");
	}

	public String getEmailDestination() {
		return emailDestination;
	}

	public void setEmailDestination(String emailDestination) {
		this.emailDestination = emailDestination;
	}

	/**
	 * The addresses of the email destination, split at ';' and trimmed; empty entries are left out.
	 */
	public List<String> getEmailRecipients() {
		return ReportSchedule.splitRecipients(emailDestination);
	}

	public Format getFormat() {
		return format;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	public ReportOption getReportOption() {
		return reportOption;
	}

	public void setReportOption(ReportOption reportOption) {
		this.reportOption = reportOption;
	}

	public String getInputs() {
		return inputs;
	}

	public void setInputs(String inputs) {
		this.inputs = inputs;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getExecutionStart() {
		return executionStart;
	}

	public void setExecutionStart(Date executionStart) {
		this.executionStart = executionStart;
	}

	public Date getExecutionEnd() {
		return executionEnd;
	}

	public void setExecutionEnd(Date executionEnd) {
		this.executionEnd = executionEnd;
	}

	/**
	 * The live list of messages; the store appends to it when it saves messages.
	 */
	public List<EventMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<EventMessage> messages) {
		// The given list is kept as it is, not copied, so the caller and this instance share it.
		this.messages = messages != null ? messages : new ArrayList<EventMessage>();
	}

	public void addMessage(EventMessage.Type type, String message) {
		// Stamped with the current time of the call.
		messages.add(new EventMessage(type, new Date(), message));
	}

	@Override
	public String toString() {
		return "ReportEventInstance[id=" + id + ", group=" + eventGroupId + ", schedule=" + scheduleId + ", status=" + status
				+ ", location=" + location + "]";
	}
}
