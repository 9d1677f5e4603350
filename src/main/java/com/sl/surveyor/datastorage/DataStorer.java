/*
 * Writes surveyor data into the application database through JDBC and removes it again, keeping
 * the application datasource informed of what changed. Series and SeriesArray values go from
 * storeData through id lookups that find or insert the object type, object, metric, instance and
 * dimension rows, and end in pd_metricvalue as one row per point. TableData and TableArray rows go
 * into a table the caller names, by an update on the primary key followed by an insert when
 * nothing matched. Methods that open their own connection turn auto-commit off, commit on success,
 * roll back and rethrow on failure, and close statements and the connection in finally. Delete,
 * rename and clean methods act on the same pd_ tables, and getTableCreationSQL builds CREATE TABLE
 * script text for a TableData layout.
 */
package com.sl.surveyor.datastorage;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayerException;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TableRow;
import com.sl.surveyor.db.DBUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Holds only a logger; each method works through a connection it opens or is given, so no database
 * state is kept between calls.
 */
public class DataStorer {

	private Logger logger = Logger.getLogger(DataStorer.class);
	
	/**
	 * Written to pd_metric.datatype when a metric row is first inserted: 1 when it came from a
	 * single Series, 2 when it came from a SeriesArray. A metric that already exists keeps the
	 * datatype it was created with.
	 */
	public static final int metricDataTypeSeries = 1;
	public static final int metricDataTypeSeriesArray = 2;
	
	/**
	 * Property keys read from a Series or SeriesArray for up to three dimension values; each value
	 * is stored through its toString() form.
	 */
	private static final String dim1PropName = "dim1";
	private static final String dim2PropName = "dim2";
	private static final String dim3PropName = "dim3";
	
	/**
	 * Chooses which side of an Interval deleteTableData removes: rows before its start, rows after
	 * its end, or rows between both ends inclusive.
	 */
	public enum IntervalSelectionType {
		BEFORE,
		AFTER,
		INSIDE;
	}	
	
	public void clearAllTableData(	String tableName,
									String datasourceName) throws SQLException {
		
		// Empties a whole table of the named datasource in one transaction, then asks the
		// datasource to refresh. Checking the metadata first turns a missing table into a readable
		// SQLException; a view of that name also passes the check.
		Connection conn = AppDatabaseConnector.getConnection(datasourceName);
		PreparedStatement psd = null;	
		
        try {
            //Begin transaction
            conn.setAutoCommit(false);

            DatabaseMetaData databaseMetaData = conn.getMetaData();
            
            //check if table exists
			ResultSet rs =  databaseMetaData.getTables(
					conn.getCatalog(), null, tableName, 
					new String[] { "TABLE", "VIEW" });

			// getTables treats tableName as a pattern; an empty result means no table or view of
			// that name in the connection's catalog.
			if (!rs.next()) {
				throw (new SQLException(
						"Table '"
						+ tableName
						+ "' does not exist in the database"));
			}

			//Delete all data rows for the table. CASCADE also clears the referencing tables.
			psd = conn.prepareStatement("TRUNCATE " + tableName + "  CASCADE");    
			psd.executeUpdate();
	
			//End transaction
			conn.commit();
			
			//Refresh the database so that any updated objects and/or object types can be reflected
			App.getAppDatabaseDatasource().dsRefresh(datasourceName);
        } catch (SQLException e) {
            //Rollback transaction
        	conn.rollback();
            // Rethrown after the rollback so the caller still sees the original failure, and the
            // refresh above is skipped.
            throw e;
        } finally {
			DBUtils.closeResource(psd, logger);
			DBUtils.closeResource(conn, logger);
        }
	}

	
	
	/**
	 * Clear out dimension table but keep -1 row (default dimension)
	 * @throws SQLException
	 */
	public void clearDimensionTable() throws SQLException {
        // Uses the default connection and keeps the row with dimension_id -1, the id that
        // getDimensionId returns for a missing dimension and that storeDataValues writes into
        // dim1_id to dim3_id.
        Connection conn = AppDatabaseConnector.getConnection();
		PreparedStatement psd = null;	
		
        try {
            //Begin transaction
            conn.setAutoCommit(false);

            //Delete all dimension records
			String stmtStr = "DELETE FROM pd_dimension WHERE dimension_id != -1";
			psd = conn.prepareStatement(stmtStr);    
			psd.executeUpdate();
	
			//End transaction
			conn.commit();
        } catch (SQLException e) {
            //Rollback transaction
        	conn.rollback();
            throw e;
        } finally {
			DBUtils.closeResource(psd, logger);
			DBUtils.closeResource(conn, logger);
        }
	}


	public void clearAllData() throws SQLException {
		// Order matters: pd_objecttype is truncated with CASCADE first, so tables that reference
		// it are emptied too, and only then are the dimension rows other than -1 removed. Each
		// step commits on its own, so a failure in the second leaves the first done.
		clearAllTableData("pd_objecttype", null);
		clearDimensionTable();
	}
	
	/**
	 * Clean the database by removing types and records that have becomes 
	 * orphans after recording / metric type delete operations.
	 * @return number of deleted records
	 * @throws SQLException
	 */
	public int cleanDatabase() throws SQLException {
		// Sums the row counts of all four deletes; the total decides whether the datasource is
		// refreshed and is also returned.
		int changeCount = 0;
		Connection conn = AppDatabaseConnector.getConnection();
		PreparedStatement psDeleteObjects 	= null;	
		PreparedStatement psDeleteInstances = null;	
		PreparedStatement psDeleteMetrics 	= null;	
		PreparedStatement psDeleteTypes 	= null;	

		try {
            //Begin transaction
            conn.setAutoCommit(false);
            
			//Remove orphan object records
			String statementStr = "DELETE FROM pd_object obj"
								+ " WHERE NOT EXISTS"
								+ " (SELECT mv.object_id"
								+  " FROM pd_metricvalue mv"
								+  " WHERE mv.object_id"
								+  " = obj.object_id)";
	
            psDeleteObjects = conn.prepareStatement(statementStr);
            // Objects go first, then instances and metrics; each is orphaned only when no
            // pd_metricvalue row refers to it.
            changeCount += psDeleteObjects.executeUpdate();
	
			//remove orphan records for instances
			statementStr =   "DELETE FROM pd_instance inst"
					+ " WHERE NOT EXISTS"
					+ " (SELECT mv.instance_id"
					+  " FROM pd_metricvalue mv"
					+  " WHERE mv.instance_id"
					+  " = inst.instance_id)";
			
            psDeleteInstances = conn.prepareStatement(statementStr);
            changeCount += psDeleteInstances.executeUpdate();
			
			//remove orphan metrics
			statementStr = "DELETE FROM pd_metric met"
								+ " WHERE NOT EXISTS (SELECT mv.metric_id"
								+  " FROM pd_metricvalue mv"
								+  " WHERE mv.metric_id"
								+  " = met.metric_id)";
	
            psDeleteMetrics = conn.prepareStatement(statementStr);
            changeCount += psDeleteMetrics.executeUpdate();
			
			//remove orphan records left behind in the objecttype table
			statementStr = "DELETE FROM pd_objecttype ot"
					+ " WHERE NOT EXISTS (SELECT obj.objecttype_id"
					+  " FROM pd_object obj"
					+  " WHERE obj.objecttype_id"
					+  " = ot.objecttype_id)"
							+ " AND NOT EXISTS (SELECT met.objecttype_id"
							+  " FROM pd_metric met"
							+  " WHERE met.objecttype_id"
							+  " = ot.objecttype_id)";

            // Runs last so that types whose last objects or metrics were removed by the earlier
            // deletes in this same transaction are caught too; a type is removed only when neither
            // an object nor a metric still points at it.
            psDeleteTypes = conn.prepareStatement(statementStr);
            changeCount += psDeleteTypes.executeUpdate();

			//End transaction
			conn.commit();

			//Refresh the database so that any updated objects and/or object types can be reflected
			if (changeCount > 0) {
				// Skipped when nothing was deleted, so a clean that changes nothing causes no
				// refresh.
				App.getAppDatabaseDatasource().dsRefresh(null);
			}
        } catch (SQLException e) {
            //Rollback transaction
        	conn.rollback();
            throw e;
        } finally {
			DBUtils.closeResource(conn, logger);
			DBUtils.closeResource(psDeleteObjects, logger);
			DBUtils.closeResource(psDeleteInstances, logger);
			DBUtils.closeResource(psDeleteMetrics, logger);
			DBUtils.closeResource(psDeleteTypes, logger);
        }
		
		return changeCount;
	}		
	
