/*
 * Starts a new daily run and reports each outcome as a (severity, message) row in the returned
 * table. evaluateEx evaluates the first input as the service table and reads the connectivity and
 * leader flags from DASUtils. It passes them, with a fresh Offerings importer, to startDailyRun.
 * startDailyRun checks the broker and both databases, then imports offerings, and stops there
 * unless this instance is the leader. The leader cancels and purges older runs, inserts a das_runs
 * row and adds das_run_work rows for each system of each listed service. It then either completes
 * the run at once or dispatches the next script with the new run id.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TableRow;
import com.sl.surveyor.data.source.SqlDatasource;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.Offerings;

import groovy.sql.GroovyRowResult;
import groovy.sql.Sql;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DasStartDailyRunFunction extends SimpleFunction {

	public static final String RUN_TYPE = "run_type";
	public final static String NAME = "das-start-daily-run";

	public DasStartDailyRunFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
		super(inputs, props, def);
	}

	/**
	 * Every outcome of startDailyRun, including fatal aborts and caught errors, is reported
	 * through this two-column row rather than by throwing.
	 */
	private void addMessage(TableData td, String type, String msg) {
		td.addRow(Arrays.asList(type, msg));
	}

	/**
	 * Splits the model.export.modules property on commas, trimming and lowercasing each entry, so
	 * " Foo, bar" gives {foo, bar}. A missing or empty property gives an empty set, so no system
	 * qualifies for AP work.
	 */
	private Collection<String> getAPSupportedModuleNames() {
		Set<String> supportedModules = new HashSet<String>();
		String modelExportModules = App.getProperties().getProperty("model.export.modules");
		if (null != modelExportModules && !modelExportModules.isEmpty()) {
			for (String s : modelExportModules.split(",")) {
				supportedModules.add(s.trim().toLowerCase());
			}
		}
		return supportedModules;
	}

	/**
	 * Null passes through as a null growth value. Non-numeric text throws NumberFormatException,
	 * which the outer catch in startDailyRun turns into an ERROR row partway through creating
	 * work.
	 */
	private Double parseGrowth(String growth) {
		return growth == null ? null : Double.valueOf(growth.trim());
	}

	/**
	 * Lowercases each system module before looking it up, and the set entries are already
	 * lowercase, so the match ignores case. An empty module collection yields false.
	 */
	private boolean containsAPModuleName(Collection<String> apSupportedModules, Collection<String> systemModules) {
		boolean status = false;
		for (String module : systemModules) {
			if (apSupportedModules.contains(module.toLowerCase())) {
				status = true;
				break;
			}
		}
		return status;
	}

	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		TableData serviceTable = null;
		try {
			serviceTable = (TableData) inputs.get(0).evaluate(evalContext, getViewLogger());
		} catch (Exception e) {
			serviceTable = new TableData("");
		}
		return startDailyRun(evalContext, serviceTable, new Offerings(), DASUtils.isAMDBConnected(), DASUtils.isAppDBConnected(), DASUtils.isBrokerConnected(), DASUtils.isLeader(),
				getViewLogger());
	}

	/**
	 * The checks run in this order: broker, databases, offerings import, leader. A failed import
	 * only adds a WARN row, so a non-leader still attempts the import before returning.
	 */
	public TableData startDailyRun(Map<String, Object> evalContext, TableData serviceTable, Offerings offeringsImporter, boolean isAMDBConnected, boolean isAppDBConnected,
			boolean isBrokerConnected, boolean isLeader, ViewLogger vl) {
		String view = (String) evalContext.get("view");
		String category = (String) evalContext.get("category");

		Logger logger = DASUtils.getLogger();

		TableData ret = DASUtils.createTable();
		if (!isBrokerConnected) {
			String msg = "Not connected to broker. Aborting";
			addMessage(ret, "FATAL", msg);
			logger.error(view + ": " + msg);
			return ret;
		}

		if (!isAppDBConnected || !isAMDBConnected) {
			String msg = "amdb-connected=" + isAMDBConnected + ", app-db-connected=" + isAppDBConnected;
			logger.error(view + ": Aborting because " + msg);
			addMessage(ret, "FATAL", view + ": Aborting because " + msg);
			return ret;
		}

		try {
			offeringsImporter.importOfferings();
			addMessage(ret, "INFO", "Offerings Synchronization Complete.");
		} catch (Exception e) {
			addMessage(ret, "WARN", "Could not import offerings: " + e.getMessage());
			logger.warn(view + ": Could not import offerings: " + e.getMessage());
		}

		if (!isLeader) {
			String msg = "This DAS is not the leader. Exiting";

			addMessage(ret, "INFO", msg);
			logger.debug(view + ": " + msg);
			return ret;
		}
		Connection conn = null;
		Sql sql = null;

		// The run type is stored as started_from on the new run. Only "schedule" triggers the
		// same-day check below.
		String runType = (String) evalContext.get(RUN_TYPE);
		int newRunId = -1;

		try {
			conn = ((SqlDatasource) DASUtils.getAppDatasource()).createConnectionDirectly();
			sql = new Sql(conn);

			Calendar cal = Calendar.getInstance();

			String abortReason = null;

			// For scheduled runs, an existing in-progress run blocks the new one only when its
			// started millis fall on the same day of month as now. Any other run type always
			// proceeds.
			if ("schedule".equalsIgnoreCase(runType)) {
				GroovyRowResult row = sql.firstRow("SELECT * FROM das_runs " + "WHERE state='in_progress'");
				if (row != null) {
					long today = cal.get(Calendar.DAY_OF_MONTH);
					cal.setTimeInMillis((Long) row.get("started"));
					long runDay = cal.get(Calendar.DAY_OF_MONTH);
					logger.debug("today=" + today + ", runDay=" + runDay);
					if (today == runDay) {
						abortReason = "Cannot schedule a run for today whilst a run for today in progress. Aborting";
					}
				}
			}

			if (abortReason != null) {
				addMessage(ret, "ABORT", abortReason);
				logger.warn(view + ": " + abortReason);
				return ret;
			}

			// Any in-progress run is cancelled before the new one is inserted, so a user run
			// replaces a running one.
			int numCancelled = sql.executeUpdate("UPDATE das_runs SET state='cancelled' WHERE state='in_progress'");
			addMessage(ret, "INFO", numCancelled + " daily run cancelled");

			// Remove completed run work and the work log
			sql.execute("DELETE FROM das_run_work WHERE status = 'complete'");
			sql.execute("DELETE FROM das_work_log");

			long runsExpirationTime = DASUtils.getRunsTableExpirationTime();

			// Remove all run work and the runs started before the expiration time
			sql.execute("delete from das_run_work");
			// The expiration value is compared with started, which this code writes as epoch
			// milliseconds.
			sql.execute("DELETE FROM das_runs RUNS   WHERE  RUNS.started < " + runsExpirationTime);

			// analysis_date is the start of yesterday in the default time zone: the current time
			// minus 24 hours, with the time fields zeroed. For example, a run at 10:30 on the 5th
			// gives 00:00 on the 4th.
			Calendar yesterdayCal = Calendar.getInstance();
			yesterdayCal.setTime(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));

			// Clear time
			yesterdayCal.set(Calendar.MILLISECOND, 0);
			yesterdayCal.set(Calendar.SECOND, 0);
			yesterdayCal.set(Calendar.MINUTE, 0);
			yesterdayCal.set(Calendar.HOUR_OF_DAY, 0);
			Date yesterday = yesterdayCal.getTime();

			// finished is set to -1 while the run is in progress. Only runType is bound as a
			// parameter, and the numeric values are concatenated into the SQL.
			String insert = "INSERT INTO das_runs ( " + "started, finished, analysis_date, started_from, state)  VALUES (" + new Date().getTime() + ",-1," + yesterday.getTime()
					+ ",?,'in_progress')";

			// executeInsert returns the generated keys as a list of rows, and the first key of the
			// first row is taken as the run id.
			newRunId = (Integer) ((List) sql.executeInsert(insert, Arrays.<Object>asList(runType)).get(0)).get(0);

			addMessage(ret, "INFO", "New " + runType + " Daily Run Created with id " + newRunId);
			int tpiCount = 0;
			int nonTpiCount = 0;

			Collection<String> apSupportedModules = getAPSupportedModuleNames();

			// Each table row names a service group in its Service column. Names that do not
			// resolve to a group get a WARN row and are skipped.
			for (Iterator<List<?>> it = serviceTable.iterator(); it.hasNext();) {
				TableRow row = (TableRow) it.next();

				String serviceName = (String) row.getAt("Service");
				AnGroup service = (AnGroup) App.getGroups().getGroupByName(serviceName);

				if (service == null) {
					addMessage(ret, "WARN", "The service " + serviceName + " is not a service group");
					logger.warn("The service " + serviceName + " is not a service group");
					continue;
				}

				Collection<AnObject> serviceSystems = service.getDescendants(ObjectType.SYSTEM, true, true);
				if (serviceSystems.isEmpty()) {
					addMessage(ret, "WARN", "The service " + serviceName + " has no systems defined");
				} else {
					addMessage(ret, "INFO", "Creating work for service: " + serviceName + " with " + serviceSystems.size() + " systems");
				}

				// Growth is read from the service row, so every system of the service gets the
				// same value. A system is skipped if it is Unavailable or has no warehouse module.
				for (AnObject system : serviceSystems) {
					String growth = (String) row.getAt("GrowthRate");
					Double growthValue = parseGrowth(growth);
					Collection<String> systemModules = (Collection<String>) system.getProperty("modules");
					if ((system instanceof Unavailable || !DASUtils.containsWarehouseModuleName(systemModules))) {
						addMessage(ret, "WARN", "The system '" + system + "' in '" + service + "' is unavailable - ignoring");
						continue;
					}

					// AP work requires the AP column to be exactly "true" and a module in the
					// export list. Otherwise it is skipped with only a debug log.
					if ("true".equals(row.getAt("AP"))) {
						if (!containsAPModuleName(apSupportedModules, systemModules)) {
							logger.debug("System '" + system + "' in '" + service + "' does not support AP - ignoring");
						} else {

							String tpiStr = "INSERT INTO das_run_work ("
									+ " run_id, service, system, work_type, growth, status) VALUES (" + newRunId
									+ ",?,?, 'AP', ?"
									+ ", 'submitted')";

							sql.executeInsert(tpiStr, Arrays.<Object>asList(service.getName(), system.getName(), growthValue));
							tpiCount++;
						}
					}

					// NonAP work is recorded as work_type 'AC' with no module check, so one system
					// can receive both an AP and an AC entry.
					if ("true".equals(row.getAt("NonAP"))) {
						String nonTpiStr = "INSERT INTO das_run_work ("
								+ " run_id, service, system, work_type, growth, status) VALUES ( " + newRunId
								+ ",?,?, 'AC', ?, 'submitted')";

						sql.executeInsert(nonTpiStr, Arrays.<Object>asList(service.getName(), system.getName(), growthValue));
						nonTpiCount++;
					}
				}

			}

			addMessage(ret, "INFO", tpiCount + " TPI and " + nonTpiCount + " non-TPI work entries created");

			// With no work created, a placeholder '_none_' row marked complete supplies a work id
			// for the log message. The run is then marked complete immediately and no next script
			// is dispatched.
			if (tpiCount == 0 && nonTpiCount == 0) {
				String insSql = "INSERT INTO das_run_work ("
						+ " run_id, service, system, work_type, growth, status) VALUES (" + newRunId
						+ ",'_none_','_none_', 'AP', 0.0, 'complete')";
				int workId = (Integer) ((List) sql.executeInsert(insSql).get(0)).get(0);

				String msg = "The daily run contains no services with valid systems.";
				DASUtils.logWorkMessage(newRunId, workId, msg);
				logger.warn(msg);

				addMessage(ret, "WARN", msg);

				addMessage(ret, "INFO", "Daily Run is complete");
				DASUtils.setRunCompleted(newRunId);
			} else {
				// The work rows are committed to the run before the next job is dispatched. That
				// job receives only run_id, and 2000 is passed through to dispatchJob.
				DASUtils.populateAppDbWithSystems(newRunId);

				addMessage(ret, "INFO", "Dispatching next script: 2. Wait for Data Availability");

				logger.info(view + ": New " + runType + " Daily Run Created with id=" + newRunId);

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("run_id", newRunId);

				DASUtils.dispatchJob(category, "2. Wait for Data Availability", params, 2000);
			}
		} catch (Exception e) {
			logger.warn("Could not start Daily Run: " + e.getMessage());
			addMessage(ret, "ERROR", "Could not start Daily Run: " + e.getMessage());
		} finally {
			// The Sql wrapper is closed before the connection, and any error from that close is
			// ignored so the connection still gets closed.
			if (sql != null) {
				try {
					sql.close();
				} catch (Exception e) {
				}
			}
			DBUtils.closeResource(conn, logger);
		}

		return ret;

	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
		PropertyDef pd = new PropertyDef(RUN_TYPE, PropertyDef.SELECT);
		Set<String> options = new HashSet<>();
		options.add("user");
		options.add("schedule");
		pd.setOptions(options);

		return Collections.singleton(pd);
	}

}
