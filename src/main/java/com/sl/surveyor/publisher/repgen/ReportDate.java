package com.sl.surveyor.publisher.repgen;

import java.util.Date;

/**
 * The report date associated with a ReportEvent.  The actual date in the object dictates which
 * versions of the report that get generated.  For example, if the reportDate has day granularity
 * and reflects the day '07/19/2011', one might generate output containing a title 
 * 'Report for Day 07/19/2011' or 'Report for July 2011', or 'Report for 2011'.
 */
public class ReportDate extends com.sl.surveyor.data.ReportDate {

	/**
	 * Constructor that defaults to the most recent date
	 */
	public ReportDate() {
		super();
	}

	/**
	 * Constructor that sets the date to a specific date
	 * @param date The date used to identify the report
	 */
	public ReportDate(Date date) {
		super(date);
	}
	
	/**
	 * Year-first and zero-padded, e.g. "2011.07.19", so plain string order matches date order.
	 */
	@Override
	public String toString() {
		return format("yyyy.MM.dd");
	}
}
