package com.sl.surveyor.data.source;

import com.sl.surveyor.Named;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.RawDataCache;
import com.sl.surveyor.event.Event;
import com.sl.surveyor.log.EventMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface to be implemented by any classes to act as a datasource.
 * 
 * If you just need to get data, you probably have what you need with getData().
 *
 */
public interface Datasource extends Named
{
    /**
     * Durations in milliseconds: ONE_HOUR is 3,600,000 and ONE_DAY is 86,400,000. Interface fields
     * are implicitly static and final.
     */
    public long ONE_MINUTE = 60000L; // One minute in milliseconds
    public long ONE_HOUR = 60L * ONE_MINUTE; // One hour in milliseconds
    public long ONE_DAY = 24L * ONE_HOUR; // One day in milliseconds

    /** Name of the interval that holds summary data for a datasource. */
    public static final String SUMMARY = "summary";
    
    /** Name of the property in a datasource that holds the last data sync date */
    public static final String LAST_DATE = "last_date";

    /** Name of the property in a datasource that holds the last configuration sync date */
    public static final String LAST_CONFIG = "last_config";

    /**
     * The handler treats every status except inactive as live. Such a datasource is disconnected
     * before a property update or a delete, and only an inactive one is queued to connect.
     */
    public enum Status
    {
        inactive, //                     Off line.
        initializing, //                 Connecting to source
        connected, //                    Connected to source
        refreshing, //                   Reading data from the source
        error, //                        Source cannot be "refreshed" for some reason
        blackout                //       At the customer's request, this data source will be ignored during data collection
    };
    
    /**
     * Get the id of the datasource.  Do not use this to access a datasource, use getName() instead.
     * 
     * @return Id of the datasource.
     */
    public String getId();

    /**
     * Set the id of the datasource.  The id will be initialized when the datasource is added.
     * @param id
     */
    public void setId(String id);
    
    /**
     * Initialize a datasource.  Should set the id, properties and type members.
     * 
     * @param id Unique identifier for this datasource.
     * @param properties Properties dictionary of properties required by the underlying type implementation.
     * @param type DatasourceType or parent to instantiate.
     * 
     * @throws DatasourceException
     */
    public void init(String id, Map<String, Object> properties, DatasourceType type);

    /**
     * Get the type of the datasource.
     * @return Type of the datasource
     */
    public DatasourceType getType();

    /**
     * Update the properties of a datasource.  This should be called when any of the properties in the datasource
     * need to be changed.
     * @param properties Properties dictionary of all new properties in the datasource.
     */
    public void updateProperties(Map<String, Object> properties);
    
    /**
     * Return the current status of the datasource.
     * @return Status of the datasource
     */
    public Status getStatus();
    
    /**
     * Return true if the datasource is successfully connected to the source, false otherwise.
     * @return True if connected to the source.
     */
    public boolean isConnected();

    /**
    * Get an array of data for a list of objects.
    * 
    * @param objects List of objects to get data for.
    * @param interval Interval from which to get data
    * @param metric Metric of the objects to get data for
    * @param options Options specific to a subclass, only used where data is not stored in memory
    * @return Data object for the parameters requested
    */
    public Array getData(List<AnObject> objects, Interval interval, Metric metric, Map<String, Object> options);

    /**
     * Single-object form of getData. It can be interrupted while fetching.
     */
    public Data getData(AnObject object, Interval interval, Metric metric, Map<String, Object> options) throws InterruptedException;
    
    public Interval getInterval();
    public void setRawDataCache(RawDataCache cache);

    /**
     * Method: connect
     * 
     * @param doAutoRefresh whether or not to use auto refresh
     * @throws DatasourceException
     */
    void connect(boolean doAutoRefresh) throws DatasourceException, InterruptedException;

    /**
     * Disconnect from the datasource.  Disconnected datasources cannot be refreshed.  If an error happens
     * during disconnect, it should log the error and not throw an exception.
     */
    public void disconnect();
    
    public void shutdown();
    public void destroy();
    
    /**
     * Method: refresh
     * 
     * @param force [BOOLEAN] Forces the datasource to refresh
     */
    public void refresh(boolean force);
    
    /**
     * Return the metric support to ensure that using this datasource's source makes sense.
     * @param objectType Object type for which to retrieve supported metrics.
     * @return Map of object path and object set pairs, or null if the datasource does not support
     * the data stored in the source in its current state.
     */
    public Map<String, Set<AnObject>> getMetricSupport(ObjectType objectType);
    
    /**
     * Allow the datasource to process incoming events, as appropriate.
     * @param event Event to handle
     */
    public void update(Event event);
    
    /**
     * Returns a list of messages that happened in the last refresh operation.
     * 
     * @return A list of messages as they happened during the last data refresh.
     */
    public List<EventMessage> getMessages();
    
    /**
     * Clears the message list.
     */
    public void clearMessages();

    /**
     * The handler never changes this map. It copies the map, applies changes to the copy, and
     * hands the copy to updateDatasource.
     */
    public Map<String, Object> getProperties();
    public int getPriority();
    public boolean contains(AnObject object);
    public Set<AnObject> getObjects(ObjectType objectType);
    public Map<ObjectType, Collection<AnObject>> getAllObjects();
    public AnObject getObject(ObjectType objectType, String object);
    public Set<String> getSummaryTypes();
    public void test() throws Exception;
    public void clearCache();
    public boolean purgeRawDataCache(AnObject object);
    public int purgeRawDataCache(Collection<AnObject> objects);
    public boolean purgeRawDataCache(Metric metric);
    public boolean purgeRawDataCache(Interval interval);
    public boolean purgeRawDataCache(AnObject object, Metric metric, Interval interval);
    /**
     * The handler collects getModule().getName() from every datasource to decide which modules
     * stay active.
     */
    public Module getModule();
    public Collection<AnObject> getAllObjects(AnObject relatedObject, ObjectType objectType);
    public Map<AnObject, Data> getObjectData(Collection<AnObject> objects, ObjectType supportedObjectType, Metric metric,
        Interval interval, Map<String, Object> options) throws InterruptedException;
    public Collection<AnObject> getObjectsReadOnly(ObjectType supportedObjectType);
    public Map<String, ?> getContextProps(AnObject object);
    public Map<String, Object> getDynamicProperties();

    /**
     * Get data from a sql based module.
     * @param sql SQL to run from the query engine.
     * @param interval Interval to run the query over.
     * @param options Options specific to the sql module to used.
     * @return Data for the query given.
     * @throws InterruptedException Thrown if the SQL execution is interrupted.
     */
    public Data getSqlData(String sql, Interval interval, Map<String, Object> options) throws InterruptedException;

    /**
     * Get data from a web api based datasource.
     * @param request Path to query
     * @param interval Interval to query over.
     * @param options String parameters to add to the query.
     * @return Data matching the given parameters
     * @throws InterruptedException If thread is interrupted.
     */
    public Data getWebApiData(String request, Interval interval, Map<String, Object> options) throws InterruptedException;

    /**
     * Discover workload sets using the given object to start.
     * @param railObject Object to discover workload sets for.
     * @param interval Interval to use discover over.
     * @return The workload sets for the object and time period given.
     * @throws Exception If there is a problem discovering workload sets.
     */
    public Set<String> discoverWorkloadSets(AnObject railObject, Interval interval) throws Exception;
}
