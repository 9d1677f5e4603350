package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.SurveyorAPI;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Interface used to call the scripts for a {@link WebApiDatasource} configured 
 * with a script.
 * This interface is implemented by {@link WebApiScriptAdapter}
 * <p>
 * The <code>queryProps</code> Map passed to each script method call uses 
 * the following keys:
 * <li>{@link #WEB_DATASOURCE}</li>
 * <li>{@link #WEB_LOGGER}</li>
 * <li>{@link #WEB_VIEWLOGGER}</li>
 * <li>{@link #WEB_METRIC}</li>
 * <li>{@link #WEB_INTERVAL}</li>
 * <li>{@link #WEB_SURVEYORAPI}</li>
 */
public interface WebApiScriptInterface {
  /**
   * Keys of the queryProps map passed to each script method. WebApiScriptAdapter casts each value
   * to a fixed type on read: WEB_DATASOURCE to WebApiDatasource, WEB_LOGGER to a log4j Logger,
   * WEB_VIEWLOGGER to ViewLogger, WEB_METRIC to Metric, WEB_INTERVAL to Interval and
   * WEB_SURVEYORAPI to SurveyorAPI. A value of another type fails with ClassCastException when
   * read, and a missing key reads as null. Whoever fills the map and the adapter getters must use
   * the same constants, or lookups find nothing.
   */
  public static final String WEB_DATASOURCE = "web_datasource";
  public static final String WEB_LOGGER = "web_logger";
  public static final String WEB_VIEWLOGGER = "web_viewLogger";
  public static final String WEB_METRIC = "web_metric";
  public static final String WEB_INTERVAL = "web_interval";
  public static final String WEB_SURVEYORAPI = "web_surveyorAPI";

  /**
   * Return the {@link WebApiDatasource} object associated with the Datasource 
   * script call defined by the <code>queryProps</code> Map.
   * @param queryProps the Map of query properties defined for the script
   * execution.
   * @return the associated {@link WebApiDatasource} object.
   */
  public WebApiDatasource getDatasource(Map<String,Object> queryProps);
  
  /**
   * Return the {@link Logger} object associated with the Datasource
   * script call defined by the <code>queryProps</code> Map.
   * @param queryProps the Map of query properties defined for the script
   * execution.
   * @return the associated {@link Logger} object.
   */
  public Logger getDatasourceLogger(Map<String,Object> queryProps);
  
  /**
   * Returns the {@link ViewLogger} associated with the script call.
   * @param queryProps the Map of query properties defined for the script
   * execution.
   * @return the associated {@link ViewLogger}.
   */
  public ViewLogger getViewLogger(Map<String,Object> queryProps);

  /**
   * Returns the {@link Platform} tree representing the structure of objects
   * for the passed {@link ObjectType} object.
   * @param objectType the {@link ObjectType} for which to get the {@link Platform}.
   * @param queryProps the Map of query properties defined for the script
   * execution.
   * @return the {@link Platform} tree representing the structure of the objects
   * for the passed {@link ObjectType} object.
   */
  public Platform getPlatformTree(ObjectType objectType, Map<String,Object> queryProps);


  /**
   * Returns the {@link Metric} used in the query for the current script execution.
   * @param queryProps the Map of query properties defined for the script
   * execution.
   * @return the {@link Metric} used in the query or <code>null</code> if not defined.
   */
  public Metric getQueryMetric(Map<String,Object> queryProps);

  /**
   * Returns the {@link Interval} used in the query for the current script execution.
   * @param queryProps the Map of query properties defined for the script
   * execution.
   * @return the {@link Interval} used in the query or <code>null</code> if not defined.
   */
  public Interval getQueryInterval(Map<String,Object> queryProps);

  /**
   * Returns the {@link SurveyorAPI} interface object for executing Surveyor 
   * API commands to access Surveyor data.
   * @param queryProps the Map of query properties defined for the script
   * execution.
   * @return the {@link SurveyorAPI} interface object to access Surveyor data.
   */
  public SurveyorAPI getSurveyorAPI(Map<String,Object> queryProps);
  
  /**
   * Convert milliseconds into elapsed time to format 
   * <pre>MM:SS.mmm</pre>
   * @param totalms the number of milliseconds to convert
   * @return the elapsed time in format MM:SS.mmm
   */
  @SuppressWarnings("javadoc")
  public String msToElapsedTime(long totalms);

  /**
   * Writes every queryProps entry at debug level to the datasource Logger, one line per key with
   * the value's string form. The adapter takes that Logger from WEB_LOGGER, so the map must hold
   * one.
   */
  @SuppressWarnings("javadoc")
  public void logQueryProps(Map<String,Object> queryProps);

  /**
   * Writes a single property at debug level. An absent key is printed as null rather than raising
   * an error.
   */
  @SuppressWarnings("javadoc")
  public void logQueryProp(String property, Map<String,Object> queryProps);

  /**
   * Get the TableData results from the web-based metric with the format 
   * <pre> method(URL)</pre>
   * where <code>method</code> is a Datasource method to execute to get data 
   * from a web server,  and <code>URL</code> is a String with 
   * the data URL for retrieving data from the specified server.
   * <b>NOTE:</b> <code>method</code> must take a String for the URL parameter 
   * and a Hashmap<String,Object> object for the <code>queryProps</code> parameter.
   * @throws Exception on Datasource failure.
   */
  public TableData getData(String metricUrl, HashMap<String,Object> queryProps) throws Exception;

  /** 
   * Get the response String from the URL.
   * <br>
   * @param url the URL String for retrieving the data
   * @param queryProps the run-time query properties for the script.
   * @return the response as a String.
   * @throws WebApiDatasourceException on failure.
   */
  public String getRemoteData(String url, Map<String,Object> queryProps) throws WebApiDatasourceException;
  
  /** 
   * Get the JSONObject from the URL.
   * <br>
   * @param url the URL String for retrieving the JSON object
   * @param queryProps the run-time query properties for the script.
   * @return the JSON response object.
   * @throws Exception
   */
  public JSONObject getJSONremoteObject(String url, Map<String,Object> queryProps) throws Exception;
  
  /** 
   * Get the JSONArray from the URL.
   * <br>
   * @param url the URL String for retrieving the JSON array
   * @param queryProps the run-time query properties for the script.
   * @return the JSON response array.
   * @throws Exception
   */
  public JSONArray getJSONremoteArray(String url, Map<String,Object> queryProps) throws Exception;
  
  /** 
   * Get the specified JSONArray member of the JSON object returned from the URL.
   * <br>
   * @param url the URL String for retrieving the JSON object
   * @param arrayObjectName the name of the array object to get
   * @param queryProps the run-time query properties for the script.
   * @return the JSON response array.
   * @throws Exception if the array is missing or the request fails.
   */
  public JSONArray getJSONremoteArray(String url, String arrayObjectName, Map<String,Object> queryProps) throws Exception;
  
  /** 
   * Get a connection for the passed server URL and REST method.
   * @param method the REST method to use to connect to the server.
   * @param urlString the URL of the server to connect.
   * @param properties a Properties object with optional connection parameters.
   * @param queryProps the run-time query properties for the script.
   * @return an HttpURLConnection object for the requested server and method.
   * @throws WebApiDatasourceException on failure.
   */
  public HttpURLConnection getConnection(String method, String urlString, Properties properties,
      Map<String,Object> queryProps) throws WebApiDatasourceException;
  
  /** 
   * Make a web server request and return the response string.
   * @param method the REST method for the request.
   * @param url the web server URL to connect and make the request.
   * @param properties the Properties object with optional REST connection parameters.
   * @param readInput true if response input is expected.
   * @param body the request body to send to the server.
   * @param validCode the expected status code to indicate request success.
   * @param queryProps the run-time query properties for the script.
   * @return the response string from the server for the request.
   * @throws WebApiDatasourceException on failure.
   * @see com.sl.surveyor.data.source.WebApiScriptInterface#getConnection(String,String,Properties,Map)
   */
  public String makeRequest(String method, String url, Properties properties, 
      boolean readInput, String body, int validCode, Map<String,Object> queryProps) throws WebApiDatasourceException;
  
  /** 
   * Make a web server request and return the response byte array.
   * @param method the REST method for the request.
   * @param url the web server URL to connect and make the request.
   * @param properties the Properties object with optional REST connection parameters.
   * @param readInput true if response input is expected.
   * @param body the request body to send to the server.
   * @param validCode the expected status code to indicate request success.
   * @param queryProps the run-time query properties for the script.
   * @return the response byte array from the server for the request.
   * @throws WebApiDatasourceException on failure.
   * @see com.sl.surveyor.data.source.WebApiScriptInterface#getConnection(String,String,Properties,Map)
   */
  public byte[] makeByteArrayRequest(String method, String url, Properties properties, 
      boolean readInput, String body, int validCode, Map<String,Object> queryProps) throws WebApiDatasourceException;
  
  /** 
   * Make a request to the pre-connected server and return the response string.
   * @param connection the pre-connected REST connection to the server.
   * @param method the REST method for the request.
   * @param readInput true if response input is expected.
   * @param body the request body to send to the server.
   * @param validCode the expected status code to indicate request success.
   * @param queryProps the run-time query properties for the script.
   * @return the response string from the server for the request.
   * @throws WebApiDatasourceException on failure.
   * @see com.sl.surveyor.data.source.WebApiScriptInterface#getConnection(String,String,Properties,Map)
   */
  public String makeRequest(HttpURLConnection connection, 
      String method, boolean readInput, String body, int validCode, 
      Map<String,Object> queryProps) throws WebApiDatasourceException;
  
  /** 
   * Make a request to the pre-connected server and return the response byte array.
   * @param connection the pre-connected REST connection to the server.
   * @param method the REST method for the request.
   * @param readInput true if response input is expected.
   * @param body the request body to send to the server.
   * @param validCode the expected status code to indicate request success.
   * @param queryProps the run-time query properties for the script.
   * @return the response byte array from the server for the request.
   * @throws WebApiDatasourceException on failure.
   * @see com.sl.surveyor.data.source.WebApiScriptInterface#getConnection(String,String,Properties,Map)
   */
  public byte[] makeByteArrayRequest(HttpURLConnection connection, 
      String method, boolean readInput, String body, int validCode, 
      Map<String,Object> queryProps) throws WebApiDatasourceException;
 
  /**
   * Retrieve the {@link AnObject} representing the object identified by the 
   * <code>names</code> object name parts of the particular {@link ObjectType}.
   * @param names the List of name parts for the object being retrieved.
   * @param objectType the type of the object being retrieved.
   * @param typeObjectMap the existing objects mapped by type.
   * @param queryProps the run-time query properties for the script.
   * @return the {@link AnObject} representing the passed object or null.
   */
  public AnObject getObject(List<String> names, ObjectType objectType,
      Map<String, Map<String,AnObject>> typeObjectMap, Map<String,Object> queryProps);

  /** 
   * Test the connection and get some data from the server to validate 
   * communication is operational.
   * @param urlEnd the test URL.
   * @param queryProps the script property map.
   * @throws Exception on failure.
   */
  public void testConnection(String urlEnd, Map<String,Object> queryProps) throws Exception;
  
  /** 
   * Discover and populate the datasource schemas.
   * @param filter an evaluated filter string.
   * @param getSchemaNameURL the server-relative URL for retrieving the platform schema names.
   * @param queryProps the script property map.
   * @return <code>true</code> if the discovered schemas are to be added
   * @throws Exception on failure.
   */
  public boolean discoverSchema(String filter, String getSchemaNameURL, 
      Map<String,Object> queryProps) throws Exception;

  /** 
   * Discover the interval of time during which datasource summary data 
   * has been collected. The return {@link TableData} object should contain 
   * a 1-column of type <code>Date</code> and two rows for the minimum 
   * and maximum timestamps.
   * @param getSummaryURL the server-relative URL for retrieving summary data.
   * @param queryProps the script property map.
   * @return a {@link TableData} object containing the minimum and maximum timestamps.
   * @throws Exception on failure.
   */
  public TableData discoverInterval(String getSummaryURL, 
      Map<String,Object> queryProps) throws Exception;

  /** 
   * Discover the set of summary types supported by the datasource. The return 
   * {@link TableData} object should include a 1-column of the available summary 
   * type names.
   * @param getSummaryURL the server-relative URL for retrieving summary data.
   * @param queryProps the script property map.
   * @return a {@link TableData} object containing a 1-column listing of the 
   * summary type names.
   * @throws Exception on failure.
   */
  public TableData discoverSummaryTypes(String getSummaryURL, 
      Map<String,Object> queryProps) throws Exception;
  
  /** 
   * Get the datasource properties for the datasource.
   * @param filter an evaluated filter string.
   * @param schemaName the name of the platform schema being processed.
   * @param getObjectsURL the server-relative URL for retrieving objects.
   * @param queryProps the script property map.
   * @param objectMap the object map to update 
   * @return the Map of properties with keys corresponding to the property names.
   * @throws Exception on failure.
   */
  public Map<String,Object> getDatasourceProperties(String filter, 
      String schemaName, String getObjectsURL, 
      Map<String,Object> queryProps, Map<String,Object> objectMap) throws Exception;
  
  /** 
   * Get the list of objects of the provided {@link ObjectType}.
   * @param type the {@link ObjectType} to retrieve.
   * @param parentName the name of the object that is the parent of the 
   * lower-level objects.
   * @param childrensType the type name of the child objects.
   * @param getObjectURL the server-relative URL for retrieving objects.
   * @param queryProps the script property map.
   * @param objectMap the object map to update 
   * @return the Map of AnObjects with keys corresponding to child names.
   * @throws Exception on failure.
   */
  public Map<String,AnObject> getObjectList(ObjectType type, String parentName, 
      String childrensType, String getObjectURL, Map<String,Object> queryProps, 
      Map<String,AnObject> objectMap) throws Exception;
    
  /**
   * Called to perform processing required on a datasource state change 
   * from <code>oldStatus</code> to <code>newStatus</code>.
   * @param oldStatus the datasource state before the change.
   * @param newStatus the datasource state after the change.
   * @param queryProps the script property map.
   * @throws Exception if an error occurs during the processing.
   */
  public void stateChange(Datasource.Status oldStatus, Datasource.Status newStatus, Map<String,Object> queryProps) throws Exception;
  
  /**
   * Called to perform processing required when a new datasource is created.
   * @param moduleName the module name.
   * @throws Exception if an error occurs during the processing.
   */
  public void onCreate(String moduleName) throws Exception;

  /**
   * Called to perform processing required when a datasource is removed.
   * @param moduleName the module name.
   * @throws Exception if an error occurs during the processing.
   */
  public void onRemove(String moduleName) throws Exception;
  
	/** 
	 * Determine if a new discovery of the full platform hierarchy is required
	 * when the next refresh() is executed.
	 * @param queryProps the script property map.
	 * @return true if a full refresh is required.
	 * @throws Exception on failure.
	 */
  public boolean doFullRefresh(Map<String, Object> queryProps) throws Exception;
  
  /**
   * Called to perform processing required when a datasource is deleted.
   * @throws Exception if an error occurs during the processing.
   */
  public void onDatasourceDelete(Map<String,Object> queryProps) throws Exception;

  /**
   * Called to perform processing required when Surveyor shuts down.
   * @throws Exception if an error occurs during the processing.
   */
  public void onShutdown(Map<String,Object> queryProps) throws Exception;

}
