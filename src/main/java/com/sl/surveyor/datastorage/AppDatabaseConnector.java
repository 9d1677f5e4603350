package com.sl.surveyor.datastorage;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.SqlDatasource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Hands out JDBC connections from the pools of SQL datasources registered with App. The caller
 * closes each connection it gets.
 */
public class AppDatabaseConnector {

	/**
	 * Connect to the default Datasource
	 * @return
	 * @throws SQLException
	 */
 public static Connection getConnection() throws SQLException {
	 return getConnection(null);
 }
 
 /**
  * Get a connector to a named datasource. If no name provided, will use the default
  * @return
  * @throws SQLException
  */
 public static Connection getConnection(String datasourceName) throws SQLException {
	 //get the local datasource
	 SqlDatasource datasource = null;
	 Connection connection = null;	 
	 // A null or empty name falls back to the configured app database datasource.
	 if(datasourceName==null || datasourceName.equals("")){
		 //use default
		 datasourceName = App.getConfig().getAppDBDatasourceName();	
	 }
	 Datasource ds = App.getData().getDatasourceByName(datasourceName);
	 if (ds instanceof SqlDatasource){
		 datasource = (SqlDatasource)ds;
	 }	    
	 if (datasource != null){
		 DataSource cp = datasource.getConnectionPool();
		 if (cp != null){
			 connection = cp.getConnection();
		 }		
	 }
	 // An unknown name, a non-SQL datasource, a missing pool or a null pool connection all end in
	 // this exception, so null is never returned.
	 if (connection == null)
		 throw new SQLException("Cannot connect to datasource: " + datasourceName);
	 return connection;
 }

}
