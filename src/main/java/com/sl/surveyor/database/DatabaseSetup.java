/*
 * Brings a PostgreSQL database's schema up to date through SetupPgsql: connect, apply upgrade
 * scripts, then close. Any exception is logged. If the schema version stored in the database then
 * differs from the expected one, the public schema is dropped and rebuilt from the scripts.
 */
package com.sl.surveyor.database;

import org.apache.log4j.Logger;

/**
 * This is more or a less a wrapper class for postgreSql.
 */
public class DatabaseSetup {
 private static final Logger logger = Logger.getLogger(DatabaseSetup.class);
	
 public static void postgreSQL(String sqlPrefix, String dsName,
		 String host, int port, String database, String username, String password) {
	 SetupPgsql setupPgsql = new SetupPgsql();
    	try{
    		logger.debug("Verifying PostgreSQL database schema");
    		logger.debug("Connecting to postgreSQL host "+host);
    		setupPgsql.connect(host, port, database, username, password);
    		logger.debug("Upgrading postgreSQL schema on host "+host);
        	setupPgsql.upgradeSchema(sqlPrefix);
        	logger.debug("PostgreSQL setup is complete");
        	setupPgsql.close();
    	}catch(Exception e){
    		logger.debug("Failed upgrading database schema.");    	
        	logger.error(e);
        	// isCurrentVersion reads a missing table or an unreadable version as 0, so a database
        	// that was never set up always takes the rebuild path.
        	if(!setupPgsql.isCurrentVersion()){
        		logger.info("Recreating database schema "+host);        		
        		setupPgsql.reinitializeDb(sqlPrefix);
        	}
    	}
     }
}
