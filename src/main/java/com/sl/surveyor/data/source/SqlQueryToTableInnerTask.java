/*
 * Runs a plain SQL string against a connection source and converts the result set into a table
 * named data.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.App;
import com.sl.surveyor.db.DBUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

class SqlQueryToTableInnerTask extends SelectQueryToTableInnerTask {
  private final Logger logger = Logger.getLogger(SqlQueryToTableInnerTask.class);

  public SqlQueryToTableInnerTask(ConnectionSource cs, String sql) {
    super(cs, sql);
  }
  
  @Override
  public Object call() throws Exception {
    Connection conn = null;
    Statement statement = null;
    Object queryResult = null;

    try {
      // A SqlDatasource yields a fresh direct connection; any other source is cast to a JDBC
      // Connection. Either one is closed in the finally block.
      Object connection = cs.getConnection();
      if (connection instanceof SqlDatasource) {
        SqlDatasource datasource = (SqlDatasource)cs.getConnection();
        conn = datasource.createConnectionDirectly();
      } else {
        conn = (Connection)connection;
      }
      statement = conn.createStatement();

      // The query runs on the application's worker service while this thread blocks on get().
      Future<ResultSet> queryFuture = App.getWorkerService().submit(new QueryTask(statement, query));
      ResultSet rs = queryFuture.get();
      
      logger.trace("Starting to build table from query result.");
      queryResult = SqlDatasource.readTable(rs, "data", true, null);
      logger.trace("Successfully finished building table from query result.");
    } catch (InterruptedException e) {
      // Asks the driver to cancel the still-running statement before rethrowing the interruption.
      statement.cancel();
      throw e;
    } finally {
      if (logger.isTraceEnabled()) {
        logger.trace("Query complete, got result: " + (queryResult != null));
      }

      DBUtils.closeResource(statement, logger);
      DBUtils.closeResource(conn, logger);
    }

    return queryResult;
  }
}
