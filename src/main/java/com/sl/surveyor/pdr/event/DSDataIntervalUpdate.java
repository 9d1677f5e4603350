/*
 * Data-interval update event carrying its source together with the old and new intervals.
 */
package com.sl.surveyor.pdr.event;

import com.sl.surveyor.data.DataIntervalUpdate;
import com.sl.surveyor.data.Interval;

public class DSDataIntervalUpdate extends DataIntervalUpdate {
    public DSDataIntervalUpdate(Object src, Interval oldInterval, Interval newInterval) {
        super(src, oldInterval, newInterval);
    }
}
