/*
 * Read-only view of running-application state behind one interface: startup time, active view
 * executions, data layer, cluster leadership, mode, group, view and object counts, intervals and
 * the admin and dashboard URLs.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.interval.Intervals;
import com.sl.surveyor.report.ViewExecution;

import java.util.Collection;

public interface AppProxy {
	public long getStartupTime();
	
	public Collection<ViewExecution> getCurrentViewExecutions();
	
	public DataLayer getData();
	
	public boolean isLeader();

	public String getAppMode();
	
	public int getGroupsCount();
	
	public Collection<String> getDataServiceInstances();
	
	public int getViewsTotalViewCount();
	
	public int getNumberOfObjects();
	
	public Intervals getIntervals();

	public String getInstallAdminUrl();

	public String getDashboardUrl();

}
