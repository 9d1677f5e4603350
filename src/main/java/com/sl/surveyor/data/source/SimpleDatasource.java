package com.sl.surveyor.data.source;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataProvider;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ModuleEvent;
import com.sl.surveyor.data.ModuleMetricUpdate;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.ObjectTypeEvent;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.RawDataCache;
import com.sl.surveyor.event.Event;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.NamedThreadFactory;
import com.sl.surveyor.utils.LookAheadObjectInputStream;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;
import com.sl.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SimpleDatasource.
 */
public abstract class SimpleDatasource implements Datasource, DataProvider {

	/** The Constant logger. */
	public static final Logger logger = LoggerFactory.getLogger(SimpleDatasource.class);
	// CACHE STUFF:
	/** The Constant DATASOURCE_STATE_CACHE. */
	public static final String DATASOURCE_STATE_CACHE = "datasourceState";

	/** The Constant CACHE_EMPTIES. */
	protected static final String CACHE_EMPTIES = "cacheEmpties";

	/**
	 * Refresh type.
	 */
	// REFRESH STUFF:
	protected enum RefreshType {

		/** The Daily. */
		Daily,
		/** The Inaccessible. */
		Inaccessible,
		/** The No data. */
		NoData,
		/** The Poll for expected data. */
		PollForExpectedData,
		Deprecated
	};

	// STATE RELATED VARIABLES: /////////////////////////////////////////
	/** The id. */
	private String id;
	/** The shutting down. */
	private AtomicBoolean shuttingDown = new AtomicBoolean(false);
	/** The type. */
	private DatasourceType type;
	/** The name. */
	private String name;
	/** The props. */
	private Map<String, Object> props;
	/**
	 * Keys of type properties whose type is 20. Re-running init adds to this set without clearing
	 * it.
	 */
	private Set<String> passwordPropKeyNames = new HashSet<String>();

	/** Metric support for objectType > metricType > List of applicable systems */
	private Map<ObjectType, Map<String, Set<AnObject>>> metricSupport = new ConcurrentHashMap<ObjectType, Map<String, Set<AnObject>>>(0);
	/** The raw data cache. */
	private RawDataCache rawDataCache;
	/** The priority. */
	private int priority;
	/** The data frequency. */
	private long dataFrequency = 60l * 60l * 1000l; // 1 hour default.
	/** The cached valid state. */
	protected DatasourceState cachedValidState;
	/** The published state. */
	protected DatasourceState publishedState = new DatasourceState();

	/** The status. */
	private volatile Status status = Status.inactive;

	/** The messages. */
	protected List<EventMessage> messages = new CopyOnWriteArrayList<EventMessage>();
	private static int MESSAGE_LIMIT = 500;;

	/** The scheduled task. */
	ScheduledFuture<?> scheduledTask;
	/** The scheduled task type. */
	RefreshType scheduledTaskType;

	/** The accessible. */
	private boolean accessible;

	// END STATE RELATED VARIABLES: /////////////////////////////////////

	/** The db type. */
	protected String dbType;

	/** The dynamic props. */
	ConcurrentHashMap<String, Object> dynamicProps = new ConcurrentHashMap<String, Object>();
	/** The private props. */
	ConcurrentHashMap<String, Object> privateProps = new ConcurrentHashMap<String, Object>();

	private static final int SQL_HISTORY_SIZE = 50;

	/** The sql history. */
	protected Deque<Pair<String, String>> sqlHistory = new LinkedList<Pair<String, String>>();

	/**
	 * Stays null unless SQL tracing is on and the trace file could be opened.
	 */
	private FileOutputStream sqlHistoryStream = null;

	/**
	 * Gets the executor.
	 *
	 * @return the executor
	 */
	protected ExecutorService getExecutor() {
		// One pool is shared by every datasource. It has no core threads and a SynchronousQueue,
		// so a task is never queued: it needs a free thread or one of at most 70 new ones, or the
		// pool rejects it. Idle threads end after 15 seconds.
		return exec;
	}

	/** The exec. */
	private static final ExecutorService exec = new ThreadPoolExecutor(0, 70, 15L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory("datasrc-service-"));;

	@Override
	public void init(String id, Map<String, Object> createProps, DatasourceType type) {
		this.id = id;
		this.type = type;
		dbType = (String) createProps.get("dbType");
		props = createProps;
		name = (String) props.get("name");
		// The priority property must be present. A missing value fails on unboxing.
		priority = (Integer) props.get("priority");
		Integer dataFrequencyVal = (Integer) props.get("dataFrequency");
		if (dataFrequencyVal != null) {
			// The dataFrequency property is in minutes and is stored in ms. For example, 15 gives
			// 900,000 ms. Without it the default stays at 1 hour.
			dataFrequency = 60l * 1000l * dataFrequencyVal;
		}

		Map<String, PropertyDef> eachTypeProp = type.getProperties();
		for (Map.Entry<String, PropertyDef> entry : eachTypeProp.entrySet()) {
			PropertyDef pd = entry.getValue();
			// 20 is the password property type
			if (pd.getType() == PropertyDef.PASSWORD) {
				passwordPropKeyNames.add(entry.getKey());
			}
		}

		// Any failure while setting up SQL tracing is swallowed, so tracing can never stop init.
		try {
			if (App.getConfig().isDatasourceSQLTRace()) {
				File logsDir = new File(App.getAppHome(), "sqllogs");
				if (!logsDir.exists()) {
					logsDir.mkdir();
				}
				File sqlHistoryFile = new File(logsDir, getName() + ".sql");
				try {
					sqlHistoryStream = new FileOutputStream(sqlHistoryFile);
					String msg = "SQL history is being logged to file: " + sqlHistoryFile.getAbsolutePath();
					logger.warn(msg);
				} catch (FileNotFoundException fnfe) {
					String msg = "Unable to output to SQL trace file: " + sqlHistoryFile.getAbsolutePath();
					logger.warn(msg);
				}
			}
		} catch (Exception e) {
			// ignored
		}

	}

