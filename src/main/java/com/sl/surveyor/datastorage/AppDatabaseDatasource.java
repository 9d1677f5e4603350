package com.sl.surveyor.datastorage;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceIntervalUpdate;
import com.sl.surveyor.data.source.DatasourceState;
import com.sl.surveyor.data.source.DatasourceSystemsUpdatedEvent;
import com.sl.surveyor.data.source.SqlDatasource;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.pdr.SurveyorDataService;
import com.sl.surveyor.utils.JSONUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * The ds* methods publish changes on the "appdb-ds-update" topic. processUpdateRequest applies one
 * such message to the in-memory state of the named datasource.
 */
public class AppDatabaseDatasource {
    private static final Logger logger = Logger.getLogger(AppDatabaseDatasource.class);
	private SqlDatasource appDatabaseDS;

    /**
     * Builds a parent chain under a "ROOT" node and returns the last part. For example, "/a/b"
     * gives ROOT <- a <- b and returns b. Only one leading slash is stripped, and an empty path
     * yields a single part named "".
     */
    public static ObjectType buildObjectType(String path) {
		if (path.startsWith("/")){
			path = path.substring(1);
		}
		String[] parts = path.split("/");
		ObjectType ret = new ObjectType("ROOT", null);

		for (int i = 0; i < parts.length; i++) {
			ret = new ObjectType(parts[i], ret);
		}

		return ret;
	}

    /**
     * Same shape as buildObjectType. getRoot() on the result reaches the "ROOT" node.
     */
    private static Metric buildMetricFromPath(String path){
		if (path.startsWith("/")){
			path = path.substring(1);
		}
		String[] parts = path.split("/");
		Metric ret = new Metric("ROOT", null);

		for (int i = 0; i < parts.length; i++) {
			ret = new Metric(parts[i], ret);
		}

		return ret;
	}
    
	public AppDatabaseDatasource() {
		String appDBDSName = App.getConfig().getAppDBDatasourceName();
		this.appDatabaseDS = (SqlDatasource)App.getData().getDatasourceByName(appDBDSName);
		if (appDatabaseDS==null || (!(appDatabaseDS instanceof SqlDatasource))){
			logger.error("Required datasource \"" + appDBDSName + "\" does not exist or is not a SQL datasource.");
		} else {
			this.appDatabaseDS.getModule();
		}
	}
	
	/**
	 * Return the datasource by name if a datasource name is provided.
	 * If no name provided, return the app datasource
	 * @param datasourceName
	 * @return
	 */
	private SqlDatasource getNamedDatasource(String datasourceName) {
		// A null or empty name gives the app datasource. An unknown or non-SQL name gives null.
		SqlDatasource datasource = null;
		if(datasourceName==null || datasourceName.equals("")){
			//use default
			datasource = appDatabaseDS;
		}else {
			Datasource ds = App.getData().getDatasourceByName(datasourceName);
			if (ds instanceof SqlDatasource) {
				datasource = (SqlDatasource)ds;
			}
		}
		return datasource;
	}
	
	public String getAppDatasourceName() {
		return this.appDatabaseDS.getName();
	}
	
	public SqlDatasource getAppDatasource() {
		return this.appDatabaseDS;
	}
	
	/**
	 * Ensure that a set of related objects exists for a specified datasource, including for listeners
	 * (ie, The AppDatabase Datasource)
	 * @param datasourceName : The name of the datasource this object is found in
	 * @param objectTypeName : The name of the object's type
	 * @param objectList : The list of names of the objects
	 */
	public void ensureObjectsExist(String datasourceName, String objectTypeName, Set<String> objectList) {
		//check if this object/system already exists in the datasource
		ObjectType objectType = buildObjectType(objectTypeName.toLowerCase());
		// Only announces missing names through dsObjectAdded with id -1 and changes no local
		// state. An unknown datasource name does nothing.
		SqlDatasource datasource = getNamedDatasource(datasourceName);
		if (datasource != null) {
			DatasourceState dss = datasource.getDatasourceState();		
			Map<String, AnObject> objectsMap = dss.getObjects(objectType);
			for (String oname : objectList) {
				// With no map for this type, every name in objectList is announced.
				AnObject dssObject = objectsMap == null ? null : objectsMap.get(oname);
				if (dssObject==null) {
					dsObjectAdded(datasourceName, new AnObject(oname, objectType), -1);
				}
			}
		}
	}
	
