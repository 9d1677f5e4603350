/*
 * Lists the states one report event instance, or one whole event summary, can take.
 */
package com.sl.surveyor.publisher;

/**
 * State of one report event instance (one target of one schedule run), and the summary state of a
 * whole event.
 */
public enum ReportEventInstanceStatus {
	pending, running, completed, success, warn, error, fatal, disabled, aborted, unknown
}
