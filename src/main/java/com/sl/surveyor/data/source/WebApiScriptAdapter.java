/*
 * Supplies default behaviour for the script hooks of a web API datasource, so a script subclass
 * only overrides what it needs. The getters read per-call context from the queryProps map under
 * the interface's key constants. Request helpers pass through to the datasource stored there, and
 * the JSON helpers fetch text through getRemoteData before parsing it. getData turns a
 * "method(url)" string into a reflective call on the runtime subclass. Discovery and lifecycle
 * hooks return neutral results: the passed map unchanged, true, false, a one-column table, or
 * nothing at all. The class has no fields, so all state arrives through queryProps.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.SurveyorAPI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Abstract base implementation of the {@link WebApiScriptInterface} that maps 
 * the getter functions from the Functions tab values to default implementations. 
 * The implementer can subclass this and override any required methods with 
 * the desired implementation.
 */
public abstract class WebApiScriptAdapter implements WebApiScriptInterface {

  @Override
  public WebApiDatasource getDatasource(Map<String, Object> queryProps){
    // A missing key yields null, and a value of another type fails here with ClassCastException;
    // the other getters below follow the same pattern.
    return (WebApiDatasource) queryProps.get(WebApiScriptInterface.WEB_DATASOURCE);
  }

  @Override
  public Logger getDatasourceLogger(Map<String, Object> queryProps){
    return (Logger) queryProps.get(WebApiScriptInterface.WEB_LOGGER);
  }

  @Override
  public ViewLogger getViewLogger(Map<String, Object> queryProps){
    return (ViewLogger) queryProps.get(WebApiScriptInterface.WEB_VIEWLOGGER);
  }

  @Override
  public Platform getPlatformTree(ObjectType objectType, Map<String, Object> queryProps) {
    WebApiDatasource datasource = (WebApiDatasource) queryProps.get(WebApiScriptInterface.WEB_DATASOURCE);
    // Reads the map directly rather than calling getDatasource, so an overridden getDatasource
    // does not affect this lookup; a null datasource fails with NullPointerException.
    return datasource.getType().getModule().getPlatformTree(objectType);
  }

  @Override
  public Metric getQueryMetric(Map<String, Object> queryProps){
    return (Metric) queryProps.get(WebApiScriptInterface.WEB_METRIC);
  }

  @Override
  public Interval getQueryInterval(Map<String, Object> queryProps){
    return (Interval) queryProps.get(WebApiScriptInterface.WEB_INTERVAL);
  }

  @Override
  public SurveyorAPI getSurveyorAPI(Map<String, Object> queryProps){
    return (SurveyorAPI) queryProps.get(WebApiScriptInterface.WEB_SURVEYORAPI);
  }


  /** 
   * {@inheritDoc}
   */
  @Override
  public String msToElapsedTime(long totalms) {
    // Example: 125678 ms gives ms 678, totalsec 125, sec 5, min 2, formatted as "02:05.678".
    // Minutes never roll into hours, so 3600000 ms gives "60:00.000".
    long ms  = totalms % 1000;
    long totalsec = totalms / 1000;
    long sec = totalsec % 60;
    long min = totalsec / 60;
    return String.format("%02d:%02d.%03d", min,sec,ms);
  }

  @Override
  public void logQueryProps(Map<String, Object> queryProps){
    // Needs a Logger under the logger key; entries are logged in the map's own iteration order.
    Logger logger = this.getDatasourceLogger(queryProps);
    logger.debug("Query Properties:");
    for (Map.Entry<String, Object> entry : queryProps.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      logger.debug( "  " + key + ": " + value );
    }
  }
  @Override
  public void logQueryProp(String property, Map<String, Object> queryProps){
    Logger logger = this.getDatasourceLogger(queryProps);
    // A key that is absent from the map is logged with the value "null".
    Object value = queryProps.get(property);
    logger.debug("Query Property: " + property + ": " + value );
  }

