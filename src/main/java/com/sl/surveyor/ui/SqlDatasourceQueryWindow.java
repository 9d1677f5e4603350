/*
 * Query window over a SimpleDatasource passed as the execution argument "datasource". Its
 * connection source hands the datasource object itself to the base class rather than opening a
 * connection, and takes SQL API support from the datasource's module. The history listbox is
 * refilled from the datasource's stored history, and each execution that changes the history
 * selection is added to it.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.source.ConnectionSource;
import com.sl.surveyor.data.source.SimpleDatasource;
import com.sl.util.Pair;
import com.sl.util.Utils;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;

/**
 * Window for querying a datasource, keeping track of its query history
 */

public class SqlDatasourceQueryWindow extends QueryWindow
{
	private static final long serialVersionUID = 1L;
	private SimpleDatasource ds;

	@Override
	public void doAfterCompose(Component comp) throws Exception
	{
		// Assigned before the base doAfterCompose runs, so overridden methods it calls can already
		// use ds.
		ds = (SimpleDatasource)Executions.getCurrent().getArg().get( "datasource" );
		super.doAfterCompose( comp );
	}

	@Override
	protected ConnectionSource getConnectionSource()
	{
		return( new ConnectionSource()
		{
			@Override
			public boolean isSqlAPI()
			{
				return( ds.getModule().isSqlAPI() );
			}

			@Override
			public Object getConnection() throws Exception
			{
				return( ds );
			}
		} );
	}

	@Override
	protected String getWindowTitle()
	{
		return( "Query Datasource: "+this.ds.getName() );
	}

	public void onClick$refreshB( Event e )
	{
		rebuildHistory();
	}

	protected void rebuildHistory()
	{
		Listbox historyLB = getHistoryLB();
		// Items are detached one at a time from index 0 until none remain.
		while( historyLB.getItemCount() > 0 )
			historyLB.getItemAtIndex(0).setParent(null);

		// The empty-valued placeholder sits first and is selected at the end; each history pair
		// supplies label, then query.
		new Listitem( "[ Select from recently executed Queries ]", "" ).setParent(historyLB);

		for( Pair<String,String> item : ds.getSqlHistory() )
		{
			new Listitem( item.getFirst(), item.getSecond() ).setParent(historyLB);
		}

		historyLB.setSelectedIndex(0);
	}

	public void onSelect$execB( Event e ) throws InterruptedException
	{
		// keep history of executed queries.

		Listbox historyLB = getHistoryLB();
		Listitem selectedBefore = historyLB.getSelectedItem();

		super.onSelect$execB(e);

		Listitem selectedAfter = historyLB.getSelectedItem();

		// The item is recorded only when the base execution changed the history selection.
		if ( !Utils.equals( selectedBefore, selectedAfter ) )
		{
			ds.addToSqlHistory( selectedAfter.getLabel(), (String)selectedAfter.getValue() );
		}
	}
}