	/**
	 * Adds the to sql history.
	 *
	 * @param desc
	 *        the desc
	 * @param sql
	 *        the sql
	 */
	public void addToSqlHistory(String desc, String sql) {
		if (null != sql && !sql.isEmpty()) {
			addToSqlHistory(desc, sql, sqlHistory);
			ViewLogger vl = ViewLogger.get();
			if (vl != null && vl.isSqlEnabled()) {
				vl.sql(this + ": " + sql);
			}
			if (sqlHistoryStream != null) {
				synchronized (sqlHistory) {
					try {
						// Each statement goes on one line: newlines become spaces and runs of
						// spaces collapse. For example, "select *\n  from t" is written as "select
						// * from t ;". The lock on sqlHistory serializes writers to the shared
						// stream.
						sqlHistoryStream.write(sql.replaceAll("\n", " ").trim().replaceAll(" +", " ").getBytes());
						sqlHistoryStream.write(" ;\n".getBytes());
						sqlHistoryStream.flush();
					} catch (IOException e) {
						String msg = "Error writing to SQL trace file for datasource " + getName();
						logger.warn(msg);
						System.err.println(msg);
					}
				}
			}
		}
	}

	/**
	 * Adds the to sql history.
	 *
	 * @param desc
	 *        the desc
	 * @param sql
	 *        the sql
	 * @param sqlHistory
	 *        the sql history
	 */
	static void addToSqlHistory(String desc, String sql, Deque<Pair<String, String>> sqlHistory) {
		synchronized (sqlHistory) {
			sqlHistory.addFirst(new Pair<String, String>(desc, sql));
			// At most SQL_HISTORY_SIZE entries are kept, newest first. The oldest is dropped.
			if (sqlHistory.size() > SQL_HISTORY_SIZE) {
				sqlHistory.removeLast();
			}
		}
	}

	/**
	 * Gets the sql history.
	 *
	 * @return the sql history
	 */
	public Collection<Pair<String, String>> getSqlHistory() {
		synchronized (sqlHistory) {
			// A snapshot is returned so callers can iterate without holding the lock.
			return new ArrayList<>(sqlHistory);
		}
	}

