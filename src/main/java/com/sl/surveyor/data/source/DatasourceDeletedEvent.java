/*
 * Adds no fields or behaviour; only its type sets it apart from DatasourceEvent.
 */
package com.sl.surveyor.data.source;

public class DatasourceDeletedEvent extends DatasourceEvent
{
    public DatasourceDeletedEvent(Datasource ds)
    {
        super(ds);
    }
}
