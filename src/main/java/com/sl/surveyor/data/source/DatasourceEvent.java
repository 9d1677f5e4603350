/*
 * Event whose payload is a Datasource, handed unchanged to Event's constructor.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.event.Event;

public class DatasourceEvent extends Event<Datasource>
{
    public DatasourceEvent(Datasource ds)
    {
        super(ds);
    }
}
