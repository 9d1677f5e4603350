package com.sl.surveyor.data.source;

import java.util.concurrent.Callable;

/**
 * An inner task to execute a query in a background thread, used by
 * {@link SelectQueryToTable}.
 */
abstract class SelectQueryToTableInnerTask implements Callable<Object> {

   /**
    * SelectQueryToTable picks the SQL or web subclass by cs.isSqlAPI() and runs it on the worker
    * pool.
    */
   protected ConnectionSource cs;

   protected String query;

   /**
    * Create a new instance of this inner task.
    * 
    * @param cs The connection source to use to run this task
    * @param query The query to execute for this task
    */
   public SelectQueryToTableInnerTask(ConnectionSource cs, String query) {
      super();
      this.cs = cs;
      this.query = query;
   }
}
