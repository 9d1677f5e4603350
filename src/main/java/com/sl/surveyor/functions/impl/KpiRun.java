/*
 * Records KPI runs in the "Run" table of the KPI datasource. Each public method is a one-line
 * wrapper that passes a fixed run-type label to a single upsert routine. A row is keyed by storage
 * time, run type and group, so repeating a call with the same key overwrites every column of the
 * existing row instead of adding a new one. SQL failures are logged and swallowed, so callers get
 * no sign that a write did not happen.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.db.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

/** Kpi Functions
 * 
 * 
 */
public class KpiRun {

	//Logging
	private static final Logger logger = Logger.getLogger(KpiRun.class);

	/**
	 * The wrappers differ only in the label they pass. The label is cast to the database type
	 * "RunType", so the statement fails if that type does not accept it.
	 */
	public static void health(Date timeStart, Date timeEnd, Date timeStorage,
			int systemsAnalyzed, int systemsInGroup, String group, boolean complete){
		insertOrUpdateData(timeStart, timeEnd, timeStorage, "Health", systemsAnalyzed, systemsInGroup, group, complete);
	}

	public static void risk(Date timeStart, Date timeEnd, Date timeStorage,
			int systemsAnalyzed, int systemsInGroup, String group, boolean complete){
		insertOrUpdateData(timeStart, timeEnd, timeStorage, "Risk", systemsAnalyzed, systemsInGroup, group, complete);
	}

	public static void efficiency(Date timeStart, Date timeEnd, Date timeStorage,
			int systemsAnalyzed, int systemsInGroup, String group, boolean complete){
		insertOrUpdateData(timeStart, timeEnd, timeStorage, "Efficiency", systemsAnalyzed, systemsInGroup, group, complete);
	}

	public static void chargebackAllocation(Date timeStart, Date timeEnd, Date timeStorage,
			int systemsAnalyzed, int systemsInGroup, String group, boolean complete){
		insertOrUpdateData(timeStart, timeEnd, timeStorage, "ChargebackAllocation", systemsAnalyzed, systemsInGroup, group, complete);
	}

	public static void chargebackUtilization(Date timeStart, Date timeEnd, Date timeStorage,
			int systemsAnalyzed, int systemsInGroup, String group, boolean complete){
		insertOrUpdateData(timeStart, timeEnd, timeStorage, "ChargebackUtilization", systemsAnalyzed, systemsInGroup, group, complete);
	}

	public static void reclamation(Date timeStart, Date timeEnd, Date timeStorage,
			int systemsAnalyzed, int systemsInGroup, String group, boolean complete){
		insertOrUpdateData(timeStart, timeEnd, timeStorage, "Reclamation", systemsAnalyzed, systemsInGroup, group, complete);
	}

	public static void systemCount(Date timeStart, Date timeEnd, Date timeStorage,
			int systemsAnalyzed, int systemsInGroup, String group, boolean complete){
		insertOrUpdateData(timeStart, timeEnd, timeStorage, "SystemCount", systemsAnalyzed, systemsInGroup, group, complete);
	}

	/**
	 * Opens a connection, turns off auto-commit, binds the eight values in column order, runs the
	 * upsert and commits. On an SQLException it rolls back when a connection exists and logs the
	 * error. In every case it closes the statement and then the connection.
	 */
	private static void insertOrUpdateData(Date timeStart, Date timeEnd, Date timeStorage,
			String runType, int systemsAnalyzed, int systemsInGroup, String group, boolean complete) {

		// ON CONFLICT needs a unique constraint or index on ("TimeStorage", "RunType", "Group").
		// Without one, PostgreSQL rejects the statement.
		String sql = "" +
				"INSERT INTO \"Run\" (\"TimeStart\", \"TimeEnd\", \"TimeStorage\", \"RunType\", \"SystemsAnalyzed\", \"SystemsInGroup\", \"Group\", \"Complete\") VALUES (?, ?, ?, ?::\"RunType\", ?, ?, ?, ?)\n"
				+ "ON CONFLICT (\"TimeStorage\", \"RunType\", \"Group\") DO UPDATE SET \"TimeStart\" = EXCLUDED.\"TimeStart\", \"TimeEnd\" = EXCLUDED.\"TimeEnd\", \"TimeStorage\" = EXCLUDED.\"TimeStorage\", \"RunType\" = EXCLUDED.\"RunType\", \"SystemsAnalyzed\" = EXCLUDED.\"SystemsAnalyzed\", \"SystemsInGroup\" = EXCLUDED.\"SystemsInGroup\", \"Group\" = EXCLUDED.\"Group\", \"Complete\" = EXCLUDED.\"Complete\";";

		Connection conn = null;
		PreparedStatement ps = null;

		try{
			conn = AppDatabaseConnector.getConnection(App.getConfig().getKpiDatasourceName());
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);

			// Dates are stored as epoch milliseconds, not as SQL timestamps. A null date throws
			// NullPointerException here, which the SQLException handler does not catch, so it
			// reaches the caller after the finally block has run.
			ps.setLong(1, timeStart.getTime());
			ps.setLong(2, timeEnd.getTime());
			ps.setLong(3, timeStorage.getTime());
			ps.setString(4, runType);
			ps.setInt(5, systemsAnalyzed);
			ps.setInt(6, systemsInGroup);
			ps.setString(7, group);
			ps.setBoolean(8, complete);

			ps.executeUpdate();

			// Auto-commit is off, so without this explicit commit the upsert would be lost when
			// the connection closes.
			conn.commit();

		} catch (SQLException e){
			// the connection may not have been obtained
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					logger.error("Unable to perform rollback", e1);
				}
			}
			// The error is only logged and the method returns normally.
			logger.error(e);
		} finally {
			// The statement is closed before the connection that owns it. Both are null-safe only
			// if DBUtils handles null, because either may be unset when getConnection fails.
			DBUtils.closeResource(ps, logger );
			DBUtils.closeResource(conn, logger );
		}

	}

}
