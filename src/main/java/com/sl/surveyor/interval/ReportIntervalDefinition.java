/*
 * Binds an interval definition to a base date: the superclass constructor copies the definition,
 * and the Interval built from baseDate at construction answers every start, end, range and
 * duration getter. format and toString build a ReportDateRange from that interval's start and end.
 */
package com.sl.surveyor.interval;

import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.ReportDateRange;

import java.util.Date;

public class ReportIntervalDefinition extends IntervalDefinition {
	private Date baseDate;
	private Interval ivl;
	
	public ReportIntervalDefinition(IntervalDefinition ivlDef, Date baseDate) {
		super(ivlDef);
		this.baseDate = baseDate;
		this.ivl = ivlDef.buildInterval(baseDate);
	}
	
	public Date getBaseDate() {
		return baseDate;
	}
	
	public Date getStart() {
		return ivl.getStart();
	}
	
	public Date getEnd() {
		return ivl.getEnd();
	}
	
	public ReportDate getStartDate() {
		return ivl.getStartDate();
	}
	
	public ReportDate getEndDate() {
		return ivl.getEndDate();
	}
	
	public ReportDateRange getRange() {
		return ivl.getRange();
	}
	
	public String format(String dateFormat) {
		return new ReportDateRange(ivl.getStart(), ivl.getEnd()).display(dateFormat);
	}
	
	@Override
	public String toString() {
		return new ReportDateRange(ivl.getStart(), ivl.getEnd()).toString();
	}
	
	public long getHours() {
		return ivl.getHours();
	}
	
	public long getDays() {
		return ivl.getDays();
	}
	
	public long getMinutes() {
		return ivl.getMinutes();
	}
}
