/*
 * Quartz job that removes report events older than the maximum age of their schedule. For each
 * schedule in the ScheduleStore it works out each event instance's age in whole days. An instance
 * that never started is measured from its creation date; any other instance is measured from its
 * execution start. The event is deleted as soon as one instance is past the limit. Any failure is
 * logged and thrown again as a JobExecutionException.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DeleteOldReportsJob implements Job {
    private static final Logger logger = Logger.getLogger(DeleteOldReportsJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            Date now = new Date();
            logger.info("DeleteOldReportsJob is being executed");
            ScheduleStore st = App.getScheduleStore();
            for (ReportSchedule s : st.getAll()) {
                if (s.getMaxAge()==-1)//-1 means it won't be deleted.
                    continue;
                // The limit is turned into whole days so it can be compared with the truncated day
                // counts below.
                long maxAgeInDays = s.getMaxAgeUnits().toDays(s.getMaxAge());

                // Find all Report Events for this Report Schedule
                for (ReportEvent re : new ArrayList<>(st.getReportEvents(s.getId()))) {
                    for (ReportEventInstance rei : re.getInstances()) {
                        long daysOld = 0;
                        // Instances in these three states are aged from their creation date,
                        // because their execution start is not relied on.
                        if (rei.getStatus() == ReportEventInstanceStatus.disabled ||
                            rei.getStatus() == ReportEventInstanceStatus.pending ||
                            rei.getStatus() == ReportEventInstanceStatus.aborted)
                            daysOld = TimeUnit.MILLISECONDS.toDays(now.getTime() - rei.getCreationDate().getTime());
                        else
                            daysOld = TimeUnit.MILLISECONDS.toDays(now.getTime() - rei.getExecutionStart().getTime());
                        // The test is strictly greater-than, and toDays rounds down. With a limit
                        // of 7, an instance 7.9 days old counts as 7 and is kept; at 8 full days
                        // the event is deleted.
                        if (daysOld > maxAgeInDays) {
                            st.delete(re, s.deleteOnDisk());
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
            throw new JobExecutionException(e);
        }
    }
}
