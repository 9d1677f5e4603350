/*
 * Contract for one view evaluation, running or finished. It exposes who ran it, which view and
 * evaluation context it used, and its timing counters: wall-clock start and end, CPU start and
 * end, and accumulated query and result-set fetch times. Results are read as Html through
 * getResults, which may block, optionally with a timeout. setFuture supplies the Future the
 * execution is tied to.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.store.ViewInfo;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface ViewExecution {

	public static final String DESKTOP_KEY = "viewExecs";
	
	public long getId();
	
	public String getUserName();
	
	public ViewInfo getView();
	
	public Map<String, Object> getEvalContext();
	
	public String getIntervalName();
	
	public boolean cancel();
	
	public boolean isCancelled();

	public boolean isDone();
	
	public Html getResults() throws InterruptedException, ExecutionException;
	
	public Html getResults(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException;

	public Date getStart();
	
	public Date getEnd();
	public void setEnd(Date end);
	
	/**
	 * ViewExecutionRecord takes getEndCPU minus getStartCPU as its CPU figure, so both must be set
	 * from the same clock before a record is built.
	 */
	public long getStartCPU();
	public void setStartCPU(long startCPU);
	
	public long getEndCPU() ;
	public void setEndCPU(long endCPU) ;
	
	public long getTotalQueryTime();
	public long addQueryTime(long queryTime);
	
	public long getTotalResultSetFetchTime();
	public long addResultSetFetchTime(long fetchTime);
	
	public void setFuture(Future<Html> future);
	
	public ViewLogger getViewLogger();
}
