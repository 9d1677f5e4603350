/*
 * Exposes a set of DASUtils static helpers as instance methods. Callers can reach them through an
 * object, and DASUtilsProxyImpl forwards each one.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.data.TableData;

import java.util.List;
import java.util.Map;

/**
 * Each method keeps the parameters and checked exceptions of the DASUtils method of the same name.
 */
public interface DASUtilsProxy {
	public boolean isAMDBConnected();
	public boolean isAppDBConnected();
	public boolean isBrokerConnected();
	public TableData createTable();
	public boolean validRunId(int run_id);
	public boolean setRunCompleted(int run_id) throws InterruptedException;
	public TableData getDASRunWorkRecords(int run_id) throws Exception;
	public Map<String, List<String>> getMultiServiceSystems(int runId, String workType, TableData workTable) throws Exception;
	public TableData getDASRunWorkRecordCount(int run_id, String work_type) throws Exception;
	public TableData getStorageScriptState(int run_id, boolean acScript) throws Exception;
	public void logWorkMessage(int runId, int workId, String message) throws InterruptedException;
	public void dispatchJob(String scriptCategory, String script, Map<String, Object> inputs, long delay) throws Exception;
	public void dispatchJobs(String scriptCategory, String script, List<Map<String, Object>> jobInputs, long delay) throws Exception;
}
