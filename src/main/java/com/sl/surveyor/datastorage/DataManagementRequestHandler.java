/*
 * Runs one manage-data request against storage. The action field chooses a branch. Each branch
 * checks the allowed keys with DataStorageService.validateMessage, calls one DataStorer operation,
 * sets the status in the caller's response map and echoes the values it acted on into a result
 * map. That result map is put under JN_RESULT after the action succeeds, when the action is
 * unknown, or when a DataLayerException is caught. Any other exception leaves the method before
 * the result is put, and the caller builds the error reply.
 */
package com.sl.surveyor.datastorage;

import static com.sl.surveyor.datastorage.DataStorageConstants.*;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayerException;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.utils.JSONUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class DataManagementRequestHandler {

	private static final Logger logger = Logger.getLogger(DataManagementRequestHandler.class);
	public String id;

	public DataManagementRequestHandler(String id) {
		this.id = id;
	}

	/**
	 * Writes into responseJson rather than returning a value, so DataStorageService.onMessage can
	 * add the host name and send the same map as the reply.
	 */
	@SuppressWarnings("unchecked")
	public void processRequest(JSONObject requestData, Map<Object, Object> responseJson) throws Exception {
		logger.info("Processing manage-data request." + requestData);

		// LinkedHashMap keeps keys in insertion order, so the echoed values appear in the reply in
		// the order each branch puts them.
		Map<String, Object> returnParam = new LinkedHashMap<String, Object>();

		// The action is read before any validation, so an unrecognised action goes straight to the
		// final else branch without its keys being checked.
		String action = (String) JSONUtils.getJSONValue(requestData, JN_ACTION, String.class, true, null);
		// A fresh DataStorer is made for each request; no storer state is kept between calls.
		DataStorer dataStorer = new DataStorer();
		try {
			if ("delete-all".equals(action)) {
				// Only the action key is allowed here, so a delete-all carrying any extra
				// parameter is rejected before any data is cleared.
				DataStorageService.validateMessage(action, requestData, Arrays.asList(JN_ACTION), null);

				dataStorer.clearAllData();
				responseJson.put(JN_STATUS, JN_STATUS_OK);
			} else if ("clean".equals(action)) {
				DataStorageService.validateMessage(action, requestData, Arrays.asList(JN_ACTION), null);
				// The count returned by the cleanup is reported as record_count; no other values
				// are echoed.
				int recCount = dataStorer.cleanDatabase();
				responseJson.put(JN_STATUS, JN_STATUS_OK);
				returnParam.put(JN_RECORD_COUNT, recCount);
			} else if ("delete-type".equals(action)) {
				DataStorageService.validateMessage(action, requestData, Arrays.asList(JN_ACTION, JN_OBJECT_TYPE),
						null);
				String typeName = (String) JSONUtils.getJSONValue(requestData, JN_OBJECT_TYPE, String.class, true,
						null);

				// The type name is turned into an ObjectType before the storer is called, so the
				// storer always works with a built type rather than a raw string.
				ObjectType type = AppDatabaseDatasource.buildObjectType(typeName);
				dataStorer.deleteType(type);
				responseJson.put(JN_STATUS, JN_STATUS_OK);
				returnParam.put(JN_OBJECT_TYPE, typeName);
			} else if ("delete-object".equals(action)) {
				DataStorageService.validateMessage(action, requestData,
						Arrays.asList(JN_ACTION, JN_OBJECT_TYPE, JN_OBJECT), null);
				String typeName = (String) JSONUtils.getJSONValue(requestData, JN_OBJECT_TYPE, String.class, true,
						null);
				String objectName = (String) JSONUtils.getJSONValue(requestData, JN_OBJECT, String.class, true, null);

				ObjectType type = AppDatabaseDatasource.buildObjectType(typeName);
				// The object to delete is identified by its name together with its type.
				AnObject object = new AnObject(objectName, type);
				dataStorer.deleteObject(type, object);
				responseJson.put(JN_STATUS, JN_STATUS_OK);
				returnParam.put(JN_OBJECT_TYPE, typeName);
				returnParam.put(JN_OBJECT, objectName);
			} else if ("rename-object".equals(action)) {
				DataStorageService.validateMessage(action, requestData,
						Arrays.asList(JN_ACTION, JN_OBJECT_TYPE, JN_OBJECT, JN_NAME), null);
				String typeName = (String) JSONUtils.getJSONValue(requestData, JN_OBJECT_TYPE, String.class, true,
						null);
				String objectName = (String) JSONUtils.getJSONValue(requestData, JN_OBJECT, String.class, true, null);
				String newName = (String) JSONUtils.getJSONValue(requestData, JN_NAME, String.class, true, null);

				ObjectType type = AppDatabaseDatasource.buildObjectType(typeName);
				AnObject object = new AnObject(objectName, type);
				// The result echoes both the old object name and the new one, so the caller can
				// confirm which object was renamed.
				dataStorer.renameObject(type, object, newName);
				responseJson.put(JN_STATUS, JN_STATUS_OK);
				returnParam.put(JN_OBJECT_TYPE, typeName);
				returnParam.put(JN_OBJECT, objectName);
				returnParam.put(JN_NAME, newName);
			} else if ("delete-metric".equals(action)) {
				DataStorageService.validateMessage(action, requestData,
						Arrays.asList(JN_ACTION, JN_OBJECT_TYPE, JN_METRIC), null);
				String typeName = (String) JSONUtils.getJSONValue(requestData, JN_OBJECT_TYPE, String.class, true,
						null);
				String metricPath = (String) JSONUtils.getJSONValue(requestData, JN_METRIC, String.class, true, null);

				ObjectType type = AppDatabaseDatasource.buildObjectType(typeName);
				dataStorer.deleteMetric(type, metricPath);
				responseJson.put(JN_STATUS, JN_STATUS_OK);
				returnParam.put(JN_OBJECT_TYPE, typeName);
				returnParam.put(JN_METRIC, metricPath);
			} else if ("rename-metric".equals(action)) {
				DataStorageService.validateMessage(action, requestData,
						Arrays.asList(JN_ACTION, JN_OBJECT_TYPE, JN_METRIC, JN_NAME), null);
				String typeName = (String) JSONUtils.getJSONValue(requestData, JN_OBJECT_TYPE, String.class, true,
						null);
				String metricPath = (String) JSONUtils.getJSONValue(requestData, JN_METRIC, String.class, true, null);
				String newName = (String) JSONUtils.getJSONValue(requestData, JN_NAME, String.class, true, null);

				ObjectType type = AppDatabaseDatasource.buildObjectType(typeName);
				dataStorer.renameMetric(type, metricPath, newName);
				responseJson.put(JN_STATUS, JN_STATUS_OK);
				returnParam.put(JN_OBJECT_TYPE, typeName);
				returnParam.put(JN_METRIC, metricPath);
				returnParam.put(JN_NAME, newName);
			} else if ("delete-data".equals(action)) {
				// Only interval is required; range-type may be present or absent, and any other
				// key is rejected.
				DataStorageService.validateMessage(action, requestData, Arrays.asList(JN_ACTION, JN_INTERVAL),
						Arrays.asList(JN_RANGE_TYPE));

				JSONObject theInterval = (JSONObject) JSONUtils.getJSONValue(requestData, JN_INTERVAL,
						JSONObject.class, true, null);
				// The nested interval object is validated separately, so it must hold exactly
				// start and end and no other keys.
				DataStorageService.validateMessage(action, theInterval, Arrays.asList(JN_START, JN_END), null);
				Long startTime = (Long) JSONUtils.getJSONValue(theInterval, JN_START, Long.class, true, null);
				Long endTime = (Long) JSONUtils.getJSONValue(theInterval, JN_END, Long.class, true, null);
				// Start and end are read as epoch milliseconds; for example, start 0 and end
				// 86400000 give an interval covering the first day of 1970 UTC.
				Date start = new Date(startTime);
				Date end = new Date(endTime);
				Interval interval = new Interval(start, end);

				String rangeType = (String) JSONUtils.getJSONValue(requestData, JN_RANGE_TYPE, String.class, false,
						null);
				DataStorer.IntervalSelectionType selectionType = null;
				// A missing range-type defaults to INSIDE, the same as "within-the-interval";
				// "after-the-interval" maps to AFTER and "before-the-interval" maps to BEFORE.
				if ((rangeType == null) || ("within-the-interval".equals(rangeType))) {
					selectionType = DataStorer.IntervalSelectionType.INSIDE;
				} else if ("after-the-interval".equals(rangeType)) {
					selectionType = DataStorer.IntervalSelectionType.AFTER;
				} else if ("before-the-interval".equals(rangeType)) {
					selectionType = DataStorer.IntervalSelectionType.BEFORE;
				}
				int recCount = dataStorer.deleteData(interval, selectionType);
				returnParam.put(JN_RECORD_COUNT, recCount);
				responseJson.put(JN_STATUS, JN_STATUS_OK);
			} else {
				// An unknown action only sets an error status and message; the result map put
				// below stays empty.
				responseJson.put(JN_STATUS, JN_STATUS_PROCESSING_ERROR);
				responseJson.put(JN_ERROR_MESSAGE, "Unknown action specified : " + action);
			}
		} catch (DataLayerException e) {
			// Storage failures become a PROCESSING_ERROR reply. The optional message list and
			// stack trace are added only when the exception carries them.
			responseJson.put(JN_STATUS, JN_STATUS_PROCESSING_ERROR);
			responseJson.put(JN_ERROR_MESSAGE, e.getMessage());
			if (e.getMessages() != null) {
				responseJson.put(JN_ERROR_MESSAGES, e.getMessages());
			}
			if (e.getStackTraceJ() != null) {
				responseJson.put(JN_STACK_TRACE, e.getStackTraceJ());
			}
		}
		// The result is put on success and also on the error paths above, so a failed or unknown
		// action still replies with an empty result object.
		responseJson.put(JN_RESULT, returnParam);
	}
}