	/**
	 * Gets the configured time zone, or null if it has the same rules as the
	 * default time zone.
	 *
	 * @return the time zone
	 */
	public TimeZone getTimeZone() {
		TimeZone ret = null;
		if (props != null) {
			String id = (String) props.get("timezone");
			// A non-empty "timezone" in the props wins over the type's default. Either way, a zone
			// with the same rules as the JVM default gives null.
			if (!StringUtils.isEmpty(id)) {
				ret = TimeZone.getTimeZone(id);
				if (ret.hasSameRules(TimeZone.getDefault())) {
					ret = null;
				}
			} else {
				PropertyDef pd = getType().getProperty("timezone");
				if (pd != null && pd.getPropertyValue() != null) {
					ret = TimeZone.getTimeZone(pd.getPropertyValue().toString());
					if (ret.hasSameRules(TimeZone.getDefault())) {
						ret = null;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public synchronized void updateProperties(Map<String, Object> updatedProps) {
		// Properties can change only while inactive. Updated values override existing ones, and
		// init runs again with the merged map.
		if (status != Status.inactive)
			throw new IllegalStateException("A datasource can only be updated when it is inactive");
		Map<String, Object> newProps = new HashMap<String, Object>(props);
		newProps.putAll(updatedProps);
		init(getId(), newProps, getType());
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	@Override
	public boolean isConnected() {
		return getStatus() == Datasource.Status.connected;
	}

	/**
	 * Sets the status.
	 *
	 * @param newStatus
	 *        the new status
	 */
	protected void setStatus(Status newStatus) {
		this.status = newStatus;
	}

	@Override
	public DatasourceType getType() {
		return type;
	}

	@Override
	public Map<String, Object> getProperties() {
		return Collections.unmodifiableMap(props);
	}

	public Set<String> getPasswordPropKeyNames() {
		return Collections.unmodifiableSet(passwordPropKeyNames);
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public Interval getInterval() {
		return publishedState.getDataInterval();
	}

	@Override
	public List<EventMessage> getMessages() {
		return Collections.<EventMessage> unmodifiableList(messages);
	}

	/**
	 * Adds the message.
	 *
	 * @param em
	 *        the em
	 */
	protected void addMessage(EventMessage em) {
		addMessage(em, true);
	}

	/**
	 * Adds the message.
	 *
	 * @param em
	 *        the em
	 * @param isPublic
	 *        the is public
	 */
	protected void addMessage(EventMessage em, boolean isPublic) {
		messages.add(em);
		// The message list is capped at MESSAGE_LIMIT by dropping the oldest entry.
		if (messages.size() > MESSAGE_LIMIT) {
			messages.remove(0);
		}
		if (isPublic) {
			throwEvent(new DatasourcePublicLogEvent(this, em), true);
		} else {
			throwEvent(new DatasourceLogEvent(this, em), true);
		}
	}

	@Override
	public void clearMessages() {
		messages.clear();
		DatasourceLogEvent event = new DatasourceLogEvent(this, null);
		event.setCleared(true);
		throwEvent(event, true);
	}

	/**
	 * Gets the datasource state.
	 *
	 * @return the cached valid state
	 */
	public DatasourceState getDatasourceState() {
		return this.cachedValidState;
	}

	/**
	 * Gets the published state.
	 *
	 * @return the published state
	 */
	protected DatasourceState getPublishedState() {
		return this.publishedState;
	}

	@Override
	public AnObject getObject(ObjectType type, String name) {
		if (publishedState.getObjects(type) == null) {
			return null;
		}
		// Object keys are lowercase names, so lookups lowercase the name. A null name is not
		// accepted.
		return publishedState.getObjects(type).get(name.toLowerCase());
	}

	@Override
	public Collection<AnObject> getObjectsReadOnly(ObjectType type) {
		if (publishedState.getObjects(type) == null) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableCollection(publishedState.getObjects(type).values());
	}

	@Override
	public Map<String, Set<AnObject>> getMetricSupport(ObjectType type) {
		return metricSupport.get(type);
	}

	/**
	 * Sets the metric support.
	 *
	 * @param type
	 *        the type
	 * @param metricSupport
	 *        the metric support
	 */
	protected void setMetricSupport(ObjectType type, Map<String, Set<AnObject>> metricSupport) {
		this.metricSupport.put(type, metricSupport);
	}

	/**
	 * Removes the metric support.
	 *
	 * @param type
	 *        the type
	 */
	protected void removeMetricSupport(ObjectType type) {
		this.metricSupport.remove(type);
	}

	/**
	 * Clear metric support.
	 */
	protected void clearMetricSupport() {
		metricSupport.clear();
	}

	@Override
	public void update(Event e) {
		// anything that updates module.
		// Clear the raw data cache where relevant
		if (e instanceof ModuleMetricUpdate) {
			ModuleMetricUpdate mu = (ModuleMetricUpdate) e;
			// Rebuild updates do not purge the cache.
			if (!mu.isRebuild()) {
				// only if the metric's object type belongs to this datasource's module
				if (mu.getObjectType().getModule() == getModule()) {
					purgeRawDataCache(mu.getMetric());
				}
			}
		} else if (e instanceof ModuleEvent && ((ModuleEvent) e).getSource() == getModule()) {
			ModuleEvent me = (ModuleEvent) e;
			if (me.isMacrosUpdated() || me.isMetricsUpdate()) {
				clearRawDataCacheEntries();
				refresh(true);
			}
		} else if (e instanceof ObjectTypeEvent && ((ObjectTypeEvent) e).getObjectType().getModule() == getModule()) {
			ObjectTypeEvent ote = (ObjectTypeEvent) e;
			ObjectType t = ote.getObjectType();
			if (t.isTopLevel() && t.isPersistent() && (ote.isDelete() || ote.isRename() || ote.isUpdated() || ote.getType() == ObjectTypeEvent.UpdateType.IMPORT)) {
				// renaming, deleting, updating (made persistent) or importing a top level object type invalidates the cached state,
				// so delete the entire cache and rebuild:
				deleteCacheFile();
				clearRawDataCacheEntries();
				refresh(true);
			}
		}

	}

	/**
	 * Delete cache file.
	 */
	private void deleteCacheFile() {
		// Unlike deleteCacheFile(File), this deletes without logging the outcome.
		File cacheDir = new File(App.getAppHome(), "cache");
		if (cacheDir.exists()) {
			File f = new File(cacheDir, "datasource" + getId() + ".ser");
			if (f.exists()) {
				f.delete();
			}
		}
	}

	@Override
	public Set<String> getSummaryTypes() {
		return publishedState.getSummaryTypes();
	}

	@Override
	public void setRawDataCache(RawDataCache rawDataCache) {
		this.rawDataCache = rawDataCache;
	}

	/**
	 * Clear raw data cache entries.
	 */
	protected void clearRawDataCacheEntries() {
		if (rawDataCache != null) {
			rawDataCache.removeEntries(getId());
		}
	}

	@Override
	public boolean purgeRawDataCache(AnObject system) {
		// Purges act only while connected or refreshing. Otherwise nothing is removed, no message
		// is added, and false is returned.
		if (rawDataCache != null && (getStatus() == Status.connected || getStatus() == Status.refreshing)) {
			boolean foundMatch = rawDataCache.removeEntries(system, getId());
			addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Raw data cache has been cleared for system " + system));
			return foundMatch;
		}
		return false;
	}

	@Override
	public int purgeRawDataCache(Collection<AnObject> systems) {
		if (rawDataCache != null && (getStatus() == Status.connected || getStatus() == Status.refreshing)) {
			int count = rawDataCache.removeEntries(systems, getId());
			addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Raw data cache has been cleared for systems " + systems));
			return count;
		}
		return 0;
	}

	@Override
	public boolean purgeRawDataCache(Metric metric) {
		// The metric's root must belong to this datasource's module, or nothing is purged.
		if (rawDataCache != null && (getStatus() == Status.connected || getStatus() == Status.refreshing) && getModule() == metric.getRoot().getModule()) {
			Collection<EventMessage> messages = new ArrayList<EventMessage>();
			boolean foundMatch = rawDataCache.removeEntries(metric, getId(), messages);
			for (EventMessage message : messages) {
				addMessage(message);
			}
			return foundMatch;
		}
		return false;
	}

	@Override
	public boolean purgeRawDataCache(Interval ivl) {
		if (rawDataCache != null && (getStatus() == Status.connected || getStatus() == Status.refreshing)) {
			boolean foundMatch = rawDataCache.removeEntries(ivl, getId());
			String message = "Raw data cache has been cleared for interval " + ivl.getStart() + " --> " + ivl.getEnd();
			addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), message), true);
			return foundMatch;
		}
		return false;
	}

	@Override
	public boolean purgeRawDataCache(AnObject system, Metric metric, Interval ivl) {
		if (rawDataCache != null && (getStatus() == Status.connected || getStatus() == Status.refreshing) && getModule() == metric.getRoot().getModule()) {
			boolean foundMatch = rawDataCache.removeEntries(system, metric, ivl, getId());
			addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Raw data cache has been cleared for system " + system + " metric " + metric + " interval " + ivl));
			return foundMatch;
		}
		return false;
	}

	/**
	 * Flush state cache.
	 */
	protected void flushStateCache() {
		writeOutState(cachedValidState);
	}

	@Override
	public void destroy() {
		deleteState();
	}

	/**
	 * This method establishes a connection to the datasource without reaching out
	 * to the actual data source itself to pull data. Instead it reads the state
	 * cache.
	 *
	 * @param force
	 *        the force
	 * @throws DatasourceException
	 *         -> If the data source is already connected.
	 * @throws InterruptedException
	 *         the interrupted exception
	 */
	@Override
	public void connect(boolean force) throws DatasourceException, InterruptedException {
		if (getStatus() != Status.inactive) {
			throw new DatasourceException(getName() + " already connected.", this);
		}
		moveToState(Status.initializing, true, null);
		// A null result means there was no cache directory, no cache file, or an unreadable file.
		// Connecting then starts from an empty state.
		cachedValidState = readInState();
		if (cachedValidState == null) {
			cachedValidState = new DatasourceState();
		} else {
			if (logger.isTraceEnabled()) {
				String name = getName();
				logger.trace(name + " Cached Data Ivl: " + cachedValidState.getDataInterval());
				logger.trace(name + " Summary Types: " + cachedValidState.getSummaryTypes());
				for (ObjectType type : cachedValidState.getAllObjects().keySet()) {
					for (Map.Entry<String, AnObject> entry : cachedValidState.getObjects(type).entrySet()) {
						logger.trace(name + ", " + type.getName() + ": " + entry.getKey() + ": " + entry.getValue().getProperties());
					}
				}
			}
		}
		// Dynamic and private properties never survive a reconnect.
		dynamicProps.clear();
		clearPrivateProperties();
	}

	/**
	 * Read in state.
	 *
	 * @return the data state
	 */
	@SuppressWarnings("unchecked")
	private synchronized DatasourceState readInState() {
		File cacheDir = new File(App.getAppHome(), "cache");
		if (!cacheDir.exists()) {
			logger.warn("No cache directory found, creating...");
			cacheDir.mkdir();
			return null;
		}
		File cacheFile = new File(cacheDir, "datasource" + getId() + ".ser");
		if (!cacheFile.exists()) {
			logger.debug("No cache file '" + cacheFile.getName() + "' found, must read state from data source.");
			return null;
		}
		LookAheadObjectInputStream ois = null;
		DatasourceState state = null;
		// This becomes false only after a full read. Any failure while opening or deserializing
		// deletes the cache file, so the next connect rebuilds state from the data source instead
		// of failing again.
		boolean shouldDelete = true;
		try {
			ois = new LookAheadObjectInputStream(new FileInputStream(cacheFile));
			// object types read from the stream are resolved against this datasource's module
			ObjectType.tl.set(this.getModule());
			state = (DatasourceState) ois.readObject();
			ObjectType.tl.remove();
			shouldDelete = false;
		} catch (ClassNotFoundException cnfe) {
			logCacheReadException(cnfe);
		} catch (IOException ioe) {
			logCacheReadException(ioe);
		} catch (Exception e) {
			logCacheReadException(e);
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ioe2) {
					logger.warn("Error while trying to close object stream.", ioe2);
				}
			}
			if (shouldDelete) {
				deleteCacheFile(cacheFile);
			}
		}

		return state;
	}

	/**
	 * Log cache read exception.
	 *
	 * @param e
	 *        the e
	 */
	private void logCacheReadException(Exception e) {
		String msg = getName() + ": Error while reading in cached state.";
		if (logger.isDebugEnabled()) {
			logger.debug(msg, e);
		} else {
			logger.warn(msg);
		}
	}

	/**
	 * Write out state.
	 *
	 * @param state
	 *        the state
	 */
	private synchronized void writeOutState(DatasourceState state) {
		// A null state is skipped, leaving any existing cache file as it was.
		if (state == null) {
			logger.warn("Trying to write out null state.");
			return;
		}
		File cacheDir = new File(App.getAppHome(), "cache");
		if (!cacheDir.exists()) {
			logger.warn("No cache directory found, creating...");
			cacheDir.mkdir();
		}
		File cacheFile = new File(cacheDir, "datasource" + getId() + ".ser");
		if (logger.isDebugEnabled()) {
			if (!cacheFile.exists()) {
				logger.debug("No cache file '" + cacheFile.getName() + "' found, creating...");
			} else {
				logger.debug("Cache file '" + cacheFile.getName() + "' found, overwriting...");
			}
		}
		ObjectOutputStream oos = null;
		try {
			// The whole cache file is overwritten with the serialized state.
			oos = new ObjectOutputStream(new FileOutputStream(cacheFile));
			oos.writeObject(state);
		} catch (IOException ioe) {
			String msg = "Error while writing out cached state.";
			if (logger.isDebugEnabled()) {
				logger.debug(msg, ioe);
			} else {
				logger.warn(msg);
			}
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException ioe2) {
					logger.warn("Error while trying to close object stream.", ioe2);
				}
			}
		}
	}

