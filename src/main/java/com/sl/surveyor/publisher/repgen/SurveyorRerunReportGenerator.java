/*
 * Reruns report generation for an existing list of ReportEventInstance records, without creating a
 * new ReportEvent. The constructor resets each instance to pending. generateReport then loads the
 * schedules of all instances in one store call. For each instance that is not disabled or aborted,
 * it picks a generator from the report option and format, runs it, and saves status and messages
 * before and after the run. A failure in one instance marks that instance as error and the loop
 * moves on, but an unknown report option stops the loop.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEvent;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportEventInstanceStatus;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ReportTarget;
import com.sl.surveyor.publisher.ScheduleStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Generates any reports in a list of ReportEventInstance.
 * This currently does not generate an associated ReportEvent, assuming that one already exists
 * containing the instance a ReportEventInstances. 
 */
public class SurveyorRerunReportGenerator implements ReportGenerator {
    private static final Logger logger = Logger.getLogger(SurveyorRerunReportGenerator.class);

    /**
     * Held by reference, so status and message changes are made on the caller's own instance
     * objects.
     */
    private List<ReportEventInstance> instances;

    /**
     * Every instance starts as pending whatever its earlier status, so a previous error or running
     * state does not carry into the rerun.
     */
    public SurveyorRerunReportGenerator(List<ReportEventInstance> instances) {
        this.instances = instances;
        for (ReportEventInstance rei : instances) {
            rei.setStatus(ReportEventInstanceStatus.pending);
        }
    }

    @Override
    public ReportEvent generateReport(ReportSchedule sched, List<EventMessage> messages) throws Exception {
        SurveyorReportGenerator rg;
        ScheduleStore ss = App.getScheduleStore();

        // Get schedule associated with each ReportEventInstance
        List<Integer> schedIds = new ArrayList<Integer>();
        for (ReportEventInstance rei : instances) {
            schedIds.add(rei.getScheduleId());
        }

        // One lookup covers all instances; the returned map holds at most one schedule per id, so
        // instances sharing a schedule share that entry.
        Map<Integer, ReportSchedule> schedules = ss.getSchedulesIn(schedIds);

        // generate the reports
        for (ReportEventInstance rei : instances) {
        	// The constructor set every instance to pending, so an instance is skipped here only
        	// if its status became disabled or aborted after construction.
        	if ((rei.getStatus()!=ReportEventInstanceStatus.disabled)&&(rei.getStatus()!=ReportEventInstanceStatus.aborted)) {
	            rg = null;
	            // Any format other than pdf, word or csv falls through to the HTML generator. For
	            // the weblink generators the last argument is true for file_and_email, which adds
	            // the report as an attachment, and false for web_link_only.
	            if (rei.getReportOption() == ReportTarget.ReportOption.file) {
	                if (rei.getFormat() == ReportTarget.Format.pdf) {
	                    rg = new PdfReportGenerator(rei);
	                } else if (rei.getFormat() == ReportTarget.Format.word) {
	                    rg = new WordReportGenerator(rei);
	                } else if (rei.getFormat() == ReportTarget.Format.csv) {
	                	rg = new CsvReportGenerator(rei);
	                } else {
	                    rg = new HtmlReportGenerator(rei);
	                }
	            } else if (rei.getReportOption() == ReportTarget.ReportOption.email) {
	                if (rei.getFormat() == ReportTarget.Format.pdf) {
	                    rg = new SurveyorEmailPdfReportGenerator(rei, App.getConfig().getSmtpServer());
	                } else if (rei.getFormat() == ReportTarget.Format.word) {
	                    rg = new SurveyorEmailWordReportGenerator(rei, App.getConfig().getSmtpServer());
	                } else if (rei.getFormat() == ReportTarget.Format.csv) {
	                	rg = new SurveyorEmailCsvReportGenerator(rei, App.getConfig().getSmtpServer());
	                } else {
	                    rg = new SurveyorEmailReportGenerator(rei, App.getConfig().getSmtpServer());
	                }
	            } else if (rei.getReportOption() == ReportTarget.ReportOption.file_and_email) {
	                if (rei.getFormat() == ReportTarget.Format.pdf) {
	                    rg = new SurveyorWeblinkPdfReportGenerator(rei, App.getConfig().getSmtpServer(), true);
	                } else if (rei.getFormat() == ReportTarget.Format.word) {
	                    rg = new SurveyorWeblinkWordReportGenerator(rei, App.getConfig().getSmtpServer(), true);
	                } else if (rei.getFormat() == ReportTarget.Format.csv) {
	                	rg = new SurveyorWeblinkCsvReportGenerator(rei, App.getConfig().getSmtpServer(), true);
	                } else {
	                    rg = new SurveyorWeblinkHtmlReportGenerator(rei, App.getConfig().getSmtpServer(), true);
	                }
	            } else if (rei.getReportOption() == ReportTarget.ReportOption.web_link_only) {
	                if (rei.getFormat() == ReportTarget.Format.pdf) {
	                    rg = new SurveyorWeblinkPdfReportGenerator(rei, App.getConfig().getSmtpServer(), false);
	                } else if (rei.getFormat() == ReportTarget.Format.word) {
	                    rg = new SurveyorWeblinkWordReportGenerator(rei, App.getConfig().getSmtpServer(), false);
	                } else if (rei.getFormat() == ReportTarget.Format.csv) {
	                	rg = new SurveyorWeblinkCsvReportGenerator(rei, App.getConfig().getSmtpServer(), false);
	                } else {
	                    rg = new SurveyorWeblinkHtmlReportGenerator(rei, App.getConfig().getSmtpServer(), false);
	                }
	            } else {
	                // This throw is outside the per-instance try, so this instance is not marked
	                // as error and every later instance is left unprocessed.
	                throw new Exception("Invalid report Option");
	            }
	
	            try {
	            	rg.setBaseDate(rei.getCreationDate());
	            	
	            	// The start time, running status and cleared message list are saved before
	            	// generation, so an interrupted run leaves a running record without stale
	            	// messages.
	            	rei.setExecutionStart(new Date());
	                rei.setStatus(ReportEventInstanceStatus.running);
	                ss.replaceEventMessages(rei, new ArrayList<EventMessage>());
					ss.update(rei);
	                // Map.get yields null when the store returned no schedule for this id, and
	                // that null is passed to the generator as is.
	                rg.generateReport(schedules.get(rei.getScheduleId()), messages);
	                // Messages the generator added to the instance during the run replace the
	                // stored ones, and the instance is saved with the state the run left on it.
	                ss.replaceEventMessages(rei, new ArrayList<EventMessage>(rei.getMessages()));
					ss.update(rei);
	
	            } catch (Exception ex) {
	            	// If generation throws, the stored record is marked as an error. The stack trace
	            	// appears at debug level only.
	            	logger.warn(ex.getMessage());
	            	logger.debug("", ex);
	            	rei.setStatus(ReportEventInstanceStatus.error);
	            	try {
	            		// The second update is caught on its own, so a failure here is only logged
	            		// and the loop still continues with the next instance.
	            		ss.update(rei);
	            	} catch (Exception updateEx) {
	            		logger.warn(updateEx.getMessage());
	            		logger.debug("", updateEx);
	            	}
	            }
        	}
        }
        // No ReportEvent is built; callers get null.
        return null;
    }

	public ReportEvent generateReportInstances(ReportSchedule sched, List<EventMessage> messages) throws Exception {
		return null;
	} 

	@Override
	public ReportEvent generateReport(ReportSchedule sched, ReportEvent event, List<EventMessage> messages) {
		return null;
	}

}