	/**
	 * send a message asking to refresh a datasource
	 * @param datasourceName
	 */
	public void dsRefresh(String datasourceName) {
		// Every ds* sender publishes only while the data service exists and is connected.
		// Otherwise the change is silently dropped.
		SurveyorDataService ds = App.getDataService();
		if (ds != null && ds.isConnected()) {
			JSONObject parms = new JSONObject();
			parms.put("type", "database-cleared");
			// A null name is sent as "". On receipt, getNamedDatasource maps "" back to the app
			// datasource.
			if (datasourceName==null) {
				datasourceName = "";
			}
			parms.put("datasource-name", datasourceName);
			ds.sendTopicControlTextMessage("appdb-ds-update", parms);
		}
	}

	/**
	 * Message indicating that an object has been added to the datasource
	 * @param datasourceName The datasource the object has been added to
	 * @param object The object that was added
	 * @param objectId The id of the object if it was an object in a database
	 */

	public void dsObjectAdded(String datasourceName, AnObject object, int objectId) {
		SurveyorDataService ds = App.getDataService();
		if (ds != null && ds.isConnected()) {
			JSONObject parms = new JSONObject();
			parms.put("type", "object-added");
			if(datasourceName==null) {
				datasourceName = "";
			}
			parms.put("datasource-name", datasourceName);
			JSONObject jobj = JSONUtils.createJsonFor(object);
			parms.put("object", jobj);
			// This is -1 when sent from ensureObjectsExist.
			parms.put("object-id", objectId);
			ds.sendTopicControlTextMessage("appdb-ds-update", parms);
		}
	}

	/**
	 * Message indicating that an object has been removed from the datasource
	 * @param datasourceName The datasource the object has been removed from
	 * @param object The object that was removed
	 */
	public void dsObjectRemoved(String datasourceName, AnObject object) {
		SurveyorDataService ds = App.getDataService();
		if (ds != null && ds.isConnected()) {
			JSONObject parms = new JSONObject();
			parms.put("type", "object-removed");
			if(datasourceName==null) {
				datasourceName = "";
			}
			parms.put("datasource-name", datasourceName);
			JSONObject jobj = JSONUtils.createJsonFor(object);
			parms.put("object", jobj);
			ds.sendTopicControlTextMessage("appdb-ds-update", parms);
		}
	}
	
	/**
	 * Message indicating that the raw data in a given time interval has been deleted.
	 * @param datasourceName The name of the datasource that raw data has been deleted from
	 * @param rangeStart The starting time in milliseconds of the range of data deleted
	 * @param rangeEnd The ending time in milliseconds of the range of data deleted
	 */
	public void dsDataDeleted(String datasourceName, long rangeStart, long rangeEnd) {
		SurveyorDataService ds = App.getDataService();
		if (ds != null && ds.isConnected()) {
			JSONObject parms = new JSONObject();
			parms.put("type", "data-deleted");
			if(datasourceName==null) {
				datasourceName = "";
			}
			parms.put("datasource-name", datasourceName);
			// rangeStart and rangeEnd are epoch milliseconds.
			Interval deletedInterval = new Interval(new Date(rangeStart), new Date((rangeEnd)));
			JSONObject iobj = JSONUtils.createJsonFor(deletedInterval);			
			parms.put("interval", iobj);
			ds.sendTopicControlTextMessage("appdb-ds-update", parms);
		}
	}

	/**
	 * Data has been added to the raw data cache of the specified object and metric
	 * @param datasourceName the name of the datasource
	 * @param object The object that has received new data
	 * @param metric The metric path of the metric that has received new data
	 * @param addInterval The time interval of the data that has changed
	 */
	public void dsDataAdded(String datasourceName, AnObject object, Metric metric, Interval addInterval) {
		SurveyorDataService ds = App.getDataService();
		if (ds != null && ds.isConnected()) {
			JSONObject parms = new JSONObject();
			parms.put("type", "data-added");
			if(datasourceName==null) {
				datasourceName = "";
			}
			parms.put("datasource-name", datasourceName);
			JSONObject jobj = JSONUtils.createJsonFor(object);
			parms.put("object", jobj);  //object===system
			// Only the path travels. The receiver rebuilds the metric chain from "path" with
			// buildMetricFromPath.
			JSONObject mobj = JSONUtils.createJsonForMetricPath(metric);
			parms.put("metric-path", mobj);
			JSONObject iobj = JSONUtils.createJsonFor(addInterval);
			parms.put("interval", iobj);
			ds.sendTopicControlTextMessage("appdb-ds-update", parms);
		}
	}
	