	/**
	 * Delete state.
	 */
	private void deleteState() {
		File cacheFile = new File(App.getAppHome(), "cache/datasource" + getId() + ".ser");
		if (cacheFile.exists()) {
			deleteCacheFile(cacheFile);
		}
	}

	/**
	 * Delete cache file.
	 *
	 * @param cacheFile
	 *        the cache file
	 */
	private void deleteCacheFile(File cacheFile) {
		if (cacheFile.delete()) {
			logger.info(getName() + ": Deleted cache file '" + cacheFile.getName() + "'");// this is important enough to be an info level msg.
		} else {
			logger.warn(getName() + ": Unable to delete cache file '" + cacheFile.getName() + "'");
		}
	}

	/**
	 * Discover state changes.
	 *
	 * @param type
	 *        the type
	 * @param objectsMap
	 *        the systems map
	 * @param newDataInterval
	 *        the data interval
	 * @param summaryTypes
	 *        the summary types
	 * @param errors
	 *        the errors
	 * @return true, if successful
	 */
	protected boolean discoverStateChanges(ObjectType type, Map<String, AnObject> objectsMap, Interval newDataInterval, Set<String> summaryTypes, List<String> errors) {
		// checks whether the systems, the data interval or the summary types changed
		DatasourceState state = new DatasourceState();
		state.copy(this.publishedState);
		boolean processedChanges = false;
		DatasourceSystemsUpdatedEvent systemsEvent = new DatasourceSystemsUpdatedEvent(this);
		if (getStatus() == Status.connected || getStatus() == Status.refreshing) {
			// Object changes are computed only while connected or refreshing. Otherwise the
			// systems event stays empty and the objects map is not stored.
			populateSystemsUpdated(state.getObjects(type), objectsMap, systemsEvent);
		}
		Interval origDataInterval = state.getDataInterval();
		if (!newDataInterval.equals(origDataInterval)) {
			processedChanges = true;
			state.setDataInterval(newDataInterval);
			throwEvent(new DatasourceIntervalUpdate(this, origDataInterval, getPublishedInterval(newDataInterval)), true);
		}
		// A size difference means the set changed. With equal sizes, containsAll decides: {a,b}
		// against {a,c} is a change, {a,b} against {b,a} is not.
		if (state.getSummaryTypes().size() != summaryTypes.size()) {
			processedChanges = true;
			throwEvent(new DatasourceSummaryTypeUpdate(this), true);
		} else {
			boolean summTypeChanged = !state.getSummaryTypes().containsAll(summaryTypes);
			processedChanges = processedChanges || summTypeChanged;
			if (summTypeChanged) {
				throwEvent(new DatasourceSummaryTypeUpdate(this), true);
			}
		}
		// The working copy always takes the new summary types, but they persist only if
		// processedChanges is true.
		state.setSummaryTypes(summaryTypes);

		// Update objects
		if (systemsEvent.containsChanges()) {
			processedChanges = true;
			// Metric support is populated before the systems event is thrown, so listeners see
			// up-to-date support.
			populateMetricSupport(type, objectsMap);
			state.setObjects(type, objectsMap);
			throwEvent(systemsEvent, true);
		} else if (state.getObjects(type) == null) {
			// a type discovered without objects (one made persistent while connected) holds an empty map
			processedChanges = true;
			state.setObjects(type, objectsMap);
		}
		if (processedChanges) {
			// While connected or refreshing, publishedState is the same instance as
			// cachedValidState, so this copy also updates what callers see. The working state is
			// adopted only when something changed.
			cachedValidState.copy(state);
		}

		// The first discovery after initializing or an error moves the datasource to connected,
		// carrying any errors in the status event.
		if (this.getStatus() == Status.initializing || this.getStatus() == Status.error) {
			moveToState(Status.connected, true, errors);
		}

		// Only object changes are reported here. A changed interval or changed summary types alone
		// return false.
		return systemsEvent.containsChanges();
	}

