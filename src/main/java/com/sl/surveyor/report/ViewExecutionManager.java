/*
 * Runs view evaluations on two thread pools. submitNormalJob uses an unbounded pool at normal
 * thread priority, and submitBatchJob uses a pool capped at batchThreadCount threads at the given
 * priority. Both paths first refuse work in maintenance mode, then fill the caller's evaluation
 * context in place before handing the job to their pool. That context gets preset input variables,
 * interval definitions bound to its baseDate, and the user, view, category and API entries. Both
 * pools are given the same currentExecutions map, which getCurrentExecutions exposes. shutdown
 * stops both pools and returns them keyed by thread-name prefix.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.SystemStatus;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.interval.ReportIntervalDefinition;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.utils.SurveyorAPI;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Desktop;

public class ViewExecutionManager  {

	private static final Logger logger = Logger.getLogger(ViewExecutionManager.class);
	
	public static final String USER = "user";
	public static final String VIEW = "view";
	public static final String CATEGORY = "category";
	public static final String SURVEYOR = "surveyor";
	
	final public static String BATCH_THREAD_PREFIX = "view-exec-low-";
	final public static String NORMAL_THREAD_PREFIX = "view-exec-normal-";
	
    private TimingStatsThreadPoolExecutor normalPriorityService;
    private TimingStatsThreadPoolExecutor lowPriorityService;
    /**
     * Passed to both executors and read by getCurrentExecutions; being concurrent, its key set can
     * be iterated while entries are added or removed, without ConcurrentModificationException.
     */
    private Map<ViewExecution, Future<Html>> currentExecutions = new ConcurrentHashMap<ViewExecution, Future<Html>>();
    
	public ViewExecutionManager(int batchThreadCount, int batchPriority) {
		// With core size 0 and a SynchronousQueue handoff, no task waits in a queue. Each
		// submission runs on an idle thread or a newly started one, and threads idle for 60
		// seconds end. The maximum of Integer.MAX_VALUE means this pool is never short of threads.
		normalPriorityService = new TimingStatsThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), 
				new NamedPriorityThreadFactory(NORMAL_THREAD_PREFIX, Thread.NORM_PRIORITY), currentExecutions);
		// Same handoff setup but at most batchThreadCount threads, so once all are busy a further
		// batch job has no queue to wait in.
		lowPriorityService = new TimingStatsThreadPoolExecutor(0, batchThreadCount, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), 
				new NamedPriorityThreadFactory(BATCH_THREAD_PREFIX, batchPriority), currentExecutions);
	}
	
	/**
	 * A live view of the map's keys, not a copy: it changes as executions come and go, and
	 * removing from it removes the map entry.
	 */
	public Collection<ViewExecution> getCurrentExecutions() {
		return currentExecutions.keySet();
	}
	
	public ViewExecution submitNormalJob(ViewInfo v, Map<String,Object> evalContext, String userName, 
										 Desktop desktop, ViewLogger viewLogger) {
		checkSystemStatus();
		// Mutates the caller's map, so the caller sees the added entries afterwards.
		prepareEvalContext(v, evalContext, userName);
		return normalPriorityService.submit(v, evalContext, userName, this, desktop, viewLogger);
	}

	/**
	 * Order matters. Presets are merged first, so they replace caller values of the same name.
	 * Interval wrapping then also covers preset intervals. The fixed keys go in last and override
	 * anything named user, view, category or surveyor. Example: caller map {baseDate=d,
	 * period=ivl} with a preset variable region gives {baseDate=d,
	 * period=ReportIntervalDefinition(ivl, d), region=…, user, view, category, surveyor}. If
	 * baseDate is absent, null is passed to each ReportIntervalDefinition.
	 */
	private void prepareEvalContext(ViewInfo v, Map<String, Object> context, String user) {

		// includes any preset variables
		Map<String, Object> vars = getVariables(v);
		context.putAll(vars);
		
		// unwrap ivl
		Date baseDate = (Date)context.get("baseDate");
		for (Map.Entry<String, Object> entry : context.entrySet()) {
			if(entry.getValue() instanceof IntervalDefinition) {
				IntervalDefinition ivlDef = (IntervalDefinition) entry.getValue();
				entry.setValue(new ReportIntervalDefinition(ivlDef, baseDate));
			}
		}
		
		context.put(USER, user);
		context.put(VIEW, v.getName());
		// An unsaved view has no category, so a placeholder name is used, the same one
		// ViewExecutionRecord writes.
		if(v.getCategory()!=null)
			context.put(CATEGORY, v.getCategory().getName());
		else context.put(CATEGORY, "[unsaved]");
		context.put(SURVEYOR, new SurveyorAPI());
	}

	private Map<String, Object> getVariables(ViewInfo v) {
		Map<String, Object> ret = new HashMap<String, Object>(); 
		//find all functions with preset variable values
		for (Function f : v.getInputs())
			populateVariables(ret, f);
		return ret;
	}

	/**
	 * Walks the function tree depth-first and collects every preset variable property into ret,
	 * keyed by property id. A later put replaces an earlier one, so on a shared id the value found
	 * deepest or latest in the walk wins.
	 */
	public static void populateVariables(Map<String, Object> ret, Function f) {
		for (PropertyDef pd : f.getProperties().values()) {
			if(pd.isVariable() && pd.getMode() == PropertyMode.PRESET) {
				Object obj = pd.getPropertyValue();
				// SYSTEM values are copied before their parent is changed, so the property's own
				// object keeps its parent. The copy's parent is the owning function's preset group
				// value if there is one. Otherwise, including when the property has no function,
				// it is the all-objects group for the copy's type.
				if(pd.getType() == PropertyDef.SYSTEM) {
					PropertyDef groupProp = pd.getFunction() == null ? null : pd.getFunction().getProperty("group");  
					AnObject groupParent = null;
					AnObject sys = ((AnObject)obj).copy();
					if(groupProp != null && groupProp.getMode() == PropertyMode.PRESET)
						groupParent = (AnObject) groupProp.getPropertyValue();
					else groupParent = PreviewWindow.getAllObjectsGroup(sys.getType());
					sys.setParent(groupParent);
					obj = sys;
				}
				ret.put(pd.getId(), obj);
			}
		}
		// Inputs are visited after this function's own properties, which is why their values
		// override on a shared id.
		for (Function child : f.getInputs()) 
			populateVariables(ret, child);
	}

	public ViewExecution submitBatchJob(ViewInfo v, Map<String,Object> evalContext, 
							  			String userName, ViewLogger viewLogger) throws IllegalStateException {
		checkSystemStatus();
		prepareEvalContext(v, evalContext, userName);
		return lowPriorityService.submit(v, evalContext, userName, this, viewLogger);
	}

	/**
	 * Runs before the context is touched, so a refused submission leaves the caller's map
	 * unchanged.
	 */
	private void checkSystemStatus() throws IllegalStateException {
        if(App.getSystemStatus().getMode()==SystemStatus.Mode.MAINTENANCE)
        	throw new IllegalStateException("Cannot execute reports whilst in maintenance mode");
	}
	
	/**
	 * Blocks until the job ends. A cancelled job surfaces as CancellationException and a failed
	 * one as ExecutionException from Future.get.
	 */
	Html getResults(ViewExecution viewExec, Future<Html> future) throws InterruptedException, ExecutionException {
		return future.get();
	}
	
	/**
	 * A timeout is only logged at trace level and rethrown. The future is not cancelled, so the
	 * job keeps running and its results can be fetched later.
	 */
	Html getResults(ViewExecution viewExec, Future<Html> future, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		try {
			return future.get(timeout, unit);
		} catch(TimeoutException e) {
			if(logger.isTraceEnabled()) {
				StringBuilder sb = new StringBuilder(viewExec.getUserName());
				sb.append(": view '").append(viewExec.getView().getName()).append("' initial request timed out after ").append(timeout).append(' ').append(unit);
				logger.trace(sb.toString());
			}
			throw e;
		}
	}

	/**
	 * shutdownNow interrupts running jobs without waiting for them, batch pool first. The returned
	 * map lets the caller check or await each pool's termination.
	 */
	public Map<String, ExecutorService> shutdown() {
		lowPriorityService.shutdownNow();
		normalPriorityService.shutdownNow();
		Map<String, ExecutorService> services = new HashMap<String, ExecutorService>(2);
		services.put(BATCH_THREAD_PREFIX, lowPriorityService);
		services.put(NORMAL_THREAD_PREFIX, normalPriorityService);
		return services;
	}
}
