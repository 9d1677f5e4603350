/*
 * Deleted-datasource event that passes the removed datasource to its parent event.
 */
package com.sl.surveyor.pdr.event;

import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceDeletedEvent;

public class DSDatasourceDeletedEvent extends DatasourceDeletedEvent {
    public DSDatasourceDeletedEvent(Datasource ds) {
        super(ds);
    }
}
