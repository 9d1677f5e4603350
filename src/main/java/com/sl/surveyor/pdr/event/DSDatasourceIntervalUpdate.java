/*
 * Interval-change event for a datasource, carrying the datasource together with its old and new
 * intervals.
 */
package com.sl.surveyor.pdr.event;

import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceIntervalUpdate;

public class DSDatasourceIntervalUpdate extends DatasourceIntervalUpdate {
    public DSDatasourceIntervalUpdate(Datasource datasource, Interval oldInterval, Interval newInterval) {
        super(datasource, oldInterval, newInterval);
    }
}