	/**
	 * Matches the type name ignoring case, since both sides are lowercased. Zero deleted rows
	 * become a DataLayerException, so a missing type is reported rather than passed over.
	 */
	public void deleteType(ObjectType objectType) throws SQLException, DataLayerException {
		Connection conn = AppDatabaseConnector.getConnection();
		PreparedStatement psd 	= null;	
		
        try {
            //Begin transaction
            conn.setAutoCommit(false);
			psd = conn.prepareStatement("DELETE FROM pd_objecttype" + 
										" WHERE lower(name)=?");
			psd.setString(1, objectType.getName().toLowerCase());
			int cnt = psd.executeUpdate();
			if (cnt == 0) {
				conn.rollback();
				throw (new DataLayerException("Delete failed. Object Type '" + objectType + "' does not exist.", null));
			}
			//End transaction
			conn.commit();
        } catch (SQLException | DataLayerException e) {
            //Rollback transaction
        	conn.rollback();
            throw e;
        } finally {
        	DBUtils.closeResource(psd, logger);
        	DBUtils.closeResource(conn, logger);
        }
	}

	public void deleteMetric(ObjectType objectType, String metricPath) throws SQLException, DataLayerException {
		Connection conn = AppDatabaseConnector.getConnection();
		PreparedStatement psd 	= null;	
		
        try {
            //Begin transaction
            conn.setAutoCommit(false);

            // addit is false, so a missing type fails here with DataLayerException instead of
            // creating an empty type; the path is then matched ignoring case, within that type
            // only.
            Integer objectTypeId = getObjectTypeId(conn, objectType, false);
			if (objectTypeId == null) {
				conn.rollback();
				throw (new DataLayerException("Delete failed. Object Type '" + objectType + "' does not exist.", null));
			}
			
			psd = conn.prepareStatement("DELETE FROM pd_metric" + 
										" WHERE objecttype_id = " + objectTypeId +
										" AND lower(path)=?");
			psd.setString(1, metricPath.toLowerCase());
			int cnt = psd.executeUpdate();
			if (cnt == 0) {
				conn.rollback();
				throw (new DataLayerException("Delete failed. Metric '" + metricPath + "' of type '" + objectType + "' does not exist.", null));
			}
			//End transaction
			conn.commit();
        } catch (SQLException | DataLayerException e) {
            //Rollback transaction
        	conn.rollback();
            throw e;
        } finally {
        	DBUtils.closeResource(psd, logger);
        	DBUtils.closeResource(conn, logger);
        }
	}

	public void renameMetric(ObjectType objectType, String oldMetricPath, String newMetricPath) throws SQLException, DataLayerException {
		Connection conn = AppDatabaseConnector.getConnection();
		ResultSet rss 	= null;	
		PreparedStatement ss = null;	
		PreparedStatement psd 	= null;	
		ResultSet mirss 	= null;	
		Statement miss = null;	
		
        try {
            //Begin transaction
            conn.setAutoCommit(false);

            Integer objectTypeId = getObjectTypeId(conn, objectType, false);
			if (objectTypeId == null) {
				conn.rollback();
				throw (new DataLayerException("Rename failed. Object Type '" + objectType + "' does not exist.", null));
			}
			
	        //See if the new metric path is already used
			ss = conn.prepareStatement("SELECT metric_id" + 
					" FROM pd_metric" + 
					" WHERE objecttype_id = ?" +
					" AND lower(path)=?");
			ss.setInt(1, objectTypeId);
			ss.setString(2, newMetricPath.toLowerCase());
			rss = ss.executeQuery();

			// Example: renaming 'Cpu' to 'CPU' fails as already existing, because this lookup
			// finds the metric itself under its lowercase path.
			if (rss != null && rss.next()) {
				conn.rollback();
				throw (new DataLayerException("Rename failed. Metric '" + newMetricPath + 
							"' of type '" + objectType + "' already exists.", null));
			}
	        
			psd = conn.prepareStatement("UPDATE pd_metric" + 
					" SET path=?" + 
					" WHERE objecttype_id = " + objectTypeId +
					" AND lower(path)=?");
			psd.setString(1, newMetricPath);
			psd.setString(2, oldMetricPath.toLowerCase());
			int cnt = psd.executeUpdate();
			if (cnt == 0) {
				conn.rollback();
				throw (new DataLayerException("Rename failed. Metric '" + oldMetricPath + "' of type '" + objectType + "' does not exist.", null));
			}
			
			//End transaction
			conn.commit();
        } catch (SQLException | DataLayerException e) {
            //Rollback transaction
        	conn.rollback();
            throw e;
        } finally {
        	DBUtils.closeResource(ss, logger);
        	DBUtils.closeResource(rss, logger);
        	DBUtils.closeResource(miss, logger);
        	DBUtils.closeResource(mirss, logger);
        	DBUtils.closeResource(psd, logger);
        	DBUtils.closeResource(conn, logger);
        }
	}

