/*
 * Mirrors objects into a PostgreSQL data dictionary, with one DD_OBJECTS row per object and its
 * typed property values in DD_OBJECT_PROPS. A single lazily created instance drops and recreates
 * both tables, then, as an Observer, receives SystemsUpdatedEvents and in one transaction inserts
 * the added objects with their properties and deletes the removed ones. Each operation opens its
 * own connection and closes it before returning.
 */
package com.sl.surveyor.pdr;

import com.google.common.collect.SetMultimap;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.SystemsUpdatedEvent;
import com.sl.surveyor.db.DBUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Data dictionary that stores the objects added to and removed from each system.
 */
public class DDAdaptor implements Observer {
	
	private static DDAdaptor inst;
	
	private String url = "jdbc:postgresql://localhost/data_dictionary";
	
	private Logger logger = Logger.getLogger("com.sl.surveyor.dataservice.DDAdaptor");
	
	/**
	 * Synchronized so concurrent first calls create one instance. If init fails the error is
	 * printed and the instance is still cached and returned, so init is not retried.
	 */
	public static synchronized DDAdaptor getInstance() {			
		if (inst == null) {
			inst = new DDAdaptor();
			try {
				inst.init();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return inst;
	}
	
	private Connection buildConnection() throws SQLException, ClassNotFoundException {
		Class.forName("org.postgresql.Driver");
		return DriverManager.getConnection(url, "postgres", "<password>");
	}
	
	private DDAdaptor() {				
		
	}
	
	/**
	 * Discards rows from any earlier run. The props table is dropped first and created last
	 * because its foreign key references DD_OBJECTS, and ON DELETE CASCADE lets removeObjects
	 * delete object rows and have their properties follow.
	 */
	private void init() throws Exception {
		Connection conn = null;
		try {
			conn = buildConnection();
			try {
				// execute logs and swallows its own errors, so dropping a table that does not
				// exist only writes a log entry.
				this.execute("DROP TABLE DD_OBJECT_PROPS", conn);
				this.execute("DROP TABLE DD_OBJECTS", conn);
			} catch (Exception e) {
			}
				
			this.execute("CREATE TABLE DD_OBJECTS (\r\n" + 
					"  ID SERIAL,\r\n" + 
					"  OBJ_NAME VARCHAR(100) NOT NULL,\r\n" + 
					"  OBJ_TYPE VARCHAR(96)  NOT NULL,\r\n" + 
					"  SUB_TYPE VARCHAR(64)  NOT NULL,\r\n" + 
					"  MODULES VARCHAR(100)," + 
					"  PRIMARY KEY(ID))", conn);
			
			this.execute("CREATE TABLE DD_OBJECT_PROPS (\r\n" + 
					"  OBJECT_ID INTEGER,\r\n" + 
					"  PROP_NAME VARCHAR(64) NOT NULL,\r\n" + 
					"  PROP_TYPE CHAR NOT NULL,\r\n" + 
					"  PROP_VALUE VARCHAR(100) NOT NULL," + 
					"  PRIMARY KEY(OBJECT_ID, PROP_NAME)," + 
					"  CONSTRAINT FK_ID FOREIGN KEY ( OBJECT_ID ) REFERENCES dd_objects (id) ON DELETE CASCADE" + 
					" )", conn);
		} catch (SQLException sqe) {
			sqe.printStackTrace();
		} finally {
			DBUtils.closeResource(conn, logger);
		}		
	}

	@Override
	public void update(Observable o, Object arg) {
		SystemsUpdatedEvent ue = (SystemsUpdatedEvent)arg;		
		
		SetMultimap<ObjectType, AnObject> addedMap = ue.getSystemsAdded();
		
		Connection conn = null;
		try {
			conn = buildConnection();
			// With auto-commit off, additions and removals become visible together at the single
			// commit; an SQLException before it skips the commit.
			conn.setAutoCommit(false);
			
			for (ObjectType t : addedMap.keySet()) {
				addObjects(conn, t, addedMap.get(t));
			}
			
			SetMultimap<ObjectType, AnObject> removedMap = ue.getSystemsRemoved();
			for (ObjectType t : removedMap.keySet()) {
				removeObjects(conn, t, removedMap.get(t));
			}
			
			conn.commit();
			
			logger.debug("Data-dictionary update complete");
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}   finally {
			DBUtils.closeResource(conn, logger);
		}
	}
	
	/**
	 * Inserts each object separately, printing and skipping failures, and keeps each generated ID;
	 * properties are then written only for objects that got an ID. A failing property insert
	 * propagates to update, which then skips the commit.
	 */
	private void addObjects(Connection conn, ObjectType t, Set<AnObject> objs) throws SQLException {
		// Insert new objects
		logger.debug("Adding " + objs.size() + " " + t.getPluralName());
		Map<AnObject, Integer> ids = new HashMap<AnObject, Integer>();
		for (AnObject obj : objs) {
			try {
				PreparedStatement ps = conn.prepareStatement("INSERT INTO DD_OBJECTS ( OBJ_NAME, OBJ_TYPE, SUB_TYPE, MODULES) " + 
						" VALUES (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
				
				ps.setString(1, obj.getName());
				ps.setString(2, obj.getType().toString());
				ps.setString(3, obj.getPlatform().getPath());
				ps.setString(4, obj.getProperty("modules") == null ? null : obj.getProperty("modules").toString());
				
				ps.executeUpdate();
				ResultSet rs = ps.getGeneratedKeys();
				if (rs != null && rs.next()) {
					ids.put(obj, rs.getInt(1));
				}
				ps.close(); 
					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Add properties
		PreparedStatement ps = conn.prepareStatement("INSERT INTO DD_OBJECT_PROPS VALUES (?,?,?,?)");
		logger.debug("Adding props for " + objs.size() + " " + t.getPluralName());
		for (Map.Entry<AnObject, Integer> e : ids.entrySet()) {
			AnObject obj = e.getKey();
			for (String propName : obj.getProperties().keySet()) {
				Object propValue = obj.getProperty(propName);
				if (propValue == null) {
					continue;
				}
				String type = "S";
				if (propValue instanceof Date) {
					type = "T";
					propValue = ((Date)propValue).getTime();					
				} else if (propValue instanceof Integer) {
					type = "I";
				} else if (propValue instanceof Number) {
					type = "D";
				} else if (propValue instanceof Collection<?>) {
					type = "C";
				} else if (propValue instanceof Platform) {
					type = "P";
					propValue = ((Platform)propValue).getPath();
				}
				ps.setInt(1, e.getValue());
				ps.setString(2, propName);
				ps.setString(3, type);
				ps.setString(4, propValue.toString());
				if (logger.isTraceEnabled()) {
					logger.trace("Adding " + obj.getName() + "." + propName + "=" + propValue);
				}
				ps.executeUpdate();
			}
		}
		ps.close();
	}
	
	private void removeObjects(Connection conn, ObjectType t, Set<AnObject> objs) {
		// Remove objects from the data-dictionary
		logger.debug("Removing " + objs.size() + " " + t.getPluralName() + " from data-dictionary");
		// One DELETE covers all names. For two objects the builder ends 'OBJ_NAME=? OR OBJ_NAME=?
		// OR '; the delete removes from the last ' OR ' up to the final space, and the ')' yields
		// 'OBJ_NAME=? OR OBJ_NAME=? )'.
		StringBuilder sb = new StringBuilder("delete from DD_OBJECTS WHERE OBJ_TYPE=? AND (");
		for (AnObject obj : objs) {
			sb.append("OBJ_NAME=? OR ");
		}
		sb.delete(sb.lastIndexOf(" OR "), sb.length() - 1);
		sb.append(")");
	
		try {
			PreparedStatement ps = conn.prepareStatement(sb.toString());
			try {
				int index = 1;
				ps.setString(index++, t.getPath());
				for (AnObject obj : objs) {
					ps.setString(index++, obj.getName());
				}
				logger.debug(sb.toString());
				ps.executeUpdate();
			} finally {
				DBUtils.closeResource(ps, logger);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private Integer execute(String sql, Connection conn) throws Exception {
		return this.execute(sql, conn, Statement.NO_GENERATED_KEYS);
	}
	
	/**
	 * Returns the first generated key when genKeys asks for keys and one comes back, otherwise
	 * null; errors are logged and also give null.
	 */
	private Integer execute(String sql, Connection conn, int genKeys) throws Exception {
		Statement s = null;
		ResultSet rs = null;
		Integer ret = null;
		
		try {
		
			s = conn.createStatement();
			logger.debug(sql);
			s.execute(sql, genKeys);
			
			rs = s.getGeneratedKeys();
			if (rs != null && rs.next()) {
				ret = rs.getInt(1);
			}
		} catch (Exception ee) {
			logger.error(ee.getMessage(), ee);
		} finally {
			// Close result set
			DBUtils.closeResource(rs, logger);
			
			// Close Statement 
			DBUtils.closeResource(s, logger);
		}
		return ret;
	}
}
