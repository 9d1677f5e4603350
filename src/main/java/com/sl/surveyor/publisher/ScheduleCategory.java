/*
 * Holds the store id and name of a schedule group, and orders by name through
 * ReportSchedule.compareNames, so nulls come first and case ties are broken case-sensitively;
 * toString returns the name, null included.
 */
package com.sl.surveyor.publisher;

/**
 * A named group of report schedules (table schedule_category). The id is set by the store.
 */
public class ScheduleCategory implements Comparable<ScheduleCategory> {
	private Integer id;
	private String name;

	public ScheduleCategory() {
	}

	public ScheduleCategory(String name) {
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * By name, case-insensitively; categories without a name come first.
	 */
	@Override
	public int compareTo(ScheduleCategory o) {
		return ReportSchedule.compareNames(name, o.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
