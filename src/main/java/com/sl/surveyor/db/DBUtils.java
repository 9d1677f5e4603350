package com.sl.surveyor.db;

import com.sl.util.Pair;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource40;
import org.apache.ibatis.executor.BatchResult;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;

/**Utility methods for working with the internal database.
 */
public class DBUtils {
	
	private static final Logger logger = Logger.getLogger(DBUtils.class);

	/**Build a DataSource for an embedded database.
	 * @param internalDBDir the name of the database directory, the parent directory of the database
	 * @param create whether to add the <code>create</code> flag to the connection request 
	 * @param user the user to use if connecting with a username. This should be <code>null</code> if
	 *        no user ID and password is required. 
	 * @return the new data source
	 */
	public static DataSource getEmbeddedDataSource(File internalDBDir, boolean create, String user) {
		// Passing null instead of "create" leaves the create attribute unset, so only an existing
		// database is opened.
		EmbeddedDataSource40 ds = new EmbeddedDataSource40();
		ds.setDatabaseName(internalDBDir.getPath());
		ds.setCreateDatabase(create ? "create" : null);
		ds.setUser(user);
		return ds;	
	}
	
	/**Creates a backup copy of a database,
	 * @param ds the data source returning a connection to the database that needs backing up, this must be an embedded data source
	 * @param backupDir the directory to store the backup files, it must not already exist
	 * @throws SQLException if problems occur during the backup
	 */
	public static void backupDataSource(DataSource ds, File backupDir) throws SQLException {
		Connection conn = ds.getConnection();
		CallableStatement cs = null;
		try {
			// backupDir is passed as an absolute path, so the location does not depend on how the
			// engine resolves relative paths.
			cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
			cs.setString(1, backupDir.getAbsolutePath());
			cs.execute();
		} finally {
			closeResource(cs, logger);
			closeResource(conn, logger);
		}
	}

	/**
	 * Opening a connection with the restoreFrom attribute restores destDir from the backup in
	 * srcDir. The connection is closed right away. Failures are only logged and nothing is thrown.
	 */
	public static void restoreDataSource(File srcDir, File destDir) {
		EmbeddedDataSource40 ds = new EmbeddedDataSource40();
		ds.setDatabaseName(destDir.getPath());
		ds.setConnectionAttributes("restoreFrom=" + srcDir.getAbsolutePath());
		Connection conn = null;
		try {
			conn = ds.getConnection();
		} catch (SQLException e) {
			logger.error("Problems encountered during internal DB restore.", e);
		} finally {
			closeResource(conn, logger);
		}
	}
	
	/**Create a pooled data source from the specific internal DS and the given properties.
	 * @param unpooledDataSource the unpooled DS to use to build the pooled one
	 * @param props the properties to use to configure the final DS
	 * @return the final, pooled data source
	 * @throws SQLException if the pool cannot be initialized when the properties are parsed
	 */
	public static DataSource getPooledDataSource(DataSource unpooledDataSource, Properties props) throws SQLException {
		// The unpooled source is set as the pool's source, so physical connections come from it
		// rather than from a URL and driver.
		PoolConfiguration poolProps = DataSourceFactory.parsePoolProperties(props);
		org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource(poolProps);
		ds.setDataSource(unpooledDataSource);
		return ds;
	}
	
