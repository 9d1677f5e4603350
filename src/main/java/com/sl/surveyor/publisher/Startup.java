package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.repgen.ReportGenerator;
import com.sl.surveyor.publisher.repgen.SurveyorRerunReportGenerator;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;

/**
 * Class to run a number of one-time startup tasks, including post-recovery tasks (i.e. reruns).
 */
public final class Startup {

	private static final Logger logger = Logger.getLogger(Startup.class);

	/**
	 * Sets up the schedule store and, unless starting from a restore, the scheduler,
	 * and schedules a rerun of reports that were still pending when Surveyor shut down.
	 */
	public static void start(SqlSessionFactory sqlSessionFactory, boolean fromRestore) {
		// Any exception here is logged and swallowed, so startup carries on without a store or
		// scheduler.
		try {
			ScheduleStore schedStore = new ScheduleStore(App.getAppHome(), sqlSessionFactory);
			// The store is published before the scheduler is built, and the later rerun reads it
			// back from App.
			App.setScheduleStore(schedStore);

			// After a restore, no scheduler is created and pending events are not rerun.
			if (!fromRestore) {
				ReportScheduler scheduler = new ReportScheduler(schedStore);
				App.setScheduler(scheduler);
				rerunPending();
			}
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * Rerun pending events that existed with status="pending" when Surveyor shut down abnormally. 
	 */
	public static void rerunPending() {
        //Wait the configured startup delay before rerunning
		App.getSchedulingService().schedule(new Runnable() {
			@Override
			public void run() {
			    // Runs on the scheduling service after getStartupDelayMins() minutes, and the
			    // store is looked up at that time, not when the task is scheduled.
			    reRunPendingEvents();
			}
		}, App.getPublisherConfig().getStartupDelayMins(), TimeUnit.MINUTES);
	  

	}

	/**
	 * Rerun events whose status was "pending" at startup, which happens because
	 * they were interrupted by a crash and prevented Surveyor from setting the event as
	 * successful or failed.
	 */
	private static void reRunPendingEvents() {
        ReportEventInstance example = new ReportEventInstance(false);
        example.setStatus(ReportEventInstanceStatus.pending);
		List<ReportEventInstance> pendingInsts = App.getScheduleStore().findEventInstances(example);
        // No generator is built when nothing is pending.
        if (!pendingInsts.isEmpty()) {
            ReportGenerator rg = new SurveyorRerunReportGenerator(pendingInsts);
            try {
                // All pending instances go to one generator in a single call. A failure is logged
                // at warn level with its message only, and the stack trace goes to debug.
                rg.generateReport(null, null);
            } catch (Exception e) {
                logger.warn(e.getMessage());
                logger.debug("", e);
            }
        }
	 
	}
}