	public void deleteObject(ObjectType objectType, AnObject object) throws SQLException, DataLayerException {
		Connection conn = AppDatabaseConnector.getConnection();
		PreparedStatement psd 	= null;	
		
        try {
            //Begin transaction
            conn.setAutoCommit(false);
			
            Integer objectTypeId = getObjectTypeId(conn, objectType, false);
			if (objectTypeId == null) {
				conn.rollback();
				throw (new DataLayerException("Delete failed. Object Type '" + objectType + "' does not exist.", null));
			}
			
			// The object is matched by name within the given type, ignoring case. After the commit
			// the datasource is told the object was removed.
			psd = conn.prepareStatement("DELETE FROM pd_object" + 
										" WHERE objecttype_id = " + objectTypeId +
										" AND lower(name)=?");
			psd.setString(1, object.getName().toLowerCase());
			int cnt = psd.executeUpdate();
			if (cnt == 0) {
				conn.rollback();
				throw (new DataLayerException("Delete failed. Object '" + object + "' of type '" + objectType + "' does not exist.", null));
			}
			//End transaction
			conn.commit();

			// Update database tree view
			App.getAppDatabaseDatasource().dsObjectRemoved(null, object);
				
        } catch (SQLException | DataLayerException e) {
            //Rollback transaction
        	conn.rollback();
            throw e;
        } finally {
        	DBUtils.closeResource(psd, logger);
        	DBUtils.closeResource(conn, logger);
        }
	}

	public void renameObject(ObjectType objectType, AnObject object, String newName) throws SQLException, DataLayerException {
		Connection conn = AppDatabaseConnector.getConnection();
		ResultSet rss 	= null;	
		PreparedStatement ss = null;	
		PreparedStatement psd 	= null;	
		ResultSet mirss 	= null;	
		Statement miss = null;	
		
        try {
            //Begin transaction
            conn.setAutoCommit(false);

            Integer objectTypeId = getObjectTypeId(conn, objectType, false);
			if (objectTypeId == null) {
				conn.rollback();
				throw (new DataLayerException("Rename failed. Object Type '" + objectType + "' does not exist.", null));
			}
			
	        //See if the new object name is already used
			ss = conn.prepareStatement("SELECT object_id FROM pd_object WHERE lower(name)=?");
			ss.setString(1, newName.toLowerCase());
			rss = ss.executeQuery();

			if (rss != null && rss.next()) {
				conn.rollback();
				throw (new DataLayerException("Rename failed. Object '" + newName + "' of type '" + objectType + "' already exists.", null));
			}
	        
			psd = conn.prepareStatement("UPDATE pd_object" + 
					" SET name=?" + 
					" WHERE objecttype_id = " + objectTypeId +
					" AND lower(name)=?");
			psd.setString(1, newName);
			// The existing row is found by the object's name, as deleteObject matches on
			// getName().
			psd.setString(2, object.getName().toLowerCase());
			int cnt = psd.executeUpdate();
			if (cnt == 0) {
				conn.rollback();
				throw (new DataLayerException("Rename failed. Object '" + object.getFullName() + "' of type '" + objectType + "' does not exist.", null));
			}
			//End transaction
			conn.commit();

			// Update database tree view
			App.getAppDatabaseDatasource().dsRefresh(null);
			
        } catch (SQLException | DataLayerException e) {
            //Rollback transaction
        	conn.rollback();
            throw e;
        } finally {
        	DBUtils.closeResource(ss, logger);
        	DBUtils.closeResource(rss, logger);
        	DBUtils.closeResource(miss, logger);
        	DBUtils.closeResource(mirss, logger);
        	DBUtils.closeResource(psd, logger);
        	DBUtils.closeResource(conn, logger);
        }
	}

	public int deleteTableData(	String tableName, String datasourceName, Interval interval, IntervalSelectionType selectionType, String timeColumn, boolean isTableData) throws SQLException {

		int cnt = 0;
		// Removes table rows by comparing a numeric time column against epoch milliseconds taken
		// from the interval, then notifies the datasource.
		Connection conn = AppDatabaseConnector.getConnection(datasourceName);
		PreparedStatement psd	= null;	

		String selectionStatement = null;
		
		// Describe the span that was removed, for dsDataDeleted; each branch below turns its
		// strict comparison into inclusive bounds.
		long rangeStart = 0L;
		long rangeEnd = 0L;
		
        try {
            //Begin transaction
            conn.setAutoCommit(false);

            DatabaseMetaData databaseMetaData = conn.getMetaData();

            //check if table exists
			ResultSet rsTL =  databaseMetaData.getTables(
					conn.getCatalog(), null, tableName, 
					new String[] { "TABLE", "VIEW" });

			if (!rsTL.next()) {
				throw (new SQLException(
						"Table '"
						+ tableName
						+ "' does not exist in the database"));
			}
			           
            //check if time column exists
			ResultSet rsTC =  databaseMetaData.getColumns(
					conn.getCatalog(), null, tableName, null);

            boolean foundTC = false;            
           	while (rsTC.next()) {
	            // The match ignores case, and the stored name replaces the caller's because the
	            // column is later double-quoted in the SQL, which makes it case-sensitive.
	            // Example: 'VALUETIME' finds column 'valuetime' and is rewritten to 'valuetime'.
	            if (timeColumn.equalsIgnoreCase(rsTC.getString("COLUMN_NAME"))) {
	            	timeColumn = rsTC.getString("COLUMN_NAME");
	            	foundTC = true;  //found time column
	            	break;
	            }
        	}
			
			if (!foundTC) {
				//error - time column is not defined for this table.
				throw (new SQLException("Time column '" + timeColumn + "' is not defined for table '" + tableName + "'"));
			}
			
			//prepare delete statement
			
			if (selectionType == IntervalSelectionType.BEFORE) {
				// BEFORE deletes times strictly below the start, and the reported range ends one
				// millisecond earlier. Example: start 1000 deletes time < 1000 and reports 0 to
				// 999.
				rangeStart = 0L;
				rangeEnd = interval.getStart().getTime();
				selectionStatement = "DELETE FROM " + tableName + " WHERE \"" + timeColumn + "\" < " + rangeEnd;
				psd = conn.prepareStatement(selectionStatement);    
				rangeEnd = rangeEnd - 1;
			} 
			else if (selectionType == IntervalSelectionType.AFTER) {
				// AFTER deletes times strictly above the end. Example: end 5000 deletes time >
				// 5000 and reports 5001 to Long.MAX_VALUE.
				rangeStart = interval.getEnd().getTime();
				rangeEnd = Long.MAX_VALUE;
				selectionStatement = "DELETE FROM " + tableName + " WHERE \"" + timeColumn + "\" > " + rangeStart;
				psd = conn.prepareStatement(selectionStatement);    
				rangeStart++;
			}
			else if (selectionType == IntervalSelectionType.INSIDE) {
				// INSIDE deletes with both ends inclusive, so the reported range is the interval
				// unchanged.
				rangeStart = interval.getStart().getTime();
				rangeEnd = interval.getEnd().getTime();
				selectionStatement = "DELETE FROM " + tableName + " WHERE \"" + timeColumn + "\" >= " + rangeStart + " AND \"" + timeColumn + "\" <= " + rangeEnd;
				psd = conn.prepareStatement(selectionStatement);    
			}
	
			cnt = psd.executeUpdate();
			conn.commit();
			
			//Notify objects of the delete.
			if (cnt > 0) {
				// Table data is handled by a full refresh, while metric-value deletes report only
				// the millisecond range that was removed. Nothing is sent when no row was deleted.
				if (isTableData) {
					//refresh datasource
					App.getAppDatabaseDatasource().dsRefresh(datasourceName);
				}
				else {
					//notify datasource of parameters that were deleted
					App.getAppDatabaseDatasource().dsDataDeleted(datasourceName, rangeStart, rangeEnd);
				}
			}
			
        } catch (SQLException e) {
        	// Logs the statement text with the driver message; selectionStatement is still null
        	// when the failure came from the metadata checks.
        	String errorMsg = "Record deletion error.\n  " + selectionStatement + "\n  " + e.getLocalizedMessage();
        	System.err.println(errorMsg);
        	logger.error(errorMsg);

            //Rollback transaction
        	conn.rollback();
            throw e;
        } finally {
			DBUtils.closeResource(psd, logger);
			DBUtils.closeResource(conn, logger);
        }   		
		
		return cnt;
	}		