	/**
	 * Data has been added to the raw data cache 
	 * @param datasourceName The name of the datasource
	 * @param addInterval The time interval of the data that has changed
	 */
	public void dsDataAdded(String datasourceName, Interval addInterval) {
		SurveyorDataService ds = App.getDataService();
		if (ds != null && ds.isConnected()) {
			JSONObject parms = new JSONObject();
			// Carries only an interval, so the receiver widens the available interval without
			// purging any cache.
			parms.put("type", "data-time-added");
			if(datasourceName==null) {
				datasourceName = "";
			}
			parms.put("datasource-name", datasourceName);			
			JSONObject iobj = JSONUtils.createJsonFor(addInterval);
			parms.put("interval", iobj);
			ds.sendTopicControlTextMessage("appdb-ds-update", parms);
		}
	}
	
	/**
	 * Process a message indicating an update to the data in the database
	 * @param jo
	 */
	public void processUpdateRequest(JSONObject jo) {
		// Fields read here are the ones the matching ds* sender puts. An unknown type is logged
		// and ignored.
		String requestType = (String) jo.get("type");
		if ("object-added".equals(requestType)) {
			String datasourceName = (String)jo.get("datasource-name");
			JSONObject jobject = (JSONObject)jo.get("object");
			String objectTypeName = (String)jobject.get("type");
			String objectName = (String)jobject.get("name");
			
			ObjectType objectType = buildObjectType(objectTypeName.toLowerCase());
			AnObject object = new AnObject(objectName, objectType);					
			// json-simple parses JSON integers as Long, hence the cast before intValue.
			Long objectId = (Long)jo.get("object-id");
			
			this.addObject(datasourceName, objectType, object, objectId.intValue());
		} else if ("data-added".equals(requestType)) {
			String datasourceName = (String)jo.get("datasource-name");
			// The object (that is, system)
			JSONObject jobject = (JSONObject)jo.get("object");
			String objectTypeName = (String)jobject.get("type");
			String objectName = (String)jobject.get("name");
			ObjectType objectType = buildObjectType(objectTypeName.toLowerCase());
			AnObject object = new AnObject(objectName, objectType);
			//The metric path
			JSONObject pobject = (JSONObject)jo.get("metric-path");
			String path = (String)pobject.get("path");
			Metric metric = buildMetricFromPath(path);
			//The interval
			JSONObject iobject = null;
			Interval interval = null;
			// A malformed interval is reported on stderr and leaves interval null.
			try {
				iobject = (JSONObject)jo.get("interval");
				interval = JSONUtils.toInterval(iobject);
			} catch(Exception e) {
				System.err.println("Error processing inteval specification : " + e.getMessage());
				interval = null;
			}
			SqlDatasource datasource = this.getNamedDatasource(datasourceName);
			// The rebuilt metric chain gets the datasource's module on its ROOT node before it is
			// used to purge.
			metric.getRoot().setModule(datasource.getModule());
			//remove the data in the available cache and update the available interval
			datasource.purgeRawDataCache(object, metric, interval);		
			// Cached raw data for this object and metric is dropped first, then the available
			// interval is widened.
			this.reconcileAvailableInterval(datasource, interval, true);
		} else if ("data-time-added".equals(requestType)) {
			String datasourceName = (String)jo.get("datasource-name");	

			//The interval
			JSONObject iobject = null;
			Interval interval = null;
			try {
				iobject = (JSONObject)jo.get("interval");
				interval = JSONUtils.toInterval(iobject);
			} catch(Exception e) {
				System.err.println("Error processing inteval specification : " + e.getMessage());
				interval = null;
			}
			SqlDatasource datasource = this.getNamedDatasource(datasourceName);
			this.reconcileAvailableInterval(datasource, interval, true);
		} else if ("data-deleted".equals(requestType)) {
			String datasourceName = (String)jo.get("datasource-name");			
			//The interval
			JSONObject iobject = null;
			Interval interval = null;
			try {
				iobject = (JSONObject)jo.get("interval");
				interval = JSONUtils.toInterval(iobject);
			} catch(Exception e) {
				System.err.println("Error processing inteval specification : " + e.getMessage());
				interval = null;
			}
			SqlDatasource datasource = this.getNamedDatasource(datasourceName);
			//perform the same operation on the interval and the agent cache
			datasource.purgeRawDataCache(interval);
			this.reconcileAvailableInterval(datasource, interval, false);
		} else if ("database-cleared".equals(requestType)) {
			String datasourceName = (String)jo.get("datasource-name");
			SqlDatasource datasource = this.getNamedDatasource(datasourceName);
			datasource.refresh(true);
		} else if ("object-removed".equals(requestType)) {
			String datasourceName = (String)jo.get("datasource-name");
			JSONObject jobject = (JSONObject)jo.get("object");
			String objectTypeName = (String)jobject.get("type");
			String objectName = (String)jobject.get("name");
			
			ObjectType objectType = buildObjectType(objectTypeName.toLowerCase());
			AnObject object = new AnObject(objectName, objectType);
			
			this.removeObject(datasourceName, objectType, object);
		} else {
			String message = "Ignoring unknown data source update request. Type : " + requestType;
			logger.error(message);
			System.err.println(message);
		}		
	}
	
	
	/**
	 * Add an object to the collection of objects in a datasource
	 * 
	 * @param datasourceName The name of the data source where the object will be added
	 * @param objectType The object's type
	 * @param object The name of the object
	 * @param objectId The id of the object if it exists (>0)
	 */

