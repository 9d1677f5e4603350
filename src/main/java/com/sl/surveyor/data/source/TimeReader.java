/*
 * Contract for reading a timestamp from the TS column of a result set, adjusting the time values
 * of a table, and setting the database timezone.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.TimeZone;

public interface TimeReader {
  public static final String TIMESTAMP_COLUMN = "TS";

  Date readTimeDateValues(ResultSet rs) throws SQLException ;

  void replaceTimeDateValues(TableData t, String replaceColName) ;

  void setTimezone(TimeZone dbTZ) ;
}
