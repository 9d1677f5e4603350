/*
 * Announces a change in a datasource's summary types, passing the datasource as the event source
 * and also keeping it typed for getDatasource.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.event.Event;

public class DatasourceSummaryTypeUpdate extends Event<Object>
{
    private Datasource datasource;

    public DatasourceSummaryTypeUpdate(Datasource datasource)
    {
        super(datasource);
        this.datasource = datasource;
    }
    
    public Datasource getDatasource()
    {
        return datasource;
    }
}