	private void addObject(String datasourceName, ObjectType objectType, AnObject object, int objectId) {
		SqlDatasource datasource = this.getNamedDatasource(datasourceName);
		// Waits at most 10 seconds (10 × 1 s) while the datasource is refreshing or initializing.
		// An interrupt ends the wait early.
		int countDownCounter = 10;
		while ((datasource.getStatus() == Datasource.Status.refreshing || datasource.getStatus() == Datasource.Status.initializing) 
				&& countDownCounter > 0) {
			try {
				Thread.sleep(1000); //one second
				--countDownCounter;
			} catch (InterruptedException e) {
				break;
			}
		}			
		// Changes are applied only to a connected datasource. In any other state they are logged
		// and dropped.
		if (datasource.getStatus() == Datasource.Status.connected) {
			DatasourceState dss = datasource.getDatasourceState();
			
			Map<String, AnObject> objectsMap = dss.getObjects(objectType);
			if(objectsMap==null) {
				objectsMap = new HashMap<String, AnObject>();
				dss.setObjects(objectType, objectsMap);
			}

			// Names are keyed in lower case. A name already present is a no-op with no event, so
			// repeated messages add nothing twice.
			if(!objectsMap.containsKey(object.getName().toLowerCase())) {
				object.setPlatform(new Platform("all", null, null));
				// Stored as given, including -1 for objects announced by ensureObjectsExist.
				object.getProperties().put("object_id", objectId);
				objectsMap.put(object.getName().toLowerCase(), object);
				
				//assume that when we add an object, that we want it listed with the metrics
				datasource.populateMetricSupport(objectType, objectsMap);
			
				//also throw a data system updated event
				DatasourceSystemsUpdatedEvent dsuEvent = new DatasourceSystemsUpdatedEvent(datasource);
				dsuEvent.putAdded(object.copy());
				com.sl.surveyor.event.Events.throwEventAsynch(dsuEvent);
			}
		} else {
			logger.info("Data source " + App.getConfig().getAppDBDatasourceName() + " not connected. Status = " + datasource.getStatus());
		}		
	}
	
	/**
	 * Remove an object from the collection of objects in a datasource
	 * 
	 * @param datasourceName The name of the data source where the object will be removed
	 * @param objectType The object's type
	 * @param object The name of the object
	 */

	private void removeObject(String datasourceName, ObjectType objectType, AnObject object) {
		SqlDatasource datasource = this.getNamedDatasource(datasourceName);
		// Same bounded wait as addObject.
		int countDownCounter = 10;
		while ((datasource.getStatus() == Datasource.Status.refreshing || datasource.getStatus() == Datasource.Status.initializing) 
				&& countDownCounter > 0) {
			try {
				Thread.sleep(1000); //one second
				--countDownCounter;
			} catch (InterruptedException e) {
				break;
			}
		}			
		if (datasource.getStatus() == Datasource.Status.connected) {
			DatasourceState dss = datasource.getDatasourceState();
			Map<String, AnObject> objectsMap = dss.getObjects(objectType);
			// A missing map is created empty, and there is then nothing to remove.
			if (objectsMap==null) {
				objectsMap = new HashMap<String, AnObject>();
				dss.setObjects(objectType, objectsMap);
			}

			// Only a name actually present triggers the event.
			if (objectsMap.containsKey(object.getName().toLowerCase())) {
				objectsMap.remove(object.getName().toLowerCase());
				
				//also throw a data system updated event
				DatasourceSystemsUpdatedEvent dsuEvent = new DatasourceSystemsUpdatedEvent(datasource);
				dsuEvent.putRemoved(object.copy());
				com.sl.surveyor.event.Events.throwEventAsynch(dsuEvent);
			}
		} else {
			logger.info("Data source " + App.getConfig().getAppDBDatasourceName() + " not connected. Status = " + datasource.getStatus());
		}		
	}
	
