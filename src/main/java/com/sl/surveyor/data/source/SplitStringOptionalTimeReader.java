package com.sl.surveyor.data.source;

import com.sl.surveyor.data.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * A class which reads SQL result set columns for date and time columns. The date column is expected
 * to be a SQL String, so the java String will need to be parsed into a Date object using the
 * DateFormat passed into the constructor (which is expected to align with the SQL String).
 * The Time column is completely optional. If it exists then it is added to the date to
 * create the final date. If it does not exist then only the date column is parsed for the final
 * date.
 * <p>
 * This reader assumes that date and time are stored as fixed text strings (char, varchar, nvarchar
 * etc.).
 */
public class SplitStringOptionalTimeReader implements TimeReader {

   private static final Logger logger = Logger.getLogger(SplitStringOptionalTimeReader.class);

   private DateFormat df;

   /**
    * Both df and cal are changed by every parse. One reader must not parse from several threads at
    * once.
    */
   private Calendar cal;

   private TimeZone dbZone;

   /**
    * Read once when the class loads. setTimezone compares against the default zone at the time it
    * is called.
    */
   private static TimeZone serverTZ = TimeZone.getDefault();

   /**
    * Create a new reader instance using the given date format and calendar.
    * 
    * @param df The date format to use to parse the Split String database columns
    * @param cal The Calendar instance to use to parse the Split String database columns
    */
   public SplitStringOptionalTimeReader(DateFormat df, Calendar cal) {
      super();
      this.df = df;
      this.cal = cal;
   }

   /** {@inheritDoc} */
   @Override
   public Date readTimeDateValues(ResultSet rs) throws SQLException {
      Date theDate = null;
      // we expect to have D and T as Strings and must explicitly convert
      String date = rs.getString("D");
      String time = null;
      try {
         // Reading a missing column throws SQLException, which is treated as "no time column".
         time = rs.getString("T");
      } catch (SQLException e) {
         // ignore because this column won't exist if there is no time field
      }
      try {
         // A parse failure is logged and yields null instead of failing the whole read.
         if (date != null) {
            theDate = parseDateAndTime(date, time);
         }
      } catch (ParseException e) {
         logger.warn(e.getMessage());
         logger.debug("", e);
      }
      return theDate;
   }

   /**
    * This method will do all the work for parsing the date and time using the given format and date
    * string, it will use the given time value to set the hour and minute if it is a four character
    * string. If a database time zone has been set it is used on the Calendar instance while parsing,
    * after which the Calendar is switched to the server's local time zone.
    * 
    * @param date The date to parse as described above
    * @param time The time to parse as described above, may be null
    * @return The parsed date
    * @throws ParseException If there are issues parsing the date using the format passed to
    *         this object's constructor
    */
   protected Date parseDateAndTime(String date, String time) throws ParseException {
      if (dbZone != null) {
         cal.setTimeZone(dbZone);
         df.setTimeZone(dbZone);
      }
      cal.setTime(df.parse(date));
      // Only a value of exactly four characters after trimming is used, read as HHmm. For example,
      // "0930" sets 09:30. Any other length leaves the parsed date's time unchanged.
      if (time != null && time.trim().length() == 4) {
         // hour of day
         cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.trim().substring(0, 2)));
         // minute
         cal.set(Calendar.MINUTE, Integer.parseInt(time.trim().substring(2)));
      }
      if (dbZone != null) {
         // Forces the calendar to compute the instant while still in the database zone. Setting
         // the zone afterwards keeps that instant and shows it in server time. Without this call,
         // the hour and minute set above would be read in the server zone.
         cal.getTime();
         cal.setTimeZone(serverTZ);
      }
      // cal is left in the server zone; the next call sets dbZone again first.
      return cal.getTime();
   }

   /** {@inheritDoc} */
   @Override
   public void replaceTimeDateValues(TableData t, String replaceColName) {
      // the date and time columns are expected to hold strings which are parsed
      // using this reader's Date format
      int dateCol = t.getColumnNum("D");
      if (dateCol == -1) {
         // Table has no date column, can't do anything here.
         return;
      }
      int timeCol = t.getColumnNum("T");
      Class<?> replaceColClazz = Date.class;
      // The new column is inserted at D's position, shifting D, and T if it lies after D, one
      // place right. For example, D=2 and T=3 become replace=2, D=3, T=4.
      t.addColumn(replaceColName, replaceColClazz, dateCol);
      dateCol++;
      if (timeCol != -1 && timeCol >= dateCol) {
         timeCol++;
      }
      int replaceCol = t.getColumnNum(replaceColName);
      for (int rowIndex = 0; rowIndex < t.getRowCount(); rowIndex++) {
         String dateStr = null, timeStr = null;
         List<Object> row = t.getRow(rowIndex);
         if (dateCol != -1) {
            dateStr = (String) row.get(dateCol);
         }
         if (timeCol != -1) {
            timeStr = (String) row.get(timeCol);
         }
         Date date = null;
         if (dateStr != null) {
            try {
               date = parseDateAndTime(dateStr, timeStr);
            } catch (ParseException pe) {
               logger.warn(pe.getMessage());
               logger.debug("", pe);
            }
         }

         // A row that cannot be parsed leaves the new column's default value in place.
         if (date != null) {
            row.set(replaceCol, date);
         }
      }
      // The source string columns are removed by name, so the earlier index shifts do not matter
      // here.
      t.removeColumn("D");
      if (timeCol != -1) {
         t.removeColumn("T");
      }
   }

   /** {@inheritDoc} */
   @Override
   public void setTimezone(TimeZone dbTZ) {
      if (dbTZ != null) {
         TimeZone thisTZ = TimeZone.getDefault();
         // The zone is only kept when its rules differ from the JVM default. Otherwise parsing
         // uses cal's own zone. A null or same-rules zone leaves any earlier dbZone in place.
         if (!thisTZ.hasSameRules(dbTZ)) {
            dbZone = dbTZ;
         }
      }
   }
}
