/*
 * Systems-updated event for a datasource, passing only the datasource to its parent.
 */
package com.sl.surveyor.pdr.event;

import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceSystemsUpdatedEvent;

public class DSDatasourceSystemsUpdatedEvent extends DatasourceSystemsUpdatedEvent {

    public DSDatasourceSystemsUpdatedEvent(Datasource ds) {
        super(ds);
    }
}
