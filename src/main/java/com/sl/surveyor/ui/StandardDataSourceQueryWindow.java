/*
 * Query window over a javax.sql.DataSource passed as the execution argument "datasource", always
 * reported as an SQL API source. Each getConnection call asks the DataSource for a connection. The
 * history list holds a placeholder and three fixed catalog and table queries, and it gets keyboard
 * focus after composition.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.source.ConnectionSource;

import javax.sql.DataSource;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;

/**
 * Window for querying the internal database
 */

public class StandardDataSourceQueryWindow extends QueryWindow
{
	private static final long serialVersionUID = 1L;
	private DataSource ds;

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		// Assigned before the base doAfterCompose so methods it calls can reach ds.
		ds = (DataSource)Executions.getCurrent().getArg().get( "datasource" );
		super.doAfterCompose(comp);

		Listbox historyLB = getHistoryLB();
		historyLB.focus();
	}

	@Override
	protected ConnectionSource getConnectionSource()
	{
		return( new ConnectionSource()
		{
			@Override
			public boolean isSqlAPI()
			{
				return( true );
			}

			@Override
			public Object getConnection() throws Exception
			{
				return( ds.getConnection() );
			}

		} );
	}

	@Override
	protected String getWindowTitle()
	{
		return( "Query Internal Database" );
	}

	protected void rebuildHistory()
	{
		Listbox historyLB = getHistoryLB();
		// Entries are only appended; the empty-valued placeholder at index 0 is selected at the
		// end.
		new Listitem( "[ Select from recently executed SQL ]", "" ).setParent(historyLB);
		new Listitem( "Show all tables", "select * from sys.systables where tabletype='T'").setParent(historyLB);
		new Listitem( "Show group table columns", "select columnnumber, columnname, columndatatype\n"+
				  "from sys.systables, sys.syscolumns\n"+
				  "where sys.systables.tableid = sys.syscolumns.referenceid AND\n"+
				  "  tablename = 'GROUPS'\n"+
				  "order by columnnumber" ).setParent(historyLB);
		new Listitem( "Show all groups", "select * from APP.groups" ).setParent(historyLB);
		historyLB.setSelectedIndex(0);
	}
}
