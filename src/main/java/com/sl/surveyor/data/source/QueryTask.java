package com.sl.surveyor.data.source;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * This class encapsulates a query for execution by an executor service. 
 * An implementation detail is that it does not close the returned result set,
 * in order to do that it would need to execute a callback once the result 
 * was streamed to the calling code (will allow result set close to be called by 
 * calling thread at that point).
 */
public class QueryTask implements Callable<ResultSet> {

  private static final Logger logger = LoggerFactory.getLogger(QueryTask.class);
	
	private Statement statement;
	
	private String sql;
	
	// map of logging context (thread based diagnostic context) vars
	private Map<String, String> context;
	
	public QueryTask(Statement statement, String sql) {
	  this(statement, sql, null);
	}
	
	/**
	 * Create a new QueryTask for the given statement and sql.  If a loggingContext Map is passed in
	 * it is transferred to the executing thread for logging in the executing thread.
	 */
	public QueryTask(Statement statement, String sql, Map<String, String> loggingContext) {
		this.statement = statement;
		this.sql = sql;
		this.context = loggingContext;
	}
	
	/**
	 * Performs the standard query execution.  It also transfers the logging context
	 * from the calling thread to the query thread.
	 */
	@Override
	public ResultSet call() throws SQLException {
    try {
      if (context != null) {
        // The caller's logging context replaces this worker thread's MDC, so log lines written
        // while the query runs carry the caller's values.
        MDC.setContextMap(context);
      }
      logger.trace("starting to execute query");
      statement.execute(sql);
      logger.trace("finished building result set");
      // This is null when the SQL produced an update count rather than rows. The result set is
      // left open for the caller to close.
      return statement.getResultSet();
    } finally {
      // Pool threads are reused, so the MDC is cleared even when execute throws. Otherwise this
      // task's context would appear in the next task's log lines. It is cleared even when no
      // context was passed in.
      MDC.clear();
    }
	}
}
