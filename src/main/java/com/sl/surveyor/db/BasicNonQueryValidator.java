package com.sl.surveyor.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.Validator;

/**A Validator for pooled DataSources.
 * <p>This validator does not use a validation query. Instead it uses a combination of
 * java.sql.Connection#isValid(), java.sql.Connection#isClosed() and
 * java.sql.Connection#getMetaData() to determine the validity of pooled connections.</p>
 * <p>If Connection.isValid() is not supported by the underlying driver, this validator
 * will not use it for consecutive checks. If an attempt at using it results in an
 * UnsupportedOperationException or an AbstractMethodError, validation continues
 * without using isValid() from then on.</p>
 * <p>If isValid() is supported then when a Connection is validated by this class:</p>
 * <ul>
 *     <li>A call to Connection.isValid(10) is performed and its result is returned.</li>
 *     <li>Only if that call throws, the Connection is checked for being closed via
 *     Connection.isClosed(). If it has been closed, it is not valid.</li>
 *     <li>Finally, the database's metadata is requested via a call to Connection.getMetaData().
 *     If this call is successful, the Connection is deemed valid.</li>
 * </ul>
 * <p>If isValid() is not supported then when a Connection is validated by this class:</p>
 * <ul>
 *     <li>Connection.isClosed() is called. If it returns <code>true</code>, the Connection
 *     is not valid.</li>
 *     <li>Finally, the database's metadata is requested via a call to Connection.getMetaData().
 *     If this call is successful, the Connection is deemed valid.</li>
 * </ul>
 */
public class BasicNonQueryValidator implements Validator {

	private static final Logger logger = Logger.getLogger(BasicNonQueryValidator.class);
	
	/**
	 * Volatile so that once any pool thread finds isValid() unsupported, all threads skip it. It
	 * is never set back to true.
	 */
	private volatile boolean supportsIsValid = true;
	
	@Override
	public boolean validate(Connection connection, int validateAction) {
		
		if (supportsIsValid) { // isValid has not been detected as unsupported
			try {
				// A false result is returned as is. The isClosed() and getMetaData() checks below
				// run only when isValid() throws.
				return connection.isValid(10); // check validity with a timeout of 10 seconds
			} catch (SQLException e) {
				logger.debug("SQLException while checking connection.isValid()");
			} catch (UnsupportedOperationException e) {
				supportsIsValid = false;
				logger.debug("Connection.isValid() is not supported by this driver.");
			} catch (Exception e) {
				logger.warn("Unexpected Exception while checking connection.isValid()", e);
			} catch (AbstractMethodError ame) { // for drivers that are older than JDBC 4
				logger.debug("Connection.isValid() is not supported by this driver.");
				supportsIsValid = false;
			}
		}
		
		// if we get here, we couldn't use isValid()
		try {
			if (connection.isClosed()) {
				return false;
			}
		} catch (SQLException e) {
			logger.debug("Problem while checking connection.isClosed().", e);
		}
		// validateAction is ignored, so every kind of validation gets the same test.
		try {
			connection.getMetaData(); // we must be able to read the metadata
			return true;
		} catch (SQLException e) {
			logger.debug("Couldn't get meta-data from the connection", e);
			return false;
		}
	}
}
