/*
 * Shared string names for the data service's message queues and control topic, plus the
 * control-event and update-event identifiers used in its messages.
 */
package com.sl.surveyor.pdr;

public class DataServiceConstants {
    /**
     * Queue where data requests are added and processed
     */
    public static final String QUEUE_REQUEST = "data-request-q";

    public static final String QUEUE_UI = "data-ui-q";

    public static final String QUEUE_STORAGE = "data-storage-q";
    /**
     * Queue where data alerts are added and generated
     */
    public static final String QUEUE_ALERT = "data-alert-q";

    public static final String QUEUE_JOB = "data-job-q";

    /**
     * Topic for sending control events messages to the data service
     */
    public static final String TOPIC_CONTROL = "data-control-t";

    /**
     * Inner classes holding only compile-time constants, referenced as
     * DataServiceConstants.ControlEvents.PING without creating any instance.
     */
    public class ControlEvents {
        public static final String PING = "ping-data-service";
        public static final String REGISTER = "register-data-service";
        public static final String UNREGISTER = "unregister-data-service";
        public static final String CONFIGURE_DATASOURCES = "configure-datasources";
    }

	public class UpdateEvents {
		public static final String EVENT_TYPE = "eventType";
		public static final String OBJECTS_UPDATED = "objects-updated";
		public static final String METRICS_UPDATED = "metrics-updated";
		public static final String TYPES_UPDATED = "types-updated";
		public static final String MODULE_UPDATED = "module-updated";
		public static final String INTERVAL_UPDATED = "interval-updated";
		public static final String SUMMARY_TYPE_UPDATED = "summary-type-updated";
		public static final String OLD_PATH = "oldPath";
		public static final String UPDATE_TYPE = "updateType";
	}
}
