/*
 * Turns a single time series into contour data. x is a point's whole-day offset from the first
 * point's day, y is its hour of day, day of week or week of month, and z is its value. evaluateEx
 * picks the type (hours when missing or unknown) and the invert flag, then evaluates the first
 * input. contour fills ContourData with the start and end days, the three arrays and a
 * NonGridContourDataset built from them.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.ContourData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DateUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jfree.data.contour.NonGridContourDataset;
import org.jfree.data.xy.XYSeries;

public class DateContourFunction extends SimpleFunction
{
    public static final String TYPE = "type";
    public static final String INVERT_COLOR = "invert-colorbar";

    public static final String TYPE_HOURS = "hours";
    public static final String TYPE_DAYS = "days";
    public static final String TYPE_WEEKS = "weeks";
    public static final String[] TYPE_ALL = new String[] { TYPE_HOURS,TYPE_DAYS,TYPE_WEEKS };

    public DateContourFunction(List<Function> inputs,
                               Map<String, PropertyDef> props, FunctionDef def)
    {
        super(inputs, props, def);
    }

    public Data evaluateEx(Map evalContext) throws EvaluationException
    {
        String type = TYPE_HOURS;
        String typeStr = (String)getPropertyValue(TYPE);
        Boolean invert = (Boolean)getPropertyValue(INVERT_COLOR);

        // The match is exact and case-sensitive against TYPE_ALL, so "Days" falls back to hours.
        if (typeStr!=null && Arrays.asList(TYPE_ALL).contains(typeStr))
            type = typeStr;

        return contour(type, invert, inputs.get(0).evaluate(evalContext, getViewLogger()));
    }

    public String getName()
    {
        return "contour";
    }

    private Data contour(String type, Boolean invert, Data data) throws EvaluationException
    {
        ContourData cd = new ContourData("contour");
        cd.setAttributes(data);

        // Inversion is applied before any data is filled, on the empty ContourData.
        if (invert)
            cd.invert();

        if (data instanceof Series)
        {
            // columns are dates
            // rows are hours/days/weeks

            XYSeries series = ((Series)data).getValues();
            int count = series.getItemCount();

            // An empty series is rejected because the first point sets the start day that every x
            // offset is measured from.
            if (count==0)
                throw new EvaluationException(this, "No Data Available for " + data.getMetric() + " from " + data.getObject() +
                        " for interval "+ data.getInterval());

            Integer[] x = new Integer[count];
            Double[] y = new Double[count];
            Double[] z = new Double[count];

            Calendar c = Calendar.getInstance(), fd = Calendar.getInstance();
            fd.setTime(DateUtils.startOfDay(new Date(series.getX(0).longValue())));
            cd.setSD(fd.getTime()); // get rid of hr/min/sec info

            for(int i=0;i<count;i++)
            {
                z[i] = series.getY(i).doubleValue();

                c.setTimeInMillis(series.getX(i).longValue());

                int yval;

                if (type.equalsIgnoreCase(TYPE_DAYS))
                    yval = c.get(Calendar.DAY_OF_WEEK)+1;
                else if (type.equalsIgnoreCase(TYPE_WEEKS))
                    yval = c.get(Calendar.WEEK_OF_MONTH)+1;
                else
                    yval = c.get(Calendar.HOUR_OF_DAY);

                y[i] = (double)yval;

                // c is moved to midnight of the point's day, so the difference below spans whole
                // days.
                c.setTime(DateUtils.startOfDay(c.getTime()));

                // Rounding the millisecond difference over 86,400,000 absorbs 23- or 25-hour days:
                // three days across a one-hour clock change is 71 hours, or 2.958, which rounds to
                // 3.
                int dayoffset = (int)Math.round((c.getTimeInMillis()-fd.getTimeInMillis())/86400000.0);
                x[i] = dayoffset;
            }
            // After the loop c still holds midnight of the last point's day, which becomes the end
            // date.
            cd.setED(c.getTime());
            cd.setType(type);

            cd.setX(x);
            cd.setY(y);
            cd.setZ(z);

            cd.set(new NonGridContourDataset("Contouring", x, y, z));

            return cd;
        }
        else
            throw new EvaluationException(this, "Unsupported input combination");
    }
}