	protected Interval getPublishedInterval(Interval dataIvl) {
		// allow extenders to deal with this, default to data interval
		return dataIvl;
	}

	/**
	 * Populate metric support.
	 *
	 * @param type
	 *        the type
	 * @param objectsMap
	 *        the systems map
	 */
	protected void populateMetricSupport(ObjectType type, Map<String, AnObject> objectsMap) {
	}

	/**
	 * Disconnect.
	 *
	 * @param asynch
	 *        the asynch
	 */
	protected void disconnect(boolean asynch) {
		if (getStatus() == Status.inactive) {
			return;
		}
		// The refresh task is cancelled before going inactive so no scheduled refresh runs against
		// an inactive datasource. The raw cache is cleared only after the state change.
		cancelRefreshTask();
		clearMetricSupport();
		moveToState(Status.inactive, asynch, null);
		clearRawDataCacheEntries();
	}

	@Override
	public void shutdown() {
		// compareAndSet makes shutdown act only once. From then on throwEvent drops every event.
		if (shuttingDown.compareAndSet(false, true)) {
			if (getStatus() != Status.inactive) {
				cancelRefreshTask();
			}
		}
	}

	/**
	 * Move to state.
	 *
	 * @param to
	 *        the to
	 */
	protected void moveToState(Status to) {
		moveToState(to, false, null);
	}

