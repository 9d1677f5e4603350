package com.sl.surveyor.interval;

import com.sl.surveyor.App;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Interval;

import java.util.Date;

/**
 * The interval covering all the data the datasources hold. While no data layer or data range is
 * known it runs from the epoch to the base date (now when null).
 */
public class AllDataIntervalDefinition extends IntervalDefinition {
	private static final long serialVersionUID = 1L;

	public static final String ID = "all_data";
	public static final String NAME = "All Data";

	public AllDataIntervalDefinition() {
		super(ID, NAME, (Date) null, (Date) null);
	}

	@Override
	public Date getStart() {
		return buildInterval(null).getStart();
	}

	@Override
	public Date getEnd() {
		return buildInterval(null).getEnd();
	}

	@Override
	public Interval buildInterval(Date baseDate) {
		DataLayer data = App.getData();
		Interval range = data != null ? data.getInterval() : null;
		if (range != null && range.getStart() != null && range.getEnd() != null) {
			return new Interval(getId(), getName(), range.getStart(), range.getEnd());
		}
		return new Interval(getId(), getName(), new Date(0), baseDate != null ? baseDate : new Date());
	}
}
