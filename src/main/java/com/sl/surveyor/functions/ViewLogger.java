/*
 * Collects per-thread diagnostic messages and function timings while a tree of functions is
 * evaluated. Each thread gets its own logger through a ThreadLocal. Callers switch categories on,
 * and the category methods then add timestamped EventMessages to a bounded queue, which a reader
 * later takes with poll, pollAll or copyAll. pushCurrentFunction and popCurrentFunction must be
 * called in matching pairs around each function's evaluation. They keep a stack of active
 * functions and split elapsed wall-clock time into a function's own time and its time including
 * children, emitting trace and timing messages along the way.
 */
package com.sl.surveyor.functions;

import com.sl.surveyor.log.EventMessage;
import com.sl.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewLogger {
    /**
     * A thread keeps its logger, with its unread messages and its flags, until remove or getNew is
     * called.
     */
    static ThreadLocal<ViewLogger> tl = new ThreadLocal<ViewLogger>();

    /**
     * Creates the thread's logger lazily on first use, with every category disabled.
     */
    public static ViewLogger get() {
    	if (tl.get()==null)
    		tl.set(new ViewLogger());
      return tl.get();
    }
    // force creation of a new logger for this thread - so no overlapping with existing results
    public static ViewLogger getNew() {
    	// Replaces the logger rather than clearing it, so a logger handed out earlier keeps its
    	// queue and its holder can still read it.
    	tl.set(new ViewLogger());
    	return tl.get();
    }
    public static void remove() {
    	tl.remove();
    }
    /**
     * Lets a thread adopt another thread's logger, so one instance can be shared across threads;
     * the logging methods are synchronized and the flags are atomic.
     */
    public static void set(ViewLogger vl) {
    	tl.set(vl);
    }

    /**
     * All categories start disabled, so a fresh logger records nothing until a setter or enableAll
     * turns them on.
     */
    AtomicBoolean traceEnabled = new AtomicBoolean(false);
    AtomicBoolean timingEnabled = new AtomicBoolean(false);
    AtomicBoolean warnEnabled = new AtomicBoolean(false);
    AtomicBoolean debugEnabled = new AtomicBoolean(false);
    AtomicBoolean functionEnabled = new AtomicBoolean(false);
    AtomicBoolean dataEnabled = new AtomicBoolean(false);
    AtomicBoolean infoEnabled = new AtomicBoolean(false);
    AtomicBoolean sqlEnabled = new AtomicBoolean(false);
    AtomicBoolean errorEnabled = new AtomicBoolean(false);

    /**
     * Functions currently being evaluated, innermost on top; iterating a Stack runs from the
     * outermost, and getFunctionPath relies on that order.
     */
    Stack<Function> functions = new Stack<Function>();

    // bounded log of 100000 messages - further messages are dropped once full
    ArrayBlockingQueue<EventMessage> messages = new ArrayBlockingQueue<EventMessage>(100000);

    /**
     * Swaps in a new empty queue of the given capacity, so any messages not yet read are
     * discarded; ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException.
     */
    public synchronized void setSize(int size) {
        messages = new ArrayBlockingQueue<EventMessage> (size);
    }
    public synchronized void  warn(String msg,Function f) {
        if (warnEnabled.get()) {
            try {
                // add throws IllegalStateException instead of blocking when the queue is full, so
                // once capacity is reached new messages are lost while older ones stay.
                messages.add(new EventMessage(EventMessage.Type.WARN, new Date(), msg));
            } catch (IllegalStateException iex) {} // ignore failure to capture this particular message
        }
    }
    public synchronized void  sql(String msg,Function f) {
      if (sqlEnabled.get()) {
          try {
            // Stored with the INFO type; the sqlEnabled flag only decides whether the message is
            // kept at all.
            messages.add(new EventMessage(EventMessage.Type.INFO, new Date(), msg));
          } catch (IllegalStateException iex) {} // ignore failure to capture this particular message
      }
    }
    public synchronized void  debug(String msg,Function f) {
        if (debugEnabled.get()) {
            try {
                messages.add(new EventMessage(EventMessage.Type.DEBUG, new Date(), msg));
            } catch (IllegalStateException iex) {} // ignore failure to capture this particular message
        }
    }
    public synchronized void  function(String msg,Function f) {
        if (functionEnabled.get()) {
            try {
                messages.add(new EventMessage(EventMessage.Type.FUNCTION, new Date(), msg));
            } catch (IllegalStateException iex) {} // ignore failure to capture this particular message
        }
    }
    public synchronized void  info(String msg,Function f) {
        if (infoEnabled.get()) {
            try {
                messages.add(new EventMessage(EventMessage.Type.INFO, new Date(), msg));
            } catch (IllegalStateException iex) {} // ignore failure to capture this particular message
        }
    }
    public synchronized void  error(String msg,Function f) {
        if (errorEnabled.get()) {
            try {
                messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));
            } catch (IllegalStateException iex) {} // ignore failure to capture this particular message

        }
    }
    public synchronized void  data(String msg,Function f) {
        if (dataEnabled.get()) {
            try {
                messages.add(new EventMessage(EventMessage.Type.INFO, new Date(), msg));
            } catch (IllegalStateException iex) {} // ignore failure to capture this particular message
        }
    }
    public synchronized void  timing(String msg,Function f) {
        if (timingEnabled.get()) {
            try {
                messages.add(new EventMessage(EventMessage.Type.INFO, new Date(), msg));
            } catch (IllegalStateException iex) {} // ignore failure to capture this particular message
        }
    }
    public synchronized void info(Object msg) {
      // Object overloads turn null into the text "null", otherwise use toString, and delegate with
      // no function.
      info (msg==null?"null":msg.toString(),null);
    }
    public synchronized void warn(Object msg) {
      warn (msg==null?"null":msg.toString(),null);
    }
    public synchronized void error(Object msg) {
      error (msg==null?"null":msg.toString(),null);
    }
    public synchronized void trace(Object msg) {
      trace(msg==null?"null":msg.toString(),null);
    }
    public synchronized void data(Object msg) {
      data (msg==null?"null":msg.toString(),null);
    }
    public synchronized void timing(Object msg) {
      timing (msg==null?"null":msg.toString(),null);
    }
    public synchronized void debug(Object msg) {
      debug (msg==null?"null":msg.toString(),null);
    }
    public synchronized void function(Object msg) {
      function (msg==null?"null":msg.toString(),null);
    }
    public synchronized void sql(Object msg) {
      sql (msg==null?"null":msg.toString(),null);
    }
    public synchronized void trace(String msg,Function f) {
      if (traceEnabled.get()) {
        try {
          messages.add(new EventMessage(EventMessage.Type.TRACE, new Date(), msg));
        } catch (IllegalStateException iex) {} // ignore failure to capture this particular message
      }
    }

    public boolean isTraceEnabled() {
        return traceEnabled.get();
    }

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled.set(traceEnabled);
    }

    public boolean isSqlEnabled() {
        return sqlEnabled.get();
    }

    public void setSqlEnabled(boolean traceEnabled) {
        this.sqlEnabled.set(traceEnabled);
    }

    public boolean isTimingEnabled() {
        return timingEnabled.get();
    }

    public void setTimingEnabled(boolean timingEnabled) {
        this.timingEnabled.set(timingEnabled);
    }

    public boolean isWarnEnabled() {
        return warnEnabled.get();
    }

    public void setWarnEnabled(boolean warnEnabled) {
        this.warnEnabled.set(warnEnabled);
    }

    public boolean isDebugEnabled() {
        return debugEnabled.get();
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled.set(debugEnabled);
    }

    public boolean isFunctionEnabled() {
        return functionEnabled.get();
    }

    public void setFunctionEnabled(boolean functionEnabled) {
        this.functionEnabled.set(functionEnabled);
    }

    public boolean isDataEnabled() {
        return dataEnabled.get();
    }

    public void setDataEnabled(boolean dataEnabled) {
        this.dataEnabled.set(dataEnabled);
    }

    public boolean isInfoEnabled() {
        return infoEnabled.get();
    }

    public void setInfoEnabled(boolean infoEnabled) {
        this.infoEnabled.set(infoEnabled);
    }

    public boolean isErrorEnabled() {
        return errorEnabled.get();
    }

    public void setErrorEnabled(boolean errorEnabled) {
        this.errorEnabled.set(errorEnabled);
    }

    /**
     * Turns on all nine categories; each can still be switched off with its own setter.
     */
    public void enableAll() {
            traceEnabled.set(Boolean.TRUE);
            timingEnabled.set(Boolean.TRUE);
            warnEnabled.set(Boolean.TRUE);
            debugEnabled.set(Boolean.TRUE);
            functionEnabled.set(Boolean.TRUE);
            dataEnabled.set(Boolean.TRUE);
            infoEnabled.set(Boolean.TRUE);
            sqlEnabled.set(Boolean.TRUE);
            errorEnabled.set(Boolean.TRUE);
    }

    /**
     * Removes and returns the oldest message, or null if none are queued.
     */
    public EventMessage poll() {
        return messages.poll();
    }

    public List<EventMessage> pollAll() {
        List<EventMessage> ret = new ArrayList<EventMessage>();
        // drainTo moves every queued message into the list in arrival order and empties the queue;
        // an empty queue gives an empty list.
        messages.drainTo(ret);
        return ret;
    }

    public EventMessage[] copyAll() {
        // Snapshot in arrival order that leaves the queue untouched, unlike poll and pollAll.
        return messages.toArray(new EventMessage[0]);
    }

    /**
     * Entry timestamps kept parallel to the functions stack; popping both together gives a
     * function's total time including its children.
     */
    Stack<Long> times = new Stack<Long>();
    Map<Function,Long> perFunctionTimes = new HashMap<Function,Long>(); // used to hold time per function
    /**
     * Set when a function is entered and again when one of its children returns, marking where the
     * function's own time resumes.
     */
    Map<Function,Long> lastInFunction = new HashMap<Function,Long>(); // used to hold last timestamp in each function

    public synchronized void pushCurrentFunction(Function f) {
        // Before the push, the parent's own time since it last resumed is added to its total: if
        // the parent resumed at 100 ms and the child is entered at 130 ms, the parent's
        // perFunctionTimes grows by 30.
        long now	= System.currentTimeMillis();
        if (!functions.isEmpty()) {
            Function parentFunction	= functions.peek();
            // The parent always has an entry here, because one was stored when it was pushed.
            long previousStamp	= lastInFunction.get(parentFunction);
            perFunctionTimes.put(parentFunction, perFunctionTimes.get(parentFunction) + (now-previousStamp));
        }
        // The new function starts with zero own time and resumes now; its entry time is also
        // pushed for the total.
        functions.push(f);
        times.push(now);
        lastInFunction.put(f,now);
        perFunctionTimes.put(f,0L);

        if (isTraceEnabled()) 
            trace("Entered " + getFunctionPath());
    }

    /**
     * Builds a dotted path from outermost to innermost, such as root.child; when a parent has more
     * than one input, the child's position in the parent's input list is appended, giving
     * root.child[1] for its second input.
     */
    private String getFunctionPath() {
        StringBuilder path = new StringBuilder("");
        Function parentFunc=null;
        for(Function func : functions) {
            if (path.length()==0)
                path.append(func.getName());
            else path.append("."+func.getName());
            if (parentFunc != null && parentFunc.getInputs().size() > 1) //only bother if more than 1 input 
                path.append("["+parentFunc.getInputs().indexOf(func)+"]");
            parentFunc=func;
        }
        return path.toString();
    }

    /**
     * pop the next function and calc its execution time
     * @return pair where left= execution time of function, right=execution time inc child functions
     */
    public synchronized Pair<Long,Long> popCurrentFunction() {
        // Trace output and the path are produced before popping, so the path still ends with the
        // function being exited; on an empty stack the path is empty and null is returned.
        long now = System.currentTimeMillis();

        if (isTraceEnabled()) 
            trace("Exited " + getFunctionPath());

        String functionName = getFunctionPath();

        if (functions.isEmpty()) return null;
        Function f = functions.pop();
        // Example: parent entered at 100, child entered at 130 and popped at 150 gives the child
        // own 20 and total 20, and sets the parent's resume time to 150; popping the parent at 160
        // gives own 30+10=40 and total 60.
        long totalTime = (now-times.pop());
        long perFunctionTime = perFunctionTimes.remove(f) + (now - lastInFunction.get(f));
        lastInFunction.remove(f);

        if (!functions.isEmpty()) {
            // The parent resumes now, so the time spent in the child is not added to the parent's
            // own time.
            lastInFunction.put(functions.peek(), now) ;
        }
        if (isTimingEnabled()) {
            String msg = functionName + " took " + toWord(perFunctionTime);
            // Child time is total minus own time, and it is reported only when the function has
            // inputs.
            if (!f.getInputs().isEmpty()) { //has child functions
                msg+=" [children took " + toWord(totalTime-perFunctionTime)+"]";
            }
            timing(msg,f);
        }
        return new Pair<Long, Long>(perFunctionTime, totalTime);
    }

    /**
     * Durations above 5000 ms are shown in whole seconds, truncated, so 7999 becomes 7 seconds
     * while 5000 stays 5000 ms.
     */
    private String toWord(long timeMS) {
        if (timeMS > 5000) {
            return (timeMS/1000) + " seconds";
        }
        return timeMS + " ms";
    }

    /**
     * Innermost function being evaluated, or null outside any evaluation.
     */
    public synchronized Function getCurrentFunction() {
        if (functions.empty()) return null;
        return functions.peek();
    }
}