	public int deleteData(Interval interval, IntervalSelectionType selectionType) throws SQLException {
		// Metric values take the same path, with table pd_metricvalue, time column valuetime and
		// the default datasource; false selects the range notice rather than a refresh.
		return deleteTableData("pd_metricvalue", null, interval, selectionType, "valuetime", false);
	}


	/**
	 * This function stores data values of the following data formats: Series, SeriesArray, TableData, TableArray.
	 * Series and SeriesArray values are stored in the metricvalue table.
	 * TableData and TableArray rows are stored in the given table, and the objects found in the
	 * object column are registered with the datasource.
	 * @param data 
	 * @param tableName - table name for storing other than standard surveyor metric values
	 * @param objectType - the object type name using a dynamic table storage
	 * @param objectColumnIndex
	 * @param timeColumnIndex
	 * @param datasourceName
	 * @throws SQLException
	 * @throws DataLayerException
	 * @return recordCount
	 */

	public int storeData(Data data, String tableName, String objectType, int objectColumnIndex, int timeColumnIndex, String datasourceName) throws SQLException, DataLayerException {
		// Stays 0 when a Series or SeriesArray has no data interval; that series is skipped
		// entirely and the dsDataAdded call below is not made.
		int recordCount = 0;
		boolean storedSeriesData = false;
		
		Connection conn = null;
		conn = AppDatabaseConnector.getConnection(datasourceName);

		try {
            conn.setAutoCommit(false);

            if (data instanceof Series) {		
				if (data.getDataInterval() != null) {
					recordCount = storeSeries(conn, (Series) data);
				}
    			storedSeriesData = true;
			}
			else if (data instanceof SeriesArray) {	
				if (data.getDataInterval() != null) {
					recordCount = storeSeriesArray(conn, (SeriesArray) data);
				}
				storedSeriesData = true;
			}
            else if (data instanceof TableData) {
                recordCount = storeTableData(conn, datasourceName, (TableData) data, tableName, objectType, objectColumnIndex, timeColumnIndex);
            }
            else if (data instanceof TableArray) {
                recordCount = storeTableArray(conn, datasourceName, (TableArray) data, tableName, objectType, objectColumnIndex, timeColumnIndex);
            }
			else {
		            // Any other Data subtype is rejected before anything is written, and the catch
		            // rolls the transaction back.
		            throw (new DataLayerException("Data type '" + data.getClass().getSimpleName() + "' cannot be stored to the database.", null));
            }
			
			// storeSeries and storeTableData also commit on this connection as they go, so a
			// rollback here undoes only work done after their last commit.
			conn.commit();

			//Update datasource's time interval
			if (storedSeriesData && recordCount > 0 && App.getAppDatabaseDatasource() != null) {
				// Only series stores report their interval here; table stores report their own
				// time span from inside storeTableData.
				App.getAppDatabaseDatasource().dsDataAdded(datasourceName, data.getDataInterval());
			}

        } catch (SQLException | DataLayerException e) {
            //Rollback transaction
        	if (conn != null) {
        		conn.rollback();
        	}
            throw e;
        } finally {
			DBUtils.closeResource(conn, logger);
        }   

		return recordCount;
	}


	/**
	 * Store a series in the supplied connection, looking up its object type and object.
	 * @param data
	 */
	private int storeSeries(Connection conn, Series data) throws SQLException {
		// The nulls mean the full overload resolves type and object from the series itself and has
		// no default dimensions.
		return storeSeries(conn, data, null, null, null, null, null, null, metricDataTypeSeries);
	}


	/**
	 * Store a series in a supplied connection. Fill in null values
	 * @param objectTypeId
	 * @param objectId
	 * @param dim1d - default dim1 value
	 * @param dim2d - default dim2 value
	 * @param dim3d - default dim3 value
	 */
	private int storeSeries(	Connection conn, 
							Series data,
							ObjectType objectType, 
							Integer objectTypeId, 
							Integer objectId,
							Object dim1d,
							Object dim2d,
							Object dim3d,
							int metricDataType) throws SQLException {
		int recordCount = 0;
		
		// A dimension property on the series wins; the defaults passed in apply only when the
		// series lacks that property. Example: series dim1 null with default 'host:a' stores
		// 'host:a'.
		Object dim1 = data.getProperty(dim1PropName);
		if (dim1 == null) {
			dim1 = dim1d;
		}
		String dim1Str = (dim1 == null ? null : dim1.toString());

		Object dim2 = data.getProperty(dim2PropName);
		if (dim2 == null) {
			dim2 = dim2d;
		}
		String dim2Str = (dim2 == null ? null : dim2.toString());

		Object dim3 = data.getProperty(dim3PropName);
		if (dim3 == null) {
			dim3 = dim3d;
		}

		String dim3Str = (dim3 == null ? null : dim3.toString());

		// The type id is resolved only when objectType is null. A caller that supplies objectType
		// must also supply its id, since that id is used as given below.
		if (objectType == null) {
			objectType = data.getObject().getType();
			// addit is true, so a type name not seen before is inserted here.
			objectTypeId = getObjectTypeId(conn, objectType, true);
		}

		if (objectId == null) {
			// Creates the object if missing and notifies the datasource, since both flags are
			// true.
			objectId = getObjectId(conn, objectTypeId, objectType, data.getObject(), true, true);	
		}
		String metricPath = data.getMetric().getPath();
		// A metric is keyed by type and exact path; metricDataType matters only when the metric
		// row is first created.
		int metricId = getMetricId(conn, objectType, objectTypeId, metricPath, metricDataType);
		// A missing instance is stored as the empty string, so every series of one object without
		// an instance shares one pd_instance row.
		String instance = "";
		
		AnObject instanceObject = data.getInstance();
		if (instanceObject != null) {
			instance = instanceObject.getName();
		}

		int instanceId = getInstanceId(conn, objectId, instance);
		
		recordCount = storeDataValues(conn, objectId, metricId, instanceId, dim1Str, dim2Str, dim3Str, data.getValues());
	
		// Commits after each series, so in a SeriesArray each stored series stays committed even
		// if a later one fails and storeData rolls back.
		conn.commit();
		return recordCount;
	}