  @Override
  public TableData getData(String metricUrl, HashMap<String, Object> queryProps) throws Exception {
    ViewLogger vl = WebApiScriptAdapter.this.getViewLogger(queryProps);
    vl.trace("Entered getData()");

    int openIndex;
    int closeIndex;
    // Rejects input with no '(' or with '(' at index 0, input with no ')', and input whose name
    // before '(' is blank. Example: "getCsv( /api/x )" gives openIndex 6, name "getCsv" and url
    // "/api/x". Because lastIndexOf is used, inner parentheses stay in the URL.
    if ((openIndex = metricUrl.indexOf('(')) <= 0 ||
        (closeIndex = metricUrl.lastIndexOf(')')) < 0 ||
        metricUrl.substring(0, openIndex).trim().length() <= 0) {
      String msg = "Invalid metric URL format: " + metricUrl;
      vl.error(msg);
      throw new Exception(msg);
    }
    String methodName = metricUrl.substring(0, openIndex).trim();
    String url = metricUrl.substring(openIndex + 1, closeIndex).trim();
    Method method = null;
    try {
      // getMethod finds only public methods, inherited ones included, with the exact parameter
      // types String and HashMap. A script method declared with a Map parameter is therefore not
      // found, and the NoSuchMethodException is logged and rethrown.
      method = this.getClass().getMethod(methodName, String.class, HashMap.class);
    } catch (Exception e) {
      vl.error("Unable to resolve method name \"" + methodName + "\": " + e);
      throw e;
    }
    TableData table = null;
    try {
      // The cast sits inside the try, so a method that returns something other than TableData is
      // also logged and rethrown.
      table = (TableData) method.invoke(this, url, queryProps);
    } catch (Exception e) {
      Throwable t = e;
      // Unwraps the reflective wrapper so the log shows the script's own error, while the rethrown
      // exception is still the wrapper.
      if (e instanceof InvocationTargetException) {
        t = e.getCause();
      }
      vl.error("Error invoking method \"" + methodName + "\": " + t );
      throw e;
    }
    vl.trace("Exited getData()");

    return table;
  }

  @Override
  public String getRemoteData(String url, Map<String, Object> queryProps)
      throws WebApiDatasourceException {
    // The JSON helpers and testConnection all go through this method, so overriding it changes how
    // they fetch data too.
    return this.getDatasource(queryProps).getRemoteData(url);
  }

  @Override
  public JSONObject getJSONremoteObject(String url, Map<String, Object> queryProps)
      throws Exception {
    ViewLogger vl = WebApiScriptAdapter.this.getViewLogger(queryProps);
    vl.trace("Entered getJSONremoteObject()");
    JSONObject jsonResponse = null;
    try {
      String response = this.getRemoteData(url, queryProps);
      // A response that parses to a JSON array fails this cast with ClassCastException; it is
      // logged and rethrown like a parse error.
      jsonResponse = (JSONObject) new JSONParser().parse(response);
    } catch (Exception e) {
      vl.error(e.toString());
      throw e;
    }
    vl.trace("Exited getJSONremoteObject()");
    return jsonResponse;
  }

  @Override
  public JSONArray getJSONremoteArray(String url, Map<String, Object> queryProps)
      throws Exception {
    ViewLogger vl = WebApiScriptAdapter.this.getViewLogger(queryProps);
    vl.trace("Entered getJSONremoteArray()");
    JSONArray jsonResponse = null;
    try {
      String response = this.getRemoteData(url, queryProps);
      // A response that parses to a JSON object fails this cast with ClassCastException; it is
      // logged and rethrown like a parse error.
      jsonResponse = (JSONArray) new JSONParser().parse(response);
    } catch (Exception e) {
      vl.error(e.toString());
      throw e;
    }
    vl.trace("Exited getJSONremoteArray()");
    return jsonResponse;
  }

  @Override
  public JSONArray getJSONremoteArray(String url, String name, Map<String, Object> queryProps)
      throws Exception {
    ViewLogger vl = WebApiScriptAdapter.this.getViewLogger(queryProps);
    vl.trace("Entered getJSONremoteArray()");
    JSONObject jo = this.getJSONremoteObject(url, queryProps);
    // This cast is outside any try, so a member that is not an array throws ClassCastException
    // without being logged. An absent key or a JSON null takes the error path below.
    JSONArray joArray = (JSONArray) jo.get(name);
    if (null == joArray) {
      String msg = "Missing JSON \"" + name + "\" array for URL: " + url;
      vl.error(msg);
      throw new Exception(msg);
    }
    vl.trace("Exited getJSONremoteArray()");
    return joArray;
  }

  @Override
  public HttpURLConnection getConnection(
      String method, String url, Properties properties, Map<String, Object> queryProps)
      throws WebApiDatasourceException {
    // This method and the request methods that follow only forward to the datasource found in
    // queryProps.
    return this.getDatasource(queryProps).getConnection(method, url, properties);
  }

  @Override
  public String makeRequest(String method, String url, Properties properties,
      boolean readInput, String body, int validCode, Map<String, Object> queryProps)
          throws WebApiDatasourceException {
    return this.getDatasource(queryProps).makeRequest(method, url, properties,
        readInput, body, validCode);
  }

  @Override
  public byte[] makeByteArrayRequest(String method, String url, Properties properties,
      boolean readInput, String body, int validCode, Map<String, Object> queryProps)
          throws WebApiDatasourceException {
    return this.getDatasource(queryProps).makeByteArrayRequest(method, url, properties,
        readInput, body, validCode);
  }

