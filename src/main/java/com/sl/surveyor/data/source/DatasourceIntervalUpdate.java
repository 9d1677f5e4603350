/*
 * Event pairing a datasource with an old and a new Interval; it extends Event<Object> rather than
 * DatasourceEvent, so it is not handled as a DatasourceEvent subtype.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.Interval;
import com.sl.surveyor.event.Event;

public class DatasourceIntervalUpdate extends Event<Object>
{
    private Datasource datasource;
    private Interval oldInterval;
    private Interval newInterval;
    
    public DatasourceIntervalUpdate(Datasource datasource, Interval oldInterval, Interval newInterval)
    {
        // The datasource is both the event payload and a typed field, so getDatasource needs no
        // cast from Object.
        super(datasource);
        this.datasource = datasource;
        this.oldInterval = oldInterval;
        this.newInterval = newInterval;
    }
    
    public Interval getOldInterval()
    {
        return oldInterval;
    }
    
    public Interval getNewInterval()
    {
        return newInterval;
    }
    
    public Datasource getDatasource()
    {
        return datasource;
    }
}
