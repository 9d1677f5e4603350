/*
 * Created-datasource event that passes the new datasource to its parent event.
 */
package com.sl.surveyor.pdr.event;

import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceCreatedEvent;

public class DSDatasourceCreatedEvent extends DatasourceCreatedEvent {


    public DSDatasourceCreatedEvent(Datasource ds) {
        super(ds);
    }
}