	private int storeSeriesArray(Connection conn, SeriesArray data) throws SQLException {
		int recordCount = 0;
		
		// Type and object are resolved once for the whole array and passed down, so each series
		// skips those lookups. The array's dimension properties become the defaults for every
		// series.
		ObjectType objectType = data.getObject().getType();
		Integer objectTypeId = getObjectTypeId(conn, objectType, true);

		//All series in the array will have the same metric.
		Metric metric = data.getMetric();
		
		Integer objectId = getObjectId(conn, objectTypeId, objectType, data.getObject(), true, true);	

		Object dim1 = data.getProperty(dim1PropName);
		Object dim2 = data.getProperty(dim2PropName);
		Object dim3 = data.getProperty(dim3PropName);

		int count = data.getCount();
		
		for (int s = 0; s < count; s++) {
			Series series = data.getSeries(s);
			// Each series gets the array's metric before storing, replacing any metric it had, so
			// all are filed under one pd_metric row.
			series.setMetric(metric);
			recordCount += storeSeries(conn, series, objectType, objectTypeId, objectId, dim1, dim2, dim3, metricDataTypeSeriesArray);
		}
		
		return recordCount;
	}


	/**
	 * 
	 * @param conn
	 * @param objectType
	 * @param addit - true if add if not present
	 * @return the object type id, or null if it is not present and addit is false
	 */
	public Integer getObjectTypeId(Connection conn, ObjectType objectType, boolean addit) throws SQLException {
		// Names are stored and matched in lowercase, so 'Host' and 'HOST' resolve to the same row.
		// -1 comes back if the insert returned no generated key.
		int typeId = -1;

		PreparedStatement ss = null;
		ResultSet rss = null;
		PreparedStatement psi 	= null;	
		ResultSet rsi = null;
		try {
			String name = objectType.getName().toLowerCase();
			ss = conn.prepareStatement("SELECT objecttype_id FROM " + 
									"pd_objecttype WHERE lower(" + 
									"name)=?");
			ss.setString(1, name);
			rss = ss.executeQuery();

			if (rss != null && rss.next()) {
				//get the id
				typeId = rss.getInt(1);
			}
			else {
				// With addit false a missing type yields null, which the delete and rename methods
				// turn into a DataLayerException.
				if (addit) {
					//insert the object type
					psi = conn.prepareStatement("INSERT INTO pd_objecttype ( name ) VALUES (?)", Statement.RETURN_GENERATED_KEYS);	
					psi.setString(1, name);
					psi.executeUpdate();
					rsi = psi.getGeneratedKeys();
					if (rsi != null && rsi.next()) {
						typeId = rsi.getInt(1);
					}
				}
				else {
					//do not add it
					return null;
				}
			}
		} 
		catch (Exception e) {
			// Rethrowing the Exception compiles against throws SQLException because the try body
			// can only throw SQLException or unchecked exceptions.
			throw e;
		} 
		finally {
			DBUtils.closeResource(ss, logger);
			DBUtils.closeResource(rss, logger);
			DBUtils.closeResource(psi, logger);
			DBUtils.closeResource(rsi, logger);
		} 		
		return typeId;
	}

	/**
	 * 
	 * @param conn
	 * @param objectTypeId
	 * @param objectType
	 * @param object
	 * @param addit - true if add if not present
	 * @param sendControlEvent - true to notify the datasource of an added object
	 * @return the object id, or null if it is not present and addit is false
	 */
	public Integer getObjectId(Connection conn, int objectTypeId, ObjectType objectType, AnObject object, boolean addit, boolean sendControlEvent) throws SQLException {
		// The lookup uses the lowercase name within one type, but the insert keeps the name's
		// original case; -1 comes back if the insert gives no key.
		int objectId = -1;

		PreparedStatement ss = null;
		ResultSet rss = null;
		PreparedStatement psi 	= null;	
		ResultSet rsi = null;
		try {			
			//find the object
			ss = conn.prepareStatement("SELECT object_id" + 
					" FROM pd_object" + 
					" WHERE objecttype_id = " + objectTypeId +
					" AND lower(name)=?");
			ss.setString(1, object.getName().toLowerCase());
			rss = ss.executeQuery();

			if (rss != null && rss.next()) {
				//get the object id
				objectId = rss.getInt(1);
			}
			else {
				if (addit) {
					//insert the object
					psi = conn.prepareStatement("INSERT INTO pd_object ( " + 
									"objecttype_id, " + 
									"name ) VALUES (?,?)", Statement.RETURN_GENERATED_KEYS);	
					
					psi.setInt(1, objectTypeId);
					psi.setString(2, object.getName());
					psi.executeUpdate();
					rsi = psi.getGeneratedKeys();
					
					if (rsi != null && rsi.next()) {
						objectId = rsi.getInt(1);
							
						//Update datasources with added object
						if (sendControlEvent) {
							// The datasource hears of the new object only when a key was returned
							// and sendControlEvent is set.
							App.getAppDatabaseDatasource().dsObjectAdded(null, object, objectId);
						}
					}
				}
				else {
					//do not add it
					return null;
				}
			}
		} 
		catch (Exception e) {
			throw e;
		} 
		finally {
			DBUtils.closeResource(psi, logger);
			DBUtils.closeResource(rsi, logger);
			DBUtils.closeResource(ss, logger);
			DBUtils.closeResource(rss, logger);
		} 		
		return objectId;
	}

