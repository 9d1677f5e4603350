package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.MDC;
import org.zkoss.zk.ui.Desktop;

/**
 * Callable that executes a view and produces its HTML output.
 *
 */
@SuppressWarnings("rawtypes")
public class ReportGenerator implements Callable<Html>, ViewExecution {
	private static int engineReferences = 0;
	private static long lastEngineUpdate = new Date().getTime();
	
	/** Thread-local holder for holding current view execution. */
	public static final ThreadLocal<ViewExecution> viewExecHolder = new ThreadLocal<ViewExecution>();

	/**
	 * Taken from the job store's sequence when the generator is constructed, not when it runs.
	 */
	private final long id;
	
	/** View we are executing.  */
	private ViewInfo view;
	/** Variable values. */
	private Map<String, Object> evalContext;
	/**
	 * Shallow copy taken before call() adds aliases or a cache. getEvalContext returns this copy,
	 * so callers see the inputs as submitted.
	 */
	private Map<String, Object> initialEvalContext;			// unmodified
	private final String intervalName;
	/** Name of user running the job. */
	private String userName = "unknown user";
	
	/** Start time. */
	private final Date start;
	/** End time. */
	private Date end;

	/** CPU time at the start and end of the execution. */
	private long startCPU = -1, endCPU = -1;
	private final AtomicLong totalQueryCPUNanos;
	private final AtomicLong totalQueryTime;
	private final AtomicLong totalResultSetFetchTime;
	
	/** The original future object returned when the job was placed on the queue. */
	private Future<Html> future;
	
	/** Reference to the view execution manager so we can callback to actually get the results. */
	private ViewExecutionManager viewExecMgr;
	
	/** The ZK desktop. */
	private Desktop desktop;
	
	ViewLogger viewLogger;
	
	/**
	 * Creates a view generator.
	 * @param v View to be executed.
	 * @param evalContext Variable values.
	 * @param userName The name of the user running the job.
	 *
	 * @param viewExecMgr The manager that is responsible for the view execution.
	 */
	public ReportGenerator(ViewInfo v, Map<String,Object> evalContext, String userName,
			ViewExecutionManager viewExecMgr, Desktop desktop, ViewLogger viewLogger) {
		this(v, evalContext, userName, viewExecMgr, viewLogger);
		this.desktop = desktop;
	}

	public ReportGenerator(ViewInfo v, Map<String,Object> evalContext, String userName,
			ViewExecutionManager viewExecMgr, ViewLogger viewLogger) {
		this.view = v;
		this.evalContext = evalContext;
		this.initialEvalContext = new HashMap<String,Object>(evalContext);
		// Only the "interval" entry is read. It must be an IntervalDefinition, or the cast throws
		// ClassCastException.
		IntervalDefinition ivl = (IntervalDefinition) initialEvalContext.get("interval");
		this.intervalName = ivl != null ? ivl.getName() : null;
		
		// A null or empty user name keeps the default "unknown user".
		if (StringUtils.length(userName) > 0) {
			this.userName = userName;
		}
		this.viewExecMgr = viewExecMgr;
		this.start = new Date();
		this.id = App.getJobStore().getNextJobId();
		
		totalQueryCPUNanos = new AtomicLong();
		totalQueryTime = new AtomicLong();
		totalResultSetFetchTime = new AtomicLong();
		this.viewLogger = viewLogger;
	}


	/**
	 * Returns the execution against which we are running the current thread within.
	 * This will only work when called by a query executing as a report generator; otherwise
	 * will not work (and return null).
	 * @return the currently running view generator (or null if this thread is invoke outside
	 * of a ReportGenerator instance).
	 */
	public static ViewExecution getCurrentExec() {
		return viewExecHolder.get();
	}

	@Override
	public long getId() {
		return id;
	}
	
	@Override
	public ViewInfo getView() {
		return view;
	}

	@Override
	public Map<String,Object> getEvalContext() {
		return initialEvalContext;
	}
	
