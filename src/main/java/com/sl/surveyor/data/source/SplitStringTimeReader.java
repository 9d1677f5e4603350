package com.sl.surveyor.data.source;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * A class which reads SQL result set columns for date and time columns. Other than applying the
 * column processors to the read values, it is the same as the base class
 * {@link SplitStringOptionalTimeReader}.
 */
public class SplitStringTimeReader extends SplitStringOptionalTimeReader {

   private static final Logger logger = Logger.getLogger(SplitStringTimeReader.class);

   /**
    * For each column name, the pattern pairs in insertion order, passed to
    * SqlDatasource.applyProcessors.
    */
   private Map<String, LinkedHashMap<Pattern, Pattern>> colProcs;

   public SplitStringTimeReader(DateFormat df, Calendar cal,
         Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {
      super(df, cal);
      this.colProcs = colProcs;
   }

   /** {@inheritDoc} */
   @Override
   public Date readTimeDateValues(ResultSet rs) throws SQLException {
      Date theDate = null;
      // apply processors early!

      // we expect to have D and T as Strings and must explicitly convert
      String date = (String) SqlDatasource.applyProcessors(rs.getString("D"), "D", String.class,
            colProcs);
      // Unlike the base class, T is read directly. A result set without a T column throws
      // SQLException here instead of being treated as having no time.
      String time = (String) SqlDatasource.applyProcessors(rs.getString("T"), "T", String.class,
            colProcs);
      // The processors have already run, so the date format sees the processed strings.
      try {
         if (date != null) {
            theDate = parseDateAndTime(date, time);
         }
      } catch (ParseException e) {
         logger.warn(e.getMessage());
         logger.debug("", e);
      }
      return theDate;
   }
}
