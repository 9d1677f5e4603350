/*
 * Keeps one Quartz cron trigger per enabled schedule that has a view, plus a daily cleanup job, in
 * an in-memory scheduler built from the store at construction. schedule replaces a schedule's job
 * and trigger, and unschedule removes them. update, called with schedule events, re-reads the
 * schedule from the store and calls one or the other. Each job stores only the schedule id;
 * RunScheduleJob looks the schedule up again through App when it fires and calls generateReport.
 * getNextFireTime reads the live trigger for display.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.log.EventMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Runs every enabled schedule of the store at its frequency (a Quartz cron trigger per schedule,
 * from {@link ReportSchedule#getCronExpression()}), and deletes old reports once a day with
 * {@link DeleteOldReportsJob}. It listens for schedule create, update and delete events to keep the
 * triggers in step with the store. While the system mode is NOSCHEDULING, due runs are skipped.
 */
public class ReportScheduler implements Observer {
	private static final Logger logger = Logger.getLogger(ReportScheduler.class);

	/**
	 * Shared by every schedule job and its trigger, but not by the cleanup job.
	 */
	static final String SCHEDULE_GROUP = "schedules";
	/**
	 * Job data key for the schedule id that RunScheduleJob reads back.
	 */
	static final String SCHEDULE_ID = "scheduleId";
	/** Daily at 00:30. */
	static final String DELETE_OLD_REPORTS_CRON = "0 30 0 * * ?";

	private final ScheduleStore store;
	private final Scheduler scheduler;

	public ReportScheduler(ScheduleStore store) throws SchedulerException {
		this.store = store;
		Properties props = new Properties();
		// The name is made unique per instance because StdSchedulerFactory hands back an existing
		// scheduler registered under the same name.
		props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "ReportScheduler-" + System.identityHashCode(this));
		props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
		props.setProperty("org.quartz.threadPool.threadCount", "3");
		// The RAM job store keeps nothing across restarts, so the triggers are rebuilt from the
		// store each time; the 3 threads allow at most three jobs to run at once.
		props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
		scheduler = new StdSchedulerFactory(props).getScheduler();

		// All triggers are added before start, so nothing fires until every schedule and the
		// cleanup job are registered.
		for (ReportSchedule s : store.getAll()) {
			schedule(s);
		}
		JobDetail cleanup = JobBuilder.newJob(DeleteOldReportsJob.class).withIdentity("deleteOldReports").build();
		scheduler.scheduleJob(cleanup, TriggerBuilder.newTrigger().withIdentity("deleteOldReports")
				.withSchedule(CronScheduleBuilder.cronSchedule(DELETE_OLD_REPORTS_CRON)).build());
		scheduler.start();
	}

	/**
	 * (Re)creates the trigger of a schedule; a disabled schedule, or one without a view, gets none.
	 */
	public void schedule(ReportSchedule s) {
		try {
			JobKey key = jobKey(s.getId());
			// Deleting first makes the call replace any old job and trigger, and it also removes
			// the trigger of a schedule that is now disabled.
			scheduler.deleteJob(key);
			if (!s.isEnabled() || s.isPermanentlyDisabled()) {
				return;
			}
			// Only the id goes into the job data; the job reads the schedule again when it fires.
			JobDetail job = JobBuilder.newJob(RunScheduleJob.class).withIdentity(key).usingJobData(SCHEDULE_ID, s.getId()).build();
			Trigger trigger = TriggerBuilder.newTrigger().withIdentity(key.getName(), SCHEDULE_GROUP)
					.withSchedule(CronScheduleBuilder.cronSchedule(s.getCronExpression())).build();
			scheduler.scheduleJob(job, trigger);
			logger.debug("Schedule " + s.getName() + " next runs at " + trigger.getNextFireTime());
		} catch (Exception e) {
			// Catching here keeps one bad schedule, such as an unparsable cron, from stopping the
			// constructor's loop; that schedule is left with no trigger, since its old job was
			// already deleted.
			logger.warn("Unable to schedule " + s.getName() + ": " + e.getMessage());
			logger.debug("", e);
		}
	}

	public void unschedule(Integer scheduleId) {
		try {
			// Deleting the job also removes its triggers, and an unknown id is not an error.
			scheduler.deleteJob(jobKey(scheduleId));
		} catch (SchedulerException e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
		}
	}

	/**
	 * When the schedule next runs here, or null when it is not scheduled.
	 */
	public Date getNextFireTime(Integer scheduleId) throws SchedulerException {
		List<? extends Trigger> triggers = scheduler.getTriggersOfJob(jobKey(scheduleId));
		// schedule gives each job exactly one trigger, so the first is the only one.
		return triggers.isEmpty() ? null : triggers.get(0).getNextFireTime();
	}

	public void shutdown() throws SchedulerException {
		// false means running jobs are not waited for.
		scheduler.shutdown(false);
	}

	@Override
	public void update(Observable o, Object arg) {
		// Delete events are checked before the general schedule event.
		if (arg instanceof ScheduleViewDeleteEvent) {
			unschedule(((ScheduleViewDeleteEvent) arg).getSource().getId());
		} else if (arg instanceof ScheduleViewEvent) {
			ReportSchedule s = ((ScheduleViewEvent) arg).getSource();
			// Re-reading means the trigger follows the stored state and not the event's copy; a
			// null id goes on to unschedule, where its key "schedule-null" matches no job.
			ReportSchedule stored = s.getId() == null ? null : store.getSchedule(s.getId());
			if (stored == null) {
				unschedule(s.getId());
			} else {
				schedule(stored);
			}
		}
	}

	private static JobKey jobKey(Integer scheduleId) {
		// For example, id 7 gives "schedule-7" in group "schedules", which is also the trigger's
		// name.
		return new JobKey("schedule-" + scheduleId, SCHEDULE_GROUP);
	}

	/**
	 * Runs one schedule, read fresh from the store.
	 */
	@DisallowConcurrentExecution
	public static class RunScheduleJob implements Job {
		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			int id = context.getMergedJobDataMap().getInt(SCHEDULE_ID);
			SystemStatus status = App.getSystemStatus();
			// While scheduling is suspended, a due run is dropped, not deferred.
			if (status != null && status.getMode() == SystemStatus.Mode.NOSCHEDULING) {
				logger.info("Scheduling is suspended; schedule " + id + " is not run.");
				return;
			}
			ScheduleStore store = App.getScheduleStore();
			// The schedule is read again here, so edits since scheduling apply, and a deleted or
			// disabled schedule does not run.
			ReportSchedule s = store == null ? null : store.getSchedule(id);
			if (s == null || !s.isEnabled() || s.isPermanentlyDisabled()) {
				return;
			}
			try {
				logger.info("Running schedule " + s.getName());
				s.generateReport(new ArrayList<EventMessage>());
			} catch (Exception e) {
				logger.warn("Problems generating report: " + s.getName() + ". " + e.getMessage());
				logger.debug("", e);
				// The exception is rethrown wrapped, so Quartz records the run as failed.
				throw new JobExecutionException(e);
			}
		}
	}
}