	/**
	 * Move to state.
	 *
	 * @param newStatus
	 *        the new status
	 * @param asynch
	 *        the asynch
	 * @param errors
	 *        the errors
	 */
	protected synchronized void moveToState(Status newStatus, boolean asynch, List<String> errors) {
		Status oldStatus = status;
		if (oldStatus == newStatus)
			return;
		DatasourceStatusEvent statusEvent = new DatasourceStatusEvent(this, oldStatus, newStatus);
		if (errors != null) {
			statusEvent.getErrors().addAll(errors);
		}
		// On leaving connected or refreshing, the previous objects go into the status event before
		// publishedState is replaced by an empty state, so listeners can tell what disappeared.
		if ((oldStatus == Status.connected || oldStatus == Status.refreshing) && newStatus != Status.connected && newStatus != Status.refreshing) {
			// On leaving connected or refreshing, clear all objects
			if (!publishedState.isEmpty()) {
				for (ObjectType type : getModule().getObjectHierarchy().getChildren()) {
					if (publishedState.getObjects(type) != null) {
						statusEvent.putOldObjects(type, publishedState.getObjects(type).values());
					}
				}
			}
			this.publishedState = new DatasourceState();
		} else if ((newStatus == Status.connected || newStatus == Status.refreshing) && oldStatus != Status.connected && oldStatus != Status.refreshing) {
			// On connecting, publish the cached state.
			this.publishedState = cachedValidState;
		}
		// Status is set before the event is thrown, so listeners already see the new status.
		this.status = newStatus;
		throwEvent(statusEvent, asynch);
	}

	/**
	 * Checks if is accessible.
	 *
	 * @return true, if is accessible
	 */
	protected boolean isAccessible() {
		return accessible;
	}

	/**
	 * Cancel refresh task.
	 */
	protected synchronized void cancelRefreshTask() {
		if (scheduledTask != null) {
			// With false, a refresh that is already running finishes; only a pending one is
			// dropped.
			scheduledTask.cancel(false);
			scheduledTask = null;
			scheduledTaskType = null;
		}
	}

	/**
	 * Schedule refresh task.
	 *
	 * @param type
	 *        the type
	 */
	protected synchronized void scheduleRefreshTask(RefreshType type) {
		cancelRefreshTask();
		if (type == null) {
			return;
		}
		// only used for logging
		long period = getScheduledRefreshPeriod(type);
		long initialDelay = getScheduledInitialDelay(type, Calendar.getInstance());
		Runnable refreshCmd = new Runnable() {
			@Override
			public void run() {
				logger.info(SimpleDatasource.this.toString() + ": REFRESH STARTING ");

				refresh(false);
			}
		};

		ScheduledExecutorService scheduler = App.getSchedulingService();
		// The task runs once and is not periodic. Another refresh needs a new scheduleRefreshTask
		// call, which also cancels any pending task first.
		scheduledTask = scheduler.schedule(refreshCmd, initialDelay, TimeUnit.MILLISECONDS);
		scheduledTaskType = type;

		logger.info(this + ": scheduled refresh=" + type + ", period=" + (period / 1000) + " seconds at " + new Date(new Date().getTime() + initialDelay));
	}

