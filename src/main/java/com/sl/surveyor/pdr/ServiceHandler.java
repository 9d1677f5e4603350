/*
 * Replicates configuration from a primary node to secondary nodes, using a messaging data service
 * and a shared service database. On the primary, event listeners flag which package categories
 * changed and mark secondaries as pending. A fixed-rate timer then queues a combined package for
 * each ready secondary, records a status row, builds a backup archive, stores it in the Files
 * table and announces it with topic control messages. On a secondary, a timer sends heartbeats and
 * restore-complete messages, and the restore methods fetch or receive a backup file and restore it
 * on a separate thread. All of this shares the static instances map and the static
 * serviceHandlerPackageType flags.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.Backup;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.ModuleFilterUpdate;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TableDataColumn;
import com.sl.surveyor.data.source.DataServiceDatasourceHandler;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.datastorage.AppDatabaseConnector;
import com.sl.surveyor.db.DBUtils;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.group.GroupEvent;
import com.sl.surveyor.interval.IntervalEvent;
import com.sl.surveyor.libraries.LibraryEditCodeEvent;
import com.sl.surveyor.libraries.SurveyorLibraryEvent;
import com.sl.surveyor.publisher.ScheduleCategoryCreateEvent;
import com.sl.surveyor.publisher.ScheduleCategoryDeleteEvent;
import com.sl.surveyor.publisher.ScheduleCategoryEvent;
import com.sl.surveyor.publisher.ScheduleCategoryRenameEvent;
import com.sl.surveyor.publisher.ScheduleImportEvent;
import com.sl.surveyor.publisher.ScheduleViewCreateEvent;
import com.sl.surveyor.publisher.ScheduleViewDeleteEvent;
import com.sl.surveyor.publisher.ScheduleViewEvent;
import com.sl.surveyor.publisher.ScheduleViewMoveEvent;
import com.sl.surveyor.publisher.ScheduleViewRenameEvent;
import com.sl.surveyor.publisher.ScheduleViewUpdateEvent;
import com.sl.surveyor.report.CategoryEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.ui.LicenseEvent;
import com.sl.surveyor.utils.JSONUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.simple.JSONObject;

public class ServiceHandler {
	
	/**
	 * Single listener that enablePrimaryMode registers for every package event class, so one
	 * update method classifies all of them.
	 */
	private static Observer observer;
	/**
	 * Shared Backup used both to build archives on the primary and to restore received archives;
	 * getBackup exposes the same object.
	 */
	private static Backup backup = new Backup();
	
	/**
	 * Each Timer runs its tasks on its own background thread: this one drives the repeating
	 * primary send cycle, manualTimer runs one-shot manual syncs, and secondaryTimer runs the
	 * secondary heartbeat and the one-shot datasource check.
	 */
	private static Timer primaryTimer = new Timer();
	private static Timer manualTimer = new Timer();
	private static Timer secondaryTimer = new Timer();
	
	/**
	 * Accumulated category flags describing what changed since the last send. setServiceActions
	 * and sendAllServicePackages turn them on, and sendServicePackage turns them all off only
	 * after at least one secondary was targeted.
	 */
	private static ServiceHandlerPackageType serviceHandlerPackageType = new ServiceHandlerPackageType();
	
	private final static Logger logger = Logger.getLogger(ServiceHandler.class);
	
	/**
	 * Value written to the FileType columns (cast in SQL to the "FileType" type) and sent as
	 * service-type in control messages.
	 */
	public static final String TYPE_BACKUP = "Backup";
	
	/**
	 * Every known instance, primary or secondary, mapped to its queue of packages that are waiting
	 * or applied. addServiceHandlerInstance adds keys, and sendServiceHeartbeat removes them when
	 * their heartbeat goes stale, dropping the queue with them. Concurrent collections are used
	 * because timer threads, restore threads and external callers all read and modify this map.
	 */
	public static ConcurrentHashMap<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instances = new ConcurrentHashMap<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>>();

	/**
	 * Starts the repeating send cycle, then subscribes one observer to every event class of the
	 * four package categories. Each further call schedules another repeating task on the same
	 * timer.
	 */
	public static void enablePrimaryMode() {
		logger.debug("ServiceHandler operating in primary mode");
		
		// start primary timer
		startPrimaryTimer();
		
		// create observers
		observer = new Observer(){
			@Override
			public void update(Observable o, Object arg){
				
				// Events are dropped until an entry with a primary node exists in instances, so
				// changes made before the primary is registered never set any flag.
				if (isPrimaryReady()) {
					// if the primary is ready
					logger.debug("Received: " + arg.toString());	
					setServiceActions(arg);
				}
				
			}
		};		
		
		// adds event handlers to set-up for rebackup
		ArrayList<Class<?>> events = new ArrayList<Class<?>>();
		// The same per-category lists drive both this subscription and the isXxxPackage
		// classification, so a class added to a list is subscribed and classified together.
		events.addAll(getUserPropertiesPackageEvents());
		events.addAll(getModulesPackageEvents());
		events.addAll(getGroupsPackageEvents());
		events.addAll(getViewsPackageEvents());
		
		for (Class<?> event : events) {
		
			// add observer
			Events.addEventListener(event, observer);
		}		
	}

	/**
	 * One event can match several categories, and each match turns its flag on.
	 * setPrimaryAsUpdated then runs once if anything matched. For example, a ViewEvent whose
	 * isMove is true sets only the views flag, while a DatasourceStatusEvent going from
	 * initializing to connected sets only the modules flag.
	 */
	private static void setServiceActions(Object arg) {
		
		boolean isUpdated = false;
		
		if (isUserPropertiesPackage(arg)) {
			serviceHandlerPackageType.setUserPropertiesPackage(true);
			isUpdated = true;
		}
		if (isModulesPackage(arg)) {
			serviceHandlerPackageType.setModulesPackage(true);
			isUpdated = true;
		}
		if (isGroupsPackage(arg)) {
			serviceHandlerPackageType.setGroupsPackage(true);
			isUpdated = true;
		}
		if (isViewsPackage(arg)) {
			serviceHandlerPackageType.setViewsPackage(true);
			isUpdated = true;
		}
		
		if (isUpdated) {
			setPrimaryAsUpdated();
		}
		
	}

	/**
	 * Stamps every primary entry with the current UTC time and marks every other entry as pending.
	 * sendServicePackage later uses that timestamp as the package date, which also becomes the key
	 * of the Status and Files rows.
	 */
	private static void setPrimaryAsUpdated() {
		for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {
			ServiceHandlerInstance si = instance.getKey();
			
			if (si.isPrimary()) {
				DateTime dt = new DateTime(DateTimeZone.UTC);
				si.setDateLastUpdatePackage(dt);
			}
			else {
				si.setPendingUpdates();
			}
		}
	}
	
	/**
	 * Used by the restore threads so that primary entries carry the source package time of the
	 * restore being applied.
	 */
	private static void setPrimaryDateLastUpdatePackage(DateTime dt) {
		for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {
			ServiceHandlerInstance si = instance.getKey();
			
			if (si.isPrimary()) {
				si.setDateLastUpdatePackage(dt);
			}
		}
	}

	/**
	 * Each tick clears the pending flag on secondaries whose queues are empty. It then tries to
	 * send when flags or queued packages exist and a secondary is ready, and finally sends a
	 * heartbeat, which also prunes stale instances. Delay and period come from configuration, in
	 * milliseconds.
	 */
	private static void startPrimaryTimer() {
		// create the serviceEventStatus timer task
		TimerTask timerTask = new TimerTask() {	
            public void run() {	
            	
        		// updates any pending instances
                updatePendingInstances();
            	
            	// Either fresh flags or a secondary still holding queued packages triggers a send
            	// attempt, so queued work is tried again on later ticks even when no new events
            	// arrive.
            	if (serviceHandlerPackageType.atLeastOnePackageType() || atLeastOneSecondaryQueuePackage()) {
            		logger.debug("Detected pending updates available for secondary instances.");
					
					// check service
					if (atLeastOneSecondaryInstanceReady()) {
					
						// send the package to the ready secondary instances
						sendServicePackage(false);
					}
				}
            	else {
            		logger.debug("No pending updates for secondary instances.");
				}
            	
            	// The heartbeat runs on every tick, whether or not a package was sent.
            	sendServiceHeartbeat();
				
			};
        };
			
        // schedule the timer task at interval
        long delay = App.getConfig().getServiceEventDelay();
        long period = App.getConfig().getServiceEventPeriod();		
        // With a fixed rate, a tick that runs long is followed by catch-up ticks, not a longer
        // gap.
        primaryTimer.scheduleAtFixedRate(timerTask, delay, period);
        
        logger.debug("The service event status timer has been scheduled.  [delay:" + delay + " ms, period:" + period + " ms]");
	}

	/**
	 * A secondary's pending state follows its queue. setPrimaryAsUpdated marks secondaries pending
	 * without queueing anything, so an empty-queue secondary is cleared again on the next call.
	 */
	private static void updatePendingInstances() {
		
        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

        	ServiceHandlerInstance si = instance.getKey();     	
        	
        	// mark secondaries with an empty queue as not pending
        	if (si.isSecondary() && instance.getValue().isEmpty()) {
        		si.setNotPendingUpdates();
        	}
        }
	}
	
	/**
	 * Logs one line per instance, listing each queued package together with its package type.
	 */
	public static void debugInstances() {
		
        // log each instance and its queue
        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

        	ServiceHandlerInstance si = instance.getKey();
        	Iterator<ServiceHandlerPackage> it = instance.getValue().iterator();
        	
        	StringBuilder sb = new StringBuilder();
        	
        	sb.append(si);
        	sb.append(", queue: [");
			
        	while(it.hasNext()){
        		
        		ServiceHandlerPackage shp = it.next();
        		
        		sb.append(" [" + shp + " -> " + shp.getServiceHandlerPackageType() + " ], ");
        	}
        	
        	sb.append("]");
        	
        	logger.debug(sb.toString());
			
        }
	}
		
	/**
	 * Returns true as soon as any entry has a primary node; no other state of that entry is
	 * checked.
	 */
	private static boolean isPrimaryReady() {
		
		boolean ready = false;
		
        // check for primary ready
        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

        	ServiceHandlerInstance si = instance.getKey();           	
        	
        	// check if primary is ready
        	if (si.isPrimary()) {
        		ready = true;
        	}
        }

		return ready;
	}

	/**
	 * Requires the data service to be connected and enabled, then looks for any secondary flagged
	 * ready for updates. An empty map is only logged and yields false.
	 */
	private static boolean atLeastOneSecondaryInstanceReady() {
		
		boolean ready = false;
		
		if (isDataServiceConnectedAndEnabled()) {
		
			if (!instances.isEmpty()) {
		
		        // check for secondary ready
		        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

		        	ServiceHandlerInstance si = instance.getKey();           	
		        	
		        	// check if the secondary is ready for updates
		        	if (si.isReadyForUpdates() && si.isSecondary()) {
		        		logger.debug("The secondary instance " + si.getName() + " is ready for updates.");
		        		ready = true;
		        	}
		        }
				
			}
			else {
				logger.debug("No secondary instances are available for updates.");
			}
		}

		return ready;
	}
	
	/**
	 * Returns true when any secondary still has at least one queued package, whether that package
	 * is pending or already applied.
	 */
	private static boolean atLeastOneSecondaryQueuePackage() {
		
		boolean hasPackage = false;
		
        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

        	ServiceHandlerInstance si = instance.getKey();           	
        	
        	// check if the secondary has queued packages
        	if (si.isSecondary() && !instance.getValue().isEmpty()) {
        		logger.debug("The secondary instance " + si.getName() + " is ready for updates.");
        		hasPackage = true;
        	}
        }

		return hasPackage;
	}
	
	/**
	 * Events in this category are licence and interval changes.
	 */
	private static ArrayList<Class<?>> getUserPropertiesPackageEvents() {
		
		ArrayList<Class<?>> events = new ArrayList<Class<?>>();

		events.add(LicenseEvent.class);
		events.add(IntervalEvent.class);
		
		return events;
	}
	
	/**
	 * Matching compares exact classes, so a subclass of a listed event does not count.
	 */
	private static boolean isUserPropertiesPackage(Object arg) {
		
		boolean isEvent = false;
		
		for (Class<?> c : getUserPropertiesPackageEvents()) {
		
			if (c.equals(arg.getClass())) {
				
				isEvent = true;
			}
		}
		
		return isEvent;
	}
	
	private static ArrayList<Class<?>> getModulesPackageEvents() {
		
		ArrayList<Class<?>> events = new ArrayList<Class<?>>();

		events.add(ModuleEvent.class);
		events.add(ModuleMetricUpdate.class);
		events.add(ModuleFilterUpdate.class);
		events.add(ObjectTypeEvent.class);
		events.add(DatasourceStatusEvent.class);
		
		return events;
	}
	
	/**
	 * For DatasourceStatusEvent, only two transitions count: connected to inactive, and
	 * initializing to connected. Any other status change is delivered to the observer but sets no
	 * flag. All other module events match by exact class.
	 */
	private static boolean isModulesPackage(Object arg) {
		
		boolean isEvent = false;
		
		if (arg instanceof DatasourceStatusEvent) {
			
			DatasourceStatusEvent dse = (DatasourceStatusEvent) arg;
			
			if (dse.getOldStatus() == Datasource.Status.connected && dse.getNewStatus() == Datasource.Status.inactive) {
				isEvent = true;
			}
			
			if (dse.getOldStatus() == Datasource.Status.initializing && dse.getNewStatus() == Datasource.Status.connected) {
				isEvent = true;
			}	
		}
		else {
			for (Class<?> c : getModulesPackageEvents()) {
			
				if (c.equals(arg.getClass())) {
					
					isEvent = true;
				}
			}	
		}
		
		return isEvent;
	}
	
	private static ArrayList<Class<?>> getGroupsPackageEvents() {
		
		ArrayList<Class<?>> events = new ArrayList<Class<?>>();

		events.add(GroupEvent.class);
		
		return events;
	}
	
	/**
	 * Only GroupEvent itself matches; subclasses do not.
	 */
	private static boolean isGroupsPackage(Object arg) {
		
		boolean isEvent = false;
		
		for (Class<?> c : getGroupsPackageEvents()) {
		
			if (c.equals(arg.getClass())) {
				
				isEvent = true;
			}
		}
		
		return isEvent;
	}
	
	private static ArrayList<Class<?>> getViewsPackageEvents() {
		
		ArrayList<Class<?>> events = new ArrayList<Class<?>>();
		
		events.add(CategoryEvent.class);
		events.add(ViewEvent.class);
		events.add(SurveyorLibraryEvent.class);
		events.add(LibraryEditCodeEvent.class);
		events.add(ScheduleViewUpdateEvent.class);
		events.add(ScheduleViewRenameEvent.class);
		events.add(ScheduleViewMoveEvent.class);
		events.add(ScheduleViewEvent.class);
		events.add(ScheduleViewDeleteEvent.class);
		events.add(ScheduleViewCreateEvent.class);
		events.add(ScheduleImportEvent.class);
		events.add(ScheduleCategoryRenameEvent.class);
		events.add(ScheduleCategoryEvent.class);
		events.add(ScheduleCategoryDeleteEvent.class);
		events.add(ScheduleCategoryCreateEvent.class);
		
		return events;
	}
	
	/**
	 * ViewEvent counts only for create, update, delete, move or copy. ScheduleViewUpdateEvent
	 * counts unless it is a user run-now request. Every other listed class matches by exact class.
	 */
	private static boolean isViewsPackage(Object arg) {
		
		boolean isEvent = false;
		
		if (arg instanceof ViewEvent) {
			
			ViewEvent ve = (ViewEvent) arg;
			
			if (ve.isCreate() || ve.isUpdate() || ve.isDelete()) {
				isEvent = true;
			}
			if (ve.isMove() || ve.isCopy()) {
				isEvent = true;
			}
		}
		else if (arg instanceof ScheduleViewUpdateEvent) {
			
			ScheduleViewUpdateEvent sve = (ScheduleViewUpdateEvent) arg;
			
			if (!sve.isUserRunNow()) {
				isEvent = true;
			}
			
		}
		else {
			for (Class<?> c : getViewsPackageEvents()) {
			
				if (c.equals(arg.getClass())) {
					
					isEvent = true;
				}
			}
		}
		
		return isEvent;
	}

	/**
	 * Makes a single connection attempt with no delay and reports the result instead of throwing.
	 * Every database method in this class calls it first, so each database call may trigger a
	 * reconnect of the service datasource.
	 */
	public static boolean isServiceDatasourceReady() {
		boolean isReady = false;
		
		try {
			int attempts = 1;
			long delay = 0;
			
			logger.debug("Testing connectivity of service datasource.  [attempts:" + attempts + ", delay:" + delay + " ms]");
			connectServiceDatasource(attempts, delay);
			
			logger.debug("The Service Datasource is online.");
			
			isReady = true;
			
        } catch (Exception e) {
        	logger.error("The Service Datasource connection has failed.");
        }
		
		return isReady;
	}

	/**
	 * Attempts to connect the Service Datasource.  If it is successful, then the method will return.  Else it will throw.
	 * Only failed connection attempts count towards the number of attempts.
	 * @param attempts
	 * @param delay
	 * @throws Exception 
	 */
	private static void connectServiceDatasource(int attempts, long delay) throws Exception {
		
		// Tracing attempts=1: on the first pass the datasource is offline, and if connect throws,
		// count becomes 2, the next pass leaves the loop and the method throws. If connect
		// succeeds, count stays 1, and the next pass finds the datasource online and returns.
		boolean isReady = false;
		
		boolean connectDatasource = true;
		
		int count = 1;
		
		while (connectDatasource) {

			if (count <= attempts) {
		
				if (!isServiceDatasourceOnline()) {
			
					try {
						
						Thread.sleep(delay);

						// A missing datasource causes a NullPointerException at connect, which is
						// caught and counted as a failed attempt.
						Datasource ds = App.getData().getDatasourceByName(App.getConfig().getServiceDatasourceName());
			
						ds.connect(true);
								
					} catch (Exception e) {	
						
						logger.error("Unable to connect Service Datasource");						  

						count++;
					}
				}
				else {
					isReady = true;
					connectDatasource = false;
				}
			}
			else {
				connectDatasource = false;
			}
		}
		
		// check the status
		if (!isReady) {
			throw new Exception("The Service Datasource isn't connected");
		}																  		
	}

	/**
	 * Returns false when App.getData() is null, when no datasource has the configured service
	 * name, or when that datasource is not in the connected state.
	 */
	public static boolean isServiceDatasourceOnline() {
		boolean isOnline = false;
		
		if (null != App.getData()) {
			
			Datasource ds = App.getData().getDatasourceByName(App.getConfig().getServiceDatasourceName());
			
			isOnline = isDataSourceOnline(ds);
		}
		
		return isOnline;
	}
	
	public static boolean isDataSourceOnline(Datasource ds) {
		boolean connected = false;
		
		if (ds != null && ds.getStatus() == Datasource.Status.connected) {
			connected = true;
		}
		
		return connected;
	}
	
	/**
	 * Does nothing when no datasource has the configured service name; otherwise disconnects it
	 * before removing it from the registry.
	 */
	public static void deleteServiceDatasource() {

		Datasource ds = App.getData().getDatasourceByName(App.getConfig().getServiceDatasourceName());
		
		if (null != ds) {
			
			logger.debug("Deleting Service Datasource");
			
			// disconnect
			ds.disconnect();
			
			// remove from datasources
			App.getData().removeDatasource(ds);
		}
	}

	/**
	 * A failure while listing backup files is logged and produces an empty list, so the archive is
	 * then built from no files.
	 */
	private static ArrayList<File> getAllPackageFiles() {
		
		ArrayList<File> files = new ArrayList<File>();
		
		try {
			files.addAll(backup.getAllBackupFiles());

		} catch (Exception e) {
			logger.error(e);
		}
		
		return files;
	}
	
	private static ArrayList<File> buildFilesFromTypes(ServiceHandlerPackage shp) {
		
		// all package files are always added
		return getAllPackageFiles();
	}

	/**
	 * Forces every category flag on and marks secondaries pending, so the next timer tick sends a
	 * full package to the ready secondaries.
	 */
	public static void sendAllServicePackages() {
		
		serviceHandlerPackageType.setAllAsTrue();
		setPrimaryAsUpdated();
	}
	
	/**
	 * Combines, with OR, the flags of every package queued for ready secondaries. The global
	 * serviceHandlerPackageType flags are not read here; a flag is turned on only when a queued
	 * package has it.
	 */
	private static ServiceHandlerPackage getCombinedServiceHandlerPackage() {
		
		ServiceHandlerPackageType shpt = new ServiceHandlerPackageType();

        // combine the package types queued for ready secondaries
        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

        	ServiceHandlerInstance si = instance.getKey();           	
        	
        	// check if this is a secondary and is ready for updates
        	if (si.isReadyForUpdates() && si.isSecondary() && isDataServiceConnectedAndEnabled()) {
        		
        		// iterate through the packages
        		Iterator<ServiceHandlerPackage> it = instance.getValue().iterator();
        		
				while(it.hasNext()){
					
					ServiceHandlerPackage shp = it.next();
				
					ServiceHandlerPackageType queueShpt = shp.getServiceHandlerPackageType();
					
					if (queueShpt.isGroupsPackage()) {
						shpt.setGroupsPackage(true);
					}
					if (queueShpt.isModulesPackage()) {
						shpt.setModulesPackage(true);
					}
					if (queueShpt.isUserPropertiesPackage()) {
						shpt.setUserPropertiesPackage(true);
					}
					if (queueShpt.isViewsPackage()) {
						shpt.setViewsPackage(true);
					}
				}
			
        	}
        }
        
		return new ServiceHandlerPackage(shpt);
	}
	
	/**
	 * Falls back to the current UTC time when no primary entry exists. With several primaries, the
	 * one visited last in map order wins.
	 */
	public static DateTime getPrimaryLastUpdateDateTime() {
		
		DateTime dt = new DateTime(DateTimeZone.UTC);
		
		for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {
			
			ServiceHandlerInstance si = instance.getKey();     
			
			if (si.isPrimary()) {
				
				dt = si.getDateLastUpdatePackage();
			}

		}

		return dt;
	}
	
	/**
	 * Runs only when this node is not configured as a messaging secondary. It prunes old rows,
	 * replaces each ready secondary's queue with one combined package dated at the primary's last
	 * update, and resets the flags if any secondary was targeted. It builds, stores and announces
	 * a backup only when synchronization is on and either the call is manual or manual-only mode
	 * is off. The local archive is deleted in finally, even after a failure.
	 */
	private static void sendServicePackage(boolean isManual) {

		// if not secondary
		if (!App.getConfig().isMessagingSecondary()) {

			// Old Files and Status rows are pruned on every send attempt, before the new rows are
			// written.
			deleteAllTableData();
			
			File backupFile = null;
			
			try {
				
				// get the last update time of the primary
        		DateTime dt = getPrimaryLastUpdateDateTime();
        		
        		// get the service handler package
				ServiceHandlerPackage shp = getCombinedServiceHandlerPackage();
				
				// set the service handler package date to the last date created
				shp.setDate(dt);
				
				// get the time of the service handler package for restore purposes
				long shpTime = dt.toDate().getTime();
		    	
				// This list decides the rest of the method: when it stays empty, the flags are
				// kept and no backup is built.
				ArrayList<String> instancesToSend = new ArrayList<String>();
				
				// This host's name is used as service-name and as the ServiceName of the Status
				// and Files rows.
				String primaryInstance = App.getHostName();  	
		    	
        		// set the packages
		        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

		        	ServiceHandlerInstance si = instance.getKey();           	
		        	
		        	// check if this is a secondary and is ready for updates
		        	if (si.isReadyForUpdates() && si.isSecondary() && isDataServiceConnectedAndEnabled()) {
		        		
		        		String instanceName = si.getName();
		        		
		        		// add the instance to the instances to send
		        		instancesToSend.add(instanceName);
		        		
		        		// clear the queue and add the one updated ServiceHandling package
		        		instance.getValue().clear();
		        		// The same package object is placed into the queue of every ready
		        		// secondary, so all of them share one date.
		        		instance.getValue().add(shp);
		        		
		        		if (App.getConfig().isServiceSynchronized()) {
		        			// Writes a completed Primary status row whose time, source time and
		        			// update time are all the package time.
		        			insertStatus(shpTime, primaryInstance, ServiceHandlerNode.Node.Primary.name(), shpTime, primaryInstance, TYPE_BACKUP, true, shpTime);
			        		
			        		JSONObject parms = new JSONObject();
			        		parms.put("service-name", primaryInstance);
			        		parms.put("service-time", shpTime);
			        		parms.put("service-type", TYPE_BACKUP);
			        		parms.put("service-requesting-action", instanceName);
			        		
			        		// This throws when the data service is not connected. The catch below
			        		// ends the loop, so the remaining secondaries are skipped and the
			        		// flags are not reset.
			        		sendTopicControlTextMessage("service-action-scheduled", parms);

		        		}
		        	}
		        	else if (si.isSecondary()) {
		        		
		        		logger.debug("Unable to send updates for instance " + si.getName() + ":  ready=" + si.isReadyForUpdates() + ", secondary=" + si.isSecondary() + ", ds=" + isDataServiceConnectedAndEnabled());
		        	}
		        }
		        
		        // if any instances to send
		        if (!instancesToSend.isEmpty()) {
		        	
		        	// reset the service handler package
		        	serviceHandlerPackageType.setAllAsFalse();
		        	
		        	// if sync is enabled
		        	if (App.getConfig().isServiceSynchronized() && (isManual || !App.getConfig().isServiceSynchronizedManualOnly())) {

						// create the file list and backup file
						ArrayList<File> files = buildFilesFromTypes(shp);
						
						// Builds one archive shared by every targeted secondary. insertBackup
						// upserts on (Time, ServiceName), so repeated calls with the same package
						// time keep a single row.
						logger.debug("Ready to create backup from package files: " + files);
							
						// build backup
						backupFile = backup.createBackupFiles(files);
						
						// send backup complete for each of the instancesToSend
						for (String instanceName : instancesToSend) {
							
							// restoreStartInstance marks the secondary not ready. Its queue
							// already holds a package with this date, so nothing is added twice.
							logger.debug("Sending notification that a package is available for " + instanceName);
							
							// mark service handling as starting
							restoreStartInstance(instanceName, shp.getDate());
							
							// send service backup message
							sendServiceBackupComplete(shp.getDate().toDate().getTime(), primaryInstance, backupFile, TYPE_BACKUP, instanceName);
						}
		        	}
		        	else {
		        		logger.debug("The packages have been added to the queue since synchronization is disabled.");
		        	}
		        }
			} 
			catch (Exception e) {
				logger.error("Unable to send backup files", e);
			}
			finally {
				// deleteFile accepts null, which covers failures that happen before the archive
				// exists.
				deleteFile(backupFile);
			}
		}
		else {
			logger.debug("Only the primary node can send a service package.");
		}
		
	}
	
	/**
	 * Upsert keyed on (Time, ServiceName). On conflict it only rewrites the key columns with the
	 * same values, so an existing row keeps its other columns unchanged. The method returns
	 * silently when the datasource is not ready, and errors are rolled back and logged, not
	 * rethrown.
	 */
	public static void insertStatus(long time, String serviceName, String node, long sourceTime, String sourceServiceName, String sourceFileType, boolean complete, long updateTime) {
		
    	String sql = "INSERT INTO \"Status\" (\"Time\", \"ServiceName\", \"Node\", \"SourceTime\", \"SourceServiceName\", \"SourceFileType\", \"Complete\", \"UpdateTime\") \n" +
    			"VALUES (?, ?, ?, ?, ?, ?::\"FileType\", ?, ?) \n" +
    			"ON CONFLICT (\"Time\", \"ServiceName\") DO UPDATE SET \n" +
    			"\"Time\" = EXCLUDED.\"Time\", \"ServiceName\" = EXCLUDED.\"ServiceName\" ";
		
    	Connection conn = null;
        PreparedStatement ps = null;                

        try  {              
        
        	if (!isServiceDatasourceReady()) {
        		// return as connection is not ready
        		return;
        	}
        	
			conn = AppDatabaseConnector.getConnection(App.getConfig().getServiceDatasourceName());
			// Auto-commit is turned off so that the commit and the rollback in the catch bracket
			// the single statement.
			conn.setAutoCommit(false);              
			          
			ps = conn.prepareStatement(sql);
			ps.setLong(1,  time);
			ps.setString(2, serviceName);
			ps.setString(3, node);
			ps.setLong(4,  sourceTime);
			ps.setString(5, sourceServiceName);
			ps.setString(6, sourceFileType);
			ps.setBoolean(7, complete);
			ps.setLong(8,  updateTime);
			ps.executeUpdate();
			
			conn.commit(); 			
        } 
        catch (Exception e) {
        	
            try { 
            	if (conn != null) {
            		conn.rollback();
            	}
            } 
            catch (SQLException sqlException) { 
            	logger.error("Unable to perform rollback", sqlException);			
            }
            
			logger.error(e);
			
        } 
        finally {
            DBUtils.closeResource(ps, logger);
            DBUtils.closeResource(conn, logger);
        }	
	}
	
	private static void deleteAllTableData() {
				
		deleteFilesTableData();
		deleteStatusTableData();
	}

	private static void deleteFilesTableData() {

		// Keeps rows newer than the configured number of days.
		deleteTableData("Files", App.getConfig().getServiceDatabaseDays());
	}

	private static void deleteStatusTableData() {
		
		deleteTableData("Status", App.getConfig().getServiceDatabaseDays());
	}

	private static void deleteTableData(String table, Integer days) {			
		
		// The table name is concatenated into the SQL, so only the fixed names "Files" and
		// "Status" are passed in.
		String sql = "DELETE FROM \"" + table + "\" WHERE \"Time\" <= ?;";
			
		// The cutoff is the current hour, floored, minus the given days, in the JVM default zone.
		// For example, at 14:37 with days=7, rows with Time at or before 14:00 seven days earlier
		// are deleted.
		DateTime dateTime = new DateTime().hourOfDay().roundFloorCopy().minusDays(days);
			
		Connection conn = null;
		PreparedStatement ps = null;
			        
		try  {              
		        
			if (!isServiceDatasourceReady()) {
				// return as connection is not ready
				return;
			}
			
			conn = AppDatabaseConnector.getConnection(App.getConfig().getServiceDatasourceName());
			conn.setAutoCommit(false);              
					      
			ps = conn.prepareStatement(sql);
			
			ps.setLong(1,  dateTime.getMillis());
			
			int rowCount = ps.executeUpdate();
			
			conn.commit();
			
			logger.debug("Removed " + rowCount + " rows of data older than " + days + " days from the " + table + " table. ( Time <= " + dateTime.getMillis() + " )");
		    	
		} 
		catch (Exception e) {
			
			logger.error(e);
		    
		} 
		finally {
		    DBUtils.closeResource(ps, logger);
		    DBUtils.closeResource(conn, logger);
		}	
	}

	/**
	 * Builds one row per known instance. The ReadyForUpdates column is filled from the instance's
	 * pending-updates flag. Each row ends with the names of disabled clients, split into queues
	 * and topics.
	 */
	public static TableData getStatusTable() {
		
		TableData table = new TableData("Service Status");
		
		// set columns
		table.addColumn("Name", String.class);
		table.addColumn("Node", String.class);
		table.addColumn("ReadyForUpdates", Boolean.class);
		table.addColumn("DateCreated", Date.class);
		table.addColumn("DateLastUpdated", Date.class);
		table.addColumn("DateLastHeartBeat", Date.class);
		table.addColumn("DisabledQueues", List.class);
		table.addColumn("DisabledTopics", List.class);
		

        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

        	ServiceHandlerInstance si = instance.getKey();           	
        	
        	// add row
    		List<Object> column = new ArrayList<Object>();

    		column.add(si.getName());
    		column.add(si.getNodeName());
    		column.add(si.isPendingUpdates());
    		column.add(si.getDateCreated().toDate());
    		column.add(si.getDateLastUpdatePackage().toDate());
    		column.add(si.getDateLastHearBeat().toDate());
    		
    		List<String> disabledQueues = new ArrayList<String>();
    		List<String> disabledTopics = new ArrayList<String>();
    		
    		TableData clients = si.getClients();
    		
    		// Each client row must have Enabled, Type and Name columns. Disabled clients whose
    		// type is neither Queue nor Topic are left out of both lists.
    		for (int row=0; row < clients.getRowCount(); row ++) {
    			
    			// check if this is a disabled client
        		TableDataColumn enabledColumn = clients.findCol("Enabled");
        		boolean enabled = Boolean.valueOf((boolean) enabledColumn.getAt(row));
        		
        		TableDataColumn typeColumn = clients.findCol("Type");
        		String typeValue = (String) typeColumn.getAt(row);

        		TableDataColumn nameColumn = clients.findCol("Name");
        		String nameValue = (String) nameColumn.getAt(row);

    			if (!enabled) {
    				if (typeValue.equals(MQClient.JmsType.Queue.name())) {
    					disabledQueues.add(nameValue);
    				}
    				else if (typeValue.equals(MQClient.JmsType.Topic.name())) {
    					disabledTopics.add(nameValue);
    				}
    			}
    		}

    		column.add(disabledQueues);
    		column.add(disabledTopics);
    		
    		table.addRow(column);       	
        }

		return table;
	}

	/**
	 * Marks the matching status rows complete and stamps UpdateTime with the current epoch
	 * milliseconds. When no row matches, nothing changes and no error is raised.
	 */
	public static void updateStatus(String serviceName, long sourceTime, String sourceServiceName, String sourceFileType) {
		
    	String sql = "UPDATE \"Status\" SET \"Complete\" = ?, \"UpdateTime\" = ? WHERE \"ServiceName\" = ? AND \"SourceTime\" = ? AND \"SourceServiceName\" = ? AND \"SourceFileType\" = ?::\"FileType\"";
    	
    	Connection conn = null;
        PreparedStatement ps = null;                
              
        try  {              
        	
        	if (!isServiceDatasourceReady()) {
        		// return as connection is not ready
        		return;
        	}
        	
			conn = AppDatabaseConnector.getConnection(App.getConfig().getServiceDatasourceName());
			conn.setAutoCommit(false);              
			          
			ps = conn.prepareStatement(sql);
			ps.setBoolean(1, true);
			ps.setLong(2,  new Date().getTime());
			ps.setString(3, serviceName);
			ps.setLong(4, sourceTime);
			ps.setString(5, sourceServiceName);
			ps.setString(6, sourceFileType);
			
			ps.executeUpdate();
			
			conn.commit(); 			
        } 
        catch (Exception e) {
        	
            try { 
            	if (conn != null) {
            		conn.rollback();
            	}
            } 
            catch (SQLException sqlException) { 
            	logger.error("Unable to perform rollback", sqlException);			
            }
            
			logger.error(e);
			
        } 
        finally {
            DBUtils.closeResource(ps, logger);
            DBUtils.closeResource(conn, logger);
        }			
	}
	
	/**
	 * Stores the archive first and publishes service-backup-complete only after that. insertBackup
	 * throws on failure, and the catch here then stops the message from being sent.
	 */
	private static void sendServiceBackupComplete(long time, String serviceName, File file, String type, String serviceRequestingAction) {
		
		try {
			
			if (!isServiceDatasourceReady()) {
				// return as connection is not ready
				return;
			}
			
    		// insert file to database backup
    		insertBackup(file, time, type);
    		
    		// create a JSONObject
    		JSONObject parms =new JSONObject();
    		parms.put("service-name", serviceName);
    		parms.put("service-time", time);
    		parms.put("service-type", type);
    		parms.put("service-requesting-action", serviceRequestingAction);
    		
    		// send message
    		sendTopicControlTextMessage("service-backup-complete", parms);
		}
		catch (Exception e) {
			logger.error("Error sending service backup complete", e);
		}
	}
	
	/**
	 * Throws instead of sending when the data service is unavailable, so callers decide whether to
	 * log the failure or abort.
	 */
	private static void sendTopicControlTextMessage(String msgTopic, JSONObject parms) throws Exception {
		
		if (isDataServiceConnectedAndEnabled()) {
		
			// sends the topic control message
			App.getDataService().sendTopicControlTextMessage(msgTopic, parms);
		}
		else {
			throw new Exception("The Data Service isn't connected and/or enabled.");
		}
	}
	
	/**
	 * Fetches the archive for sourceTime and type into the backup directory, then hands it to
	 * restoreThenUpdate, which restores it on a new thread and later marks the status row
	 * complete.
	 */
	public static void restoreRemoteBackup(String serviceName, long sourceTime, String sourceServiceName, String type) {
		
		if (!isServiceDatasourceReady()) {
			// return as connection is not ready
			return;
		}
		
		logger.debug("Getting remote backup from database.");
		
		File directory = backup.getBackupDirectory();
		File file = getRemoteBackup(directory, sourceTime, type);
		
		if (file == null) {
			logger.error("Unable to get the remote backup from database.");
			return;
		}
		
		logger.debug("The remote backup has been saved: " + file.getAbsolutePath());
		
		restoreThenUpdate(file, true, true, serviceName, sourceTime, sourceServiceName, type);
	}
	
	/**
	 * Stores the file bytes under (Time, this host name). Because the conflict clause only
	 * rewrites the key columns, inserting again with the same time from the same host keeps the
	 * first stored file. Unlike the other database methods, a failure is rethrown as a
	 * RuntimeException.
	 */
	public static void insertBackup(File file, long time, String type) {
		
    	String sql = "INSERT INTO \"Files\" (\"Time\", \"ServiceName\", \"FileName\", \"FileData\", \"FileType\") \n" +
    			"VALUES (?, ?, ?, ?, ?::\"FileType\") \n" +
    			"ON CONFLICT (\"Time\", \"ServiceName\") DO UPDATE SET \n" +
    			"\"Time\" = EXCLUDED.\"Time\", \"ServiceName\" = EXCLUDED.\"ServiceName\" ";
		
    	Connection conn = null;
        PreparedStatement ps = null;                
        FileInputStream fis = null;

        try  {              
        	if (!isServiceDatasourceReady()) {
        		// return as connection is not ready
        		return;
        	}
        
			conn = AppDatabaseConnector.getConnection(App.getConfig().getServiceDatasourceName());
			conn.setAutoCommit(false);              
			          
			fis = new FileInputStream(file);
			
			ps = conn.prepareStatement(sql);
			ps.setLong(1,  time);
			ps.setString(2, App.getHostName());
			ps.setString(3, file.getName());
			ps.setBinaryStream(4, fis, (int) (file.length()));
			ps.setString(5, type);
			ps.executeUpdate();
			
			// These closes happen before the commit on the success path; the finally block closes
			// them again, which also covers the failure path.
			ps.close();
			fis.close();
			
			conn.commit(); 			
        } 
        catch (Exception e) {
        	
            try { 
            	if (conn != null) {
            		conn.rollback();
            	}
            } 
            catch (SQLException sqlException) { 
            	logger.error("Unable to perform rollback", sqlException);			
            }
            
			logger.error(e);
			
			throw new RuntimeException("Unable to insert backup file", e);
			
        } 
        finally {
            DBUtils.closeResource(ps, logger);
            DBUtils.closeResource(conn, logger);
            try {
            	if (fis != null) {
            		fis.close();
            	}
			} 
            catch (IOException e) {
            	logger.error("Unable to close FileInputStream", e);			
			}
        }			
	}
	
	/**
	 * Writes each matching row to <ServiceName>_<FileName> in the backup directory and returns the
	 * last file written. The query matches only on Time and FileType. The result is null when the
	 * datasource is not ready, no row matches, or an error occurs before the first write.
	 */
	private static File getRemoteBackup(File backupDirectory, long date, String type) {
		
    	String sql = "SELECT \"FileData\", \"ServiceName\", \"FileName\" FROM \"Files\" WHERE \"Time\" = ? AND \"FileType\" = ?::\"FileType\"";
    	
    	Connection conn = null;
        PreparedStatement ps = null;                
        ResultSet rs = null;

        FileOutputStream fos = null;
    	File file = null;
    	
        try  {              
        	
        	if (!isServiceDatasourceReady()) {
        		// return as connection is not ready
        		return file;
        	}
        	
			conn = AppDatabaseConnector.getConnection(App.getConfig().getServiceDatasourceName());
			          
			ps = conn.prepareStatement(sql);
			ps.setLong(1,  date);
			ps.setString(2, type);
			rs = ps.executeQuery();
			
			while(rs.next()) {
				
				byte[] fileBytes = rs.getBytes(1);
				String serviceName = rs.getString(2);
				String fileName = rs.getString(3);
				
				file = new File(backupDirectory, serviceName + "_" + fileName);
				
		        fos = new FileOutputStream(file);
		        fos.write(fileBytes);
		        fos.flush();
			}
        } 
        catch (Exception e) {
        	
            try { 
            	if (conn != null) {
            		conn.rollback();
            	}
            } 
            catch (SQLException sqlException) { 
            	logger.error("Unable to perform rollback", sqlException);			
            }
            
			logger.error(e);
			
        } 
        finally {
            DBUtils.closeResource(ps, logger);
            DBUtils.closeResource(conn, logger);
            DBUtils.closeResource(rs, logger);
            try {
            	if (fos != null) {
            		fos.close();
            	}
			} 
            catch (IOException e) {
            	logger.error("Unable to close FileOutputStream", e);			
			}
        }			
        
        return file;
	}
	
	/**
	 * Does nothing for null or missing files. A failed delete is only logged as a warning.
	 */
	public static void deleteFile(File file) {
		if (file!=null && file.exists())
			if(!file.delete())
				logger.warn("Failed to delete file: "+file.getName());
			else
				logger.debug("Deleted "+ file.getName());
	}
	
	/**
	 * Logs its result on every call and returns true only when the data service exists, is
	 * connected and is enabled in configuration.
	 */
	public static boolean isDataServiceConnectedAndEnabled () {
		
		boolean connectedAndEnabled = false;
		
		SurveyorDataService ds = App.getDataService();
		
		StringBuilder sb = new StringBuilder();
		
		if (ds != null && ds.isConnected()) {
			sb.append("The dataservice is connected");
			
			if (App.getConfig().isDataServiceEnabled()) {
				sb.append(" and enabled.");
				connectedAndEnabled = true;
			}
			else {
				sb.append(" and disabled.");
			}
		}
		else {
			sb.append("The dataservice is not connected or enabled.");
		}
		
		logger.debug(sb.toString());
		
		return connectedAndEnabled;
	}
	
	/**
	 * Requires more than one instance known to the data service. A single-node setup therefore
	 * never sends restore-complete messages or backup requests.
	 */
	public static boolean dataServiceHasMultipleInstances() {
		
		boolean multipleInstances = false;
		
		if (isDataServiceConnectedAndEnabled() && App.getDataService().getInstances().size() > 1) {
			multipleInstances = true;
		}
		
		return multipleInstances;
	}

	/**
	 * Schedules a repeating heartbeat task and a one-shot datasource check, both after the
	 * configured delay. If the check cannot connect and other instances exist, it publishes
	 * service-request-backup-file naming this host.
	 */
	public static void enableSecondaryMode() {
		logger.debug("ServiceHandler operating in secondary mode");
		
		// start secondary timer
		long delay = App.getConfig().getServiceEventDelay();
		long period = App.getConfig().getServiceEventPeriod();
		
		// create the secondary timer heartbeat task
		TimerTask timerTaskHeartbeat = new TimerTask() {
		
			public void run() {
				
				try {
					// Both calls share one try block, so an exception from sendRestoreComplete
					// skips the heartbeat for that tick.
					sendRestoreComplete();
					
					if (isServiceDatasourceOnline()) {
						sendServiceHeartbeat();
					}
				} catch (Exception e) {
					logger.debug("Timer Task Heartbeat ", e);
				}
	        };
	    };
	    
		// schedule the timer task at interval
		secondaryTimer.scheduleAtFixedRate(timerTaskHeartbeat, delay, period);	
        logger.debug("The secondary heartbeat has been scheduled.  [delay:" + delay + " ms, period:" + period + " ms]");
        
		// create the secondary timer task to connect the Service Datasource
		TimerTask timerTaskServiceDatasource = new TimerTask() {

			public void run() {
				
				try {
					
					int attempts = 1;
					long delay = 0;
					
					logger.debug("Testing connectivity of service datasource.  [attempts:" + attempts + ", delay:" + delay + " ms]");
					// A failed single attempt throws, which leads to the backup request in the
					// catch below.
					connectServiceDatasource(attempts, delay);
					
				} catch (Exception e) {

					try {
						// if more than one client associated with the service, send off request
						if (dataServiceHasMultipleInstances()) {
						
							logger.debug("Attempting to retrieve remote service configuration for " + App.getHostNameOrLocalhost() + ".");
							
							// request the backup file for this instance
							JSONObject parms = new JSONObject();
							parms.put("service-requesting-action", App.getHostNameOrLocalhost());
							
							// sends the topic control message
							sendTopicControlTextMessage("service-request-backup-file", parms);
						}
						else {
							logger.debug("Unable to send service-request-backup-file.  The DataService must be connected and enabled with at least two instances.");
						}
					} 
					catch (Exception ex) {			
						logger.error("Unable to retrieve remote service configuration.", ex);
					}
				}
	        };
	    };
	    
		// schedule the timer task once after the delay
		secondaryTimer.schedule(timerTaskServiceDatasource, delay);	
        logger.debug("The service datasource validation has been scheduled.  [delay:" + delay + "]");
	}
	
	/**
	 * Applies to four configured system datasources, the service, KPI and the two VCM ones; each
	 * is rewritten only if it is online and its host is "localhost".
	 */
	public static void updateSystemCreatedDatasources() {
		// update the host of the system created datasources
		if (App.getConfig().isSystemCreatedDatasourcesResolve()) {
			logger.debug("Attempting to set host property of system created datasources.");
			Datasource service = App.getData().getDatasourceByName(App.getConfig().getServiceDatasourceName());
			updateSystemCreatedDatasourceHost(service);
			
			Datasource kpi = App.getData().getDatasourceByName(App.getConfig().getKpiDatasourceName());
			updateSystemCreatedDatasourceHost(kpi);
			
			Datasource vcm = App.getData().getDatasourceByName(App.getConfig().getVcmMetricsApiDatasourceName());
			updateSystemCreatedDatasourceHost(vcm);
					
			Datasource vcmConfiguration = App.getData().getDatasourceByName(App.getConfig().getVcmConfigurationDatasourceName());
			updateSystemCreatedDatasourceHost(vcmConfiguration);
		}
	}

	/**
	 * If the datasource is online, replaces a localhost host property with the actual hostname.
	 * This handles system created datasources with the hostname localhost property.
	 * @param ds
	 */
	@SuppressWarnings("unchecked")
	private static void updateSystemCreatedDatasourceHost(Datasource ds) {
		
		if (isDataSourceOnline(ds)) {
			
			// The copy keeps the map returned by getProperties unmodified; the change reaches the
			// datasource only through updateDatasource.
			Map<String, Object> props = new HashMap<String, Object>(ds.getProperties());
			
			if (null != props.get("host") && props.get("host").equals("localhost")) {
				// replace localhost with the actual hostname property
				props.put("host", App.getHostNameOrLocalhost());
				
				// create the datasource json
				JSONObject jo = new JSONObject();
				
				// Every value is sent as a string, and a null value becomes "". For example,
				// {host: localhost, port: 1234} becomes {host: <hostname>, port: "1234"}, with any
				// password value encrypted first.
				for (Map.Entry<String, Object> entry : props.entrySet()) {
				
					String key = entry.getKey();
					String value = "";
				
					if (null != entry.getValue()) {
					
						value = String.valueOf(entry.getValue());
					}
				
					// encrypt password
					if (key.equals("password")) {
					
						value = App.encryptPassword(value);
					}
				
					jo.put(key, value);
				}
				
				logger.debug("Updated " + ds.getName() + " datasource");
				DataServiceDatasourceHandler.updateDatasource(ds.getModule(), ds, true, jo);
			}
		}
	}

	public static Backup getBackup() {
		return backup;
	}

	/**
	 * Starts a restore thread only when the system status is READY; otherwise it only logs, and
	 * the file is left in place. The thread sets the primary date, registers the package,
	 * restores, marks the package applied and then inserts a status row. The file is deleted in
	 * finally whether or not the restore succeeded.
	 */
	public static void restoreThenInsert(File file, boolean deleteStateCache, boolean deleteModulesBackup, long time, String serviceName, String node, long sourceTime, String sourceServiceName, String sourceFileType, boolean complete, long updateTime) {

		if (App.getSystemStatus().getStatus() == SystemStatus.Status.READY) {
			
			Thread t=new Thread(new Runnable(){
			    public void run(){
			    	try {
			    		DateTime dt = new DateTime(sourceTime, DateTimeZone.UTC);
			    		setPrimaryDateLastUpdatePackage(dt);
			    		
			    		// mark service handling as starting
			    		restoreStartInstance(serviceName, dt);
			    		
			    		
						// The restore is always called with both flags true, whatever is passed
						// in.
						backup.restore(file, true, true);
						
			    		// mark service handling as completed
						restoreMarkInstanceAsComplete(serviceName, dt);
						
						// add status
						insertStatus(time, serviceName, node, sourceTime, sourceServiceName, sourceFileType, complete, updateTime);
						
					} catch (Exception e) {
						
						logger.error("Unable to restore from remote backup", e);
					}
			    	finally {
			    		deleteFile(file);
			    	}
			    }
			});
			
			t.start();
		}
		else {
			logger.debug("A restore is already in progress.");
		}
	}
	
	/**
	 * Same sequence as restoreThenInsert, except that it finishes by marking the existing status
	 * rows complete instead of inserting a new one.
	 */
	public static void restoreThenUpdate(File file, boolean deleteStateCache, boolean deleteModulesBackup, String serviceName, long sourceTime, String sourceServiceName, String sourceFileType) {

		if (App.getSystemStatus().getStatus() == SystemStatus.Status.READY) {
		
			Thread t=new Thread(new Runnable(){
			    public void run(){
			    	try {
			    		DateTime dt = new DateTime(sourceTime, DateTimeZone.UTC);
			    		setPrimaryDateLastUpdatePackage(dt);
			    		
			    		// mark service handling as starting
			    		restoreStartInstance(serviceName, dt);
			    					    		
						backup.restore(file, true, true);
						
			    		// mark service handling as completed
						restoreMarkInstanceAsComplete(serviceName, dt);
						
						// update status
						updateStatus(serviceName, sourceTime, sourceServiceName, sourceFileType);
						
						
					} catch (Exception e) {
						
						logger.error("Unable to restore from remote backup", e);
					}
			    	finally {
			    		deleteFile(file);
			    	}
			    }
			});
			
			t.start();
		}
		else {
			logger.debug("A restore is already in progress.");
		}
	}

	/**
	 * Prunes before sending: entries whose last heartbeat is older than two periods are removed
	 * together with their queues. The period is converted to whole seconds first, so a 30000 ms
	 * period allows 60 s, and a 1500 ms period allows only 2 s. Pruning happens even when no
	 * heartbeat can be sent.
	 */
	public static void sendServiceHeartbeat() {
		
		// two periods
		long waitPeriodsInSeconds = ((App.getConfig().getServiceEventPeriod() / 1000) * 2);
		
		// remove instances that have not received a heartbeat
		instances.entrySet().removeIf(entry -> entry.getKey().getDurationHeartBeat().getStandardSeconds() > waitPeriodsInSeconds);
		
		// send heartbeat if the data service is connected and enabled
		if (isDataServiceConnectedAndEnabled()) {

			if (App.getSystemStatus().getStatus() == SystemStatus.Status.READY) {
			
				JSONObject parms = new JSONObject();
				// The heartbeat carries this node's role, its client names table as JSON, and
				// status OK.
				parms.put("service-primary", !App.getConfig().isMessagingSecondary());
				parms.put("service-secondary", App.getConfig().isMessagingSecondary());
				
				TableData table = App.getDataService().getClientNamesTable();
				
				parms.put("result",  JSONUtils.createJsonFor(table));
				parms.put("status", "OK");
				
				try {
					sendTopicControlTextMessage("service-heartbeat", parms);
				} catch (Exception e) {
					logger.debug("Unable to send service-heartbeat.", e);
				}
			}
			else {
				logger.debug("Unable to send service-heartbeat.  This instance is currently being restored.");
			}
		}
		else {
			logger.debug("Unable to send service-heartbeat.  The DataService must be connected and enabled with at least two instances.");
		}
	}

	/**
	 * Looks only at the entry named after this host. For each applied package it records the date,
	 * publishes service-restore-complete with the package time in milliseconds, removes the
	 * package and marks the entry ready. If publishing throws, the package stays queued and is
	 * tried again on the next tick.
	 */
	public static void sendRestoreComplete() throws Exception {
	
		if (dataServiceHasMultipleInstances()) {
		
			String serviceName = App.getHostName();
			
	        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {
	
	        	ServiceHandlerInstance shi = instance.getKey();           	
	        	
	        	// check if this is the local instance
	        	if (shi.getName().equals(serviceName)) {
	        		
	        		Iterator<ServiceHandlerPackage> it = instance.getValue().iterator();
	        		
					// The iterator of ConcurrentLinkedQueue tolerates the removal made inside this
					// loop.
					while(it.hasNext()){
						
						ServiceHandlerPackage shpQueue = it.next();
						
						if (shpQueue.isApplied()) {
							
							DateTime dt = shpQueue.getDate();
							
							logger.debug("Sending restore complete for the " + dt + " package.");
							
							shi.setDateLastUpdatePackage(dt);
							
							// sends the topic control message
							JSONObject parms = new JSONObject();
			        		parms.put("service-name", serviceName);
			        		parms.put("service-time", dt.getMillis());
			        		
			        		sendTopicControlTextMessage("service-restore-complete", parms);
			        		
							logger.debug("Removing instance " + shi.getName() + " package " + dt + ".");
				        	instance.getValue().remove(shpQueue);
				        	
				        	shi.setReadyForUpdates();
						}
					}
	        	}
			}
		}
		else {
			logger.debug("Unable to send service-restore-complete.  The DataService must be connected and enabled with at least two instances.");
		}
	}
	
	/**
	 * Does nothing when any entry already has this name, whatever its node. A new entry starts
	 * with the primary's last-update date when a primary is known.
	 */
	public static void addServiceHandlerInstance(String name, ServiceHandlerNode.Node node) {
		
		ServiceHandlerInstance shiPrimary = null;
		ServiceHandlerInstance shiSecondary = null;
		
		for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

        	if (instance.getKey().getName().equals(name)) {
        		shiSecondary = instance.getKey();
        	}

        	if (instance.getKey().isPrimary()) {
        		shiPrimary = instance.getKey();
        	}
		}
		
		if (shiSecondary == null) {
		
			ServiceHandlerInstance shi = new ServiceHandlerInstance(name, new ServiceHandlerNode(node));
			
			if (null != shiPrimary) {
				shi.setDateLastUpdatePackage(shiPrimary.getDateLastUpdatePackage());
			}
			
			instances.put(shi, new ConcurrentLinkedQueue<ServiceHandlerPackage>());
		}
	}
	
	/**
	 * Every category flag is turned on, and the date is converted to UTC.
	 */
	public static ServiceHandlerPackage createServiceHandlerPackage(DateTime packageDateTime) {
		
		DateTime dt = new DateTime(packageDateTime, DateTimeZone.UTC);
    	ServiceHandlerPackageType shpt = new ServiceHandlerPackageType();
    	shpt.setAllAsTrue();
    	
    	// build the service handler package
    	ServiceHandlerPackage shp = new ServiceHandlerPackage(shpt);
    	shp.setDate(dt);
    	
    	return shp;
	}

	/**
	 * Registers the instance if needed, marks it not ready, and queues an all-categories package
	 * unless a queued package has the same instant. isEqual compares instants, so the same moment
	 * in different zones counts as a duplicate.
	 */
	public static void restoreStartInstance(String secondaryName, DateTime packageDateTime) {
		
		addServiceHandlerInstance(secondaryName, ServiceHandlerNode.Node.Secondary);
		
        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

        	ServiceHandlerInstance shi = instance.getKey(); 

        	if (shi.getName().equals(secondaryName)) {
        		
        		shi.setNotReadyForUpdates();
        		
        		ServiceHandlerPackage shp = createServiceHandlerPackage(packageDateTime);
	        	
        		boolean containsPackage = false;
	        	
        		Iterator<ServiceHandlerPackage> it = instance.getValue().iterator();
        		
				while(it.hasNext()){
				
					ServiceHandlerPackage shpQueue = it.next();
					
					DateTime shpQueueDate = shpQueue.getDate();
					
					if (shpQueueDate.isEqual(packageDateTime)) {
						
						containsPackage = true;
					}
				}		

				// if package doesn't exist add to instance
				if (!containsPackage) {
					logger.debug("Adding instance " + shi.getName() + " package " + packageDateTime);
					instance.getValue().add(shp);
				}
				
        	}
        }
	}
	
	/**
	 * Flags every queued package of the named instance that has the same instant as applied. An
	 * unknown name or date changes nothing.
	 */
	public static void restoreMarkInstanceAsComplete(String name, DateTime packageDateTime) {
		
		for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {
		
			ServiceHandlerInstance shi = instance.getKey(); 
		
			if (shi.getName().equals(name)) {
			
				Iterator<ServiceHandlerPackage> it = instance.getValue().iterator();
				
				while(it.hasNext()){
				
					ServiceHandlerPackage shpQueue = it.next();
					
					DateTime shpQueueDate = shpQueue.getDate();
					
					if (shpQueueDate.isEqual(packageDateTime)) {
						
						logger.debug("Marking instance " + name + " package " + shpQueueDate + " as complete.");
						shpQueue.setApplied();
					}
				}		
			}
		}		
	}

	/**
	 * Removes the matching packages, marks the instance ready and records the date. The final
	 * updatePendingInstances clears the pending flag once the queue is empty.
	 */
	public static void restoreEndInstance(String secondaryName, DateTime packageDateTime) {
		
		addServiceHandlerInstance(secondaryName, ServiceHandlerNode.Node.Secondary);
		
        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

        	ServiceHandlerInstance shi = instance.getKey(); 

        	if (shi.getName().equals(secondaryName)) {
        		
        		Iterator<ServiceHandlerPackage> it = instance.getValue().iterator();
        		
				while(it.hasNext()){
				
					ServiceHandlerPackage shpQueue = it.next();
					
					DateTime shpQueueDate = shpQueue.getDate();
					
					if (shpQueueDate.isEqual(packageDateTime)) {
						
						logger.debug("Removing instance " + secondaryName + " package " + shpQueueDate + ".");
			        	instance.getValue().remove(shpQueue);
			        	
			        	shi.setReadyForUpdates();
			        	shi.setDateLastUpdatePackage(packageDateTime);
					}
				}		
        	}
        }
        
        updatePendingInstances();
	}

	/**
	 * Records the heartbeat time and client table for a known name only; unknown names are not
	 * added here.
	 */
	public static void serviceHandlerHeartBeat(String name, TableData clients) {
		updatePendingInstances();
		
        for (Map.Entry<ServiceHandlerInstance, ConcurrentLinkedQueue<ServiceHandlerPackage>> instance : instances.entrySet()) {

        	ServiceHandlerInstance shi = instance.getKey(); 

        	if (shi.getName().equals(name)) {
        		shi.setReceivedHeartBeat();
        		shi.setClients(clients);
        	}
        }
	}
	
	/**
	 * Runs only in manual-only mode. It performs one cycle of the primary tick after 1 ms, passing
	 * isManual true so the backup is built despite manual-only mode.
	 */
	public static void startManualSyncTimer() {
		
		if (!App.getConfig().isServiceSynchronizedManualOnly()) {
			return;
		}
		
		// create the serviceEventStatus timer task
		TimerTask timerTask = new TimerTask() {
            public void run() {	
            	
        		// updates any pending instances
                updatePendingInstances();
            	
            	if (serviceHandlerPackageType.atLeastOnePackageType() || atLeastOneSecondaryQueuePackage()) {
            		logger.debug("Detected pending updates available for secondary instances.");
					
					// check service
					if (atLeastOneSecondaryInstanceReady()) {
					
						// send the package to the ready secondary instances
						sendServicePackage(true);
					}
				}
            	else {
            		logger.debug("No pending updates for secondary instances.");
				}
            	
            	sendServiceHeartbeat();
				
			};
        };
			
        // run the timer task once
		manualTimer.schedule(timerTask, 1);
        
        logger.debug("The service event status has been run manually.");
		
	}
}