	/**Get the properly configured connection pool for the internal database.
	 * @param dbDir the internal database directory
	 * @param testConnection <code>true</code> if a test connection is to be established and then closed to ensure the database and pool works
	 * @param user the user to use when connecting to the database; this must be <code>null</code> if the database does not expect a username and password 
	 * @return the newly created pooled DataSource
	 * @throws DBException if problems occurred when creating the pool or if problems occurred when establishing or closing a test connection 
	 */
	public static DataSource getPooledDataSource(File dbDir, boolean testConnection, String user) throws DBException {
		// create is false, so the pool only opens an existing database.
		DataSource ds = getEmbeddedDataSource(dbDir, false, user);
		Properties dbProps = new Properties();
		// Three connections are opened when the pool is first created.
		dbProps.setProperty("initialSize", "3");
		// With testOnBorrow, every borrowed connection passes BasicNonQueryValidator before it is
		// handed out.
		dbProps.setProperty("testOnBorrow", "true");
		// minIdle 0 lets idle eviction empty the pool completely.
		dbProps.setProperty("minIdle", "0");
		dbProps.setProperty("suspectTimeout", "1800"); // 30 min
		dbProps.setProperty("minEvictableIdleTimeMillis", "2700000"); // 45 min
		dbProps.setProperty("validatorClassName", BasicNonQueryValidator.class.getName());
		dbProps.setProperty("defaultAutoCommit", "true");
		dbProps.setProperty("jdbcInterceptors", "ConnectionState"); // to make sure the above autocommit value is reset if changed
		try {
			// build the pooled DataSource
			ds = getPooledDataSource(ds, dbProps);
		} catch (SQLException e) {
			String msg = "Unable to build pooled internal data source.";
			logger.error(msg);
			logSQLExceptionChain(e, logger, Level.ERROR);
			throw new DBException(msg, e);
		}
		// Borrowing forces the pool to be created and validated. A missing or unusable database
		// then surfaces here as a DBException rather than at first real use.
		if (testConnection) {
			// test the datasource a bit
			try {
				// verify can get a Connection from the pool
				Connection connection = ds.getConnection();
				// try to close the connection
				connection.close();
			} catch (SQLException e) {
				String msg = "Problems occurred while getting or closing test connection.";
				logger.warn(msg, e);
				throw new DBException(msg, e);
			}
		}
		return ds;
	}
	
	/**Log an exception. The entire chain of exceptions is traversed and logged.
	 * @param sqle the exception to log
	 * @param logger the logger to log to
	 * @param logLevel the level at which to log the exceptions
	 */
	public static void logSQLExceptionChain(SQLException sqle, Logger logger, Level logLevel) {
		// Follows getNextException(), not getCause(). A null sqle logs nothing.
		while (sqle != null) {
			logger.log(logLevel, "---SQLException Caught---");
			logger.log(logLevel, "SQLState: " + sqle.getSQLState()); 
			// The vendor error code is logged under the label Severity.
			logger.log(logLevel, "Severity: " + sqle.getErrorCode());
			logger.log(logLevel, "Message:  " + sqle.getMessage());
			// log the stack trace at debug level so its verbosity doesn't overwhelm the errors:
			logger.debug("", sqle);
			sqle = sqle.getNextException();
		}
	}
	
	/**
	 * Logs each warning in the getNextWarning() chain at logLevel, with no stack trace. A null
	 * warning logs nothing.
	 */
	public static void logSQLWarningChain(SQLWarning warning, Logger logger, Level logLevel) {
		while (warning != null) {
			logger.log(logLevel, "---SQLWarning Found---");
			logger.log(logLevel, "SQLState: " + warning.getSQLState());
			logger.log(logLevel, "Severity: " + warning.getErrorCode());
			logger.log(logLevel, "Message:  " + warning.getMessage());
			warning = warning.getNextWarning();
		}		
	}
	
	/**Check a SQLException to see whether it contain a particular SQL state.
	 * @param e the SQLException to check
	 * @param sqlState the SQL state to look for in the SQLException chain
	 * @return <code>true</code> if a SQLException in the chain matches the given SQL state
	 */
	public static boolean checkForSQLState(SQLException e, String sqlState) {
		// A null e returns false.
		boolean foundState = false;
		while (e != null) {
			// Entries whose SQL state is null are skipped rather than compared. Only the
			// getNextException() chain is searched, not causes.
			if (e.getSQLState() != null && e.getSQLState().equals(sqlState)) {
				foundState = true;
				break;
			}
			e = e.getNextException();
		}
		return foundState;
	}
	
