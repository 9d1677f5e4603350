package com.sl.surveyor.data.source;

import com.sl.surveyor.data.TableData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.TimeZone;

/** This reader reads EpochSeconds from 'TS' field
 * 
 *
 */
public class EpochSecondsTimeReader implements TimeReader
{

    @Override
    public Date readTimeDateValues(ResultSet rs) throws SQLException
    {
        // TS holds whole seconds and Date takes milliseconds, e.g. 1000 s becomes 1000000 ms. SQL
        // NULL reads as 0, which is the epoch.
        return new Date(rs.getLong("TS")*1000);
    }

    @Override
    public void setTimezone(TimeZone tz)
    {
        // No tz
    }

    @Override
    public void replaceTimeDateValues(TableData t, String replaceColName)
    {
        int tsCol = t.getColumnNum("TS");
        // -1 means there is no TS column, and the table is then left unchanged.
        if(tsCol != -1)
        {
            // The values stay as they are; only the column is renamed.
            t.renameColumn(tsCol, replaceColName);
        }
    }

}
