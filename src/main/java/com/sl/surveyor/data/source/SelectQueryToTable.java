package com.sl.surveyor.data.source;

import com.sl.surveyor.App;
import com.sl.surveyor.utils.StringUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Events;

/**
 * A Runnable task which runs a query via a {@link ConnectionSource} instance, providing the result
 * to a callback component which can make use of the result as desired. The callback component is
 * passed into the task constructor along with the query request. Errors should not be thrown by the
 * {@link #run()} method, by design it will catch all exceptions and return them to the callback
 * component.
 */
public class SelectQueryToTable implements Runnable {

   private final Logger logger = LoggerFactory.getLogger(SelectQueryToTable.class);

   private final Desktop desktop;

   private final Component callbackComponent;

   private final ConnectionSource cs;

   private final String sql;

   /**
    * Create a new instance of this task. If an error occurs then one will be passed into the
    * callback instead of the normal result object.
    * 
    * @param desktop The desktop whose thread should be accessed when the callback is executed
    * @param callbackComponent The component which receives an onSelect event when the
    *        results are available
    * @param cs The connection source to use to run the query
    * @param sql The query to run
    */
   public SelectQueryToTable(Desktop desktop, Component callbackComponent, ConnectionSource cs,
         String sql) {
      super();
      this.desktop = desktop;
      this.callbackComponent = callbackComponent;
      this.cs = cs;
      this.sql = sql;
   }

   /**
    * Run the task. This method won't throw an exception
    */
   @Override
   public void run() {
      // Declared outside the try so the interrupt handler can cancel the nested query.
      Future<Object> innerFuture = null;
      Object result = null;
      try {
         SelectQueryToTableInnerTask task = null;
         if (cs.isSqlAPI()) {
            task = new SqlQueryToTableInnerTask(cs, sql);
         } else {
            task = new WebQueryToTableInnerTask(cs, sql);
         }
         // The query runs on the worker pool while this thread only waits. That lets an interrupt
         // here be passed on with cancel(true).
         innerFuture = App.getWorkerService().submit(task);
         result = innerFuture.get();
         logger.debug("Finished nested query task.");
      } catch (InterruptedException e) {
         // Clears the pending interrupt so the desktop activation in finally is not cut short by
         // it.
         Thread.interrupted(); // clear the interrupt bit
         logger.info("Query cancelled.");
         // An exception with an empty message is wrapped, so the callback always receives readable
         // text.
         if (StringUtils.isEmpty(e.getMessage())) {
            result = new Exception("Query cancelled.", e);
         } else {
            result = e;
         }
         if (innerFuture != null) {
            logger.debug("Cancelling nested task.");
            innerFuture.cancel(true);
         }
      } catch (ExecutionException e) {
         logger.info("Problem executing Query.");
         logger.debug("", e);
         // Unwraps to the query's own failure rather than the executor's wrapper.
         Throwable cause = e.getCause();
         if (StringUtils.isEmpty(cause.getMessage())) {
            result = new Exception("Problem executing Query.", cause);
         } else {
            result = cause;
         }
      } catch (Exception e) {
         // Any other failure is handed to the callback too, so run never throws.
         result = e;
      } finally {
         boolean activated = false;
         try {
            // The event is posted from this non-UI thread, so the desktop must be activated first.
            // The event data is either the query result or a Throwable, and the callback must
            // check which.
            Executions.activate(desktop);
            activated = true;
            Events.postEvent(Events.ON_SELECT, callbackComponent, result);
            Executions.deactivate(desktop);
            activated = false;
         } catch (Exception e) {
            logger.debug("Exception while activating/deactivating desktop.", e);
         } finally {
            // Repeated here so the desktop is released even when postEvent throws.
            if (activated) {
               Executions.deactivate(desktop);
            }
         }
      }
   }
}
