/*
 * Opens a JDBC connection to PostgreSQL and keeps it in con for the other methods, so connect must
 * run first and close last. If the target database cannot be reached, connect creates it.
 * upgradeSchema reads the version stored in ProductSchema and runs numbered script files after it
 * in ascending order. isCurrentVersion compares the stored version with currentVersion.
 * reinitializeDb drops and recreates the public schema, then replays every script.
 */
package com.sl.surveyor.database;

import com.sl.surveyor.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class SetupPgsql {

	 private static final Logger logger = Logger.getLogger(SetupPgsql.class);
	 
	 Connection con = null;
	 
	 /**
	  * The expected schema version used only by isCurrentVersion; upgradeSchema ignores it and
	  * stops at the first missing script file.
	  */
	 private static int currentVersion = 6;
	
	/**
	 * Connects to postgreSql Instance and Creates Database if it dosen't exists
	 * @throws ClassNotFoundException 
	 * @throws SQLException 
	 */
	public Connection connect(String host, int port, String database, String user, String password ) throws SQLException, ClassNotFoundException{
		Connection con = null;
		boolean canConnect = false;
		
		try{
			Class.forName("org.postgresql.Driver");
			con = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port +"/" + database, user, password);
			canConnect = true;
		} catch (SQLException ex){       	
			// Only an SQLException leads to creating the database; a missing driver throws
			// ClassNotFoundException to the caller.
			logger.info("Failed to connect to "+database);
			canConnect = false;    		
		} 
		if(!canConnect){    		
			logger.info("Creating database "+database);
			// A temporary connection to the "postgres" database issues CREATE DATABASE; it is then
			// closed and replaced by a connection to the new database.
			con = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port +"/" + "postgres", user, password);
			   Statement statement = con.createStatement();
			   // quoted identifier; embedded double quotes are doubled
			   String sql = "CREATE DATABASE \"" + database.replace("\"", "\"\"") + "\"";
			   //connect a temp connection to the "postgres" database, which should always exist on postgres
			   
				statement.executeUpdate(sql);
				con.close();
				con = DriverManager.getConnection("jdbc:postgresql://" + host + ":" + port +"/" + database, user, password);
		}    	    	
		// The local con shadows the field, so this assignment is what later calls see.
		this.con = con;
		return con;

	}
	/**
	 * Update Postgresql schema if necessary
	 * @throws IOException
	 * @throws SQLException
	 */
	public void upgradeSchema(String sqlPrefix) throws SQLException, IOException{
        Statement stmt = null;
        String current_version = null;
        
        try {
            stmt = con.createStatement();            
            String sql = "SELECT \"Value\" FROM \"ProductSchema\" WHERE \"Name\" = 'Version'";
            ResultSet rs = stmt.executeQuery( sql );
            rs.next();
            current_version = rs.getString("Value");
         } catch (SQLException e) {
            //check if table doesnt exists version is 0
            if (!"42P01".equals(e.getSQLState()))
                throw e;            
            // SQLSTATE 42P01 is PostgreSQL's undefined-table code. A fresh database without
            // ProductSchema therefore counts as version 0, while any other SQL error propagates.
            current_version ="0";
         }
            int cur_version = Integer.parseInt(current_version);
            int upgrading_to = cur_version + 1;

            // Example: stored version 4 tries sqlPrefix.5.sql, then 6, and so on. The first
            // missing number ends the loop, so scripts after a gap are never run.
            File sqlFile = getSchemaFile(sqlPrefix,upgrading_to);
            while (sqlFile.exists()) {
                logger.info("Upgrading to version: " + upgrading_to);          
                
                InputStream in = new FileInputStream(sqlFile);  
                importSQL( in );
                in.close();
                upgrading_to++;
                sqlFile = getSchemaFile(sqlPrefix,upgrading_to);
            }
            logger.info("Database is up to date.");            
        
    }
public boolean isCurrentVersion(){
	String strDbVersion = null;
	try{
		Statement stmt = con.createStatement();
		String sql = "SELECT \"Value\" FROM \"ProductSchema\" WHERE \"Name\" = 'Version'";
		ResultSet rs = stmt.executeQuery( sql );
	    rs.next();
		strDbVersion = rs.getString("Value");
	}catch(Exception e){
		// Any failure, including an unset connection, counts as version 0, which never equals
		// currentVersion.
		strDbVersion = "0";
	}
		
	int intDBVersion = Integer.parseInt(strDbVersion);	
	return (intDBVersion==currentVersion);
}
public void reinitializeDb(String sqlPrefix){
	try{
		Statement stmt = con.createStatement();
		String sql = "DROP SCHEMA IF EXISTS public CASCADE";
		stmt.executeUpdate(sql);
		sql = "CREATE SCHEMA public";
		stmt.executeUpdate(sql);	
		// After the drop, ProductSchema no longer exists, so upgradeSchema starts again from
		// script 1; all errors are only logged.
		upgradeSchema(sqlPrefix);
		logger.info("Done reinitializing database.");		
	}catch(Exception e){
		logger.info("Failed to reinitializing database.");
		logger.error(e);		
	}
}
private void importSQL( InputStream in ) throws SQLException {
    Scanner s = new Scanner( in );
    s.useDelimiter( ";(\r)?\n" ); // statements end with a semicolon at the end of a line
    Statement st = null;

    try {
        st = con.createStatement();
        while ( s.hasNext() ) {
            String line = s.next();
            // Whitespace-only chunks, such as text after the final delimiter, are skipped rather
            // than sent as empty statements.
            if ( line.trim().length() > 0 ) {
                st.execute( line );
            }
        }
    } finally {
        st.close();
        s.close();
    }
}
private File getSchemaFile(String sqlPrefix, int version){
	
    // Example: prefix "pg" and version 3 give <app home>/classes/schema/pg.3.sql.
    return new File(App.getAppHome().getPath() 
							    		+ "/classes/schema/"  
							    		+ sqlPrefix + "." 
							    		+ version 
							    		+ ".sql");    
	
}
public void close() throws SQLException{
	if (con != null){
		con.close();
	}
}
}
