/*
 * Adds no fields or behaviour; only its type sets it apart from DatasourceEvent.
 */
package com.sl.surveyor.data.source;

public class DatasourceCreatedEvent extends DatasourceEvent
{
    public DatasourceCreatedEvent(Datasource ds)
    {
        super(ds);
    }
}
