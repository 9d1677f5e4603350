/*
 * Summary-type update event for a datasource; only the datasource is passed on.
 */
package com.sl.surveyor.pdr.event;

import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceSummaryTypeUpdate;

public class DSDatasourceSummaryTypeUpdate extends DatasourceSummaryTypeUpdate {
    public DSDatasourceSummaryTypeUpdate(Datasource datasource) {
        super(datasource);
    }
}
