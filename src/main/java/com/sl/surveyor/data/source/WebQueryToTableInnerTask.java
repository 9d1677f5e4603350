package com.sl.surveyor.data.source;

/**
 * 
 * Extension of {@link SelectQueryToTableInnerTask} that runs the query URL
 * as a remote data request on the {@link WebApiDatasource} connection.
 *
 */
class WebQueryToTableInnerTask extends SelectQueryToTableInnerTask {
  
  /**
   * Constructor for the class.
   * @param cs - The {@link ConnectionSource} 
   * @param query - The query string as a URL
   */
  public WebQueryToTableInnerTask( ConnectionSource cs, String query){
    super(cs, query);
  }

  @Override
  public Object call() throws Exception{
    // A blank or whitespace-only query returns an empty string without touching the connection.
    String response = "";
    if( !query.trim().isEmpty() ){
      // Assumes the ConnectionSource hands back a WebApiDatasource. Any other type fails this
      // cast.
      WebApiDatasource datasource = (WebApiDatasource)cs.getConnection();
      response = datasource.getRemoteData(query);
    }
    return response;
  }
  
}
