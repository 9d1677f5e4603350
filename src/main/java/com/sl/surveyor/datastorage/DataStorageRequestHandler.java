/*
 * Handles a store-data request. The parameters may hold only data and an optional metric-path. The
 * nested data object is turned into a series or series-array Data object according to its
 * data-type, and its metric is replaced when a path is given. The object is then stored with
 * DataStorer, and the reply records how many records were written along with the data's metric,
 * interval, object type, object and instance count.
 */
package com.sl.surveyor.datastorage;

import static com.sl.surveyor.datastorage.DataStorageConstants.*;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.utils.JSONUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class DataStorageRequestHandler {

	private static final Logger logger = Logger.getLogger(DataStorageRequestHandler.class);
	public String id;

	public DataStorageRequestHandler(String id) {
		this.id = id;
	}

	/**
	 * Fills responseJson in place. Validation failures leave this method as
	 * MessageFormatException, and the service turns them into an INVALID_REQUEST reply.
	 */
	@SuppressWarnings("unchecked")
	public void processRequest(JSONObject jsonObject, Map<Object, Object> responseJson) throws Exception {
		DataStorageService.validateMessage(JN_STORE_DATA, jsonObject, Arrays.asList(JN_DATA),
				Arrays.asList(JN_METRIC_PATH));

		// Get json object of the actual data
		JSONObject data = (JSONObject) jsonObject.get(JN_DATA);

		// Optional metric path specification
		String metricPath = (String) jsonObject.get(JN_METRIC_PATH);
		Data dataObject = null;
		int instanceCount = 0;

		// data-type decides how the nested data object is parsed, and also whether an instance
		// count is taken.
		String dataType = (String) data.get(JN_DATA_TYPE);
		if (JN_SERIES.equals(dataType)) {
			dataObject = JSONUtils.makeSeriesFromJSON(data, null);
			// A single series reports an instance count of 0; only a series array reports its own
			// count.
			instanceCount = 0;
		} else if (JN_SERIES_ARRAY.equals(dataType)) {
			dataObject = JSONUtils.makeSeriesArrayFromJSON(data);
			instanceCount = ((SeriesArray) dataObject).getCount();
		} else if (JN_CONCERN.equals(dataType)) {
			dataObject = null;
		} else {
			dataObject = null;

			// An unknown data type is reported in the reply rather than thrown. No result map is
			// added and nothing is stored.
			responseJson.put(JN_STATUS, JN_STATUS_PROCESSING_ERROR);
			responseJson.put(JN_ERROR_MESSAGE, "Unknown data type specified : " + dataType);
			logger.error(" An unknown data type was specified on a data storage request : " + dataType);
		}

		if (dataObject != null) {
			if (metricPath != null) {
				// Create metric from the input path
				Metric metric = (Metric) PropertyUtils.toObject("", PropertyDef.METRIC, metricPath, false);
				dataObject.setMetric(metric);
			}

			DataStorer dataStorer = new DataStorer();
			int recordCount = dataStorer.storeData(dataObject, null, null, -1, -1, null);

			responseJson.put(JN_STATUS, JN_STATUS_OK);
			Map<String, Object> returnParam = new LinkedHashMap<String, Object>();
			returnParam.put(JN_RECORD_COUNT, recordCount);
			// The reply values are read back from the data object after storing, so they reflect
			// any metric override made above.
			returnParam.put(JN_METRIC, dataObject.getMetric().getPath());
			returnParam.put(JN_START, dataObject.getDataInterval().getStart().toString());
			returnParam.put(JN_END, dataObject.getDataInterval().getEnd().toString());
			returnParam.put(JN_OBJECT_TYPE, dataObject.getObject().getType().toString());
			returnParam.put(JN_OBJECT, dataObject.getObject().toString());
			returnParam.put(JN_INSTANCE_COUNT, instanceCount);

			responseJson.put(JN_RESULT, returnParam);
		}
	}

}
