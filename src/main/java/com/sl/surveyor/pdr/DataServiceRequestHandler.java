/*
 * Turns JSON request text into a JSON response for the data service. The string overload parses
 * the text, and the JSONObject overload reads the "request" method name. It then checks
 * "requestParams" against that method's allowed keys with checkParams and dispatches through one
 * if/else chain to the DataLayer, App singletons or helper delegates. Each answer carries
 * "status", and successful ones carry "result". A DataServiceException becomes its status plus
 * error_message(s); any other exception becomes INVALID_REQUEST with a stack trace. Object
 * conditions are compiled with the script engine and evaluated against bindings built from each
 * object's properties. execute-script submits a view as a batch job, waits for its result and
 * attaches the view's log messages.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.DataLayerException;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.group.Groups;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.publisher.ManageSchedulesWindow;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.JSONUtils;
import com.sl.surveyor.utils.TomcatAppLogInputStreamProvider;
import com.sl.surveyor.utils.TomcatLoggingConfigService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleScriptContext;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the core request handling logic of the data service.
 * 
 */
public class DataServiceRequestHandler {
	/**
	 * Key of the only parameter get-groups accepts; its value is a group name whose children are
	 * listed instead of all groups.
	 */
	private static final String GET_GROUPS_FROM = "from";

	private static final Logger logger = LoggerFactory.getLogger(DataServiceRequestHandler.class);

	/**
	 * The name of the element holding the request method in the JSON request.
	 */
	public static final String QUEUE_REQUEST = "request";

	/**
	 * The name of the element holding the request method in the JSON request.
	 */
	public static final String TOPIC_REQUEST = "request";

	public static final String BYTES_MESSAGE_REQUEST = "bytes-message-request";

	/**
	 * This is the name of the property element in the JSON text message
	 * request.
	 */
	public static final String REQUEST_PARAMS = "requestParams";

	/* Request methods */
	public static final String GET_OBJECT_TYPES = "get-object-types";
	/**
	 * Branches are chosen by comparing against the trimmed, lower-cased request name, so these
	 * values must stay lower case to be reachable; a request of " GET-Version " selects
	 * get-version. Later branches compare string literals equal to some of these values.
	 */
	public static final String GET_VERSION = "get-version";
	public static final String GET_OBJECTS = "get-objects";
	public static final String GET_OBJECT_PROPERTIES = "get-object-properties";
	public static final String GET_PLATFORMS = "get-platforms";
	public static final String GET_METRICS = "get-metrics";
	public static final String GET_METRIC_SUPPORT = "get-metric-support";
	public static final String GET_MODEL_INPUT = "get-model-input";
	public static final String GET_DATA = "get-data";
	public static final String GET_SUMMARY_TYPES = "get-summary-types";
	public static final String GET_WORKLOAD_SETS = "get-workload-sets";
	public static final String GET_DATA_INTERVAL = "get-data-interval";
	public static final String GET_GROUPS = "get-groups";
	public static final String EXECUTE_SCRIPT = "execute-script";
	public static final String GET_LOGS = "get-logs";
	public static final String SET_LOG_LEVEL = "set-log-level";
	public static final String GET_STATUS = "get-status";
	public static final String GET_AUTOPREDICT_POLICIES = "get-autopredict-policies";

	/* Top level JSON properties */
	public static final String STATUS = "status";
	/**
	 * Key under which each successful branch places its payload.
	 */
	public static final String RESULT = "result";

	/**
	 * Values written under STATUS; only OK marks success. A DataServiceException carries one of
	 * these in its status field, and that value is copied into the response.
	 */
	public static final String STATUS_INVALID_REQUEST = "INVALID_REQUEST";
	public static final String STATUS_OK = "OK";
	public static final String STATUS_UNKNOWN_OBJECT = "UNKNOWN_OBJECT";
	public static final String STATUS_PROCESSING_ERROR = "PROCESSING_ERROR";

	/**
	 * Response key added by get-service-status and set-service-restore, naming whether this node
	 * is the Primary or Secondary messaging node.
	 */
	public static final String SERVICE_NODE = "service-node";

	/**
	 * Source of objects, intervals, metrics, summary types, modules and data for nearly every
	 * branch.
	 */
	private DataLayer dl;

	/**
	 * Taken once from App at construction and shared by every request on this handler; used only
	 * to compile condition expressions in filterSystems.
	 */
	private ScriptEngine engine;
	/**
	 * Per object-type path, the set of property keys seen on that type's top-level objects.
	 * get-objects fills an entry the first time a condition is used for that type. Entries are
	 * never removed here, so later calls reuse the set computed from the objects as they were
	 * then.
	 */
	private Map<String, Set<String>> propKeys = new ConcurrentHashMap<String, Set<String>>();

	/**
	 * Both fields are fixed here; the handler keeps no per-request state in fields except the
	 * propKeys cache.
	 */
	public DataServiceRequestHandler(DataLayer dl) {
		this.dl = dl;
		engine = App.getGroovyEngine();
	}

	/**
	 * Handles the application specific processing of the JSON message, returns
	 * a JSON response.
	 * 
	 * @param messageText
	 *            The text of message.
	 * @return JSON response.
	 */
	public String createJSONResponse(String messageText) {
		String ret = null;

		// Start time for the debug timing line written after a successful response.
		Date start = new Date();

		JSONParser parser = new JSONParser();
		JSONObject requestJO = null;
		try {
			// The top-level JSON value is cast to an object; only a ParseException is turned into
			// an error response by this method.
			requestJO = (JSONObject) parser.parse(messageText);

			// Construct the response.
			JSONObject responseJO = createJSONResponse(requestJO);

			// The response is serialized and then passed through JSONUtils.formatJsonStr before
			// being returned.
			ret = responseJO.toJSONString();
			ret = JSONUtils.formatJsonStr(ret);

			// For execute-script the view name is appended to the timing log. For example
			// {"request":"execute-script","requestParams":{"view":"v1"}} logs "Executing request:
			// 'execute-script v1' took 42 ms"; other requests log only their name.
			JSONObject requestParamsJO = (JSONObject) requestJO.get(REQUEST_PARAMS);
			String xtra = (EXECUTE_SCRIPT.equalsIgnoreCase((String) requestJO.get(QUEUE_REQUEST)) && requestParamsJO != null)
					? " " + requestParamsJO.get("view") : "";
			logger.debug("Executing request: '" + requestJO.get(QUEUE_REQUEST) + xtra + "' took "
					+ (System.currentTimeMillis() - start.getTime()) + " ms");
		} catch (ParseException e1) {
			// Unparseable text never reaches the dispatcher, so this error response has no "host"
			// key, unlike every response built by the other overload.
			JSONObject jsonOutput = new JSONObject();
			jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
			jsonOutput.put("error_message", "Cannot parse JSON request : " + e1.toString());

			ret = jsonOutput.toJSONString();
			ret = JSONUtils.formatJsonStr(ret);
		}

		return ret;
	}

