/*
 * Generates the day's DAS jobs for one run and returns a TableData of (type, message) rows instead
 * of throwing. evaluateEx reads input 0 as a service table and hands it to generateDailyJobs with
 * a fresh DASUtilsProxyImpl, through which every connection check, database read and dispatch
 * goes. generateDailyJobs first checks connections, the run id and the work records. It then turns
 * the work rows into one AutoPredict job and a batch of AutoCalc jobs. When either kind of job
 * exists, it finally dispatches a Store UI controller job. logMessage records each outcome both in
 * the returned table and in the shared logger.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.DASUtilsProxy;
import com.sl.surveyor.utils.DASUtilsProxyImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DasGenerateDailyJobsFunction extends SimpleFunction {
	public static final String RUN_ID = "run_id";
	public static final String NAME = "das-generate-daily-jobs";
	/**
	 * Shared by logMessage and by threshold parsing in getEfficiencyThresholdFromServices.
	 */
	private final Logger logger = DASUtils.getLogger();
	
	/**
	 * Each message is appended to the view name, so a row reads like "<view>: Aborting because
	 * ...".
	 */
	public static final String AMDB_IS_DISCONNECTED_MSG    = ": Aborting because ActiveMetrics datasource is not connected.";
	public static final String APPDB_IS_DISCONNECTED_MSG   = ": Aborting because Application datasource is not connected.";
	public static final String BROKER_IS_DISCONNECTED_MSG  = ": Not connected to broker. Aborting";
	public static final String APPDB_INVALID_RUNID_MSG     = ": Aborting because no daily run is in progress";
	public static final String WORK_REC_ERROR_MSG          = ": Unable to retrieve records from the DAS run work table";
	public static final String NO_WORK_RECS_MSG            = ": Exiting because daily run has no work records";
	public static final String NO_AP_ANALYSIS_MSG          = ": No AutoPredict TPI analysis required";
	/**
	 * Starts with a space rather than a colon because it follows a job count, giving "<view>: 3
	 * AutoPredict jobs will be ...".
	 */
	public static final String AP_JOBS_DISPATCHED_MSG      = " AutoPredict jobs will be dispatched after AutoPredict analysis is complete";
	public static final String NO_AC_ANALYSIS_MSG          = ": No AutoCalc analysis required";
	public static final String AC_JOBS_DISPATCHED_MSG      = " AutoCalc jobs have been dispatched";
	public static final String COULD_NOT_DISPATCH_MSG      = ": Could not dispatch: ";

	public DasGenerateDailyJobsFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		TableData serviceTable = null;
		try {
			// Any exception here is caught, including an empty inputs list or a result that is not
			// TableData (ClassCastException). In that case an empty table replaces the input, so
			// every service falls back to the default hours and thresholds.
			Object tableDataObj = inputs.get( 0 ).evaluate(evalContext, getViewLogger());
			serviceTable = (TableData)tableDataObj;
		} catch (Exception e) {
			serviceTable = new TableData("");
			String view = (String)evalContext.get("view");
			logMessage(serviceTable, "INFO", view + ": Missing service table input: All service hours defaulting to: 0..24", e);
		}
		return generateDailyJobs(evalContext, serviceTable, new DASUtilsProxyImpl(), getViewLogger());
	}

	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
		return super.getRuntimeRequirements(context);
	}

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Expects evalContext to hold String "view" and "category" values and an Integer under RUN_ID.
	 * serviceTable must be non-null and is read through its Service, ServiceHours and
	 * EfficiencyThreshold columns. Fatal conditions return at once with one FATAL row, while
	 * dispatch failures are logged as ERROR and processing continues.
	 */
	public TableData generateDailyJobs(
			Map<String, Object> evalContext,
			TableData serviceTable,
			DASUtilsProxy dasUtilsProxy,
			ViewLogger vl ) {
		/**
		 * Constants
		 */
		final String AUTOCALC_SCRIPT_NAME_CPU_STRESS = "4a. AutoCalc CPU Projections";
		final String DEFAULT_HOURS = "0..24";
		final String EFFICIENCY_FIELD = "EfficiencyThreshold";

		/**
		 * Create the return value.
		 */
		TableData ret = dasUtilsProxy.createTable();

		/**
		 * Validate the connections to the database
		 */
		String view = (String) evalContext.get("view");
		String category = (String) evalContext.get("category");
		// Checks run in a fixed order: broker, then AMDB, then AppDB. Only the first failure is
		// reported.
		if (! dasUtilsProxy.isBrokerConnected()) {
			return logMessage(ret, "FATAL", view + BROKER_IS_DISCONNECTED_MSG);
		}
		if (! dasUtilsProxy.isAMDBConnected()) {
			return logMessage(ret, "FATAL", view + AMDB_IS_DISCONNECTED_MSG);
		}
		if (! dasUtilsProxy.isAppDBConnected()) {
			return logMessage(ret, "FATAL", view + APPDB_IS_DISCONNECTED_MSG);
		}

		/**
		 * Check that the run_id belongs to a daily run in progress.
		 */
		Integer run_id = (Integer) evalContext.get(RUN_ID);
		if (! dasUtilsProxy.validRunId(run_id)) {
			return logMessage(ret, "FATAL", view + APPDB_INVALID_RUNID_MSG);
		}

		/**
		 * Get the records from DAS_RUN_WORK
		 */
		TableData workTable = null;
		Map<String, List<String>> acMultiServiceSystems = null;
		try {
			// Both reads share one try block, so a failure in either yields the same
			// WORK_REC_ERROR row. The multi-service lookup runs before the emptiness check below.
			workTable = dasUtilsProxy.getDASRunWorkRecords( run_id );
			acMultiServiceSystems = dasUtilsProxy.getMultiServiceSystems(run_id, "AC", workTable);
		} catch (Exception e) {
			return logMessage(ret, "FATAL", view + WORK_REC_ERROR_MSG, e);
		}
		// A null or empty work table is not an error: it gives one INFO row and dispatches
		// nothing.
		if (null == workTable || workTable.isEmpty()) {
			return logMessage(ret, "INFO", view + NO_WORK_RECS_MSG);
		}

		/**
		 * Create/Initialize some lookup tables for services
		 */

		// Create lookup table for service hours
		Map<String, String> serviceHoursMap = new HashMap<String, String>();
		// A service that appears twice keeps its last row's value. Hours are kept as strings in
		// the same "low..high" form as DEFAULT_HOURS.
		for (int rowIndex = 0; rowIndex < serviceTable.getRowCount(); rowIndex++) {
			String serviceName = (String) serviceTable.getCell( rowIndex, "Service" );
			String serviceHours = (String) serviceTable.getCell( rowIndex, "ServiceHours" );
			serviceHoursMap.put(serviceName, serviceHours);
		}

		// Fill in the efficiency threshold values from the Service Table.
		Map<String, String> efficiencyThresholdMap = new HashMap<String, String>();
		for (int rowIndex = 0; rowIndex < serviceTable.getRowCount(); rowIndex++) {
			String serviceName = (String) serviceTable.getCell( rowIndex, "Service" );
			// Values must have the form "lower..upper" for getEfficiencyThresholdFromServices to
			// parse them.
			String efficiencyThreshold = (String) serviceTable.getCell( rowIndex, EFFICIENCY_FIELD );
			efficiencyThresholdMap.put(serviceName, efficiencyThreshold);
		}

		/**
		 * Dispatch the jobs for each object (system)
		 */
		// Create a list of objects to send to each dispatchJobs call.

		int acJobCount = 0;
		int apJobCount = 0;
		List<Map<String, Object>> acJobInputs = new ArrayList<Map<String, Object>>();

		for (int rowIndex = 0; rowIndex < workTable.getRowCount(); rowIndex++) {
			// Only the exact value "AP" counts as AutoPredict work. Every other work_type,
			// including null, is treated as an AutoCalc record.
			String workType = (String) workTable.getCell( rowIndex, "work_type" );
			if ("AP".equals( workType )) {
				apJobCount++;
			} else {
				/* 
				 * Process the AutoCalc records and add them as data sets for later dispatching
				 */
				// (1+g_ann)^(1/12) - 1
				Double growth = (Double) workTable.getCell( rowIndex, "growth" );
				// Converts an annual percentage into a compounded monthly percentage. For example,
				// growth 12.0 gives 1.12^(1/12) = 1.009489, which becomes 0.9489 per month.
				Double monthlyGrowth = 100*(Math.pow(((growth/100.0)+1.0), (1.0/12.0)) - 1);

				String serviceName = (String) workTable.getCell( rowIndex, "service" );
				String serviceHours = serviceHoursMap.get( serviceName );
				if (null == serviceHours) {
					serviceHours = DEFAULT_HOURS;
				}
				String systemName = (String) workTable.getCell( rowIndex, "system" );
				// A system listed as serving several AC services gets the widest range across all
				// of them. Otherwise the row's own service threshold is used, falling back to the
				// DasCalculateEfficiency defaults.
				List<String> serviceNames = acMultiServiceSystems.get(systemName);
				String efficiencyThreshold;
				if (null != serviceNames) {
					efficiencyThreshold = getEfficiencyThresholdFromServices(serviceNames, efficiencyThresholdMap);
				} else {
					efficiencyThreshold = efficiencyThresholdMap.get( serviceName );
					if (null == efficiencyThreshold) {
						efficiencyThreshold = DasCalculateEfficiency.DEFAULT_LOWER_THRESHOLD + ".."
								+ DasCalculateEfficiency.DEFAULT_UPPER_THRESHOLD;
					}
				}

				// Add this record's input data to the input data tables for each dispatch.
				Map<String, Object> jobInput = new HashMap<String, Object>();
				jobInput.put(RUN_ID, run_id);
				jobInput.put("service", serviceName);
				jobInput.put("efficiency_threshold", efficiencyThreshold);
				// The system name is prefixed with "/system:" to form the object path passed to
				// the AutoCalc job.
				jobInput.put("object", "/system:" + systemName);
				jobInput.put("growth", monthlyGrowth);
				jobInput.put("hours", serviceHours);
				jobInput.put("work_id", workTable.getCell(rowIndex, "work_id"));

				acJobCount++;
				acJobInputs.add(jobInput);
			}
		}

		// dispatch AP jobs
		if (0 == apJobCount) {
			// However many AP rows there are, at most one "3a" job is dispatched, and it carries
			// only the run id.
			logMessage(ret, "INFO", view + NO_AP_ANALYSIS_MSG);
		} else {
			logMessage(ret, "INFO", view + ": " + apJobCount + AP_JOBS_DISPATCHED_MSG);
			String scriptName = "3a. Generate AutoPredict Policies";
			try {
				Map<String, Object> jobInput = new HashMap<String, Object>();
				jobInput.put(RUN_ID, run_id);
				dasUtilsProxy.dispatchJob(category, scriptName, jobInput, 0L);
			} catch (Exception e) {
				logMessage(ret, "ERROR", view + COULD_NOT_DISPATCH_MSG + scriptName, e);
			}
		}

		// dispatch AC jobs
		if (0 == acJobCount) {
			logMessage(ret, "INFO", view + NO_AC_ANALYSIS_MSG);
		} else {
			// The success message is logged only if dispatchJobs did not throw. All AutoCalc
			// inputs go in that single call.
			boolean jobsWereDispatched = true;
			String scriptName = AUTOCALC_SCRIPT_NAME_CPU_STRESS;
			try {
				dasUtilsProxy.dispatchJobs(category, scriptName, acJobInputs, 0L);
			} catch (Exception e) {
				jobsWereDispatched = false;
				logMessage(ret, "ERROR", view + COULD_NOT_DISPATCH_MSG + scriptName, e);
			}
			if (jobsWereDispatched)
				logMessage(ret, "INFO", view + ": " + acJobCount + AC_JOBS_DISPATCHED_MSG);
		}

		/**
		 * Invoke Step 10
		 *   Dispatch Store UI's job controller
		 */
		if (acJobCount > 0 || apJobCount > 0) {
			String scriptName = "10. Store UI Data Controller";
			try {
				Map<String, Object> jobInputs = new HashMap<String, Object>();
				jobInputs.put("run_id", run_id);
				// Only send the last work_id to Store UI's controller.
				Integer work_id = (Integer) workTable.getCell(workTable.getRowCount() - 1, "work_id" );
				jobInputs.put("work_id", work_id);
				// Job delay grows in steps with the total job count
				int totalJobCount = acJobCount + apJobCount;
				int delayInMinutes;
				// The delay is stepped by total job count: 250 jobs give 2 minutes and 1001 give
				// 5. It travels as the "delay" input, while the final dispatch argument stays 0L.
				if (totalJobCount <=  100) {
					delayInMinutes = 1;
				} else if (totalJobCount <=  500) {
					delayInMinutes = 2;
				} else if (totalJobCount <= 1000) {
					delayInMinutes = 3;
				} else {
					delayInMinutes = 5;
				}
				jobInputs.put("delay", delayInMinutes);
				dasUtilsProxy.dispatchJob(category, scriptName, jobInputs, 0L);
			} catch (Exception e) {
				logMessage(ret, "ERROR", view + COULD_NOT_DISPATCH_MSG + scriptName, e);
			}
		}

		return ret;
	}

	/**
	 * Starts at 100 and 0 so that the first service sets both bounds. For example, "20..80" and
	 * "10..60" give "10..80". An empty list returns "100..0".
	 */
	private String getEfficiencyThresholdFromServices(List<String> serviceNames, Map<String, String> efficiencyThresholdMap) {
		int minLowerThreshold = 100;
		int maxUpperThreshold =   0;
		for (String service : serviceNames) {
			String efficiencyThreshold = efficiencyThresholdMap.get( service );
			if (null == efficiencyThreshold) {
				efficiencyThreshold = DasCalculateEfficiency.DEFAULT_LOWER_THRESHOLD + ".."
						+ DasCalculateEfficiency.DEFAULT_UPPER_THRESHOLD;
			}
			int lowerThreshold = DasCalculateEfficiency.DEFAULT_LOWER_THRESHOLD;
			int upperThreshold = DasCalculateEfficiency.DEFAULT_UPPER_THRESHOLD;
			try {
				// Splits on a literal "..". Because the lower bound is parsed first, a string
				// whose upper part fails keeps its parsed lower bound and the default upper one.
				String[] splitStr = efficiencyThreshold.split("\\.\\.");
				lowerThreshold = Integer.parseInt(splitStr[0].trim());
				upperThreshold = Integer.parseInt(splitStr[1].trim());
			} catch (Exception e) {
				logger.warn("Couldn't parse efficiency threshold string for service: \"" + service + "\" - Using default for the service.");
			}
			if (lowerThreshold < minLowerThreshold) {
				minLowerThreshold = lowerThreshold;
			}
			if (upperThreshold > maxUpperThreshold) {
				maxUpperThreshold = upperThreshold;
			}
		}
		return minLowerThreshold + ".." + maxUpperThreshold;
	}

	/**
	 * The row is appended before logging. "INFO" in any letter case goes to debug, and every other
	 * type (FATAL, ERROR) goes to error. Returning the same table lets callers write return
	 * logMessage(...).
	 */
	private TableData logMessage(TableData messageTable, String type, String message, Throwable t) {
		messageTable.addRow(Arrays.asList(type, message));
		if ("INFO".equalsIgnoreCase(type)) {
			if (null == t) {
				logger.debug(message);
			} else {
				logger.debug(message, t);
			}
		} else {
			if (null == t) {
				logger.error(message);
			} else {
				logger.error(message, t);
			}
		}
		return messageTable;
	}

	private TableData logMessage(TableData messageTable, String type, String message) {
		// Convenience overload for messages with no exception attached.
		return logMessage(messageTable, type, message, null);
	}
}
