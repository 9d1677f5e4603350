/*
 * Holds the same message and cleared flag as its parent; only the type differs.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.log.EventMessage;

public class DatasourcePublicLogEvent extends DatasourceLogEvent
{
    public DatasourcePublicLogEvent(Datasource ds, EventMessage msg)
    {
        super(ds, msg);
    }
}
