/*
 * Creates threads on demand with no core threads, keeps idle ones for 15 seconds, and hands each
 * task straight to a thread through a SynchronousQueue. submit links the future of a QueryTask to
 * the caller's current view execution. beforeExecute records the start time, and afterExecute adds
 * the elapsed milliseconds and clears both maps.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.report.NamedThreadFactory;
import com.sl.surveyor.report.ReportGenerator;
import com.sl.surveyor.report.ViewExecution;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Thread pool that adds the execution time of QueryTasks submitted during a
 * view execution to that view execution's query time.
 */
public class LoggingThreadPoolExecutor extends ThreadPoolExecutor {

	private static final Logger logger = Logger
			.getLogger(LoggingThreadPoolExecutor.class);

	private Map<Runnable, ViewExecution> queryTasks = new ConcurrentHashMap<Runnable, ViewExecution>();
	private Map<Runnable, TimingTuple> runnableToTuple = new ConcurrentHashMap<Runnable, TimingTuple>();

	public LoggingThreadPoolExecutor(String namePrefix) {
		super(0, Integer.MAX_VALUE, 15L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new NamedThreadFactory(
						namePrefix));
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		if (task instanceof QueryTask) {
			ViewExecution viewExec = ReportGenerator.getCurrentExec();
			if (viewExec != null) {
				RunnableFuture<T> future = (RunnableFuture<T>) super.submit(task);
				// The map is keyed by the future because that future is the Runnable the pool
				// later passes to beforeExecute and afterExecute.
				queryTasks.put(future, viewExec);
				// just in case task executed by the time we add it to map
				if (future.isDone()) {
					queryTasks.remove(future);
					runnableToTuple.remove(future);
				}
				return future;
			} else {
				return super.submit(task);
			}
		}
		return super.submit(task);
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		ViewExecution viewExec = queryTasks.get(r);
		// A task with no registered view execution, or one that started before registration, gets
		// no timing entry.
		if (viewExec != null) {
			runnableToTuple.put(r, new TimingTuple(t, viewExec, 
					System.currentTimeMillis()));
		}
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// Removing first ensures time is added at most once per task; a missing tuple means the
		// start time was never recorded.
		if(queryTasks.remove(r) != null ) {
			TimingTuple tuple = runnableToTuple.remove(r);
			if (tuple != null) {
				tuple.viewExec.addQueryTime(System
						.currentTimeMillis() - tuple.timeStart);
			}
		}
	}

	private static class TimingTuple {
		public TimingTuple(Thread taskThread, ViewExecution viewExec, long timeStart) {
			this.taskThread = taskThread;
			this.viewExec = viewExec;
			this.timeStart = timeStart;
		}

		private Thread taskThread;
		private ViewExecution viewExec;
		private long timeStart;
	}
}