	/**Close a connection.
	 * This catches any errors and does not throw any exceptions.
	 * @param connection the connection to close
	 * @param logger the logger to log to
	 */
	public static void closeResource(Connection connection, Logger logger) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			logger.warn("Problems closing db connection.");
			logSQLExceptionChain(e, logger, Level.WARN);
		}	
	}
	
	/**Commit any changes to the connection and then close it.
	 * This catches any errors and does not throw any exceptions.
	 * @param connection the connection to commit and close
	 * @param autoCommit the auto-commit mode the connection was used with; changes are
	 *        committed only if this is <code>false</code>
	 * @param logger the logger to log to
	 */
	public static void closeResource(Connection connection, Boolean autoCommit, Logger logger) {
		try {
			// A commit happens only when the caller used manual commit, the connection is still
			// open and it is still in manual-commit mode. A null autoCommit skips the commit.
			if (connection != null && autoCommit != null && !autoCommit.booleanValue() && !connection.isClosed()) {
				if (!connection.getAutoCommit()) {
					connection.commit();
				}
			}
		} catch (SQLException e) {
			logger.warn("Problems committing db connection.");
			logSQLExceptionChain(e, logger, Level.WARN);
		} finally {
			// Runs in finally, so the connection is closed even when the commit throws.
			closeResource(connection, logger);
		}
	}
	
	/**Close a statement.
	 * This catches any errors and does not throw any exceptions.
	 * @param statement the statement to close
	 * @param logger the logger to log to
	 */
	public static void closeResource(Statement statement, Logger logger) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			logger.warn("Problems closing db statement.");
			logSQLExceptionChain(e, logger, Level.WARN);
		}
	}

	/**Close a result set.
	 * This catches any errors and does not throw any exceptions.
	 * @param resultSet the result set to close
	 * @param logger the logger to log to
	 */
	public static void closeResource(ResultSet resultSet, Logger logger) {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} catch (SQLException e) {
			logger.warn("Problems closing db ResultSet.");
			logSQLExceptionChain(e, logger, Level.WARN);
		}
	}
	
	/**Destroy a data source, whether pooled or not
	 * @param dataSource the data source to destroy
	 * @param dsLabel the label for the data source used just for logging
	 */
	public static void destroyDataSource(DataSource dataSource, String dsLabel) {
		if (dataSource != null) {
			if (dataSource instanceof org.apache.tomcat.jdbc.pool.DataSource) {
				logger.info("Shutting down " + dsLabel + " DataSource.");
				((org.apache.tomcat.jdbc.pool.DataSource) dataSource).close(true);
			} else if (dataSource instanceof EmbeddedDataSource40) {
				// Embedded sources are shut down through the Derby engine by name. Any other
				// DataSource type only produces a warning.
				shutdownDatabase(((EmbeddedDataSource40) dataSource).getDatabaseName());
			} else {
				logger.warn("Unable to shutdown unpooled DataSource " + dsLabel);
			}
		}
	}
	
	/**Shutdown the database.
	 * In-memory databases are dropped, others are shut down.
	 * @param dbName the database name
	 */
	public static void shutdownDatabase(String dbName) {	
		// A "memory:" name is an in-memory Derby database. Dropping it discards its contents,
		// while shutdown leaves on-disk databases intact.
		String shutdownMode = dbName.startsWith("memory:") ? "drop" : "shutdown";
		// Set to true only by a SQLException carrying a success state. && binds tighter than ||,
		// so 08006 counts as success for any name.
		boolean gotSQLExc = false; // whether a shutdown SQLException was found
		try {
			// Derby reports a successful shutdown by throwing SQLException. A normal return leaves
			// gotSQLExc false and is logged as abnormal.
			DriverManager.getConnection("jdbc:derby:" + dbName + ";" + shutdownMode + "=true");
		} catch (SQLException se) {
			// "If you are shutting down the entire Derby engine, the standard SQL state XJ015 indicates success"
			gotSQLExc = dbName.equals("") && se.getSQLState().equals("XJ015") || 
					// "If you are shutting down a specific database, the standard SQL state 08006 indicates success" 
					se.getSQLState().equals("08006");
		}
		// replace all db name with "All" for friendlier logging
		dbName = dbName.equals("") ? "All" : dbName;
		// log whether database was successfully shutdown or not
		if (!gotSQLExc) {
			logger.warn("Database '" + dbName + "' did not shut down normally");
		} else {
			logger.info("Database '" + dbName + "' shut down normally");
		}
	}
	
	/**Rollback any changes to the connection.
	 * This catches any errors and does not throw any exceptions.
	 * @param connection the connection to rollback
	 * @param logger the logger to log to
	 */
	public static void rollback(Connection connection, Logger logger) {
		try {
			if (connection != null) {
				connection.rollback();
			}
		} catch (SQLException e) {
			logger.warn("Problems rolling back db connection.");
			logSQLExceptionChain(e, logger, Level.WARN);
		}
	}
	
	/**Get a connection from a DataSource and run a test query against it.
	 * @param dataSource the DataSource to use for the connection
	 * @param testQuery the query to use
	 * @return <code>null</code> if the query ran successfully (the connection is then closed),
	 *         otherwise the still open connection on which the query failed
	 * @throws DBException if problems occurred creating the connection or the statement
	 */
	public static Connection runTestQuery(DataSource dataSource, String testQuery) {
		// DBException is thrown without a throws clause, so it is unchecked. If a failed
		// connection is returned, the caller owns it and must roll it back or close it.
		Connection connection = null;
		Statement statement = null;
		try  {
			connection = dataSource.getConnection();
			// Auto-commit is off, so the query's effects become permanent only at the commit
			// below. On failure they stay pending on the returned connection.
			connection.setAutoCommit(false);
		} catch(SQLException e) {
			String msg = "Problems getting db connection.";
			logger.warn(msg);
			logSQLExceptionChain(e, logger, Level.ERROR);
			closeResource(connection, logger);
			throw new DBException(msg, e);
		}
		try {
			statement = connection.createStatement();
		} catch (SQLException e) {
			String msg = "Problems creating db statement.";
			logger.warn(msg);
			logSQLExceptionChain(e, logger, Level.WARN);
			closeResource(connection, logger);
			throw new DBException(msg, e);
		}
		try {
			statement.execute(testQuery);
			connection.commit();
		} catch (SQLException e) {
			logger.info("Problem executing test query, returning live connection.");
			logSQLExceptionChain(e, logger, Level.TRACE);
			closeResource(statement, logger);
			// The statement is closed, but the connection is handed to the caller open.
			return connection; // return open connection
		}		
		closeResource(statement, logger);
		closeResource(connection, logger);
		return null; // indicate no open connection left
	}
	
	public static String booleanToYNString(boolean flag) {
		return flag ? "Y" : "N";
	}
	
	/**
	 * Only exactly "Y" is true. "y", "N", null and any other text give false.
	 */
	public static boolean stringToBoolean(String value) {
		return "Y".equals(value);
	}
	
	/**Processes the batch result codes of a batch result.
	 * @param result the batch result holding the result codes
	 * @return the first item is the status and the second is the number of affected rows
	 *   and is only filled in if the status is <code>true</code>
	 */
	public static Pair<Boolean, Integer> processBatchResultCodes(BatchResult result) {
		return processBatchResultCodes(result.getUpdateCounts());
	}

	/**Processes a list of batch result codes.
	 * @param batchCodes the list of batch result codes
	 * @return the first item is the status and the second is the number of affected rows
	 *   and is only filled in if the status is <code>true</code>
	 */
	public static Pair<Boolean, Integer> processBatchResultCodes(int[] batchCodes) {
		// Example: {1, SUCCESS_NO_INFO, 3} gives (true, 4). Any EXECUTE_FAILED returns (false,
		// null) at once, discarding rows already counted. An empty array gives (true, 0).
		int affectedRows = 0;
		for (int batchCode : batchCodes) {
			if (batchCode == Statement.EXECUTE_FAILED) {
				return new Pair<Boolean, Integer>(Boolean.FALSE, null);
			} else if (batchCode == Statement.SUCCESS_NO_INFO) {
				// didn't get row count, ignore it
			} else {
				affectedRows += batchCode;
			}
		}
		return new Pair<Boolean, Integer>(Boolean.TRUE, affectedRows);
	}
	
	/**Create a statement with a specified fetch size.
	 * @param conn the connection to base the statement on
	 * @param fetchSize the fetch size to use, this can be null to use the driver's default
	 * @return the new statement 
	 * @throws SQLException if a problem is encountered
	 */
	public static Statement createStatement(Connection conn, Integer fetchSize) throws SQLException {
		// A null fetchSize leaves the driver's default untouched.
		Statement statement = conn.createStatement();
		if (fetchSize != null) {
			statement.setFetchSize(fetchSize.intValue()); 
		}
		return statement;
	}
}