	private int getInstanceId(Connection conn, int objectId, String instance) throws SQLException {
		// Always finds or creates, with no addit flag. Unlike type and object names, the instance
		// text is compared exactly, so 'eth0' and 'ETH0' get separate rows.
		int instanceId = -1;

		PreparedStatement ss = null;
		ResultSet rss = null;
		PreparedStatement psi 	= null;	
		ResultSet rsi = null;
		try {
			//find the instance
			ss = conn.prepareStatement("SELECT instance_id" + 
											" FROM pd_instance" + 
											" WHERE object_id" + 
											" = " + objectId + 
											" AND instance" + 
											" =?");
			ss.setString(1, instance);
			rss = ss.executeQuery();

			if (rss != null && rss.next()) {
				//get the instance id
				instanceId = rss.getInt(1);
			}
			else {
				//insert the instance
				psi = conn.prepareStatement("INSERT INTO pd_instance ( " + 
															"object_id, " + 
															"instance ) VALUES (?,?)", Statement.RETURN_GENERATED_KEYS);	
				psi.setInt(1, objectId);
				psi.setString(2, instance);
				psi.executeUpdate();

				rsi = psi.getGeneratedKeys();
				if (rsi != null && rsi.next()) {
					instanceId = rsi.getInt(1);
				}
			}
		} 
		catch (Exception e) {
			throw e;
		} 
		finally {
			DBUtils.closeResource(psi, logger);
			DBUtils.closeResource(rsi, logger);
			DBUtils.closeResource(ss, logger);
			DBUtils.closeResource(rss, logger);
		} 		
		return instanceId;
	}

	
	/**
	 * 
	 * @param conn
	 * @param objectType
	 * @param objectTypeId
	 * @param metricPath
	 * @param metricDataType - either a series or a seriesarray
	 * @return the metric id
	 */
	private int getMetricId(Connection conn, ObjectType objectType, int objectTypeId, String metricPath, int metricDataType) throws SQLException {
		// The path is matched exactly here, while deleteMetric and renameMetric compare lowercase
		// paths; 'Cpu' and 'cpu' are stored as two metrics, and both match a delete of 'cpu'.
		int metricId = -1;

		PreparedStatement ss = null;
		ResultSet rss = null;
		PreparedStatement psi 	= null;	
		ResultSet rsi = null;
		try {
			//find the metric
			ss = conn.prepareStatement("SELECT metric_id" + 
					" FROM pd_metric" + 
					" WHERE objecttype_id = " + objectTypeId +
					" AND path =?");
			ss.setString(1, metricPath);
			rss = ss.executeQuery();

			if (rss != null && rss.next()) {
				//get the metric id
				metricId = rss.getInt(1);
			}
			else {
				//insert the metric
				psi = conn.prepareStatement("INSERT INTO pd_metric ( " + 
						"objecttype_id, " + 
						"path, " + 
						"datatype ) VALUES (?,?,?)", Statement.RETURN_GENERATED_KEYS);	
				psi.setInt(1, objectTypeId);
				psi.setString(2, metricPath);
				psi.setInt(3, metricDataType);
				psi.executeUpdate();

				rsi = psi.getGeneratedKeys();
				if (rsi != null && rsi.next()) {
					metricId = rsi.getInt(1);
				}
			}
		} 
		catch (Exception e) {
			throw e;
		} 
		finally {
			DBUtils.closeResource(psi, logger);
			DBUtils.closeResource(rsi, logger);
			DBUtils.closeResource(ss, logger);
			DBUtils.closeResource(rss, logger);
		} 		

		return metricId;
	}

	
	/**
	 * Look up or add a dimension given as "type:value" or "value".
	 * @param conn
	 * @param dimension
	 * @return the dimension id, -1 if dimension is null
	 */
	private Integer getDimensionId(Connection conn, String dimension) throws SQLException {
		// Declared as Integer but never null; -1 stands for no dimension and matches the row that
		// clearDimensionTable keeps.
		int dimId = -1;
		
		if (dimension == null) {
			return dimId;
		}
		
		PreparedStatement ss = null;
		ResultSet rss = null;
		PreparedStatement psi 	= null;	
		ResultSet rsi = null;
		
		try {			
			String dimType = null;
			String dimValue = null;
		
			// Only the type part is lowercased. Examples: 'Host:web1' gives type 'host' and value
			// 'web1'; 'web1' and ':web1' give type 'unknown'; 'a:b:c' throws. String.split drops
			// trailing empty parts, so 'host:' becomes type 'unknown' with value 'host'.
			String[] dimensionComponents = dimension.split(":");
			if (dimensionComponents.length == 1) {
				dimType = "unknown";
				dimValue = dimensionComponents[0];
			}
			else if (dimensionComponents.length == 2) {
				if (dimensionComponents[0].equals("")) {
					dimType = "unknown";
				}
				else {
					dimType = dimensionComponents[0].toLowerCase();
				}
				
				dimValue = dimensionComponents[1];
			}
			else {
				// A malformed dimension aborts the store, and storeData rolls back what was not
				// yet committed.
				throw new SQLException("Invalid dimension specification - " + dimension);
			}
			
			ss = conn.prepareStatement("SELECT dimension_id" + 
												" FROM pd_dimension" + 
												" WHERE type=?"  +
												" AND value=?");
			ss.setString(1, dimType);
			ss.setString(2, dimValue);
			rss = ss.executeQuery();

			if (rss != null && rss.next()) {
				//get the dimension id
				dimId = rss.getInt(1);
			}
			else {
				//insert the dimension
				psi = conn.prepareStatement(
						"INSERT INTO pd_dimension ( " + 
												"type, " + 
												"value ) " +
												"VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);	
				psi.setString(1, dimType);
				psi.setString(2, dimValue);
				psi.executeUpdate();
				rsi = psi.getGeneratedKeys();
				if (rsi != null &&  rsi.next()) {
					//get the dimension id
					dimId = rsi.getInt(1);
				}
			}
		} 
		catch (Exception e) {
			throw e;
		} 
		finally {
			DBUtils.closeResource(ss, logger);
			DBUtils.closeResource(rss, logger);
			DBUtils.closeResource(psi, logger);
			DBUtils.closeResource(rsi, logger);
		} 		

		return dimId;
	}
	
	
	private int storeDataValues(	Connection conn, 
									int objectId, 
									int metricId, 
									int instanceId, 
									String dim1, 
									String dim2, 
									String dim3, 
									XYSeries dataPoints) throws SQLException {
		int recordCount = 0;

		PreparedStatement psd = null;
		PreparedStatement psi 	= null;	
		// A null dimension string gives -1 for that slot without touching pd_dimension.
		int dim1Id = getDimensionId(conn, dim1);
		int dim2Id = getDimensionId(conn, dim2);
		int dim3Id = getDimensionId(conn, dim3);
		try {
			// Deleting before each insert makes storing repeatable: the same instance, metric,
			// dimensions and time get their value replaced, not duplicated. object_id is not part
			// of the match, since the instance row already belongs to one object.
			psd =  conn.prepareStatement(	"DELETE FROM pd_metricvalue" + 
					" WHERE instance_id=?" +
					" AND metric_id=?" +
					" AND dim1_id=?" + 
					" AND dim2_id=?" +
					" AND dim3_id=?" +
					" AND valuetime=?");
			psi = conn.prepareStatement(	"INSERT INTO pd_metricvalue" + 
					" ( " + 
					"instance_id, " + 
					"object_id, " + 
					"metric_id, " + 
					"dim1_id, " +
					"dim2_id, " +
					"dim3_id, " +
					"valuetime, " +
					"value" + 
					" ) VALUES (?,?,?,?,?,?,?,?)");
	
			int points = dataPoints.getItemCount();
			for (int i = 0; i < points; i++) {
				XYDataItem dataItem = dataPoints.getDataItem(i);

				//Replace any existing value for the same point
				psd.setInt(1,  instanceId);
				psd.setInt(2, metricId);
				psd.setInt(3, dim1Id);
				psd.setInt(4, dim2Id);
				psd.setInt(5, dim3Id);
				// X is the point's time, written to valuetime, which deleteTableData compares
				// against epoch milliseconds; Y is the stored value.
				psd.setBigDecimal(6, BigDecimal.valueOf(dataItem.getXValue()));
				psd.executeUpdate();
				
				psi.setInt(1,  instanceId);
				psi.setInt(2, objectId);
				psi.setInt(3, metricId);
				psi.setInt(4, dim1Id);
				psi.setInt(5, dim2Id);
				psi.setInt(6, dim3Id);
				psi.setBigDecimal(7, BigDecimal.valueOf(dataItem.getXValue()));
				psi.setDouble(8, dataItem.getYValue());
				psi.executeUpdate();
	
				// Counts points written, one per data item, not rows deleted.
				recordCount++;
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			DBUtils.closeResource(psd, logger);
			DBUtils.closeResource(psi, logger);
		}   		
		return recordCount;
	}


	private boolean isSupportedDataClass(Class<?> c) {
		// Only TreeSet is excluded; such columns are left out of the column list, and values of
		// that class are not bound.
		if (TreeSet.class == c) {
			return false;
		}
		
		return true;
	}	
	
	private void setValue(PreparedStatement ps, int index, Object value) throws SQLException {
		// Dates are written as epoch milliseconds, which fits the bigint type getTableCreationSQL
		// gives Date columns and the millisecond comparisons in deleteTableData; everything else,
		// null included, is handed to setObject.
		if (value instanceof Date) {
			//dates are stored as epoch milliseconds
			Date date = (Date) value;
			long timestamp = date.getTime();
			ps.setBigDecimal(index, BigDecimal.valueOf(timestamp));
		}
		else {
			ps.setObject(index, value);
		}
	}
	
	
	/**
	 * Store the rows of a TableData in the given table, updating rows with matching primary keys
	 * @param conn
	 * @param datasourceName
	 * @param data
	 * @param tableName
	 * @param objectTypeName
	 * @param objectColumnIndex
	 * @param timeColumnIndex
	 * @return number of stored rows
	 * @throws SQLException
	 */
	private int storeTableData( Connection conn,
									String datasourceName,
                                    TableData data, 
                                    String tableName,
									String objectTypeName,
                                    int objectColumnIndex, 
                                    int timeColumnIndex) throws SQLException {
        // Each row is first tried as an UPDATE on the table's primary key and INSERTed only when
        // no row changed, so storing a table again replaces matching rows; a table without a
        // primary key gets every row inserted. Commits on the passed connection and then notifies
        // the datasource.
        int recordCount = 0;

        PreparedStatement psi = null;
        PreparedStatement psu = null;
        
        int columnCount = data.getColumnCount();

        // Columns whose JDBC type is BINARY; String values bound to them are sent as bytes.
        ArrayList<String> blobFields = new ArrayList<>();
        ArrayList<String> primaryKeys = new ArrayList<>();
        Iterator<String> primaryKey = null;
        
        HashSet<String> objectList = new HashSet<>();
        
        
        // Start at opposite extremes so the first row's time sets both; they are used only when a
        // time column is given.
        long lowestTime = Long.MAX_VALUE;
        long highestTime = 0;

        DatabaseMetaData databaseMetaData = conn.getMetaData();

        //find the blob fields
        ResultSet rsb = databaseMetaData.getColumns(
                conn.getCatalog(), null, tableName, null);
        
        while (rsb.next()) {
        	// Only Types.BINARY is collected; other binary JDBC types are not.
        	if (rsb.getInt("DATA_TYPE") == Types.BINARY) {
	        	blobFields.add(rsb.getString("COLUMN_NAME"));
	        }
        }
        
        //locate primary keys of available columns
        ResultSet rsp = databaseMetaData.getPrimaryKeys(
                conn.getCatalog(), null, tableName);
        
        while (rsp.next()) {
        	primaryKeys.add(rsp.getString("COLUMN_NAME"));
        }
        
        //set up the insert prepared statement
        StringBuffer insStmt = new StringBuffer();
        insStmt.append("INSERT INTO " + tableName + " (");

        for (int f = 0; f < columnCount; f++) {
            // Insert column names and placeholders use the same class test, so names and ? marks
            // line up one for one.
            if (isSupportedDataClass(data.getColumnClass(f))) {
                if (f != 0) {
                    insStmt.append(",");
                }
                //quote column names to keep their case
                insStmt.append("\"" + data.getColumnName(f) + "\"");
            }
        }

        insStmt.append(") VALUES (");
        
        for (int f = 0; f < columnCount; f++) {
            if (isSupportedDataClass(data.getColumnClass(f))) {
	            if (f != 0) {
	                insStmt.append(",");
	            }
	            insStmt.append("?");
            }
        }
        insStmt.append(")");


        //attempt to setup the update prepared statement
        StringBuffer updStmt = null;
        // With no primary key there is no update statement, so psu stays null and every row goes
        // to the insert.
        if (!primaryKeys.isEmpty()) {
        	
	        updStmt = new StringBuffer();
	        updStmt.append("UPDATE " + tableName + " SET ");
	
	        for (int f = 0; f < columnCount; f++) {
	            if (isSupportedDataClass(data.getColumnClass(f))) {
		            if (f != 0) {
		            	updStmt.append(",");
		            }
		            updStmt.append("\"" + data.getColumnName(f) + "\"=?");
	            }
	        }
	        
	        updStmt.append(" WHERE ");
	        
	        //now set the where terms
	        primaryKey = primaryKeys.iterator();
	        // Example with keys id and ts: the clause ends WHERE "id"=? AND "ts"=?.
	        while (primaryKey.hasNext()) {
	        	updStmt.append("\"" + primaryKey.next() + "\"=?");
	        	if (primaryKey.hasNext()) {
	        		updStmt.append(" AND ");
	        	}
	        }
        }
        
        //execute the inserts / updates
        try {
            psi = conn.prepareStatement(insStmt.toString());
            
            if (updStmt != null) {
            	psu = conn.prepareStatement(updStmt.toString());
            }

            //cycle through table rows
            Iterator<List<?>> tRows = data.iterator();
            while (tRows.hasNext()) {
            	TableRow row = (TableRow) tRows.next();
            	
                if (objectColumnIndex >= 0) {
                	// Names from the object column go into a set, so each distinct name is
                	// reported once; the value must be a String.
                	objectList.add((String) row.get(objectColumnIndex));
                }

                if (timeColumnIndex >= 0) {
	                Object value = row.get(timeColumnIndex);
	                if (value instanceof Date) {
	                	long tcv = ((Date) value).getTime();
	                	lowestTime = Math.min(lowestTime, tcv);
	                	highestTime = Math.max(highestTime, tcv);
	                }
	                else {
	                	// A time value that is not a Date must be a Number and is taken as epoch
	                	// milliseconds.
	                	long tcv = ((Number) value).longValue(); 
	                	lowestTime = Math.min(lowestTime, tcv);
	                	highestTime = Math.max(highestTime, tcv);
	                }
                }
                
                int ipi = 1;
                int upi = 1;
                for (int c = 0; c < columnCount; c++) {
                    // A row shorter than the column count binds null for the missing trailing
                    // columns.
                    Object value = (c < row.size() ? row.get(c) : null); //row data may have fewer values than the table has columns
                    // This test looks at the value's own class while the column list used the
                    // declared column class; both must agree for the bound values to meet their ?
                    // positions.
                    if (value == null || isSupportedDataClass(value.getClass())) {
                        if (value instanceof String 
                        		&& !blobFields.isEmpty()
                        		&& blobFields.contains(data.getColumnName(c))) {
                        	// The String becomes bytes through getBytes(), which uses the platform
                        	// default charset.
                        	setValue(psi, ipi++, ((String) value).getBytes());
                        	if (psu != null) {
                        		setValue(psu, upi++, ((String) value).getBytes());
                        	}
                        } 
                        else {
                            setValue(psi, ipi++, value);
                        	if (psu != null) {
                                setValue(psu, upi++, value);
                        	}
                        }
                    }
                }
                
            	// Key values are bound after all SET values, in the order getPrimaryKeys returned
            	// them, to match the WHERE clause; row.getAt finds each one by column name.
            	if (psu != null) {
                    //set the primary keys for the where terms of the update statement
                    primaryKey = primaryKeys.iterator();
                    while (primaryKey.hasNext()) {
                    	//get component value(s)
                    	Object obj = row.getAt(primaryKey.next());
                        setValue(psu, upi++, obj);
                     }
            	}
                
            	int ucount = 0;
            	if (psu != null) {
            		ucount = psu.executeUpdate();
            	}
            	//insert if no existing row was updated
            	if (ucount == 0) {
                	psi.executeUpdate();
                }
            	// Counted once per row, whether it was updated or inserted.
            	recordCount++;
            }
            conn.commit();
            
            //Update datasource's object type and object list
            if (objectColumnIndex >= 0) {
            	// Passes the distinct object names so the datasource can register them under
            	// objectTypeName.
            	App.getAppDatabaseDatasource().ensureObjectsExist(datasourceName, objectTypeName, objectList);
            }

            //Update datasource's time interval
            if (timeColumnIndex >= 0 && recordCount > 0) {
            	// Spans the smallest and largest row time seen. Example: rows at 3000, 1000 and
            	// 2000 give 1000 to 3000.
            	Interval addInterval = new Interval(new Date(lowestTime), new Date(highestTime));
            	App.getAppDatabaseDatasource().dsDataAdded(datasourceName, addInterval);
            }
            
        } catch (SQLException e) {
        	String errorMsg = "Record insertion error.\n  " 
        					+ (insStmt == null ? "" : insStmt.toString()) + "\n  " 
        					+ (updStmt == null ? "" : updStmt.toString()) + "\n"
                            + e.getLocalizedMessage();
        	System.err.println(errorMsg);
        	logger.error(errorMsg);
        	
            //Rollback transaction
        	conn.rollback();
            throw e;
        } finally {
			DBUtils.closeResource(psi, logger);
			DBUtils.closeResource(psu, logger);
        }
        return recordCount;
    }
    
	/**
     * Store the tables in a TableArray
     * @param conn
     * @param datasourceName
     * @param data
     * @param tableName
     * @param objectTypeName
     * @param objectColumnIndex
     * @param timeColumnIndex
     * @throws SQLException
     */
	private int storeTableArray(Connection conn,
			String datasourceName,
            TableArray data, 
            String tableName,
			String objectTypeName,
            int objectColumnIndex, 
            int timeColumnIndex) throws SQLException {
		
		int recordCount = 0;
		// Each table is stored and committed separately by storeTableData, so a failure in a later
		// table leaves the earlier ones committed. All tables go to one target table with the same
		// column indexes.
		int count = data.getSize();
        
		for (int s = 0; s < count; s++) {
            TableData table = (TableData) data.getAt(s);
            recordCount += storeTableData(conn, datasourceName, table, tableName, objectTypeName, objectColumnIndex, timeColumnIndex);
        }
        
        return recordCount;
    } 
	
	public static String getTableCreationSQL(TableData table, String tableName, boolean asHTML) {
        // Returns script text only and runs nothing. Column types follow how values are stored;
        // for example Date becomes bigint because setValue writes epoch milliseconds.
        int columnCount = table.getColumnCount();

        StringBuffer sb = new StringBuffer();
        
        // With asHTML the script is wrapped in pre tags so its line breaks survive in an HTML
        // view.
        if (asHTML) {
            sb.append("<pre>");
        }
        
        sb.append("CREATE TABLE " + tableName +"\n");
        sb.append("(\n");
        
        for (int f = 0; f < columnCount; f++) {
            Class<?> colClass = table.getColumnClass(f);
            sb.append("  \"" + table.getColumnName(f) + "\" ");
            if (colClass == String.class) {
                sb.append("text");
            }
            else if (colClass == Integer.class) {
                sb.append("integer");
            }
            else if (colClass == Date.class) {
                sb.append("bigint");
            }
            else if (colClass == BigDecimal.class) {
                sb.append("bigint");
            }
            else if (colClass == Long.class) {
                sb.append("bigint");
            }
            else if (colClass == Float.class) {
                sb.append("real");
            }
            else if (colClass == Double.class) {
                sb.append("double precision");
            }
            else {
            	// An unmapped class leaves a marker in the type position, so the script shows
            	// which column still needs a type.
            	sb.append("---Unmapped Java data class '" + colClass.getCanonicalName() + "'---");
            }
            sb.append(",\n");
        }
        
        // storeTableData takes its update-then-insert path only when the created table reports
        // primary key columns, so the key list set here decides whether rows stored again replace
        // old ones.
        sb.append("  CONSTRAINT " + tableName + "_pk PRIMARY KEY (key1,key2,...)\n");
        sb.append(")\n");

        // The WITH (OIDS=FALSE) clause and the owner and grant lines follow PostgreSQL syntax, as
        // do TRUNCATE ... CASCADE and the quoted identifiers elsewhere in this class.
        sb.append("WITH (\n");
        sb.append("  OIDS=FALSE\n");
        sb.append(");\n");
        
        sb.append("ALTER TABLE " + tableName + "\n");
        sb.append("  OWNER TO administrator;\n");
        sb.append("  GRANT ALL ON TABLE " + tableName + " TO administrator;\n");
        sb.append("  GRANT SELECT ON TABLE " + tableName + " TO tqguest;\n");
        
        if (asHTML) {
            sb.append("</pre>");
        }      
        
        return sb.toString();
    }
	
}
