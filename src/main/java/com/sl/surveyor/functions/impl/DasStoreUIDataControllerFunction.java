/*
 * Decides the next step in storing standard (AC) and advanced (AP) analytics for one daily run,
 * then acts on it. Each evaluation reads run_id, work_id and delay from the evaluation context. It
 * queries work-record counts and storage-script state for AC and then AP. It maps that pair of
 * states to one of three outcomes: dispatching a storage script, marking the run complete, or only
 * logging. Unless the run was marked complete or setup failed, it dispatches its own view again
 * after the delay, so it keeps polling until both parts finish.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.DASUtils;
import com.sl.surveyor.utils.DASUtilsProxy;
import com.sl.surveyor.utils.DASUtilsProxyImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DasStoreUIDataControllerFunction extends SimpleFunction {
  private final Logger logger = DASUtils.getLogger();

  // Runtime Property Names
  public static final String RUN_ID = "run_id";
  public static final String WORK_ID = "work_id";
  public static final String DELAY = "delay";

  public static final String NAME = "das-store-uidata-controller";
  /**
   * Used, in minutes, when the delay input is missing or not positive; dispatchScript turns 5 into
   * 300000 ms.
   */
  public static final int DEFAULT_REDISPATCH_DELAY = 5;

  /**
   * Set by setACStorageScriptState and setAPStorageScriptState on each run; runController reads
   * them only after both setters have returned true.
   */
  private ScriptState acScriptState;
  private ScriptState apScriptState;

  /**
   * These fields are reset by initController on every runController call and read by the private
   * helpers, so those helpers depend on initController having run first.
   */
  private DASUtilsProxy dasUtilsProxy;
  private TableData messageTable;
  private String viewName;
  private String categoryName;
  private Integer runId;
  private Integer workId;
  private Integer delayInMinutes;
  
  public static final String APPDB_INVALID_RUNID_MSG  = ": Aborting because no daily run is in progress";
  public static final String APPDB_INVALID_WORKID_MSG = ": Aborting because work_id is invalid";
  public static final String UPDATE_DAILY_RUN_ERROR_MSG  = ": Unable to mark the daily run as complete";
  public static final String DISPATCH_SCRIPT_ERROR_MSG   = ": Unable to dispatch script: ";
  public static final String UNABLE_TO_LOG_DISPATCHED_MSG = ": Unable to log dispatched message for script: ";
  public static final String AC_SCRIPT_STATE_ERROR_MSG   = ": Unable to determine state of standard analytics (AC) storage scripts";
  public static final String AP_SCRIPT_STATE_ERROR_MSG   = ": Unable to determine state of advanced analytics (AP) storage scripts";
  public static final String BOTH_SCRIPTS_RUNNING_MSG    = ": Both standard (AC) and advanced (AP) analytic storage scripts are running at the same time";
  
  /**
   * Derived from two queries. No work records gives NO_WORK, and remaining records gives
   * WORK_INCOMPLETE. Otherwise the script counts give READY_TO_DISPATCH (never run),
   * SCRIPT_RUNNING (run but none complete) or SCRIPT_COMPLETE.
   */
  private enum ScriptState {
    NO_WORK, WORK_INCOMPLETE, READY_TO_DISPATCH, SCRIPT_RUNNING, SCRIPT_COMPLETE
  };

  public DasStoreUIDataControllerFunction(List<Function> inputs,
                                         Map<String, PropertyDef> props, 
                                         FunctionDef def) {
    super(inputs, props, def);
  }

  /**
   * runController takes the proxy and view logger as parameters, so a different proxy can be
   * passed in than the real one used here.
   */
  public Data evaluateEx(Map evalContext) throws EvaluationException {

    return runController(evalContext, new DASUtilsProxyImpl(), getViewLogger());
  }
  
  @Override
  public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
    return super.getRuntimeRequirements(context);
  }


  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Null until runController has initialised; afterwards it is the effective redispatch delay in
   * minutes, with the default applied.
   */
  public Integer getDelay() {
    return delayInMinutes;
  }

  /**
   * Returns the message table, which has no rows when nothing was reported. If setup fails it
   * returns at once without redispatching. Otherwise redispatch is skipped only when
   * markDailyRunComplete returns true.
   */
  public TableData runController(Map<String, Object> evalContext, DASUtilsProxy dasUtilsProxy, ViewLogger vl) {
    if (!initController(evalContext, dasUtilsProxy, vl)) {
      // Error during init, returning message for debugging
      return messageTable;
    }
    // Starts true so that a failed state query, or any pair of states no case handles, still leads
    // to another check after the delay.
    boolean redispatch = true;

    // Gather run state information
    if (setACStorageScriptState() &&
        setAPStorageScriptState()) {
      // did not fail, so continue
      switch (acScriptState) {
        // AC has no work. If AP is ready, AP is dispatched; if AP has no work or is complete, the
        // run is finished. If AP is incomplete or running, nothing happens until the redispatch.
        case NO_WORK:
          // no AC work, so next run AP script
          switch (apScriptState) {
            case READY_TO_DISPATCH: {
              dispatchAPScript();
              break;
            }
            case NO_WORK:   
            case SCRIPT_COMPLETE: {
              // if both are complete, then mark daily run as complete
              redispatch = !markDailyRunComplete();
            }
          }
          break;
        // AC takes priority and is dispatched whatever AP's state, except when AP is
        // SCRIPT_RUNNING, in which case nothing is dispatched and the next check retries.
        case READY_TO_DISPATCH:
          // AC is ready, so dispatch AC storage script
          switch (apScriptState) {
            case READY_TO_DISPATCH:
            case NO_WORK:           
            case SCRIPT_COMPLETE:
            case WORK_INCOMPLETE: {
              dispatchACScript();
              break;
            }
          }
          break;
        // AP may be dispatched while AC work records are still outstanding; in every other AP
        // state it just waits.
        case WORK_INCOMPLETE:
          // AC still incomplete, so next run AP
          switch (apScriptState) {
            case READY_TO_DISPATCH: {
              dispatchAPScript();
              break;
            }
          }
          break;
        // AC running alone just waits. Both running is reported as an error row, and the check is
        // still redispatched.
        case SCRIPT_RUNNING:
          // something is wrong, can't run both script at once
          switch (apScriptState) {
            case SCRIPT_RUNNING: {
              logMessage("ERROR", viewName + BOTH_SCRIPTS_RUNNING_MSG);
              break;
            }
          }
          break;
        // Handled like NO_WORK, since AC needs nothing more: AP is dispatched if ready, or the run
        // is completed if AP has nothing left.
        case SCRIPT_COMPLETE:
          // AC is already complete, so dispatch AP storage script
          switch (apScriptState) {
            case READY_TO_DISPATCH: {
              dispatchAPScript();
              break;
            }
            case NO_WORK:            
            case SCRIPT_COMPLETE: {
              // if both are complete, then mark daily run as complete
              redispatch = !markDailyRunComplete();
            }
          }
          break;
      }
    }
    // A failed redispatch shows up only as a FATAL row in the returned message table.
    if (redispatch) {
      // redispatch because we are not done yet
      redispatchOurselves ();
    }
    return messageTable;
  }

  /**
   * Stores the proxy, a new message table, the view and category names and the three inputs.
   * Returns false after a FATAL message if the run id fails validation or the work id is null or
   * not positive.
   */
  private boolean initController(Map<String, Object> evalContext, 
                                 DASUtilsProxy dasUtilsProxy,
                                 ViewLogger vl) {
    this.dasUtilsProxy = dasUtilsProxy;
    this.messageTable = dasUtilsProxy.createTable();
    this.viewName = (String) evalContext.get("view");
    this.categoryName = (String) evalContext.get("category");

    // Get Run ID from caller
    this.runId = (Integer) evalContext.get(RUN_ID);
    // The run id is validated only when the view logger is not in debug mode, so debug evaluations
    // proceed with any run id, including null.
    if (!vl.isDebugEnabled() && !dasUtilsProxy.validRunId(this.runId)) {
      logMessage("FATAL", viewName + APPDB_INVALID_RUNID_MSG);
      return false;
    }
  
    // Get Work ID from caller
    this.workId = (Integer) evalContext.get(WORK_ID);
    if (null == this.workId || this.workId <= 0) {
      logMessage("FATAL", viewName + APPDB_INVALID_WORKID_MSG);
      return false;
    }
  
    // Get Delay in minutes before the task is redispatched;
    // falls back to the default when missing or not positive.
    this.delayInMinutes = (Integer) evalContext.get(DELAY);
    if (null == delayInMinutes || delayInMinutes <= 0)
      delayInMinutes = DEFAULT_REDISPATCH_DELAY;
  
    return true;
  }

  /**
   * Reads the total (cell 0,0) and remaining (cell 1,0) AC work counts. Only when no work remains
   * does it read the AC script counts: run count, then complete count. Any exception, including a
   * cell that is not a Long, is logged as ERROR and returns false.
   */
  private boolean setACStorageScriptState () {
    boolean status = false;
    try {
      TableData td = dasUtilsProxy.getDASRunWorkRecordCount(runId, "AC");
      long workCount = (long) td.getCell(0, 0);
      long remainingWorkCount = (long) td.getCell(1, 0);
      if (workCount <= 0) {
        this.acScriptState = ScriptState.NO_WORK;
      }
      else if (remainingWorkCount > 0) {
        this.acScriptState = ScriptState.WORK_INCOMPLETE;
      }
      else {
        td = dasUtilsProxy.getStorageScriptState(runId, true);
        long runCount = (long) td.getCell(0, 0);
        long completeCount = (long) td.getCell(1, 0);
        if (runCount <= 0) {
          this.acScriptState = ScriptState.READY_TO_DISPATCH;
        }
        else if (completeCount < 1) {
          this.acScriptState = ScriptState.SCRIPT_RUNNING;
        }
        else {
          this.acScriptState = ScriptState.SCRIPT_COMPLETE;
        }
      }
      status = true;
      // For example, 10 work records with 3 remaining log WORK_INCOMPLETE followed by " (7 of
      // 10)".
      String workToComplete = "";
      if (ScriptState.WORK_INCOMPLETE == acScriptState) {
        long completeWorkCount = workCount - remainingWorkCount;
        workToComplete = " ("+completeWorkCount+" of "+workCount+")";
      }
      logger.warn(viewName + ": Standard Analytics (AC) script: " + acScriptState + workToComplete);
    }
    catch (Exception e) {
      logMessage("ERROR", viewName + AC_SCRIPT_STATE_ERROR_MSG, e);
    }
    return status;
  }

  /**
   * Same steps as the AC method, for AP records, passing false to getStorageScriptState where AC
   * passes true.
   */
  private boolean setAPStorageScriptState() {
    boolean status = false;
    try {
      TableData td = dasUtilsProxy.getDASRunWorkRecordCount(runId, "AP");
      long workCount = (long) td.getCell(0, 0);
      long remainingWorkCount = (long) td.getCell(1, 0);
      if (workCount <= 0) {
        this.apScriptState = ScriptState.NO_WORK;
      }
      else if (remainingWorkCount > 0) {
        this.apScriptState = ScriptState.WORK_INCOMPLETE;
      }
      else {
        td = dasUtilsProxy.getStorageScriptState(this.runId, false);
        long runCount = (long) td.getCell(0, 0);
        long completeCount = (long) td.getCell(1, 0);
        if (runCount <= 0) {
          this.apScriptState = ScriptState.READY_TO_DISPATCH;
        }
        else if (completeCount < 1) {
          this.apScriptState = ScriptState.SCRIPT_RUNNING;
        }
        else {
          this.apScriptState = ScriptState.SCRIPT_COMPLETE;
        }
      }
      status = true;
      String workToComplete = "";
      if (ScriptState.WORK_INCOMPLETE == apScriptState) {
        long completeWorkCount = workCount - remainingWorkCount;
        workToComplete = " ("+completeWorkCount+" of "+workCount+")";
      }
      logger.warn(viewName + ": Advanced Analytics (AP) script: " + apScriptState + workToComplete);
    }
    catch (Exception e) {
      logMessage("ERROR", viewName + AP_SCRIPT_STATE_ERROR_MSG, e);
    }
    return status;
  }

  /**
   * Returns the proxy's result. An exception is logged as ERROR and gives false, so runController
   * redispatches and the completion is attempted on a later check.
   */
  private boolean markDailyRunComplete() {
    boolean status = false;
    try {
      status = dasUtilsProxy.setRunCompleted(this.runId);
      logger.warn(viewName + ": Daily Run is Complete.");
    }
    catch (Exception e) {
      logMessage("ERROR", viewName + UPDATE_DAILY_RUN_ERROR_MSG, e);
    }
    return status;
  }

  /**
   * Converts minutes to milliseconds and dispatches the named script in this function's category;
   * 0 means no delay, and 5 gives 300000 ms. Returns false after a FATAL message if dispatch
   * throws.
   */
  private boolean dispatchScript(String scriptName, Map<String, Object> jobInputs, int delay) {
    boolean status = false;
    try {
      long delayInMilliSeconds = delay * 1000 * 60;
      dasUtilsProxy.dispatchJob(categoryName, scriptName, jobInputs, delayInMilliSeconds);
      status = true;
    }
    catch (Exception e) {
      logMessage("FATAL", viewName + DISPATCH_SCRIPT_ERROR_MSG + scriptName, e);
    }
    return status;
  }

  /**
   * Records the dispatch against the run and work ids; a failure only adds an ERROR row and does
   * not change the dispatch result.
   */
  private void logDispatchMessage(String scriptName, String message) {
    try {
      dasUtilsProxy.logWorkMessage(this.runId, this.workId, message);
    }
    catch (Exception e) {
      logMessage("ERROR", viewName + UNABLE_TO_LOG_DISPATCHED_MSG + scriptName, e);
    }
  }

  /**
   * Schedules the script named after the current view with the same run id, work id and delay, so
   * the next evaluation receives the same inputs after delayInMinutes.
   */
  private boolean redispatchOurselves() {
    Map<String, Object> jobInputs = new HashMap<String, Object>();
    jobInputs.put(RUN_ID, this.runId);
    jobInputs.put(WORK_ID, this.workId);
    jobInputs.put(DELAY, this.delayInMinutes);
    return dispatchScript(viewName, jobInputs, this.delayInMinutes);
  }
  
  /**
   * Dispatches the AC storage script with no delay, and writes the work-log message only if the
   * dispatch succeeded.
   */
  private boolean dispatchACScript() {
    Map<String, Object> jobInputs = new HashMap<String, Object>();
    jobInputs.put(RUN_ID, this.runId);
    jobInputs.put(WORK_ID, this.workId);
    String scriptName = "10a. Store AC Into AMDB Systems";
    boolean status = dispatchScript(scriptName, jobInputs, 0);
    if (status) {
      logDispatchMessage(scriptName, "10a. Dispatched");
    }
    return status;
  }

  /**
   * Same as dispatchACScript, for the AP storage script.
   */
  private boolean dispatchAPScript() {
    Map<String, Object> jobInputs = new HashMap<String, Object>();
    jobInputs.put(RUN_ID, this.runId);
    jobInputs.put(WORK_ID, this.workId);
    String scriptName = "10b. Store AP Into AMDB Systems";
    boolean status = dispatchScript(scriptName, jobInputs, 0);
    if (status) {
      logDispatchMessage(scriptName, "10b. Dispatched");
    }
    return status;
  }

  /**
   * Adds a [type, message] row to the returned table and logs it. INFO goes at debug level; every
   * other type, including ERROR and FATAL, goes at error level, with the stack trace when one is
   * given.
   */
  private TableData logMessage(String type, String message, Throwable t) {
    messageTable.addRow(Arrays.asList(type, message));
    if ("INFO".equalsIgnoreCase(type)) {
      if (null == t)
        logger.debug(message);
      else
        logger.debug(message, t);
    }
    else {
      if (null == t)
        logger.error(message);
      else
        logger.error(message, t);
    }
    return messageTable;
  }

  private TableData logMessage(String type, String message) {
    return logMessage(type, message, null);
  }

}
