/*
 * Shared string constants for the data-storage JSON messages. They cover request-type values,
 * parameter keys read from requestParams, keys written into replies, and the status values those
 * replies carry. Handlers and the service refer to these names so that request parsing and reply
 * building use the same spellings.
 */
package com.sl.surveyor.datastorage;

public class DataStorageConstants {

	public static final String DATA_STORAGE_SERV_NAME = "Data Storage Service";

	/**
	 * Matched against the lowercased "request" field in DataStorageService.onMessage to choose a
	 * handler.
	 */
	public static final String JN_STORE_DATA = "store-data";
	public static final String JN_MANAGE_DATA = "manage-data";

	public static final String JN_CONTROL_APPDB_DS_UPDATE = "appdb-ds-update";
	public static final String JN_DATASOURCE_NAME = "datasource-name";
	public static final String JN_DATABASE_CLEARED = "database-cleared";
	public static final String JN_OBJECT_ADDED = "object-added";
	public static final String JN_OBJECT_REMOVED = "object-removed";
	public static final String JN_DATA_ADDED = "data-added";
	public static final String JN_DATA_TIME_ADDED = "data-time-added";
	public static final String JN_DATA_DELETED = "data-deleted";

	/**
	 * The values series, series-array and concern are the recognised values of data-type inside a
	 * store-data request's data object.
	 */
	public static final String JN_DATA = "data";
	public static final String JN_DATA_TYPE = "data-type";
	public static final String JN_SERIES = "series";
	public static final String JN_SERIES_ARRAY = "series-array";
	public static final String JN_CONCERN = "concern";

	public static final String JN_NAME = "name";
	public static final String JN_DESCRIPTION = "description";
	public static final String JN_METRIC = "metric";
	public static final String JN_METRIC_PATH = "metric-path";
	public static final String JN_UNITS = "units";
	public static final String JN_PATH = "path";

	public static final String JN_OBJECT = "object";
	public static final String JN_OBJECT_TYPE = "object-type";
	public static final String JN_OBJECT_ID = "object-id";
	public static final String JN_INSTANCE = "instance";

	public static final String JN_TYPE = "type";
	/**
	 * In delete-data, interval names a nested object holding start and end. Store-data replies
	 * also use start and end for the stored data's interval.
	 */
	public static final String JN_INTERVAL = "interval";
	public static final String JN_START = "start";
	public static final String JN_END = "end";

	public static final String JN_ITEMS = "items";

	/**
	 * action selects the manage-data branch; range-type is optional and picks which side of the
	 * interval delete-data removes.
	 */
	public static final String JN_ACTION = "action";
	public static final String JN_RANGE_TYPE = "range-type";

	public static final String JN_STATUS = "status";
	public static final String JN_RESULT = "result";
	/**
	 * Reply keys use underscores, while request keys use hyphens; the two spellings must not be
	 * mixed up when adding keys.
	 */
	public static final String JN_ERROR_MESSAGE = "error_message";
	public static final String JN_ERROR_MESSAGES = "error_messages";
	public static final String JN_STACK_TRACE = "stack_trace";

	/**
	 * Every reply carries the local host name under "host", set by onMessage.
	 */
	public static final String JN_SERVER_NAME = "host";

	// Constant strings used to denote status of request
	public static final String JN_STATUS_OK = "OK";
	/**
	 * PROCESSING_ERROR marks failures found while handling a request. INVALID_REQUEST is the
	 * status validateMessage places in its MessageFormatException when keys are missing or not
	 * allowed.
	 */
	public static final String JN_STATUS_PROCESSING_ERROR = "PROCESSING_ERROR";
	public static final String JN_INVALID_REQUEST = "INVALID_REQUEST";

	public static final String JN_TRUE = "true";
	public static final String JN_FALSE = "false";
	/**
	 * record_count is reported by clean, delete-data and store-data; instance_count is reported
	 * only by store-data.
	 */
	public static final String JN_RECORD_COUNT = "record_count";
	public static final String JN_INSTANCE_COUNT = "instance_count";

	public static final String SERVICE_NAME = "service-name";
	public static final String SERVICE_TIME = "service-time";
	public static final String SERVICE_REQUESTING_ACTION = "service-requesting-action";
	public static final String SERVICE_TYPE = "service-type";
	public static final String SERVICE_PRIMARY = "service-primary";
	public static final String SERVICE_SECONDARY = "service-secondary";

}
