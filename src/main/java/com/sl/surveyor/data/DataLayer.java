/*
 * Declares the data layer's contract: activating, importing, exporting and deleting modules;
 * registering datasources; looking up objects, metrics and platforms; fetching cached or
 * SQL-backed data; and a start and shutdown lifecycle. It extends java.util.Observer, so every
 * implementation must also accept update calls from any Observable it is registered with. Data
 * queries combine an object, a Metric, an Interval and a parameter map. Cached results can be
 * dropped for one object type and metric, or for a whole module.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceException;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.UnlicensedException;
import com.sl.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;

/**
 * The Data Layer
 */
public interface DataLayer extends Observer {
	/**
	 * Interface constants are implicitly public static final, so callers can use this key without
	 * an instance.
	 */
	String MERGE_TABLE_DATA = "merge-table-data";
	
	Collection<String> getInactiveModules();
	/**
	 * Activation takes a module id and returns the Module, while deactivation takes the Module
	 * itself; both may throw any Exception.
	 */
	Module activateModule(String id) throws Exception;
	void deactivateModule(Module module) throws Exception;
	/**
	 * Inactive modules are addressed only by id, matching the strings returned by
	 * getInactiveModules.
	 */
	Properties getInactiveModuleProperties(String id);
	void deleteInactiveModule(String id);
	Metric getMetrics(ObjectType objectType);
	Map<String,Set<AnObject>> getMetricSupport(ObjectType objectType);	
	Collection<AnObject> getSupportingObjects(ObjectType objectType);
	
	void clearFromCache(ObjectType objectType, Metric metric);
	void clearFromCache(Module module);
	/**
	 * The cache limit is given in whole megabytes.
	 */
	void setRawDataCacheSizeInMB(int size);
	
	/**
	 * The two getData overloads take Interval and Metric in opposite orders; the second adds the
	 * andOrParents and cacheOk flags and widens the throws clause to Exception.
	 */
	Data getData(AnObject anObject, Interval interval, Metric metric, Map<String, Object> params) throws InterruptedException, UnlicensedException;
	Data getData(AnObject anObject, Metric metric, Interval interval, Map<String, Object> params, boolean andOrParents, boolean cacheOk) throws Exception, UnlicensedException;
	List<AnObject> getChildObjects(AnObject item, ObjectType childType, Interval interval, String metric, Map<String, Object> params) throws Exception;

	/**
	 * The parameters here are a SortedMap, unlike the plain Map taken by getData.
	 */
	Data getInstanceData(AnObject anObject, ObjectType objectType, String metric, Interval interval,List<String> names, SortedMap<String, Object> params) throws Exception;

	Map<String, Datasource> getDatasources();
	Datasource getDatasource(String id);
	Datasource getDatasourceByName(String name);
	void addDatasource(Datasource datasource);
	/**
	 * Reports failure through the checked DatasourceException; force and dsParams are passed
	 * straight to the implementation.
	 */
	void updateDatasource(Datasource datasource, Map<String, Object> dsParams, boolean force) throws DatasourceException;
	void removeDatasource(Datasource datasource);
	int getOnlineDatasourceCount();
	Interval getInterval();

	/**
	 * The no-argument getInterval gives no object, while this overload asks for the interval of
	 * one item.
	 */
	Interval getInterval(AnObject item);
	Map<String, AnObject> getSystems();
	AnObject getComputer(String name);
	AnObject getObject(ObjectType objectType, String name);
	AnObject getComputerByAlias(String alias);

	
	Collection<Metric> getSupportedMetrics(AnObject obj);
	Collection<String> getSummaryTypes();
	Map<String, Map<String, String>> getSummaryTypeMap();
	
	boolean hasSummary();
	
	Collection<AnObject> getTopLevelObjects(ObjectType type);
	Map<String,Set<Object>> getProps(Collection<AnObject> objects);
	Set<String> getPropKeys(ObjectType objectType);
	Set<String> getAllNames(ObjectType objectType);

	Map<String, Module> getModules();
	Module createNewModule(boolean inactive, String name) throws Exception;
	Module importModule(String filename, String moduleName, boolean activate, Map<String, byte[]> imports,boolean showDatabase, List<EventMessage> errors) throws Exception;
	byte[] exportModule(Module module);
	void deleteModule(Module module) throws Exception;
	/**
	 * infoMessages is a caller-supplied list for event messages; overwrite replaces the definition and queries of a metric
	 * the module already has, which is otherwise kept.
	 */
	void importMetrics(Module module, Collection<Metric> metricNames, MetricImport metricImport, List<EventMessage> infoMessages, boolean includeWorkloads, boolean overwrite) throws Exception;
	Collection<String> getVirtualMetrics(ObjectType type);

	/**
	 * Overloaded with getPlatforms(ObjectType): this form returns platform name strings for a type
	 * and metric, the other a single Platform.
	 */
	Collection<String> getPlatforms(ObjectType type,Metric metric);
	ObjectType getObjectTypes();
	Collection<AnObject> getAllObjects(AnObject obj, ObjectType objectType);
	/**
	 * Fetches values for many objects at once and returns them as one Array rather than per-object
	 * Data.
	 */
	Array getObjectData(Collection<AnObject> objects, ObjectType objectType, Metric metric, Interval interval, SortedMap<String,Object> params) throws InterruptedException;
	/**
	 * The query string runs over the given set of datasources rather than one object's metric.
	 */
	Data getSqlData(String query, Interval interval, Map<String, Object> params, Set<Datasource> datasources) throws InterruptedException;

	void start() throws Exception;
	boolean isStarted();
	void shutdown();
	void applyIntegrationScripts(ObjectType type);
	Collection<AnObject> getObjectsFrom(ObjectType type, Module module);
	/**
	 * The only method declared to throw this package's DataLayerException.
	 */
	String getModelInput(String metric, Interval interval, String aSystem, String model) throws DataLayerException;
	Set<String> discoverWorkloadSets(AnObject obj, Interval ivl) throws Exception, EvaluationException;
	Platform getPlatforms(ObjectType computer);
	/**
	 * Each history entry pairs two EventMessage values.
	 */
	List<Pair<EventMessage, EventMessage>> getRequestHistory();
	
}
