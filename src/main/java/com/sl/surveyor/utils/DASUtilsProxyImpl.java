/*
 * Implements DASUtilsProxy by calling the DASUtils static method of the same name with the same
 * arguments. Results and exceptions pass through unchanged, and no checks, state or error handling
 * are added.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.data.TableData;

import java.util.List;
import java.util.Map;

/**
 * Has no fields. All state it touches lives in DASUtils and the App singletons that class reads.
 */
public class DASUtilsProxyImpl implements DASUtilsProxy {

	@Override
	public boolean isAMDBConnected() {
		return DASUtils.isAMDBConnected();
	}

	@Override
	public boolean isAppDBConnected() {
		return DASUtils.isAppDBConnected();
	}

	@Override
	public boolean isBrokerConnected() {
		return DASUtils.isBrokerConnected();
	}

	@Override
	public TableData createTable() {
		return DASUtils.createTable();
	}

	@Override
	public boolean validRunId(int run_id) {
		return DASUtils.validRunId(run_id);
	}

	@Override
	public boolean setRunCompleted(int run_id) throws InterruptedException {
		return DASUtils.setRunCompleted(run_id);
	}

	@Override
	public TableData getDASRunWorkRecords(int run_id) throws Exception {
		return DASUtils.getDASRunWorkRecords(run_id);
	}

	@Override
	public Map<String, List<String>> getMultiServiceSystems(int runId, String workType, TableData workTable)
			throws Exception {
		// workTable is passed through as given, so the grouping depends on the rows the caller
		// supplies.
		return DASUtils.getMultiServiceSystems(runId, workType, workTable);
	}

	@Override
	public TableData getDASRunWorkRecordCount(int run_id, String work_type) throws Exception {
		return DASUtils.getDASRunWorkRecordCount(run_id, work_type);
	}

	@Override
	public TableData getStorageScriptState(int run_id, boolean acScript) throws Exception {
		return DASUtils.getStorageScriptState(run_id, acScript);
	}

	@Override
	public void logWorkMessage(int runId, int workId, String message) throws InterruptedException {
		// Quotes are stripped and null messages are skipped inside DASUtils, not here.
		DASUtils.logWorkMessage(runId, workId, message);
	}

	@Override
	public void dispatchJob(String scriptCategory, String script, Map<String, Object> inputs, long delay)
			throws Exception {
		DASUtils.dispatchJob(scriptCategory, script, inputs, delay);
	}

	@Override
	public void dispatchJobs(String scriptCategory, String script, List<Map<String, Object>> jobInputs, long delay)
			throws Exception {
		// Per-job send failures are logged inside DASUtils rather than thrown to the caller.
		DASUtils.dispatchJobs(scriptCategory, script, jobInputs, delay);
	}

}