	@Override
	public String getIntervalName() {
		return intervalName;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public Date getStart() {
		return start;
	}

	@Override
	public Date getEnd() {
		return end;
	}
	
	@Override
	public void setEnd(Date end) {
		this.end = end;
	}
	
	@Override
	public long getStartCPU() {
		return startCPU;
	}

	@Override
	public void setStartCPU(long startCPU) {
		this.startCPU = startCPU;
	}

	@Override
	public long getEndCPU() {
		return endCPU;
	}

	@Override
	public void setEndCPU(long endCPU) {
		this.endCPU = endCPU;
	}

	@Override
	public long getTotalQueryTime() {
		return totalQueryTime.get();
	}

	@Override
	public long addQueryTime(long delta) {
		return totalQueryTime.addAndGet(delta);
	}

	@Override
	public long getTotalResultSetFetchTime() {
		return totalResultSetFetchTime.get();
	}

	@Override
	public long addResultSetFetchTime(long delta) {
		return totalResultSetFetchTime.addAndGet(delta);
	}
	
	/**
	 * Cancels execution of this generator.
	 * @return true if the cancel worked, false if not.
	 */
	@Override
	public boolean cancel() {
		// future is null until setFuture is called, so cancel, isCancelled and isDone throw
		// NullPointerException before that.
		return future.cancel(true);
	}
	
	/**
	 * Is it cancelled?
	 * @return true if yes.
	 */
	@Override
	public boolean isCancelled() {
		return future.isCancelled();
	}
	
	/**
	 * See if it is done.
	 * @return True if yes.
	 */
	@Override
	public boolean isDone() {
		return future.isDone();
	}
	
	/**
	 * Sets the future (this will be used during cancel and isCancelled).
	 * @param future Future for this generator.
	 */
	@Override
	public void setFuture(Future<Html> future) {
		this.future = future;
	}
	
	/**
	 * Fetches results from the report (this will wait until the job is finished).
	 * @return Report output.
	 * @throws InterruptedException If the thread running the job was interrupted.
	 * @throws ExecutionException 
	 */
	@Override
	public Html getResults() throws InterruptedException, ExecutionException {
		return viewExecMgr.getResults(this, future);
	}
	
	/**
	 * Fetches results, waiting for the given timeout.
	 * @param timeout The timeout.
	 * @param unit Time-unit for the timeout.
	 * @return Results of job.
	 * @throws InterruptedException If the thread running the job was interrupted.
	 * @throws ExecutionException 
	 * @throws TimeoutException
	 */
	@Override
	public Html getResults(long timeout, TimeUnit unit) 
			throws InterruptedException, ExecutionException, TimeoutException {
		return viewExecMgr.getResults(this, future, timeout, unit);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Html call() {
		Html result = null;
	
		try {
			// The logger and MDC are per thread. The outer finally removes both so a pooled thread
			// does not carry them into its next job.
			ViewLogger.set(viewLogger);
			MDC.put("jobID", Long.toString(id));
			
			Set<ViewExecution> desktopViewExecs = null;
			// All executions on one desktop share this set. It is backed by a ConcurrentHashMap so
			// pool threads can add and remove entries concurrently.
			if (desktop != null) {
				desktopViewExecs = (Set<ViewExecution>) desktop.getAttribute("viewExecs");
				if (desktopViewExecs == null) {
					desktopViewExecs = Collections.newSetFromMap(new ConcurrentHashMap<ViewExecution,Boolean>());
					desktop.setAttribute("viewExecs", desktopViewExecs);
				}
				desktopViewExecs.add(this);
			}
			
			viewExecHolder.set(this);
			
			// Check for references to a top-level object "object" (or "object@property") without
			// the actual object name, and alias to the actual object name.
			Map<String,Object> newContextEntries = new HashMap<String,Object>();
			// Aliases are gathered in a separate map and added after the loop, because putting
			// into evalContext while iterating it can throw ConcurrentModificationException.
			// Groups are never aliased.
			for (Map.Entry<String,Object> entry : evalContext.entrySet()) {
				Object value = entry.getValue();
				if (value instanceof AnObject && !(value instanceof AnGroup)) {
					AnObject anObj = (AnObject)value;
					if (anObj.getType().isTopLevel()) {
						String key = entry.getKey();
						if (key.equals("object") || key.startsWith("object@")) {
							// Only the first "object" is replaced. For example, "object@x" holding
							// a top-level object of type "site" adds "site@x", unless "site@x" is
							// already present.
							String newKey = key.replaceFirst("object", anObj.getType().getName());
							if (!evalContext.containsKey(newKey)) {
								newContextEntries.put(newKey, value);
							}
						}
					}
				}
			}
			evalContext.putAll(newContextEntries);
			
			try {
				result = FunctionUtils.buildResultFromInputs(view.getInputs(), evalContext, viewLogger);
			} catch (Exception e) {
				// An exception caused by an interruption, which is how a cancel ends, leaves
				// result null. Any other exception becomes an HTML error page.
				if (!(e.getCause() instanceof InterruptedException)) {
					result = getErrorMessage(e, view.getName());
				}
			} finally {
				// Runs on success or failure, so the thread-local, the desktop entry and "__cache"
				// never outlive this job.
				viewExecHolder.set(null);
				if (desktopViewExecs != null) {
					desktopViewExecs.remove(this);
				}
				clearCache();
			}
		} finally {	
			MDC.remove("jobID");
			ViewLogger.remove();
		}
		
		// Currently theres no way to know if chart has been included without looking
		// at the report content...
		if (result != null && result.getBodySection().contains("ichart")) {
			result.addHeadSection(
				  "<script type='text/javascript' src='/surveyor/javascript/jquery-3.7.1.js'></script>\n"
				+ "<script src=\"/surveyor/javascript/highcharts.js\"></script>\n"
				+ "<script src=\"/surveyor/javascript/highcharts-more.js\"></script>\n"
				+ "<script src=\"/surveyor/javascript/solid-gauge.js\"></script>\n"
				+ "<script src=\"/surveyor/javascript/highcharts-3d.js\"></script>\n"
				+ "<script src=\"/surveyor/javascript/annotations.js\"></script>\n"
				+ "<script src=\"/surveyor/javascript/annotations-advanced.js\"></script>\n"
				+ "<script src=\"/surveyor/javascript/heatmap.js\"></script>\n"
				);
		}

		return result;
	}

	
	/**
	 * The view name, message and stack trace are all HTML-escaped before being placed in the page.
	 */
	public static Html getErrorMessage(Exception e, String viewName) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return new Html("error", null, null, "", "There was an error processing "
				+ StringEscapeUtils.escapeHtml(viewName) + ": "  
				+ StringEscapeUtils.escapeHtml(e.getMessage()) + "<br /><pre>" 
				+ StringEscapeUtils.escapeHtml(sw.toString()) + "</pre>");
	}
	
	private void clearCache() {
		evalContext.remove("__cache");
	}

	@Override
	public ViewLogger getViewLogger() {
		return viewLogger;
	}
}
