/*
 * Status-change event for a datasource, carrying its previous and its new status.
 */
package com.sl.surveyor.pdr.event;

import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceStatusEvent;

public class DSDatasourceStatusEvent extends DatasourceStatusEvent {
    public DSDatasourceStatusEvent(Datasource ds, Datasource.Status oldStatus, Datasource.Status newStatus) {
        super(ds, oldStatus, newStatus);
    }
}
