package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.store.ViewInfo;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Desktop;

/**
 * A thread pool executor that captures some CPU timing statistics.
 */
@SuppressWarnings("rawtypes")
public class TimingStatsThreadPoolExecutor extends ThreadPoolExecutor {
	private static final Logger logger = Logger.getLogger(TimingStatsThreadPoolExecutor.class);

	/** Map of runnables to view executions for thread that will start. */
	private Map<Runnable,ViewExecution> runnableToTask = new ConcurrentHashMap<Runnable, ViewExecution>();
	/** Map of runnables to threads. */
	private Map<Runnable,Thread> runnableToThread = new ConcurrentHashMap<Runnable,Thread>();
	
	/** List of executing jobs - will need to tell when they finish / fail / are cancelled. */
	private Map<ViewExecution, Future<Html>> currentExecutions;
	
	/** CPU timing management bean. */
	private ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
	
	/** Set to true if we are shutting down manager - need to suppress reporting of any cancelations. */
	private volatile boolean shuttingDown;
	
	/**
	 * Construct an instance of a thread pool executor, storing details of which view job is running.
	 * @param corePoolSize the core pool size.
	 * @param maximumPoolSize the maximum pool size.
	 * @param keepAliveTime the time to keep idle threads alive for.
	 * @param unit the time-unit for this.
	 * @param workQueue the queue to use for work
	 * @param threadFactory the thread-factory to use.
	 * @param currentExecutions Map of running executions to future objects.
	 */
	public TimingStatsThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, 
			Map<ViewExecution,Future<Html>> currentExecutions) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		this.currentExecutions = currentExecutions;
	}
	
	/**
	 * Submit a view to the queue.
	 * @param v View to run.
	 * @param evalContext Variable values.
	 * @param userName The name of the user running the job.
	 * @param viewExecMgr The manager that is responsible for the view execution.
	 * @return View execution object.
	 */
	public ViewExecution submit(ViewInfo v, Map<String,Object> evalContext, String userName,
			ViewExecutionManager viewExecMgr, Desktop desktop, ViewLogger viewLogger) {
		return submit(evalContext, userName, new ReportGenerator(
			v, evalContext, userName, viewExecMgr, desktop, viewLogger));
	}

	public ViewExecution submit(ViewInfo v, Map<String,Object> evalContext, String userName,
			ViewExecutionManager viewExecMgr, ViewLogger viewLogger) {
		return submit(evalContext, userName, new ReportGenerator(v, evalContext, userName, viewExecMgr, viewLogger));
	}
	
	/**
	 * Submit a view to the queue (common work between submit signatures). Spawns the task,
	 * registers the view execution and sends the started event.
	 * @param evalContext Variable values.
	 * @param userName The name of the user running the job.
	 * @param viewExec this view execution.
	 * @return View execution object.
	 */
	@SuppressWarnings("unchecked")
	private ViewExecution submit(Map<String,Object> evalContext, String userName, ReportGenerator viewExec) {
		if (logger.isDebugEnabled()) {
			ViewInfo view = viewExec.getView();
			String message = "User " + userName + " submitted Report-" + viewExec.getId() + " started: " 
					+ view.toLogString() + " with inputs ";
			
			StringBuffer evalContextString = new StringBuffer("[");
			int count = 0;
			for (Map.Entry<String, Object> entry : evalContext.entrySet()) {
				// The "surveyor" entry is left out of the log line.
				if (entry.getKey().equals("surveyor")) {
					continue;
				}
				evalContextString.append((count++ > 0 ? ", " : "") + entry.getKey() + ":");
				Object value = entry.getValue();
				String text = "<null>";
				if (value != null) {
					text = value.toString();
				}
				// Values longer than 50 characters after trimming are logged as their first 20
				// characters plus "...".
				if (text.trim().length() > 50) {
					evalContextString.append(text.substring(0, 20) + "...");
				} else {
					evalContextString.append(text);
				}
			}
			evalContextString.append("]");

			logger.debug("User " + userName + " submitted Report-" + viewExec.getId() + " started: " 
					+ view.toLogString() + " with inputs " + evalContextString.toString());
		}
		
		// The cast holds because ThreadPoolExecutor.submit wraps the callable in a FutureTask.
		// That same object is the Runnable later passed to beforeExecute and afterExecute, so it
		// serves as the key of both maps.
		RunnableFuture<Html> future = (RunnableFuture<Html>) submit(viewExec);
		// Registered only after queueing, so a worker may start the task first; beforeExecute
		// retries to cover that.
		runnableToTask.put(future, viewExec);
		viewExec.setFuture(future);
		
		// afterExecute records and announces an outcome only when it removes this entry, so each
		// execution is recorded at most once.
		currentExecutions.put(viewExec, future);
		Events.throwEventAsynch(new ViewExecutionEvent(ViewExecutionEventType.started, viewExec));
		
		return viewExec;
	}

	/**
	 * A hook method called before we execute a thread - need to capture the starting CPU time so we
	 * can compute how much it took.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		// Get the view execution for this runnable. The task may not be registered yet
		// (submit registers it after queueing), so retry a few times before giving up
		// and logging a warning.
		try {
			ViewExecution task = runnableToTask.get(r);
			
			if (task == null) {
				int retries = 0;				// number of times we've tried so far to get the task.
				
				// At most 5 retries 20 ms apart, about 100 ms in all. After that the job runs
				// without a start CPU time.
				while ((task = runnableToTask.get(r)) == null && retries < 5) {
					retries++;
					Thread.sleep(20);
				}
			}
			
			if (task == null) {
				logger.warn("Failed to find view execution - unable to set starting CPU time.");
			} else {
				runnableToThread.put(r,  t);
				
				if (mxBean.isThreadCpuTimeSupported()) {
					// CPU time is in nanoseconds. startCPU stays -1 when thread CPU timing is
					// unsupported.
					task.setStartCPU(mxBean.getThreadCpuTime(t.getId()));
				}
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored and super.beforeExecute is skipped; the task itself
			// still runs.
			Thread.currentThread().interrupt();
			return;
		}
		super.beforeExecute(t, r);
	}
	
	/**
	 * Invoked when the runnable completes - update the record if present, so we have the end
	 * time and end CPU timing.
	 * @param r The runnable that has completed
	 * @param t The exception that caused the termination, or null if execution completed normally.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		// Both map entries are removed whatever the outcome, so neither map keeps entries for
		// finished runs.
		super.afterExecute(r, t);
		
		// Do we have a matching view execution?
		ViewExecution viewExec = runnableToTask.remove(r);
		// Get the cached thread
		Thread thread = runnableToThread.remove(r);
		
		if (viewExec == null) {
			logger.warn("Failed to remove view execution - unable to collect timing stats.");
		} else {
			if (thread != null && mxBean.isThreadCpuTimeSupported()) {
				viewExec.setEndCPU(mxBean.getThreadCpuTime(thread.getId()));
			} else if (thread == null) {
				logger.warn("Failed to find view thread - unable to set ending CPU time.");
			}
			
			Date end = new Date();
			viewExec.setEnd(end);
			
			ViewExecutionEventType outcome;
			
			// The task has already run, so get() returns at once. Cancellation is checked first
			// because get() on a cancelled future throws CancellationException.
			RunnableFuture<Html> future = (RunnableFuture<Html>)r;
			
			if (future.isCancelled()) {
				outcome = ViewExecutionEventType.cancelled;
			} else {
				try {
					future.get();
					outcome = ViewExecutionEventType.finished;
				} catch (InterruptedException e) {
					outcome = ViewExecutionEventType.cancelled;
				} catch (ExecutionException e) {
					outcome = ViewExecutionEventType.failed;
				}
			}
			
			if (currentExecutions.remove(viewExec) != null) {
				ViewExecutionRecord record = new ViewExecutionRecord(outcome, viewExec);
				App.getJobStore().add(record);
				
				// During shutdownNow the record is still stored, but no event is raised.
				if (!shuttingDown) {
					Events.throwEventAsynch(new ViewExecutionEvent(outcome, viewExec, record));
				}
			}
		
			if (logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder("User ");
				sb.append(viewExec.getUserName()).append(": Report-").append(viewExec.getId()).append(' ');
				switch (outcome) {
				case cancelled:
					sb.append("cancelled after ");
					break;
				case finished:
					sb.append("finished successfully in ");
					break;
				case failed:
					sb.append("failed after ");
					break;
				default:
					break;
				}
				// Determine the elapsed time
				long elapsedTime = end.getTime() - viewExec.getStart().getTime();
				sb.append(DurationFormatUtils.formatDurationWords(elapsedTime, true, true));
				logger.debug(sb.toString());
			}
		}
		
	}
	
	@Override
	public List<Runnable> shutdownNow() {
		// Set before workers are interrupted, so afterExecute for the cancelled jobs already sees
		// it.
		shuttingDown = true;
		return super.shutdownNow();
	}
}
