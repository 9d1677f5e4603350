package com.sl.surveyor.data.source;

import com.sl.surveyor.data.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads time from TableData in Century format.
 * In this format time stored in the single column TS
 */
public class CenturyTimeReader implements TimeReader {

	private TimeZone dbZone;
	private TimeZone appZone;
	{
		// The default zone is captured once per instance, at construction.
		appZone = TimeZone.getDefault();
	}
	
	static SimpleDateFormat sdf;
	static {
		// 1109110030550 - HH is between 0-23, hh between 1-12 and kk 1-24
		// 1 is century
		sdf = new SimpleDateFormat("yyMMddkkmmss");
	}

	/* (non-Javadoc)
	 * @see com.sl.surveyor.data.source.TimeReader#readTimeDateValues(java.sql.ResultSet)
	 */
	@Override
	public Date readTimeDateValues(ResultSet rs) throws SQLException {
		return stringToDate(rs.getString("TS"));
	}

	/**
	 * @param centuryTime century format time string
	 * @return parsed date, or null if it can't be parsed
	 */
	private Date stringToDate(String centuryTime) {
		Date date;
		try {
			// Skips the leading century digit and parses the next 12 characters. Only
			// ParseException yields null; a null or shorter string throws instead.
			synchronized (sdf) {
				date = sdf.parse(centuryTime.substring(1, 13));
			}
			if (dbZone != null) {
				long ret = date.getTime();
				int dbOffset = dbZone.getOffset(ret);
				// Shift is app offset minus db offset at that instant. For example, db UTC and app
				// UTC+2 add 7,200,000 ms.
				int serverOffset = appZone.getOffset(ret) - dbOffset;
				ret += serverOffset;
				date = new Date(ret);
			}
		} catch (ParseException e) {
			date = null;
		}
		return date;
	}

	/**
	 * @param t
	 */
	public void calcTimezoneOffset(TableData t) {
		// No-op when no differing db zone was set.
		if(dbZone==null)
			return;
		for (int colIndex=0; colIndex < t.getColumnCount(); colIndex++) {
			if(t.getColumnClass(colIndex)==Date.class){
				for (int rowIndex=0; rowIndex < t.getRowCount(); rowIndex++) {
					Date date = (Date) t.getRow(rowIndex).get(colIndex);
					if (date == null) {
						continue;
					}
					date = convertTimezoneDate(date);
					t.getRow(rowIndex).set(colIndex, date);
				}
			}
		}
	}

	/** Replace TS contained GMT (century format) to GMT+current timezone date and change column type from String to Date
	 * @see com.sl.surveyor.data.source.TimeReader#replaceTimeDateValues(
	 * 				com.sl.surveyor.data.TableData, java.lang.String)
	 */
	@Override
	public void replaceTimeDateValues(TableData t, String replaceColName) {
		int tsCol = t.getColumnNum("TS");
		if (tsCol != -1) {
			// The new column is inserted right after TS and TS is removed afterwards, so the dates
			// end up at TS's index. Unparseable cells become null, and the values are already
			// zone-shifted.
			t.addColumn(replaceColName, Date.class, tsCol + 1);
			for (int i = 0; i < t.getRowCount(); i++) {
				t.setCell(i, tsCol + 1, stringToDate((t.getCell(i, tsCol).toString())));
			}
			t.removeColumn(tsCol);
		}
	}

	/** Convert date from db timezone to the current timezone.
	 * @param d date to convert
	 */
	public Date convertTimezoneDate(Date d) {
		long time = d.getTime();
		if (dbZone != null) {
			int dbOffset = dbZone.getOffset(time);
			int serverOffset = appZone.getOffset(time) - dbOffset;
			time += serverOffset;
		}
		return new Date(time);
	}

	@Override
	public void setTimezone(TimeZone dbTZ) {
		if (dbTZ != null) {
			// Equal-rule zones leave dbZone unset so no shifting happens. A null argument keeps
			// the previous zone.
			if (!appZone.hasSameRules(dbTZ)) {
				dbZone = dbTZ;
			}
		}
	}
}
