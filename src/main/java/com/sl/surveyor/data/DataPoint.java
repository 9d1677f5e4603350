/*
 * Holds one date and value pair in final fields; the Number constructor converts to double, so a
 * null value there throws.
 */
package com.sl.surveyor.data;

import java.util.Date;

/**
 * One (date, value) point of a Series.
 */
public class DataPoint {
	private final Date date;
	private final double value;

	public DataPoint(Date date, double value) {
		this.date = date;
		this.value = value;
	}

	public DataPoint(Date date, Number value) {
		this(date, value.doubleValue());
	}

	public Date getDate() {
		return date;
	}

	public double getValue() {
		return value;
	}

	@Override
	public String toString() {
		return date + "=" + value;
	}
}
