package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * The report generator is responsible for creating and storing the report data.
 *
 */
public interface SurveyorReportGenerator {
    /**
     * 
     * @param schedule - A report scheduled for execution.
     * @param messages - the event messages
     * @return The event details for the report generation.
     * @throws IOException if there is a problem generating the report.
     */
    public ReportEventInstance generateReport(ReportSchedule schedule, List<EventMessage> messages) throws IOException;
    /**
     * The base date that templates resolve against. SurveyorInstanceReportGenerator sets it to the
     * instance's creation date before generateReport is called.
     */
    public void setBaseDate(Date baseDate);
    public Date getBaseDate();
}
