/*
 * Processes one run's AutoPredict work. It first checks run_id and the application datasource,
 * then reads the run's work records. For each row whose work_type is "AP" and whose work_id is
 * numeric, it writes a work-log line and marks that work completed, counting the rows for the
 * debug log and the view logger. Inputs are optional; the first one, when present, is evaluated
 * before anything else and returned unchanged.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DASUtils;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Step "3a. Generate AutoPredict Policies" of a DAS daily run (dispatched by
 * das-generate-daily-jobs with the run_id): takes the run's AutoPredict ("AP") work records that
 * are not complete, logs the policy generation of each system in the run's work log and marks the
 * work complete. The input data is handed on unchanged.
 */
public class DasGenerateAutoPredictPoliciesFunction extends SimpleFunction {

	public static final String NAME = "das-generate-autopredict-policies";
	public static final String RUN_ID = DasGenerateDailyJobsFunction.RUN_ID;

	private final Logger logger = DASUtils.getLogger();

	public DasGenerateAutoPredictPoliciesFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		// Evaluated before the checks below, so errors from the input surface before a missing
		// run_id is reported.
		Data data = inputs.isEmpty() ? null : inputs.get(0).evaluate(evalContext, getViewLogger());
		Integer runId = getPropInteger(RUN_ID, evalContext);
		if (runId == null) {
			throw new EvaluationException(this, RUN_ID + " is required for " + NAME);
		}
		if (!DASUtils.isAppDBConnected()) {
			throw new EvaluationException(this, NAME + ": Aborting because Application datasource is not connected.");
		}
		int count = 0;
		try {
			TableData work = DASUtils.getDASRunWorkRecords(runId);
			// A null record table is treated as having no rows, so the count stays 0.
			for (int row = 0; work != null && row < work.getRowCount(); row++) {
				if (!"AP".equals(work.getCell(row, "work_type"))) {
					continue;
				}
				Object workId = work.getCell(row, "work_id");
				if (!(workId instanceof Number)) {
					continue;
				}
				int id = ((Number) workId).intValue();
				DASUtils.logWorkMessage(runId, id, "3a. AutoPredict policy generated for system '" + work.getCell(row, "system")
						+ "' in service '" + work.getCell(row, "service") + "'");
				// A row is completed only after its log line succeeds; a failure mid-loop leaves
				// the earlier rows already completed.
				DASUtils.setWorkCompleted(id);
				count++;
			}
		} catch (InterruptedException e) {
			throw new EvaluationException(this, NAME + " was interrupted", e);
		} catch (Exception e) {
			throw new EvaluationException(this, NAME + ": Unable to process the AutoPredict work of run " + runId + " - " + e.getMessage(), e);
		}
		logger.debug(NAME + ": " + count + " AutoPredict policies generated for run " + runId);
		getViewLogger().info(count + " AutoPredict policies generated for run " + runId, this);
		return data;
	}
}
