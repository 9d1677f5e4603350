/*
 * Reads and rewrites date values so that times stored in the database timezone appear in the
 * application's default timezone. setTimezone must run first. Until it stores a database zone,
 * reads and conversions return the timestamp unchanged.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.TimeZone;

/* Shifts timestamps read from the database by the difference between the application timezone
 * offset and the database timezone offset, when the database timezone has different rules.
 */
public class TimestampTimeReader implements TimeReader {
  private TimeZone dbZone;
  private TimeZone appZone = TimeZone.getDefault();

  @Override
  public Date readTimeDateValues(ResultSet rs) throws SQLException {
    long ret = rs.getTimestamp(TIMESTAMP_COLUMN).getTime();
    if(dbZone != null) {
      int dbOffset = dbZone.getOffset(ret);
      // Adds the app offset minus the database offset at that instant. With the app at +2h and the
      // database at +0h, 2h is added.
      int serverOffset = appZone.getOffset(ret) - dbOffset;
      ret = ret + serverOffset;
    }
    return new Date(ret);
  }
  
  /**
   * Rewrites every non-null value, in place, in each column whose class is Date.
   */
  public void calcTimezoneOffset(TableData t) {
    if(dbZone == null) {
      return;
    }
    
    for (int colIndex = 0; colIndex < t.getColumnCount(); colIndex++) {
      if (t.getColumnClass(colIndex) == Date.class) {
        for (int rowIndex = 0; rowIndex < t.getRowCount(); rowIndex++) {
          Date date = (Date)t.getRow(rowIndex).get(colIndex);
          if (date == null) {
            continue;
          }
          date = convertTimezoneDate(date);

          t.getRow(rowIndex).set(colIndex, date);
        }
      }
    }
  }

  @Override
  public void replaceTimeDateValues(TableData t, String replaceColName) {
    // Renames the TS column when present, then shifts all Date columns, whether renamed or not.
    int tsCol = t.getColumnNum(TIMESTAMP_COLUMN);
    if (tsCol != -1) {
      t.renameColumn(tsCol, replaceColName);
    }
    calcTimezoneOffset(t);
  }

  @Override
  public void setTimezone(TimeZone dbTZ) {
    // A null zone, or one with the same rules as the application default, leaves any earlier
    // database zone in place.
    if(dbTZ != null && !this.appZone.hasSameRules(dbTZ)) {
      this.dbZone = dbTZ;
    }
  }
  
  public Date convertTimezoneDate(Date d) {
   long time = d.getTime();
   if(dbZone != null) {
     int dbOffset = dbZone.getOffset(time);
     int serverOffset = appZone.getOffset(time) - dbOffset;
     time = time + serverOffset;
   }
   
   return new Date(time);
  }
}
