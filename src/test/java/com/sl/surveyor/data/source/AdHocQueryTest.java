/*
 * Runs SQL through SqlQueryToTableInnerTask over a ConnectionSource that opens connections on the
 * internal database. A select must come back as a TableData. A query on a missing table must fail
 * with an SQLException, thrown either directly or as the cause of an ExecutionException.
 */
package com.sl.surveyor.data.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sl.surveyor.App;
import com.sl.surveyor.InternalDBTestSupport;
import com.sl.surveyor.data.TableData;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/** The query task behind the query windows, here over the internal database as the internal DB query window runs it. */
public class AdHocQueryTest {
	private static DataSource internal;

	@BeforeClass
	public static void setUp() throws Exception {
		InternalDBTestSupport.start();
		// The worker service and the internal database are started once for the class, before the
		// data source is taken from App.
		App.initWorkerService();
		internal = App.getInternalDataSource(true, false);
	}

	private static Object run(String sql) throws Exception {
		ConnectionSource cs = new ConnectionSource() {
			@Override
			public boolean isSqlAPI() {
				return true;
			}

			@Override
			public Object getConnection() throws Exception {
				return internal.getConnection();
			}
		};
		// call runs the task on the calling thread, so a failure reaches the test as the exception
		// call throws.
		return new SqlQueryToTableInnerTask(cs, sql).call();
	}

	@Test
	public void selectGivesATableAndABadQueryAnError() throws Exception {
		TableData t = (TableData) run("select name, exclusion from groups order by name");
		assertEquals(2, t.getColumnCount());
		assertEquals("NAME", t.getColumnName(0).toUpperCase());
		assertTrue(t.getRowCount() >= 2);
		// Either form of failure passes. Only a normal return from run reaches the AssertionError
		// below.
		try {
			run("select * from no_such_table");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof SQLException);
			return;
		} catch (SQLException e) {
			return;
		}
		throw new AssertionError("a query on a missing table fails");
	}
}
