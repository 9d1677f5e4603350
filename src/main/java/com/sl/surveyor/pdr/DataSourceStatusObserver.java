/*
 * Keeps the datasource_status table in step with the datasources of this DAS, named by dasName.
 * When notified and running as a DAS, update deletes the existing rows for that name and inserts
 * one row per current datasource with its status and the database's now() timestamp, all in one
 * transaction. removeDasDataSourceStatus only deletes. Both log a warning and skip the work when
 * the application database is not connected.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.utils.DASUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class DataSourceStatusObserver implements Observer {
	private final Logger logger = Logger.getLogger(DataSourceStatusObserver.class);
	private final String dasName;
	
	public DataSourceStatusObserver(String dasName) {
		this.dasName = dasName;
	}
	
	@Override
	public void update(Observable o, Object arg) {
		logger.debug("Datasource status event received.");
		if (App.isDas()) {
			// Locks the same monitor as the synchronized removeDasDataSourceStatus, so a replace
			// and a removal for this DAS never interleave.
			synchronized (this) {
				updateDasDataSourceStatus();
			}
		}
	}
	
	public synchronized void removeDasDataSourceStatus() {
		logger.debug("Removing Datasource status records for DAS: " + dasName);
		if(!DASUtils.isAppDBConnected()) {
			logger.warn("Unable to remove datasource status: Application database is not connected.");
			return;
		}
		
		Connection conn = null;
		try {
			conn = AppDatabaseConnector.getConnection();
			conn.setAutoCommit(false);
			removeDataSourceStatusRecords(conn);
			conn.commit();
		} catch (SQLException e) {
			logger.warn("Unable to remove datasource status for DAS: " + dasName, e);
			DBUtils.rollback(conn, logger);
		} finally {
			DBUtils.closeResource(conn, logger);
		}
	}
	
	private void updateDasDataSourceStatus() {
		logger.debug("Replacing Datasource status records for DAS: " + dasName);
		if(!DASUtils.isAppDBConnected()) {
			logger.warn("Unable to update datasource status: Application database is not connected.");
			return;
		}
		
		Connection conn = null;
		PreparedStatement psi = null;
		try {
			conn = AppDatabaseConnector.getConnection();
			conn.setAutoCommit(false);
			// Delete and inserts share one transaction, so a failure rolls back to the previous
			// rows instead of leaving the table empty or partly filled.
			removeDataSourceStatusRecords(conn);
			psi = conn.prepareStatement("INSERT INTO datasource_status (das_name, ds_name, ds_status, ts) VALUES (?, ? ,?, now())");
			for(Datasource datasource : App.getData().getDatasources().values()) {
				psi.setString(1, dasName);
				psi.setString(2, datasource.getName());
				psi.setString(3, datasource.getStatus().toString());
				psi.executeUpdate();
			}
			conn.commit();
		} catch (SQLException e) {
			logger.warn("Unable to update datasource status for DAS: " + dasName, e);
			DBUtils.rollback(conn, logger);
		} finally {
			DBUtils.closeResource(psi, logger);
			DBUtils.closeResource(conn, logger);
		}
	}
	
	private void removeDataSourceStatusRecords(Connection conn) throws SQLException {
		PreparedStatement ds = null;
		try {
			// Matches names case-insensitively: rows stored as 'DAS-1' are removed for a dasName
			// of 'das-1', while inserts keep dasName exactly as given.
			ds = conn.prepareStatement("DELETE FROM datasource_status WHERE lower(das_name)=?");
			ds.setString(1, dasName.toLowerCase());
			ds.executeUpdate();
		} finally {
			DBUtils.closeResource(ds, logger);
		}
	}
}