	/**
	 * Builds the response object for an already parsed request. A DataServiceException or any
	 * other Exception raised inside the dispatch is caught at the end and written into the same
	 * output object, so callers get a response rather than an exception.
	 */
	public JSONObject createJSONResponse(JSONObject requestJson) {

		JSONObject jsonOutput = new JSONObject();
		try {
			// Set before dispatch so that error responses also name the host that answered.
			jsonOutput.put("host", InetAddress.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			jsonOutput.put("host", "no host name available");
		}

		// Filled only by the generic exception handler at the end.
		String responseText = null;
		try {
			Object requestObj = requestJson.get(QUEUE_REQUEST);
			if (requestObj == null) {
				// A missing or non-string method name reaches the generic handler and is answered
				// with INVALID_REQUEST plus a stack trace.
				throw new Exception("No 'request' parameter found");
			}

			if (!(requestObj instanceof String)) {
				throw new Exception("'request' parameter must be a simple string");
			}

			String dsMethod = (String) requestObj;

			// Normalizing lets callers send any case or surrounding spaces.
			dsMethod = dsMethod.trim().toLowerCase();

			// An absent requestParams is replaced by an empty object, so branches can call get
			// without null checks and checkParams sees no keys.
			JSONObject requestParams = (JSONObject) requestJson.get(REQUEST_PARAMS);
			if (requestParams == null) {
				requestParams = new JSONObject();
			}

			// get-version takes no parameter check; its nested host name is lower-cased, unlike
			// the top-level "host".
			if (dsMethod.equals(GET_VERSION)) {
				jsonOutput.put(STATUS, STATUS_OK);
				JSONObject version = new JSONObject();
				version.put("host", InetAddress.getLocalHost().getHostName().toLowerCase());
				version.put("base_version", CurrentVersion.getId());
				version.put("build_version", CurrentVersion.getBuildNumber());

				jsonOutput.put(RESULT, version);
				return jsonOutput;

			} else if (dsMethod.equals(GET_WORKLOAD_SETS)) {

				// Both system and interval must be present, and no other key is allowed.
				checkParams(dsMethod, requestParams, Arrays.asList("system", "interval"), null);

				String system = (String) requestParams.get("system");
				Interval modelInterval = null;

				modelInterval = JSONUtils.toInterval((JSONObject) requestParams.get("interval"));

				try {
					// The system is looked up by name; any failure in lookup or discovery is
					// reported as PROCESSING_ERROR prefixed with the method name.
					AnObject object = dl.getObject(ObjectType.SYSTEM, system);
					Set<String> workloadSets = dl.discoverWorkloadSets(object, modelInterval);
					JSONArray jo = new JSONArray();
					jo.addAll(workloadSets);
					jsonOutput.put(STATUS, STATUS_OK);
					jsonOutput.put(RESULT, jo);
					return jsonOutput;
				} catch (Exception e) {
					jsonOutput.put(STATUS, STATUS_PROCESSING_ERROR);
					jsonOutput.put("error_message", dsMethod + ": " + e.getMessage());
					return jsonOutput;
				}

			} else if (dsMethod.equals(GET_DATA_INTERVAL)) {
				// The object is optional; without it the data layer's overall interval is
				// returned.
				checkParams(dsMethod, requestParams, null, Arrays.asList("object"));

				AnObject object = null;
				if (requestParams != null && !requestParams.isEmpty()) {
					try {
						// Both a conversion failure and an unknown object end here; the
						// UNKNOWN_OBJECT exception thrown inside is caught by the catch below and
						// rethrown as INVALID_REQUEST carrying the same message.
						object = JSONUtils.toAnObject(requestParams.get("object"), dl);
						if (object instanceof Unavailable) {
							throw new DataServiceException(STATUS_UNKNOWN_OBJECT,
									"The " + object.getType().getName() + " '" + object.getName() + "' is unknown");
						}
					} catch (Exception ee) {
						throw new DataServiceException(STATUS_INVALID_REQUEST, ee.getMessage());
					}
				}

				try {
					Interval dataInterval = null;
					if (object == null) {
						dataInterval = dl.getInterval();
					} else {
						dataInterval = dl.getInterval(object);
					}

					// When no interval is known, a zero-length interval at the current time is
					// returned, so RESULT is always an interval object.
					if (dataInterval == null) {
						dataInterval = new Interval(new Date(), new Date());
					}
					JSONObject jo = JSONUtils.createJsonFor(dataInterval);
					jsonOutput.put(STATUS, STATUS_OK);
					jsonOutput.put(RESULT, jo);
					return jsonOutput;
				} catch (Exception e) {
					jsonOutput.put(STATUS, STATUS_PROCESSING_ERROR);
					jsonOutput.put("error_message", dsMethod + ": " + e.getMessage());
					return jsonOutput;
				}

			} else if (dsMethod.equals(GET_MODEL_INPUT)) {

				// system and interval are required; summaryType and workloadSet are optional.
				checkParams(dsMethod, requestParams, Arrays.asList("system", "interval"),
						Arrays.asList("summaryType", "workloadSet"));

				String system = (String) requestParams.get("system");
				Interval modelInterval = JSONUtils.toInterval(requestParams.get("interval"));
				String summaryType = null;
				String workloadSet = null;

				if (requestParams.get("summaryType") != null) {
					summaryType = (String) requestParams.get("summaryType");
				}

				if (requestParams.get("workloadSet") != null) {
					workloadSet = (String) requestParams.get("workloadSet");
				} else {
					// A missing workload set is passed to the data layer as the "<NONE>" marker,
					// while a missing summaryType stays null.
					workloadSet = "<NONE>";
				}

				try {
					// The data layer returns model input as JSON text; it is parsed again so
					// RESULT holds a nested object, not a string.
					String modelOut = dl.getModelInput(system, modelInterval, summaryType, workloadSet);

					jsonOutput.put(STATUS, STATUS_OK);
					jsonOutput.put(RESULT, (JSONObject) new JSONParser().parse(modelOut));
					return jsonOutput;
				} catch (DataLayerException e) {
					logger.debug(e.getMessage());
					jsonOutput.put(STATUS, STATUS_PROCESSING_ERROR);
					jsonOutput.put("error_message", dsMethod + ": " + e.getMessage());
					if (e.getMessages() != null) {
						jsonOutput.put("error_messages", e.getMessages());
					}
					if (e.getStackTraceJ() != null) {
						jsonOutput.put("stack_trace", e.getStackTraceJ());
					}

					return jsonOutput;
				} catch (Exception e) {
					logger.debug("", e);
					StringWriter sw = new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					String exceptionAsString = sw.toString();
					logger.error(exceptionAsString);
					jsonOutput.put(STATUS, STATUS_PROCESSING_ERROR);
					jsonOutput.put("error_message", dsMethod + ": " + e.getMessage());
					jsonOutput.put("stack_trace", exceptionAsString);
					return jsonOutput;
				}

			} else if (dsMethod.equals(GET_SUMMARY_TYPES)) {
				// The module is optional; without it summary types of every module are returned.
				checkParams(dsMethod, requestParams, null, Arrays.asList("module"));

				String module = null;
				if (requestParams != null && !requestParams.isEmpty()) {
					if (requestParams.get("module") != null) {
						module = (String) requestParams.get("module");
					}
				}
				JSONObject summTypes = new JSONObject();
				// An unknown module makes buildSummaryTypes throw a DataServiceException, which
				// the outer handler turns into an UNKNOWN_OBJECT response.
				summTypes = buildSummaryTypes(module);
				jsonOutput.put(STATUS, STATUS_OK);
				jsonOutput.put(RESULT, summTypes);
				return jsonOutput;

			} else if (dsMethod.equals(GET_OBJECTS)) {
				// Both parameters are optional: type narrows the listing to one top-level type,
				// and condition filters objects through the script engine.
				checkParams(dsMethod, requestParams, null, Arrays.asList("type", "condition"));

				String condition = null;
				String type = null;
				if (requestParams != null && !requestParams.isEmpty()) {

					if (requestParams.get("type") != null) {
						type = (String) requestParams.get("type");
					}

					if (requestParams.get("condition") != null) {
						condition = (String) requestParams.get("condition");
					}
				}

				List<ObjectType> allObjectTypes = new ArrayList<ObjectType>();

				if (type != null) {
					// The type is resolved by path and must exist and be top-level; otherwise the
					// request is rejected before any listing.
					ObjectType ot = dl.getObjectTypes().getByPath(type.trim());
					if (ot == null) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message",
								dsMethod + ": parameter 'type' with value '" + type + "' cannot be found.");
						return jsonOutput;
					}

					if (!ot.isTopLevel()) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message",
								dsMethod + ": parameter 'type' with value '" + type + "'not top-level type. ");
						return jsonOutput;
					}

					allObjectTypes.add(ot);

				} else {
					// Without a type, every type yielded by iterating the root type is listed; no
					// top-level check is made on this path.
					for (ObjectType ot : dl.getObjectTypes()) {
						allObjectTypes.add(ot);
					}
				}
				