  @Override
  public String makeRequest(HttpURLConnection connection, String method,
      boolean readInput, String body, int validCode, Map<String, Object> queryProps)
          throws WebApiDatasourceException {
    return this.getDatasource(queryProps).makeRequest(connection, method, readInput, body, validCode);
  }

  @Override
  public byte[] makeByteArrayRequest(HttpURLConnection connection, String method,
      boolean readInput, String body, int validCode, Map<String, Object> queryProps)
          throws WebApiDatasourceException {
    return this.getDatasource(queryProps).makeByteArrayRequest(connection, method, readInput, body, validCode);
  }

  @Override
  public AnObject getObject(List<String> names, ObjectType objectType,
      Map<String, Map<String,AnObject>> typeObjectMap, Map<String, Object> queryProps) {
    // Lookup and caching behaviour belong to the datasource; typeObjectMap is passed through
    // untouched.
    return this.getDatasource(queryProps).getObject(names, objectType, typeObjectMap);
  }

  @Override
  public void testConnection(String url, Map<String, Object> queryProps) throws Exception {
    Logger logger = this.getDatasourceLogger(queryProps);
    String datasourceName = this.getDatasource(queryProps).getName();

    logger.debug(datasourceName + ": testConnection(\"" + url + "\")");

    // An empty URL fails before any request is made, which makes the base behaviour require either
    // a URL or an override.
    if (url.isEmpty()) {
      throw new Exception("A non-empty connection test URL string must be provided or the " +
          "Functions tab testConnection() script method must be overridden.");
    }
    // The response is discarded; the test counts as passed when no exception is thrown.
    this.getRemoteData(url, queryProps);

    logger.debug(datasourceName + ": testConnection(\"" + url + "\")...Complete");
  }

  @Override
  public boolean discoverSchema(String querySchema, String url, Map<String, Object> queryProps)
      throws Exception {
    // Returning true means the discovered schemas are added, according to the interface contract.
    return true;
  }

  @Override
  public TableData discoverInterval(String url, Map<String, Object> queryProps) throws Exception {
    TableData table = new TableData("table");
    table.addColumn("ts", Date.class);
    // Two rows: today's midnight one year back, then today's midnight.
    Calendar date = Calendar.getInstance();
    // Reset time to midnight
    date.set(Calendar.HOUR_OF_DAY, 0);
    date.set(Calendar.MINUTE, 0);
    date.set(Calendar.SECOND, 0);
    date.set(Calendar.MILLISECOND, 0);
    // Uses the default time zone. On a leap day, subtracting a year clamps to February 28, and
    // adding it back keeps the 28th, so the second row is then a day earlier than today.
    date.add(Calendar.YEAR, -1);
    // The row must exist before setCell can address row 0; row 1 is added the same way below.
    table.addEmptyRow();
    table.setCell(0, 0, date.getTime());
    date.add(Calendar.YEAR, 1);
    table.addEmptyRow();
    table.setCell(1, 0, date.getTime());

    return table;
  }

  @Override
  public TableData discoverSummaryTypes(String url, Map<String, Object> queryProps) throws Exception {
    TableData table = new TableData("table");
    // The table has the summary column but no rows, so by default no summary types are reported.
    table.addColumn("summary", String.class);
    return table;
  }

  @Override
  public Map<String, Object> getDatasourceProperties(String queryName, String querySchema,
      String url, Map<String, Object> queryProps, Map<String, Object> discoveredObjects) throws Exception {
    // Returns the caller's map as is, adding no properties.
    return discoveredObjects;
  }

  @Override
  public Map<String, AnObject> getObjectList(ObjectType objectType, String queryName,
      String querySchema, String url, Map<String, Object> queryProps,
      Map<String, AnObject> discoveredObjects) throws Exception {
    // Returns the caller's map as is, adding no objects.
    return discoveredObjects;
  }

  /**
   * This hook and the other void lifecycle hooks below do nothing unless a subclass overrides
   * them.
   */
  @Override
  public void stateChange(Datasource.Status oldStatus, Datasource.Status newStatus,
      Map<String, Object> queryProps) throws Exception {
  }

  @Override
  public void onCreate(String moduleName) throws Exception {
  }

  @Override
  public void onRemove(String moduleName) throws Exception {
  }

  @Override
  public boolean doFullRefresh(Map<String, Object> queryProps) throws Exception {
    // Returning false means no full rediscovery of the platform hierarchy is requested on the next
    // refresh.
    return false;
  }

  @Override
  public void onDatasourceDelete(Map<String, Object> queryProps) throws Exception {
  }

  @Override
  public void onShutdown(Map<String, Object> queryProps) throws Exception {
  }

}
