/*
 * Holds one report schedule and derives its timing and recipients from the stored text fields.
 * getRunTimeHour and getRunTimeMin parse runTime, and getCronExpression combines them with runDay
 * under the rules of runFrequency. ReportScheduler turns that expression into a trigger, and
 * getNextScheduledTime uses it for display. generateReport runs the schedule once: it builds the
 * event instances, stores them, and only then generates the reports. Equality and hashing follow
 * the store id, while ordering follows the name through compareNames, which ScheduleCategory
 * shares.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.repgen.SurveyorInstanceReportGenerator;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.quartz.CronExpression;

/**
 * A report schedule (table schedule): which view is published, when, for how long reports are
 * kept, and who gets the summary email. Its targets (formats, destinations, inputs) are
 * {@link ReportTarget}s in the store.
 * <p>
 * The meaning of runDay depends on the frequency: minutes and hourly, the period in minutes or
 * hours; daily, the day codes (1 Sunday to 7 Saturday) separated by commas, or empty for every
 * day; weekly, one day code; monthly, the day of the month or "last"; quarterly, "day,quarter"
 * where quarter 1 is January, April, July and October, 2 and 3 the months after. runTime is the
 * start time as "H:M" (or "H").
 */
public class ReportSchedule implements Comparable<ReportSchedule> {

	/**
	 * Decides how getCronExpression reads runDay; a null frequency is treated as daily there.
	 */
	public enum RunFrequency {
		minutes, hourly, daily, weekly, monthly, quarterly
	}

	/**
	 * Units of the maximum report age, in the order the schedule windows list them.
	 */
	public enum MaxAgeUnit {
		/**
		 * A month is counted as 30 days, so 2 months give 60 days.
		 */
		days(1), weeks(7), months(30);

		private final int dayCount;

		MaxAgeUnit(int dayCount) {
			this.dayCount = dayCount;
		}

		/**
		 * The multiplication is done in long so that large amounts cannot overflow int; 2 weeks
		 * give 14.
		 */
		public long toDays(int amount) {
			return (long) amount * dayCount;
		}
	}

	/**
	 * Null until the schedule is stored; equals and hashCode depend on it.
	 */
	private Integer id;
	private ScheduleCategory category;
	private String name;
	private String description;
	/**
	 * Null or negative means the schedule has no view (see isPermanentlyDisabled).
	 */
	private Integer viewId;
	private boolean enabled;
	private RunFrequency runFrequency;
	private String runDay;
	private String runTime;
	private int maxAge;
	private MaxAgeUnit maxAgeUnits;
	private boolean deleteOnDisk;
	private boolean emailSummary;
	private String emailDestination;
	private String titleTemplate;

	public ReportSchedule() {
		this(true);
	}