	/**
	 * Change the available data interval by adding or removing data using 
	 * the modified interval and the change type
	 * 
	 * @param datasource The datasource that was changed
	 * @param modifiedInterval The interval of the data that was modified
	 * @param addedData True if data was added; false if data was deleted
	 */
	
	private void reconcileAvailableInterval(SqlDatasource datasource, Interval modifiedInterval, boolean addedData) {					
		// Adding data takes the hull of both intervals. For example, old [10,50] plus [40,70]
		// gives [10,70]. With no old interval, or an old start at epoch 0, the added start is
		// used.
		Interval oldInterval = datasource.getInterval();
		Date updatedStart = null;
		Date updatedEnd = null;
		boolean updateInterval = false;
		Interval newInterval = null;
		
		if (addedData) {					
			if (oldInterval!=null && oldInterval.getStart().getTime() != 0 && !modifiedInterval.getStart().before(oldInterval.getStart())) {//start must be before
				updatedStart = oldInterval.getStart();
			} else {
				updateInterval = true;
				updatedStart = modifiedInterval.getStart();
			}
			if (oldInterval!=null && !modifiedInterval.getEnd().after(oldInterval.getEnd())) {//end must be after
				updatedEnd = oldInterval.getEnd();
			} else {
				updateInterval = true;
				updatedEnd = modifiedInterval.getEnd();
			}	
		} else { //data was deleted
			if (oldInterval != null) {
				// A deletion covering the whole old interval sets both ends to epoch 0. On a later
				// add, the epoch 0 start counts as having no data.
				if (!modifiedInterval.getStart().after(oldInterval.getStart()) 
						&& !modifiedInterval.getEnd().before(oldInterval.getEnd())) {
					//the start of the modification interval is at or before the start of the old interval and end of the modification is at or after the end of the old
					updateInterval = true;
					updatedStart = new Date(0);
					updatedEnd = new Date(0);
				} else if (modifiedInterval.getEnd().before(oldInterval.getStart())) {
					// the modified interval ends by the start of the old interval
					updateInterval = false;
				} else if (modifiedInterval.getEnd().after(oldInterval.getStart()) && modifiedInterval.getStart().before(oldInterval.getStart())) {
					//the modified interval overlaps the left end of the old interval
					updateInterval = true;
					// Left overlap moves the start just past the deletion. For example, old
					// [10,50] minus [5,20] gives [21,50].
					updatedStart = modifiedInterval.getEnd();
					updatedStart.setTime(updatedStart.getTime() + 1);
					updatedEnd = oldInterval.getEnd();
				} else if (modifiedInterval.getStart().after(oldInterval.getStart()) && modifiedInterval.getEnd().before(oldInterval.getEnd())) {
					//the modified interval is within the old interval
					updateInterval = false;
				} else if (modifiedInterval.getStart().before(oldInterval.getEnd()) && modifiedInterval.getEnd().after(oldInterval.getEnd())) {
					//the modified interval overlaps the right end of the old interval
					updateInterval = true;
					updatedStart = oldInterval.getStart();
					// Right overlap moves the end just before the deletion. For example, old
					// [10,50] minus [40,60] gives [10,39].
					updatedEnd = modifiedInterval.getStart();
					updatedEnd.setTime(updatedEnd.getTime() - 1);
				} else if (modifiedInterval.getStart().after(oldInterval.getEnd())) {
					//the modified interval is beyond the end of the old interval
					updateInterval = false;
				}
			}
		}
		
		// The interval is stored and DatasourceIntervalUpdate fired only when an edge changed and
		// the datasource has a state.
		if (updateInterval){
			newInterval = new Interval(updatedStart,updatedEnd);
			DatasourceState dss = datasource.getDatasourceState();
			if(dss!=null) {
				dss.setDataInterval(newInterval);
				Events.throwEventAsynch(new DatasourceIntervalUpdate(datasource, oldInterval, newInterval));
			}
		}	
	}
}