	/**
	 * Gets the scheduled refresh period.
	 *
	 * @param type
	 *        the type
	 * @return the scheduled refresh period
	 */
	protected long getScheduledRefreshPeriod(RefreshType type) {
		// Periods in ms: Daily and Deprecated 86,400,000; Inaccessible 60,000; NoData 600,000;
		// PollForExpectedData 3,600,000. All fit in int. An unknown type gives -1.
		long ret = -1;
		if (type == RefreshType.Daily) {
			ret = (24 * 60 * 60 * 1000); // 24 hours
		} else if (type == RefreshType.Inaccessible) {
			ret = (60 * 1000);
		} else if (type == RefreshType.NoData) {
			ret = (10 * 60 * 1000);
		} else if (type == RefreshType.PollForExpectedData) {
			ret = (60 * 60 * 1000);
		} else if (type == RefreshType.Deprecated) {
			ret = (60 * 60 * 24 * 1000);
		}
		return ret;
	}

	/**
	 * Gets the scheduled initial delay.
	 *
	 * @param type
	 *        the type
	 * @param cal
	 *        the cal
	 * @return the scheduled initial delay
	 */
	protected long getScheduledInitialDelay(RefreshType type, Calendar cal) {
		long ret = -1;
		if (type == RefreshType.Daily) {
			long currentTimeInMillis = cal.getTimeInMillis();
			// A daily refresh starts at the configured hour and minute, or at 05:00 without
			// config. For example, at 06:30 with a 05:00 start, the time has passed, so the next
			// run is tomorrow: 22.5 h = 81,000,000 ms. At exactly the start time the delay is 0.
			// The passed Calendar is changed in place.
			Pair<Integer, Integer> startTime = App.getConfig() == null ? new Pair<Integer, Integer>(5, 0) : App.getConfig().getRefreshStartTime();
			cal.set(Calendar.HOUR_OF_DAY, startTime.getFirst());
			cal.set(Calendar.MINUTE, startTime.getSecond());
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			// has this happened yet today?
			if (cal.getTimeInMillis() < currentTimeInMillis) {
				// Adding a day keeps the wall-clock time, so across a daylight saving change the
				// delay is an hour shorter or longer than the arithmetic suggests.
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
			ret = cal.getTimeInMillis() - currentTimeInMillis;
		} else {
			// Types other than Daily first run one full period from now.
			ret = getScheduledRefreshPeriod(type);
		}
		return ret;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Deprecated
	@Override
	public Array getData(List<AnObject> sysList, Interval ivl, Metric metric, Map<String, Object> queryProps) {
		if (getStatus() != Status.connected && getStatus() != Status.refreshing)
			throw new DatasourceException("Data source must be online to get data.", this);
		return null;
	}

	/**
	 * Throw event.
	 *
	 * @param e
	 *        the e
	 * @param asynch
	 *        the asynch
	 */
	protected void throwEvent(Event<?> e, boolean asynch) {
		// After shutdown begins, events are discarded rather than delivered.
		if (!shuttingDown.get()) {
			if (asynch) {
				Events.throwEventAsynch(e);
			} else {
				Events.throwEvent(e);
			}
		}
	}

	@Override
	public boolean contains(AnObject obj) {
		// Membership uses the same lowercase name key as getObject.
		if (publishedState.getAllObjects().get(obj.getType()) != null) {
			// There is an object of that type
			return publishedState.getAllObjects().get(obj.getType()).containsKey(obj.getName().toLowerCase());
		}
		return false;
	}

	// raw data cache will get data through this
	@Override
	public Data getDataDirectly(AnObject system, Interval ivl, Metric metric, Map<String, Object> props) throws InterruptedException {
		return null;
	}

	@Override
	public long getDataFrequency(Map<String, Object> props, RawDataCacheCollection cacheCollection) {
		String summaryStr = (String) props.get("summary");
		// Without a "summary" prop, or with "false", the datasource's own frequency applies. Any
		// other value asks the cache collection, passing one day (86,400,000 ms).
		if (summaryStr == null || summaryStr.equals("false")) {
			return dataFrequency;
		}
		// summary data: one day
		return cacheCollection.getDataFrequency(86400000L);
	}

	@Override
	public Data getData(AnObject system, Interval ivl, Metric metric, Map<String, Object> props) throws InterruptedException {
		if (logger.isDebugEnabled()) {
			logger.debug("Getdata request for " + (system != null ? system.getName() : ""));
			logger.debug("Metric = " + metric.getPath());
			logger.debug("Interval = " + ivl);
		}
		if (getStatus() != Status.connected && getStatus() != Status.refreshing)
			throw new DatasourceException(this + ": data source must be online to get data.", this);

		Data ret = null;
		// The raw data cache is used only when one is set, the metric is cacheable and
		// "no-data-cache" is not "true". CACHE_EMPTIES is removed from the caller's props before
		// the key is built, so it never becomes part of the cache key. A missing value parses as
		// false.
		if (rawDataCache != null && metric.isCacheable() && !"true".equals(props.get("no-data-cache"))) {
			boolean cacheEmpties = Boolean.parseBoolean((String) props.remove(CACHE_EMPTIES));
			ret = rawDataCache.getData(new RawDataCacheKey(getId(), system, metric, props, ivl), ivl, this, cacheEmpties);
		}
		else {
			logger.debug("Attempting to get data from the data layer.");
			ret = getDataDirectly(system, ivl, metric, props);
		}
		if (ret != null && ret.hasData() && logger.isDebugEnabled()) {
			logger.debug("Getdata returned '" + ret.getClass().getSimpleName() + "' size = " + ret.getSize());
		}
		return ret;
	}

	/**
	 * Populates the event with the added, removed and updated objects.
	 *
	 * @param origObjectsMap
	 *        the orig objects map
	 * @param objectsMap
	 *        the systems map
	 * @param ev
	 *        the ev
	 */
	protected void populateSystemsUpdated(Map<String, AnObject> origObjectsMap, Map<String, AnObject> objectsMap, DatasourceSystemsUpdatedEvent ev) {
		// A null map counts as empty, so every key on the other side is reported as added or
		// removed.
		if (origObjectsMap == null)
			origObjectsMap = new HashMap<String, AnObject>();
		if (objectsMap == null)
			objectsMap = new HashMap<String, AnObject>();
		Set<String> origKeys = origObjectsMap.keySet();
		Set<String> newKeys = objectsMap.keySet();
		// keys only in the new map were added
		Set<String> addedKeys = new HashSet<String>(newKeys);
		addedKeys.removeAll(origKeys);
		// keys only in the original map were removed
		Set<String> removedKeys = new HashSet<String>(origKeys);
		removedKeys.removeAll(newKeys);
		// keys in both maps may have been updated
		Set<String> perhapsUpdatedKeys = new HashSet<String>(newKeys);
		perhapsUpdatedKeys.retainAll(origKeys);
		for (String key : addedKeys) {
			// Added objects go into the event as copies. Removed and updated objects are passed as
			// they are.
			ev.putAdded(objectsMap.get(key).copy());
		}
		for (String key : removedKeys) {
			ev.putRemoved(origObjectsMap.get(key));
		}
		// Now find updated by comparing platform, attributes and properties
		for (String key : perhapsUpdatedKeys) {
			AnObject origSys = origObjectsMap.get(key);
			AnObject newSys = objectsMap.get(key);
			Platform origPlatform = origSys.getPlatform();
			Platform newPlatform = newSys.getPlatform();

			// An object counts as updated unless it is equal, both platforms exist with the same
			// name, and attributes and properties match. A missing platform on either side always
			// marks it updated.
			if (!(origSys.equals(newSys) && null != origPlatform && null != newPlatform && origPlatform.getName().equals(newPlatform.getName())
					&& Utils.equals(origSys.getAttributes(), newSys.getAttributes()) && origSys.getProperties().equals(newSys.getProperties()))) {
				ev.putUpdated(newSys);
			}
		}
	}

	@Override
	public void test() throws Exception {
	}

	@Override
	public Map<String, Object> getContextProps(AnObject system) {
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("datasource_name", name);
		ret.put("datasource_type", dbType);
		return ret;
	}

	@Override
	public void clearCache() {
		clearRawDataCacheEntries();
		addMessage(new EventMessage(EventMessage.Type.INFO, new Date(), "Raw data cache has been cleared."), true);
	}

	@Override
	public Module getModule() {
		return (type != null) ? type.getModule() : null;
	}

	/**
	 * Sets the dynamic properties.
	 *
	 * @param props
	 *        the props
	 */
	protected void setDynamicProperties(Map<String, Object> props) {
		// This replaces the whole map rather than merging into it.
		dynamicProps = new ConcurrentHashMap<String, Object>(props);
	}

	@Override
	public Map<String, Object> getDynamicProperties() {
		return Collections.<String, Object> unmodifiableMap(dynamicProps);
	}

	/**
	 * Adds the private property.
	 *
	 * @param key
	 *        the key
	 * @param value
	 *        the value
	 */
	public void addPrivateProperty(String key, Object value) {
		privateProps.put(key, value);
	}

	/**
	 * Gets the private property.
	 *
	 * @param key
	 *        the key
	 * @return the private property
	 */
	public Object getPrivateProperty(String key) {
		return privateProps.get(key);
	}

	/**
	 * Removes the private property.
	 *
	 * @param key
	 *        the key
	 */
	public void removePrivateProperty(String key) {
		privateProps.remove(key);
	}

	/**
	 * Clear private properties.
	 */
	public void clearPrivateProperties() {
		privateProps.clear();
	}

	@Override
	public Set<AnObject> getObjects(ObjectType type) {
		Map<String, AnObject> objects = getPublishedState().getObjects(type);
		// Returns null for a type with no objects, unlike getObjectsReadOnly, which returns an
		// empty set.
		return objects != null ? new HashSet<AnObject>(objects.values()) : null;
	}

	@Override
	public Map<ObjectType, Collection<AnObject>> getAllObjects() {
		Map<ObjectType, Collection<AnObject>> ret = new HashMap<ObjectType, Collection<AnObject>>();
		for (ObjectType type : getPublishedState().getAllObjects().keySet()) {
			// The values are the published maps' values() views, not copies.
			ret.put(type, getPublishedState().getObjects(type).values());
		}
		return ret;
	}

}