	/**
	 * @param initDefaults false leaves every field unset, for an example to search the store with
	 */
	public ReportSchedule(boolean initDefaults) {
		// The defaults give a daily run at 05:00 on every day, cron "0 0 5 ? * *", with reports
		// kept for 2 weeks (14 days).
		if (initDefaults) {
			enabled = true;
			runFrequency = RunFrequency.daily;
			runDay = "";
			runTime = "5:0";
			maxAge = 2;
			maxAgeUnits = MaxAgeUnit.weeks;
			emailDestination = "";
			titleTemplate = "$name";
			description = "";
		}
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public ScheduleCategory getCategory() {
		return category;
	}

	public void setCategory(ScheduleCategory category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * True when the schedule has no view any more; it cannot run until a view is assigned.
	 */
	public boolean isPermanentlyDisabled() {
		return viewId == null || viewId < 0;
	}

	public RunFrequency getRunFrequency() {
		return runFrequency;
	}

	public void setRunFrequency(RunFrequency runFrequency) {
		this.runFrequency = runFrequency;
	}

	public String getRunDay() {
		return runDay;
	}

	public void setRunDay(String runDay) {
		this.runDay = runDay;
	}

	public String getRunTime() {
		return runTime;
	}

	public void setRunTime(String runTime) {
		this.runTime = runTime;
	}

	public int getRunTimeHour() {
		// A null or blank runTime gives hour 0; "5:0" gives 5 and "7" gives 7, and a part that is
		// not a number throws NumberFormatException.
		if (runTime == null || runTime.trim().isEmpty()) {
			return 0;
		}
		int idx = runTime.indexOf(':');
		return Integer.parseInt((idx < 0 ? runTime : runTime.substring(0, idx)).trim());
	}

	public int getRunTimeMin() {
		if (runTime == null) {
			return 0;
		}
		int idx = runTime.indexOf(':');
		// Without a colon the minute is 0, so "7" means 7:00; "5:30" gives 30.
		return idx < 0 ? 0 : Integer.parseInt(runTime.substring(idx + 1).trim());
	}

	public int getMaxAge() {
		return maxAge;
	}

	public void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	public MaxAgeUnit getMaxAgeUnits() {
		return maxAgeUnits;
	}

	public void setMaxAgeUnits(MaxAgeUnit maxAgeUnits) {
		this.maxAgeUnits = maxAgeUnits;
	}

	public boolean deleteOnDisk() {
		return deleteOnDisk;
	}

	public void setDeleteOnDisk(boolean deleteOnDisk) {
		this.deleteOnDisk = deleteOnDisk;
	}

	public boolean emailSummary() {
		return emailSummary;
	}

	public void setEmailSummary(boolean emailSummary) {
		this.emailSummary = emailSummary;
	}

	public String getEmailDestination() {
		return emailDestination;
	}

	public void setEmailDestination(String emailDestination) {
		this.emailDestination = emailDestination;
	}

	/**
	 * The summary email addresses, split at ';' and trimmed; empty entries are left out.
	 */
	public List<String> getEmailRecipients() {
		return splitRecipients(emailDestination);
	}

	static List<String> splitRecipients(String destination) {
		if (destination == null) {
			// Null gives the immutable empty list; "a; ;b;" gives [a, b].
			return Collections.emptyList();
		}
		List<String> ret = new ArrayList<String>();
		for (String s : destination.split(";")) {
			if (!s.trim().isEmpty()) {
				ret.add(s.trim());
			}
		}
		return ret;
	}

	public String getTitleTemplate() {
		return titleTemplate;
	}

	public void setTitleTemplate(String titleTemplate) {
		this.titleTemplate = titleTemplate;
	}

	/**
	 * The title template of one run that started and ended at the given times, still to be
	 * filled in by the report generator; "$name" when the schedule has none.
	 */
	public String getTitleInstance(Date executionStart, Date executionEnd) {
		// A null or blank template falls back to "$name".
		return titleTemplate == null || titleTemplate.trim().isEmpty() ? "$name" : titleTemplate;
	}

	/**
	 * The Quartz cron expression for the run frequency, run day and run time.
	 */
	public String getCronExpression() {
		// Hour and minute are parsed before the switch, so a bad runTime throws for every
		// frequency.
		int hour = getRunTimeHour();
		int min = getRunTimeMin();
		String day = runDay == null ? "" : runDay.trim();
		RunFrequency freq = runFrequency == null ? RunFrequency.daily : runFrequency;
		switch (freq) {
		case minutes: {
			// runDay is the period in minutes, and the start minute is reduced modulo that period.
			// For example, runDay "15" with runTime "0:40" gives 40 % 15 = 10, so "0 10/15 * * *
			// ?" fires at minutes 10, 25, 40 and 55.
			int period = Integer.parseInt(day);
			return "0 " + (min % period) + "/" + period + " * * * ?";
		}
		case hourly: {
			// runDay is the period in hours. For example, runDay "6" with runTime "14:30" gives 14
			// % 6 = 2, so "0 30 2/6 * * ?" fires at 2:30, 8:30, 14:30 and 20:30.
			int period = Integer.parseInt(day);
			return "0 " + min + " " + (hour % period) + "/" + period + " * * ?";
		}
		case weekly:
			// The day code goes in the day-of-week field, so day-of-month must be "?", as Quartz
			// allows only one of the two to be set.
			return "0 " + min + " " + hour + " ? * " + day;
		case monthly:
			// For example, runDay "15" at 5:0 gives "0 0 5 15 * ?", and "last" gives L.
			return "0 " + min + " " + hour + " " + monthDay(day) + " * ?";
		case quarterly: {
			// For example, "last,2" at 5:0 gives "0 0 5 L 2,5,8,11 ?". The quarter must be 1 to 3
			// to keep first + 9 within 12 months, and a runDay without a comma throws
			// ArrayIndexOutOfBoundsException.
			String[] dayAndQuarter = day.split(",");
			int first = Integer.parseInt(dayAndQuarter[1].trim());
			return "0 " + min + " " + hour + " " + monthDay(dayAndQuarter[0].trim()) + " "
					+ first + "," + (first + 3) + "," + (first + 6) + "," + (first + 9) + " ?";
		}
		case daily:
		default:
			// An empty runDay becomes "*", meaning every day; "2,4" at 5:0 gives "0 0 5 ? * 2,4"
			// (Monday and Wednesday).
			return "0 " + min + " " + hour + " ? * " + (day.isEmpty() ? "*" : day);
		}
	}

	private static String monthDay(String day) {
		// The match is case-insensitive, so "Last" also becomes L.
		return day.equalsIgnoreCase("last") ? "L" : day;
	}

	/**
	 * The next time the schedule runs after now, or null when its timing cannot be read.
	 */
	public Date getNextScheduledTime() {
		try {
			return new CronExpression(getCronExpression()).getNextValidTimeAfter(new Date());
		} catch (ParseException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Runs the schedule once now: makes an event instance for each target, stores them as one
	 * report event and generates the reports.
	 *
	 * @param messages messages to attach to every instance; may be null
	 * @return the report event with its instances
	 */
	public ReportEvent generateReport(List<EventMessage> messages) throws Exception {
		SurveyorInstanceReportGenerator generator = new SurveyorInstanceReportGenerator();
		// The instances are stored as one event under this schedule's id before generation starts,
		// so the reports are generated into an event that is already in the store.
		ReportEvent event = generator.generateReportInstances(this, messages);
		App.getScheduleStore().addReportEvents(Collections.singletonList(event), id);
		generator.generateReport(this, event, messages);
		return event;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A stored schedule equals any schedule with the same id, while an unstored one (null id)
		// equals only itself.
		if (!(obj instanceof ReportSchedule) || id == null) {
			return false;
		}
		return id.equals(((ReportSchedule) obj).id);
	}

	@Override
	public int hashCode() {
		// Falls back to the identity hash while id is null, matching equals.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	/**
	 * By name, case-insensitively.
	 */
	@Override
	public int compareTo(ReportSchedule o) {
		return compareNames(name, o.name);
	}

	static int compareNames(String a, String b) {
		if (a == null || b == null) {
			// Nulls sort first, and two nulls are equal.
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		int c = a.compareToIgnoreCase(b);
		// Ties that ignore case are broken case-sensitively, so distinct names never compare
		// equal: "abc" against "ABC" compares 'a' (97) with 'A' (65), so "ABC" sorts first.
		return c != 0 ? c : a.compareTo(b);
	}

	@Override
	public String toString() {
		return name;
	}
}
