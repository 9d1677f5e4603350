/*
 * Flat bean-style summary of one view execution. It is either built from a ViewExecution plus its
 * outcome, or created empty and filled through the setters. The building constructor copies
 * identifiers, names and timings, folds the two CPU counters into one elapsed figure, and renders
 * the inputs as a string through UIUtils. getEvalContext later turns that string back into an
 * evaluation context through ServletUtils.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.UIUtils;

import java.util.Date;
import java.util.Map;

public class ViewExecutionRecord {

	private long id;
	private Integer viewId;
	/**
	 * Never assigned in this class, so viewExecutionId() always returns -1.
	 */
	private int viewExecutionId = -1;
	private ViewExecutionEventType outcome;
	private String viewName;
	private String categoryName;
	/**
	 * Defaults to empty so that an execution with a null interval name leaves "" rather than null.
	 */
	private String intervalName="";
	private String userName;
	private String inputs;
	private Date start;
	private Date end;
	private long cpuNanos;
	private long totalQueryTime;
	private long totalResultSetFetchTime;
	private Date baseDate;
	
	public ViewExecutionRecord() {
	}
	
	public ViewExecutionRecord(ViewExecutionEventType outcome, ViewExecution ve) {
		this.id = ve.getId();
		this.viewId = ve.getView().getId();
		this.outcome = outcome;
		this.viewName = ve.getView().getName();
		if(ve.getView().getCategory()==null)
			this.categoryName = "[unsaved]";
		else categoryName = ve.getView().getCategory().getName();
		if(ve.getIntervalName()!=null)
			this.intervalName = ve.getIntervalName();
		this.userName = ve.getUserName();
		this.start = ve.getStart();
		this.end = ve.getEnd();
		// Example: start CPU 2,000,000 and end CPU 5,500,000 give 3,500,000.
		this.cpuNanos = ve.getEndCPU() - ve.getStartCPU();
		this.totalQueryTime = ve.getTotalQueryTime();
		this.totalResultSetFetchTime = ve.getTotalResultSetFetchTime();
		// Rendered before baseDate is removed below, so the inputs string is built from the
		// context still holding baseDate.
		this.inputs = UIUtils.getPublisherExportParams(ve.getView(), ve.getEvalContext(), 512);
		// Uses remove, not get: if getEvalContext returns the execution's own map, baseDate is
		// taken out of it, and a second record built from the same execution would get null.
		this.baseDate = (Date) ve.getEvalContext().remove("baseDate");
	}
	
	public long getId() {
		return id;
	}
	public Integer getViewId() {
		return viewId;
	}
	public int viewExecutionId() {
		return viewExecutionId;
	}
	public ViewExecutionEventType getOutcome() {
		return outcome;
	}
	/**
	 * Rebuilds a context from the stored inputs string rather than from live objects, guided by
	 * requiredInput.
	 */
	public Map<String, Object> getEvalContext(Map<String, String> requiredInput) {
		return ServletUtils.buildEvalContext(requiredInput, getInputs());
	}
	public String getViewName() {
		return viewName;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public String getIntervalName() {
		return intervalName;
	}
	public String getUserName() {
		return userName;
	}
	public String getInputs() {
		return inputs;
	}
	public Date getStart() {
		return start;
	}
	public Date getEnd() {
		return end;
	}
	/**
	 * Milliseconds between end and start, for example 2,500 for a start at 10,000 and an end at
	 * 12,500. Throws NullPointerException if either date is unset, as after the no-argument
	 * constructor.
	 */
	public long getDuration() {
		return end.getTime()-start.getTime();
	}
	public long getCpuNanos() {
		return cpuNanos;
	}
	public long getTotalQueryTime() {
		return totalQueryTime;
	}
	public long getTotalResultSetFetchTime() {
		return totalResultSetFetchTime;
	}
	public Date getBaseDate() {
		return baseDate;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}
	public void setOutcome(ViewExecutionEventType outcome) {
		this.outcome = outcome;
	}
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public void setIntervalName(String intervalName) {
		this.intervalName = intervalName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setInputs(String inputs) {
		this.inputs = inputs;
	}
	public void setStart(Date start) {
		this.start = start;
	}
	public void setEnd(Date end) {
		this.end = end;
	}
	public void setBaseDate(Date baseDate) {
		this.baseDate = baseDate;
	}
	public void setCpuNanos(long cpuNanos) {
		this.cpuNanos = cpuNanos;
	}
	public void setTotalQueryTime(long totalQueryTime) {
		this.totalQueryTime = totalQueryTime;
	}
	public void setTotalResultSetFetchTime(long totalResultSetFetchTime) {
		this.totalResultSetFetchTime = totalResultSetFetchTime;
	}
}
