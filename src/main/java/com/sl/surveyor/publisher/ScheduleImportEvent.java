/*
 * Event type for schedule imports; it declares no constructor of its own.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.event.Event;

public class ScheduleImportEvent extends Event<ReportSchedule>
{
}