				// Insertion order follows the type order above. Keys are type names here, whereas
				// get-object-properties and get-platforms key by path.
				Map<String,Object> objects = new LinkedHashMap<>();
				
				for (ObjectType ot : allObjectTypes) {
					JSONArray objectList = new JSONArray();
					// Without a condition, all names of the type are listed. With one, only
					// included top-level objects for which the condition evaluates to true are
					// listed.
					if (condition == null) {
						for (String s : dl.getAllNames(ot)) {
							objectList.add(s);
						}
					} else {
						Collection<AnObject> typeObjs = dl.getTopLevelObjects(ot);
						// The key set is computed once per type path and reused on later calls, so
						// every object gets a binding for each known key.
						if (!propKeys.containsKey(ot.getPath())) {
							propKeys.put(ot.getPath(), DataUtils.getPropKeys(typeObjs));
						}
						Set<String> keys = propKeys.get(ot.getPath());

						Collection<AnObject> objs = DataUtils.getIncludedObjects(typeObjs);
						objs = filterSystems(objs, condition, keys, null, engine);

						for (AnObject o : objs) {
							objectList.add(o.getName());
						}
					}
					// Names are sorted alphabetically within each type's list.
					Collections.sort(objectList);
					objects.put(ot.getName(), objectList);
				}

				jsonOutput.put(STATUS, STATUS_OK);
				jsonOutput.put(RESULT, objects);
				return jsonOutput;

			} else if (dsMethod.equals(GET_OBJECT_PROPERTIES)) {
				// type, condition and returnProps are optional; returnProps is read only when a
				// type is given.
				checkParams(dsMethod, requestParams, null, Arrays.asList("type", "condition", "returnProps"));
				String condition = null;
				String type = null;
				JSONArray resultProps = null;
				Collection<ObjectType> objectTypes = new HashSet<ObjectType>();

				if (requestParams != null && !requestParams.isEmpty()) {
					if (requestParams.get("type") != null) {
						type = (String) requestParams.get("type");
					}

					if (requestParams.get("condition") != null) {
						condition = (String) requestParams.get("condition");
					}
				}

				// Without a type, the root's direct children are used and every column of the
				// properties table is returned.
				if (type == null) {
					objectTypes.addAll(dl.getObjectTypes().getChildren());
				} else {
					ObjectType ot = dl.getObjectTypes().getByPath(type.trim());
					if (ot == null) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message", dsMethod + ": parameter 'type' does not exist: " + type);
						return jsonOutput;
					}
					objectTypes = new HashSet<ObjectType>();
					objectTypes.add(ot);
					resultProps = (JSONArray) requestParams.get("returnProps");
				}

				jsonOutput.put(RESULT, new JSONObject());
				for (ObjectType ot : objectTypes) {
					Collection<AnObject> objs = new ArrayList<AnObject>();
					// A single non-top-level type aborts the whole request, discarding any tables
					// already added to RESULT.
					if (!ot.isTopLevel()) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message",
								dsMethod + ": parameter 'type' with value '" + type + "'not top-level type. ");
						return jsonOutput;
					}
					Collection<AnObject> typeObjs = dl.getTopLevelObjects(ot);
					objs = DataUtils.getIncludedObjects(typeObjs);

					if (condition != null) {
						// Unlike get-objects, keys are recomputed on each call from the included
						// objects and not cached.
						Set<String> propKeys = DataUtils.getPropKeys(objs);
						objs = filterSystems(objs, condition, propKeys, null, engine);
					}
					// A TreeSet orders the objects by their natural ordering, so table rows come
					// out sorted.
					objs = new TreeSet<AnObject>(objs);

					TableData ret = DataUtils.createPropertiesTable(objs);

					if (resultProps != null) {
						// "name" is always kept as the first entry; requested names are
						// lower-cased so matching against column names ignores case.
						List<String> colNamesToReturn = new ArrayList<String>();
						colNamesToReturn.add("name");

						for (Object rp : resultProps) {
							colNamesToReturn.add(((String) rp).toLowerCase());
						}

						// Find all the columns that were not specified, and
						// drop them
						for (String propName : ret.getColumnNames()) {
							// Each column whose lower-cased name is not in the list is dropped.
							// For example, with returnProps ["OS","cpus"] and columns name, os,
							// memory, cpus, only memory is removed.
							if (!colNamesToReturn.contains(propName.toLowerCase())) {
								ret.removeColumn(propName);
							}
						}

						// Keep only the requested columns that exist
						List<String> colsToReturn = new ArrayList<String>(colNamesToReturn);
						// Requested names for which getColumnNum returns -1 are dropped, so the
						// reordering below only moves columns that exist.
						for (Iterator<String> it = colsToReturn.iterator(); it.hasNext();) {
							if (ret.getColumnNum(it.next()) == -1) {
								it.remove();
							}
						}

						// Reorder the columns as specified
						for (int i = 1; i < colsToReturn.size(); i++) {
							int from = ret.getColumnNum(colsToReturn.get(i));
							ret.moveColumn(from, i);
						}
					}

					((JSONObject) jsonOutput.get(RESULT)).put(ot.getPath(), JSONUtils.createJsonFor(ret));
				}

				jsonOutput.put(STATUS, STATUS_OK);
				return jsonOutput;

			} else if (dsMethod.equals(GET_PLATFORMS)) {
				// Returns, per top-level type path, a map from module name to that module's
				// platform tree for the type.
				checkParams(dsMethod, requestParams, null, Arrays.asList("type"));

				String type = null;
				Collection<ObjectType> objectTypes = new HashSet<ObjectType>();

				if ((requestParams != null && !requestParams.isEmpty()) && requestParams.get("type") != null) {
					type = (String) requestParams.get("type");
				}

				if (type == null) {
					objectTypes.addAll(dl.getObjectTypes().getChildren());
				} else {
					ObjectType ot = dl.getObjectTypes().getByPath(type.trim());
					if (ot == null) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message", dsMethod + ": parameter 'type' does not exist: " + type);
						return jsonOutput;
					}
					objectTypes = new HashSet<ObjectType>();
					objectTypes.add(ot);
				}

				// RESULT is created before the loop so each type's map can be added to it in
				// place.
				jsonOutput.put(RESULT, new JSONObject());
				for (ObjectType ot : objectTypes) {
					if (!ot.isTopLevel()) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message",
								dsMethod + ": parameter 'type' with value '" + type + "'not top-level type. ");
						return jsonOutput;
					}

					JSONObject platforms = new JSONObject();

					// Modules that do not contain the type are left out, so a type no module
					// contains maps to an empty object.
					for (Module m : dl.getModules().values()) {
						if (!m.containsType(ot)) {
							continue;
						}

						platforms.put(m.getName(), JSONUtils.createJsonFor(m.getPlatformTree(ot)));
					}

					((JSONObject) jsonOutput.get(RESULT)).put(ot.getPath(), platforms);
				}

				jsonOutput.put(STATUS, STATUS_OK);

				return jsonOutput;

			} else if (dsMethod.equals(GET_OBJECT_TYPES)) {

				// No parameters are accepted; the whole type tree from the root is serialized.
				checkParams(dsMethod, requestParams, null, null);

				ObjectType ot = dl.getObjectTypes();
				jsonOutput.put(RESULT, JSONUtils.createJsonFor(ot));
				jsonOutput.put(STATUS, STATUS_OK);
				return jsonOutput;

			} else if (dsMethod.equals(GET_METRIC_SUPPORT)) {

				// Types for which the data layer reports no metric support (null) are left out of
				// RESULT.
				checkParams(dsMethod, requestParams, null, null);

				JSONObject res = new JSONObject();
				jsonOutput.put(RESULT, res);

				for (ObjectType ot : dl.getObjectTypes()) {
					Map<String, Set<AnObject>> ms = dl.getMetricSupport(ot);
					if (ms != null) {
						res.put(ot.getPath(), JSONUtils.createJsonFor(ms));
					}
				}

				jsonOutput.put(STATUS, STATUS_OK);

				return jsonOutput;

			} else if (dsMethod.equals(GET_METRICS)) {

				// type, metric and recurse are optional. metric is read only with a type, recurse
				// only with a metric, and recurse defaults to true.
				checkParams(dsMethod, requestParams, null, Arrays.asList("type", "metric", "recurse"));
				Collection<ObjectType> objectTypes = new HashSet<ObjectType>();
				ObjectType ot = null;
				Metric metric = null;
				boolean recurse = true;

				// A type that is not a JSON string is ignored, so the request then covers all
				// types.
				if ((requestParams != null && !requestParams.isEmpty()) && requestParams.get("type") instanceof String) {
					String type = (String) requestParams.get("type");

					ot = dl.getObjectTypes().getByPath(type.trim());

					if (ot == null) {
						jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
						jsonOutput.put("error_message", dsMethod + ": parameter 'type' does not exist: " + type);
						return jsonOutput;
					}

					Object metricJSON = requestParams.get("metric");
					if (metricJSON != null) {
						// The metric is resolved relative to the type's path; an unresolvable one
						// rejects the request.
						metric = JSONUtils.toMetric(metricJSON, ot.getPath(), dl);

						if (metric == null) {
							throw new DataServiceException(STATUS_INVALID_REQUEST,
									"The metric '" + metricJSON + "' could not be found");
						}

						if (requestParams.get("recurse") instanceof Boolean) {
							recurse = (Boolean) requestParams.get("recurse");
						}
					}
				}

				if (ot == null) {
					// Without a type, every node of the type tree is visited; the root node is
					// skipped below.
					objectTypes.addAll(dl.getObjectTypes().getAllNodes());
				} else {
					objectTypes = new HashSet<ObjectType>();
					objectTypes.add(ot);
				}

				jsonOutput.put(RESULT, new JSONObject());
				for (ObjectType ot2 : objectTypes) { // by default gives the
														// metrics for entire
														// node tree metrics
														// support
					if (ot2.isRoot()) {
						continue;
					}

					// A requested metric is used for its single type; otherwise each type's own
					// metrics are used, and types with none are left out.
					Metric m = metric;
					if (m == null) {
						m = dl.getMetrics(ot2);
					}

					if (m == null)
						continue;
					((JSONObject) jsonOutput.get(RESULT)).put(ot2.getPath(), JSONUtils.createJsonFor(m, recurse));
				}

				jsonOutput.put(STATUS, STATUS_OK);

				return jsonOutput;

			} else if (dsMethod.equals(GET_DATA)) {

				// object, interval and metric are required. requestProps, module and summaryType
				// are accepted, but only summaryType is read below.
				checkParams(dsMethod, requestParams, Arrays.asList("object", "interval", "metric"),
						Arrays.asList("requestProps", "module", "summaryType"));

				// Problems are collected instead of thrown one by one, so a single response can
				// report a bad object, interval and metric together.
				Data data = null;
				List<String> errorMessages = new ArrayList<>();

				try {
					AnObject obj = JSONUtils.toAnObject(requestParams.get("object"), dl);

					// An unknown object is recorded, but processing goes on so the interval and
					// metric are still checked.
					if (obj instanceof Unavailable) {
						if (requestParams.get("object") instanceof JSONObject) {
							JSONObject objJson = (JSONObject) requestParams.get("object");
							errorMessages.add(getFormattedMessage("get_data.unknown.object", objJson.toJSONString()));
						} else {
							errorMessages.add(getFormattedMessage("get_data.unknown.object", obj.getName()));
						}
					}

					Interval ivl = null;

					try {
						// An interval parse failure is recorded and logged, and ivl stays null.
						ivl = JSONUtils.toInterval(requestParams.get("interval"));
					} catch (Exception e) {
						String message = getFormattedMessage("get_data.interval.invalid", e.getMessage());
						errorMessages.add(message);
						logger.error(message, e);
					}

					Metric metric = null;
					try {
						// The metric is resolved against the object's type path, so the same
						// metric name can resolve differently for different object types.
						metric = JSONUtils.toMetric(requestParams.get("metric"), obj.getType().getPath(), dl);
						if (metric == null) {
							errorMessages.add(getFormattedMessage("get_data.metric.not.exist", requestParams.get("metric")));
						}
					} catch (Exception e) {
						String message = getFormattedMessage("get_data.metric.invalid", e.getMessage());
						errorMessages.add(message);
						logger.error(message, e);
					}

					Map<String, Object> props = new HashMap<>();
					// Only summaryType is forwarded to the data layer, under the "summary"
					// property.
					if (requestParams.get("summaryType") != null) {
						String summaryType = (String) requestParams.get("summaryType");
						if (summaryType == null) {
						} else {
							props.put("summary", summaryType);
						}
					}

					// Data is fetched only when every parameter was valid.
					if (errorMessages.isEmpty()) {
						data = dl.getData(obj, ivl, metric, props);
					}

				} catch (Exception e) {
					String message = getFormattedMessage("get_data.error", requestParams.get("object"),
							requestParams.get("interval"), requestParams.get("metric"));
					errorMessages.add(message);
					logger.error(message, e);
				}

				if (errorMessages.isEmpty()) {
					jsonOutput.put(RESULT, JSONUtils.createJsonFor(data));
					jsonOutput.put(STATUS, STATUS_OK);
					return jsonOutput;
				} else {
					// The collected messages travel in the exception; the outer handler returns
					// them under error_messages after this general message.
					DataServiceException dse = new DataServiceException(STATUS_INVALID_REQUEST,
							"There were one or more parameter validation errors.");
					dse.messages = errorMessages;
					throw dse;
				}

			} else if (dsMethod.equals(GET_GROUPS)) {
				// Only "from" is accepted; without parameters every group under the root group is
				// listed.
				checkParams(dsMethod, requestParams, null, Arrays.asList(GET_GROUPS_FROM));

				Groups groups = App.getGroups();

				Collection<AnObject> systems = groups.getRootGroup().getDescendants(ObjectType.GROUP, false, false);

				Collection<AnObject> targetGroup = null;

				if (requestParams != null && !requestParams.isEmpty()) {
					// The name is compared case-insensitively; the first matching group's children
					// become the listing, and no match gives UNKNOWN_OBJECT.
					String from = (String) requestParams.get(GET_GROUPS_FROM);

					if (from != null) {
						for (AnObject obj : systems) {
							if (obj.getName().equalsIgnoreCase(from)) {
								targetGroup = obj.getChildren();
								break;
							}
						}
						if (targetGroup == null) {
							throw new DataServiceException(STATUS_UNKNOWN_OBJECT, "Unknown group: '" + from + "'");
						}
					}
				} else {
					targetGroup = systems;
				}

				JSONArray jo = new JSONArray();
				// Each AnGroup becomes {name, id, contents}; entries that are not AnGroup
				// instances are skipped.
				buildGroupJson(jo, targetGroup);

				jsonOutput.put(RESULT, jo);
				jsonOutput.put(STATUS, STATUS_OK);
				return jsonOutput;

			} else if (dsMethod.equals(EXECUTE_SCRIPT)) {
				// All parameters are optional. "functions" runs an ad hoc function expression;
				// otherwise category and view name a stored view.
				checkParams(dsMethod, requestParams, null,
						Arrays.asList("functions", "category", "view", "inputs", "logging", "run-not-before"));

				// A fresh ViewLogger is registered for this request; its messages are drained into
				// the response in the finally block below.
				ViewLogger vl = new ViewLogger();
				ViewLogger.set(vl);

				// "logging" may be one string or an array of strings; non-string entries are
				// ignored.
				Set<String> loggingLevels = new HashSet<String>();
				Object loggingObj = requestParams.get("logging");
				if (loggingObj instanceof String) {
					loggingLevels.add((String) loggingObj);
				} else if (loggingObj instanceof JSONArray) {
					for (Object o : (JSONArray) loggingObj) {
						if (o instanceof String) {
							loggingLevels.add((String) o);
						}
					}
				}

				if (loggingLevels.contains("debug")) {
					vl.setDebugEnabled(true);
				}

				// Error logging is enabled whatever levels were asked for.
				vl.setErrorEnabled(true);

				if (loggingLevels.contains("data")) {
					vl.setDataEnabled(true);
				}

				if (loggingLevels.contains("timing")) {
					vl.setTimingEnabled(true);
				}

				if (loggingLevels.contains("trace")) {
					vl.setTraceEnabled(true);
				}

				if (loggingLevels.contains("function")) {
					vl.setFunctionEnabled(true);
				}

				if (loggingLevels.contains("sql")) {
					vl.setSqlEnabled(true);
				}

				Function f = null;
				String catName = "no-category";
				String viewName = "no-view";
				ViewInfo vi = null;
				Map<String, Object> inputContext = new HashMap<>();

				// In function mode the expression becomes the only input of an unnamed ViewInfo,
				// input validation is skipped, and the context keeps the "no-category"/"no-view"
				// defaults.
				if (requestParams.containsKey("functions")) {
					String functionExpression = (String) requestParams.get("functions");
					f = FunctionUtils.getOuterFunction(functionExpression);
					vi = new ViewInfo(viewName);
					vi.getInputs().add(f);
				} else {
					catName = (String) requestParams.get("category");
					viewName = (String) requestParams.get("view");

					// The view must exist, and it is loaded before its first input is read.
					vi = App.getViews().getView(catName, viewName);
					if (vi == null) {
						throw new DataServiceException(STATUS_UNKNOWN_OBJECT, "No such view: " + catName + "/" + viewName);
					}
					App.getViews().loadView(vi, false);

					// Only the first input of the view is run; others are logged and ignored.
					f = vi.getInputs().get(0);
					if (vi.getInputs().size() > 1) {
						logger.info(
								"execute-script : The View " + vi.getName() + " contains more than one input.  Only the first input will be considered.");
					}
					Map<String, Object> params = new HashMap<String, Object>();
					Map<String, String> requiredProps = vi.getRequiredProperties();

					// The request's "inputs" object is used directly as params, so the validation
					// below changes it in place.
					if (requestParams.containsKey("inputs")) {
						JSONObject inputsObj = (JSONObject) requestParams.get("inputs");
						params = (Map<String, Object>) inputsObj;
					}

					// getInputValidaStatus strips helper keys and adds summary-type before
					// checking required keys. An error status rejects the request listing the
					// required keys; a warning is only written to the view log.
					ManageSchedulesWindow.ValidInputStatus validateStatus = getInputValidaStatus(params, requiredProps);

					String msg = "";
					if (validateStatus == ManageSchedulesWindow.ValidInputStatus.error) {
						msg = "Invalid inputs. The required inputs are " + requiredProps.keySet();
					} else if (validateStatus == ManageSchedulesWindow.ValidInputStatus.warning) {
						vl.error("WARN: Too many inputs defined. The required inputs are " + requiredProps.keySet());
					}
					if (!msg.isEmpty()) {
						throw new DataServiceException(STATUS_INVALID_REQUEST, msg);
					}

					// Raw inputs are turned into evaluation values according to the view's
					// required properties.
					if (params.isEmpty() == false) {
						inputContext = ServletUtils.buildEvalContext(vi.getRequiredProperties(), params);
					}
				}

				// The batch job context always holds the fixed user "data_service" and the view
				// and category names, plus each evaluated input.
				Map<String, Object> context = new HashMap<String, Object>();
				context.put("user", "data_service");
				context.put("view", viewName);
				context.put("category", catName);

				// An input whose evaluated value is null rejects the request, quoting the raw
				// value from "inputs".
				for (String input : inputContext.keySet()) {
					if (inputContext.get(input) != null) {
						context.put(input, inputContext.get(input));
					} else {
						throw new DataServiceException("UNKNOWN_OBJECT",
								"The input '" + input + ":" + ((JSONObject) requestParams.get("inputs")).get(input) + "' is not valid.");
					}
				}

				Data result = null;

				// a job dispatched with a delay (DASUtils.dispatchJob) runs no earlier than its run-not-before (epoch ms)
				Object runNotBefore = requestParams.get("run-not-before");
				// Only a numeric value later than now causes a wait. For example, with now at 1000
				// and run-not-before at 4000, the thread sleeps 3000 ms; past or non-numeric
				// values run at once. An interrupted sleep reaches the generic handler.
				if (runNotBefore instanceof Number && ((Number) runNotBefore).longValue() > System.currentTimeMillis()) {
					Thread.sleep(((Number) runNotBefore).longValue() - System.currentTimeMillis());
				}
				// The view is submitted as a batch job under the "data_service" user with this
				// request's logger; getResults below waits for it.
				ViewExecution viewExec = App.getViewExecutionManager().submitBatchJob(vi, context, "data_service", vl);

				try {
					// a view whose output is html (e.g. das-store-data's report) answers with that html
					Html html = viewExec.getResults();
					result = html.getData() != null ? html.getData() : html;
				} catch (InterruptedException e) {
					String msg = "Request: " + vi.getName() + " cancelled.";
					logger.info(msg);
					throw new DataServiceException(STATUS_PROCESSING_ERROR, msg);
				} catch (CancellationException e) {
					String msg = "View cancelled";
					logger.info(msg);
					throw new DataServiceException(STATUS_PROCESSING_ERROR, msg);
				} catch (ExecutionException e) {
					String msg = "Error during view execution: " + e.getMessage();
					logger.info(msg);
					throw new DataServiceException(STATUS_PROCESSING_ERROR, msg);
				} finally {
					// Drained even when the view fails. Because the exceptions above are answered
					// using this same output object, error responses also carry "logs", grouped by
					// message type name.
					List<EventMessage> messages = vl.pollAll();
					if (messages.size() > 0) {
						jsonOutput.put("logs", new JSONObject());
						JSONObject logs = (JSONObject) jsonOutput.get("logs");

						for (EventMessage em : messages) {
							JSONArray typeArray = (JSONArray) logs.get(em.getType().toString());
							if (typeArray == null) {
								typeArray = new JSONArray();
								logs.put(em.getType().toString(), typeArray);
							}
							typeArray.add(em.getMessage());
						}
					}
				}

				// RESULT is either the Html's data or, when it has none, the Html itself.
				jsonOutput.put(RESULT, JSONUtils.createJsonFor(result));
				jsonOutput.put(STATUS, STATUS_OK);
				return jsonOutput;

			} else if ("get-logs".equals(dsMethod)) {
				// Only numLines is accepted; it is passed unparsed, and the delegate validates it
				// and reports problems as error messages.
				checkParams(dsMethod, requestParams, null, Collections.singletonList("numLines"));

				Object numLinesArgument = requestParams.get("numLines");
				logger.info("{} : numLines = {}'", GET_LOGS, numLinesArgument);

				// The delegate reads the application log through the given stream provider; any
				// error messages it reports turn the response into INVALID_REQUEST.
				GetLogsDelegate getLogsDelegate = new GetLogsDelegate(new TomcatAppLogInputStreamProvider());
				String logFile = getLogsDelegate.getApplicationLog(numLinesArgument);
				List<String> errorMessages = getLogsDelegate.getErrorMessages();

				if (errorMessages.isEmpty()) {
					jsonOutput.put(RESULT, logFile);
					jsonOutput.put(STATUS, STATUS_OK);
				} else {
					DataServiceException dse = new DataServiceException(STATUS_INVALID_REQUEST,
							"There were one or more parameter validation errors.");
					dse.messages = errorMessages;
					throw dse;
				}
				return jsonOutput;

			} else if ("set-log-level".equals(dsMethod)) {
				// level is required; package and timeoutSecs are optional, and all three are
				// passed raw to the delegate for validation.
				checkParams(dsMethod, requestParams, Collections.singletonList("level"),
						Arrays.asList("timeoutSecs", "package")
						);
				String logLevelArgument = (String) requestParams.get("level");
				String packageArgument = (String) requestParams.get("package");
				Object timeoutSecsArgument = requestParams.get("timeoutSecs");
				logger.info("{} : level = '{}', package = '{}', timeoutSecs = '{}'", SET_LOG_LEVEL, logLevelArgument, packageArgument, timeoutSecsArgument);

				SetLogLevelDelegate setLogLevelMessage = new SetLogLevelDelegate(new TomcatLoggingConfigService());
				String responseMessage = setLogLevelMessage.getResponse(logLevelArgument, packageArgument, timeoutSecsArgument);
				List<String> errorMessages = setLogLevelMessage.getErrorMessages();
				
				if (errorMessages.isEmpty()) {
					jsonOutput.put(RESULT, responseMessage);
					jsonOutput.put(STATUS, STATUS_OK);
				} else {
					DataServiceException dse = new DataServiceException(STATUS_INVALID_REQUEST,
							"One or more parameter validation errors.");
					dse.messages = errorMessages;
					throw dse;
				}
				return jsonOutput;
			} else if ("get-status".equals(dsMethod)) {
				// No parameters are accepted; the delegate builds the status object and reports
				// any errors.
				checkParams(dsMethod, requestParams, null, null);

				GetStatusDelegate getStatusDelegate = new GetStatusDelegate(new AppProxyImpl());
				JSONObject status = getStatusDelegate.getResponse();
				List<String> errorMessages = getStatusDelegate.getErrorMessages();
				

				if (errorMessages.isEmpty()) {
					jsonOutput.put(RESULT, status);
					jsonOutput.put(STATUS, STATUS_OK);
				} else {
					DataServiceException dse = new DataServiceException(STATUS_INVALID_REQUEST,
							"One or more parameter validation errors.");
					dse.messages = errorMessages;
					throw dse;
				}
				return jsonOutput;
			} else if ("get-autopredict-policies".equals(dsMethod)) {
				// persona is optional and names the template file <persona>.AP.policy read by
				// loadAPTemplates.
				checkParams(dsMethod, requestParams, null, Collections.singletonList("persona"));
				String persona = (String) requestParams.get("persona");
				JSONObject policies = loadAPTemplates(persona);
				jsonOutput.put(RESULT, policies);
				jsonOutput.put(STATUS, STATUS_OK);
				return jsonOutput;
			} else if ("get-service-status".equals(dsMethod)) {
				// This branch and the next two run no parameter check. Only a primary node adds
				// the service status table; a secondary answers with its node marker alone.
				if (!App.getConfig().isMessagingSecondary()) {
					jsonOutput.put(SERVICE_NODE, ServiceHandlerNode.Node.Primary.name());
					TableData table = ServiceHandler.getStatusTable();
					jsonOutput.put(RESULT, JSONUtils.createJsonFor(table));
				} else {
					jsonOutput.put(SERVICE_NODE, ServiceHandlerNode.Node.Secondary.name());
				}
				jsonOutput.put(STATUS, STATUS_OK);
				return jsonOutput;
			} else if ("get-service-clients".equals(dsMethod)) {
				// Returns the data service's table of client names.
				TableData table = App.getDataService().getClientNamesTable();
				jsonOutput.put(RESULT, JSONUtils.createJsonFor(table));
				jsonOutput.put(STATUS, STATUS_OK);
				return jsonOutput;
			} else if ("set-service-restore".equals(dsMethod)) {
				// On a primary node, all service packages are sent first and then the manual sync
				// timer is started; a secondary only reports its role.
				if (!App.getConfig().isMessagingSecondary()) {
					jsonOutput.put(SERVICE_NODE, ServiceHandlerNode.Node.Primary.name());
					ServiceHandler.sendAllServicePackages();
					ServiceHandler.startManualSyncTimer();
				} else {
					jsonOutput.put(SERVICE_NODE, ServiceHandlerNode.Node.Secondary.name());
				}
				jsonOutput.put(STATUS, STATUS_OK);
				return jsonOutput;
			} else {
				// Any name not matched above is rejected, quoting the normalized name.
				throw new DataServiceException(STATUS_INVALID_REQUEST, "Unknown request: '" + dsMethod + "'");
			}

		} catch (DataServiceException dse) {
			// The exception's status becomes the response status. With collected messages,
			// error_messages holds the general error first and then each message; otherwise the
			// error alone goes under error_message.
			jsonOutput.put(STATUS, dse.status);
			logger.warn(dse.getMessage());
			if (dse.messages != null && !dse.messages.isEmpty()) {
				JSONArray jsArray = new JSONArray();
				jsArray.add(dse.error);
				for (String s : dse.messages) {
					jsArray.add(s);
				}
				jsonOutput.put("error_messages", jsArray);
			} else {
				jsonOutput.put("error_message", dse.error);
			}
			return jsonOutput;
		} catch (Exception e) {
			// Any other failure is answered as INVALID_REQUEST, with "ERROR: " plus the message, a
			// newline and the full stack trace in error_message.
			logger.error("Error processing request: " + requestJson + " : " + e.getMessage());
			logger.debug("Error processing request", e);
			responseText = "ERROR: " + e.getMessage();
			jsonOutput.put(STATUS, STATUS_INVALID_REQUEST);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			jsonOutput.put("error_message", responseText + "\n" + sw);
			return jsonOutput;
		}
	}

	/**
	 * Adds one {name, id, contents} object per AnGroup in targetGroup to jo. contents maps each
	 * type name to the names of the group's MIXED descendants of that type.
	 */
	private void buildGroupJson(JSONArray jo, Collection<AnObject> targetGroup) {

		for (AnObject obj : targetGroup) {
			if (!(obj instanceof AnGroup)) {
				continue;
			}

			JSONObject props = new JSONObject();
			AnGroup group = (AnGroup) obj;
			props.put("name", obj.getName());
			props.put("id", group.getId());

			JSONObject contents = new JSONObject();
			props.put("contents", contents);

			JSONArray ja = new JSONArray();

			// Each descendant's name is appended under its type's name, and the array for a type
			// is created on first use.
			Set<AnObject> objectsInGroup = (Set<AnObject>) group.getDescendants(ObjectType.MIXED, true, false);

			for (AnObject o3 : objectsInGroup) {
				String typeName = o3.getType().getName();
				JSONArray typeArray = (JSONArray) contents.get(typeName);
				if (typeArray == null) {
					typeArray = new JSONArray();
					contents.put(typeName, typeArray);
				}
				typeArray.add(o3.getName());
			}

			jo.add(props);
		}
	}

	/**
	 * Rejects a request whose parameters lack a required key or contain a key that is neither
	 * required nor optional; null lists count as empty. Empty parameters pass unless something is
	 * required. For example, get-data with only object and interval fails on "metric", and any
	 * extra "foo" key fails as unsupported.
	 */
	private void checkParams(String requestMethod, JSONObject requestParams, List<String> required, List<String> optional)
			throws DataServiceException {
		if (requestParams == null) {
			requestParams = new JSONObject();
		}

		if (required == null) {
			required = Collections.emptyList();
		}

		if (optional == null) {
			optional = Collections.emptyList();
		}

		if (requestParams.isEmpty()) {
			if (!required.isEmpty()) {
				throw new DataServiceException(STATUS_INVALID_REQUEST,
						"'" + requestMethod + "' requires the following requestParams: " + required);
			}
		} else {
			// Required keys are checked before unknown keys, so a request with both faults reports
			// the missing one.
			for (String req : required) {
				if (!requestParams.containsKey(req)) {
					throw new DataServiceException(STATUS_INVALID_REQUEST,
							"'" + requestMethod + "' requires the following missing requestParam: " + req);
				}
			}

			for (Object param : requestParams.keySet()) {
				if (!required.contains(param) && !optional.contains(param)) {
					throw new DataServiceException(STATUS_INVALID_REQUEST,
							"'" + requestMethod + "' does not support the requestParam: " + param);
				}
			}
		}
	}

	/**
	 * Returns, in input order, the objects for which the compiled condition evaluates to Boolean
	 * true. A null or empty condition returns a copy of all objects. A compile failure, including
	 * an engine that is not Compilable, is rethrown as "Invalid Condition Specified - ..."; the
	 * callers' generic handler answers that with INVALID_REQUEST.
	 */
	private Collection<AnObject> filterSystems(Collection<AnObject> systems, String condition, Set<String> propKeys,
			Map<String, ?> props, ScriptEngine engine) throws Exception {

		List<AnObject> ret = new ArrayList<AnObject>();

		if (StringUtils.isEmpty(condition)) {
			ret.addAll(systems);
			return ret;
		}
		try {
			// The condition is compiled once and evaluated against the
			// properties of each object; objects for which it yields true are kept.
			boolean foundProblem = false;
			Compilable c = (Compilable) engine;
			CompiledScript cs = c.compile(condition);
			// One context and binding set is reused for every object, which is why the bindings
			// are cleared before each evaluation.
			ScriptContext sc = new SimpleScriptContext();
			Bindings bindings = sc.getBindings(ScriptContext.ENGINE_SCOPE);

			for (AnObject system : systems) {
				// Placeholder objects for unavailable entries are never evaluated or returned.
				if (system instanceof UnavailableAnObject) {
					continue;
				}

				// each object starts from the given props alone, with no value left from the previous object
				bindings.clear();
				// The given props are bound first and the object's properties after, so an object
				// property overrides a prop with the same name.
				putPropsIntoBindings(props,bindings);
				putObjectPropsIntoBindings(system,propKeys,bindings);

				try {
					Object result = cs.eval(bindings);
					// A null or non-Boolean result drops the object; only null is logged.
					if (result == null) {
						logger.warn("No boolean return value for " + condition);
						continue;
					}
					if (result instanceof Boolean) {
						if ((boolean) result) {
							ret.add(system);
						}
					}
				} catch (Exception e) {
					// An evaluation error drops that object only; just the first error per call is
					// logged, with details at trace level.
					if (foundProblem == false) {
						foundProblem = true;
						if (logger.isTraceEnabled()) {
							logger.trace("Exception Caught processing systems - " + e.getMessage());
							logger.trace("System properties for " + system.getName() + ": " + system.getProperties());
							logger.trace("propKeys: " + propKeys);
							logger.trace("js-condition is: " + condition);

						}
						logger.debug("",e);
					}
				}
			}
			return ret;
		} catch (Exception ee) {
			logger.debug("",ee);
			throw new Exception("Invalid Condition Specified - " + ee.getMessage());
		}

	}

	/**
	 * put all the properties as bindings into the vars.
	 *
	 * @param vars
	 */
	public static void putPropsIntoBindings(Map<String, ?> props, Bindings vars)
	{
		// Binds each entry of props, doing nothing when props is null. String values are trimmed,
		// and spaces and hyphens in names become underscores: "cpu count" binds as cpu_count and
		// "os-name" as os_name. Names that end up empty are skipped.
		if (props != null) {
			for (Map.Entry<String, ?> entry : props.entrySet()) {

				Object value = entry.getValue();

				if (value instanceof String) {
					value = ((String) value).trim();
				}
				String propName = entry.getKey();
				propName = propName.replace(' ', '_');
				propName = propName.replace('-', '_');

				if (!StringUtils.isEmpty(propName)) {
					vars.put(propName, value);
				}
			}

			// An AnObject stored under "object" is also bound under its type's name, so a
			// condition can refer to it by type.
			Object obj = props.get("object");
			if (obj instanceof AnObject) {
				vars.put(((AnObject) obj).getType().getName(),obj);
			}
		}
	}

	/**
	 * Create bindings with all the properties of the specified object plus
	 * values of props that can be passed above and beyond the object.
	 *
	 * @param topLevelObj
	 * @param propKeys
	 * @param vars
	 * @throws Exception
	 */
	public void putObjectPropsIntoBindings(final AnObject topLevelObj, Set<String> propKeys, Bindings vars) throws Exception
	{
		// Binds the object's own properties through putPropsIntoBindings, so their names are
		// normalized and string values trimmed.
		putPropsIntoBindings(topLevelObj.getProperties(),vars); // add all of the regular properties of an object.

		// push the existing properties into the environment
		vars.put("name", topLevelObj.getName());

		//  We need to do this so that systems without this property will not cause errors.
		if (propKeys != null) {
			for (String p : propKeys) {
				if (!vars.containsKey(p)) {
					vars.put(p, null);
				}
			}
		}

		// now put any object context in that we want to be visible to the condition and for use inside of the
		// condition/change/rule.

		if (topLevelObj.getPlatform() != null) {
			// Added last, so the platform's name replaces any property also called platform.
			vars.put("platform",topLevelObj.getPlatform().getName());
		}
	}

	/**
	 * Returns summary types either for every module (keyed by module) or for the one module m. The
	 * lookup uses the trimmed name but the result key keeps m as given, so " aix " is looked up as
	 * "aix" and returned under " aix ". An unknown module gives UNKNOWN_OBJECT.
	 */
	private JSONObject buildSummaryTypes(String m) throws DataServiceException {
		JSONObject ret = new JSONObject();

		if (m == null) {
			ret = new JSONObject(dl.getSummaryTypeMap());
		} else {
			Map<String, String> map = dl.getSummaryTypeMap().get(m.trim());
			if (map == null) {
				throw new DataServiceException("UNKNOWN_OBJECT", "No such module :" + m);
			}
			JSONObject moduleSummaryTypes = new JSONObject(map);
			ret.put(m, moduleSummaryTypes);
		}
		return ret;
	}

	/**
	 * Edits params in place before checking them. Keys starting with summ_type@ or summ_check@ are
	 * removed, keeping a summ_type@ value. If summary-type is absent it is added with that value
	 * or "false". Keys starting with group-filter@ are removed. For example
	 * {"summ_type@x":"avg","host":"a"} becomes {"host":"a","summary-type":"avg"}.
	 */
	private ManageSchedulesWindow.ValidInputStatus getInputValidaStatus(Map<String, Object> params, Map<String, String> requiredProps) {
		String summaryVal = null;

		// The key set is copied so entries can be removed while iterating. If several summ_type@
		// keys exist, which value survives depends on HashSet order.
		for (String key : new HashSet<>(params.keySet())) {
			if (key.startsWith("summ_type@")) {
				summaryVal = (String) params.remove(key);
			}
			if (key.startsWith("summ_check@")) {
				params.remove(key);
			}
		}

		if (params.containsKey("summary-type") == false) {
			if (summaryVal == null) {
				summaryVal = "false";
			}
			params.put("summary-type", summaryVal);
		}

		for (String key : new HashSet<>(params.keySet())) {
			if (key.startsWith("group-filter@")) {
				params.remove(key);
			}
		}

		if (requiredProps.size() > params.size()) {
		}

		// A required key that is absent or mapped to null yields error; otherwise the result is
		// valid.
		for (Map.Entry<String, String> pd : requiredProps.entrySet()) {
			if (params.get(pd.getKey()) == null) {
				return ManageSchedulesWindow.ValidInputStatus.error;
			}
		}

		if (requiredProps.size() != params.size() && requiredProps.size() == params.size() - 1
				&& !params.containsKey("summary-type")) {
		}

		return ManageSchedulesWindow.ValidInputStatus.valid;
	}

	/**
	 * Reads two files under the app home's templates directory, a fixed CM override policy and
	 * <m>.AP.policy, and returns them under "polices" as one JSON object per file. A file that
	 * cannot be read or has unparseable JSON is reported with printStackTrace and left out. The
	 * array order follows HashSet iteration.
	 */
	private JSONObject loadAPTemplates(String m) throws IOException {
		JSONObject polices = new JSONObject();
		Set<File> Files = new HashSet<File>();

		File cmTemplate = new File(App.getAppHome(), "templates/cpu_model_override.CM.policy");
		String apPolicy = m + ".AP.policy";

		File apTemplate = new File(App.getAppHome(), "templates/" + apPolicy);
		Files.add(cmTemplate);
		Files.add(apTemplate);
		JSONArray ja = new JSONArray();

		for (File f : Files) {
			try {
				String line;

				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				JSONObject jo = new JSONObject();

				// Lines starting with # and unrecognized lines are skipped. Keys set by later
				// lines in a file overwrite earlier ones.
				while ((line = br.readLine()) != null) {
					if (line.startsWith("#")) {
						continue;
					}

					// A line such as "AP1=abc,123" yields policy "AP1", hash "abc" and timestamp
					// 123. A malformed line or a non-integer number throws an exception that is
					// not caught here, so it reaches the request's generic handler.
					if (line.startsWith("CM") || line.startsWith("AP")) {
						String[] parts = line.split("=");
						jo.put("policy", parts[0]);
						String[] secondParts = parts[1].split(",");
						jo.put("hash", secondParts[0]);
						jo.put("timestamp", Integer.valueOf(secondParts[1]));
					} else if (line.startsWith("version")) {
						String[] parts = line.split("=");
						jo.put("version", Integer.valueOf(parts[1]));
					} else if (line.startsWith("{")) {
						JSONParser parser = new JSONParser();
						JSONObject content = (JSONObject) parser.parse(line);
						jo.put("content", content);
					} else {
						continue;
					}
				}
				br.close();
				ja.add(jo);

			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		polices.put("polices", ja);
		return polices;
	}

	/**
	 * Looks up key in the "messages" resource bundle and fills its {0}, {1}, … placeholders in
	 * order; a pattern "Unknown object {0}" with "h1" gives "Unknown object h1". A missing key
	 * throws MissingResourceException.
	 */
	protected String getFormattedMessage(String key, Object... varargs) {
		return MessageFormat.format(ResourceBundle.getBundle("messages").getString(key), varargs);
	}

}
