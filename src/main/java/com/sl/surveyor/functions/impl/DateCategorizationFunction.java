/*
 * Groups the points of one or more time series by a calendar field (hour of day, weekday, week of
 * month, month, calendar or fiscal quarter) and sums up each group with the statistics picked in
 * the categories property. evaluateEx reads the properties, evaluates the first input and passes
 * it to categorize. categorize handles a single Series or each element of a SeriesArray through
 * processSeries, collecting the results in one CategoryData. processSeries fills DataBuckets keyed
 * by the calendar field and drops empty buckets. It then adds one value per bucket and selected
 * statistic, with bucket and statistic as the two keys, swapped when transpose is true.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.StandardValueTypes;
import com.sl.surveyor.data.buckets.DataBuckets;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.MathUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.jfree.data.xy.XYSeries;

public class DateCategorizationFunction extends SimpleFunction
{
    public static final String TYPE = "type";
    public static final String CATEGORIES = "categories";
    public static final String BUCKETS = "buckets";
    public static final String PREFIX = "prefix";
    public static final String TRANSPOSE = "transpose";

    /**
     * toString lowercases the constant name and capitalises the first letter, so QUARTERS_CAL
     * prints as "Quarters_cal".
     */
    public static enum Type
    {
        HOURS,DAYS,WEEKS,MONTHS,QUARTERS_CAL,QUARTERS_FISCAL;

        @Override
        public String toString()
        {
            return StringUtils.capitalize(name().toLowerCase());
        }
    }

    public DateCategorizationFunction(List<Function> inputs,
                                      Map<String, PropertyDef> props, FunctionDef def)
    {
        super(inputs, props, def);
    }

    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException
    {
        String buckets = null;
        int categories = 0, numCategories=1;

        String cats = (String)getPropertyValue(CATEGORIES);
        if (cats==null) cats = "Average";
        // numCategories is the count of comma-separated tokens, so the default "Average" gives 1;
        // an empty or all-comma string gives 0, which changes how processSeries names categories.
        StringTokenizer st = new StringTokenizer(cats,",");
        numCategories = st.countTokens();
        categories = getCategoryMask(cats);
        // A mask of 0 would match no statistic in processSeries and yield an empty result, so bit
        // 4 is forced on.
        if (categories==0) categories = 4; // for sanity's sake, get some data

        buckets = (String)getPropertyValue(BUCKETS);

        // The value is uppercased so lowercase names such as "days" still match a constant; any
        // other name makes valueOf throw.
        Type type = Type.valueOf(((String)getPropertyValue(TYPE)).toUpperCase());

        // Only the first input function is evaluated; any further inputs are ignored here.
        return categorize(evalContext, inputs.get(0).evaluate(evalContext, getViewLogger()),
                    buckets, type, categories, numCategories);
    }

    public String getName()
    {
        return "date-categorize";
    }

    private Data categorize(Map context, Data metric, String buckets, Type type, int categories, int numCategories)
        throws EvaluationException
    {
        CategoryData cd = new CategoryData("date");

        cd.setMetric(metric.getMetric());
        cd.setObjects(metric);
        Boolean transpose = (Boolean)getPropertyValue(TRANSPOSE);
        boolean prefix = getPropBoolean(PREFIX,context);
        String name = null;

        if (metric instanceof Series)
        {
            XYSeries series = ((Series)metric).getValues();
            // name is only filled when prefix is on, so otherwise getSeriesName receives null.
            if (prefix) name = metric.getName();
            cd.add(processSeries(series, getSeriesName(name, metric), buckets, type, categories, numCategories, transpose, prefix));
            cd.setProperties(((Series)metric).getProperties());
        }
        else if (metric instanceof SeriesArray)
        {
            List ms = ((SeriesArray)metric).getItems();
            cd.setProperties(((SeriesArray)metric).getProperties());
            for(int i=0;i<ms.size();i++)
            {
                XYSeries series = ((Series)ms.get(i)).getValues();
                // Each element's own name is used when prefix is on; with prefix off, name stays
                // null for every element.
                if (prefix) name = ((Series)ms.get(i)).getName();
                cd.add(processSeries(series, getSeriesName(name, metric), buckets, type, categories, numCategories, transpose,prefix));
            }
            cd.setProperties(metric.getProperties());
        }
        else
            throw new EvaluationException(this, "Unsupported input combination");

        cd.setAttributes(metric);
        return cd;
    }

    private CategoryData processSeries(XYSeries series, String name, String bucketsStr, Type type,
                                       int categories, int numCategories,
                                       Boolean transpose, boolean prefix)
    {
        if (name==null) name="";
        CategoryData cd = new CategoryData("date");
        // With no bucket string, the Type ordinal (HOURS=0 up to QUARTERS_FISCAL=5) is passed as
        // the bucket kind, so reordering the enum constants changes which buckets are precreated.
        DataBuckets db = new DataBuckets(bucketsStr);

        if (bucketsStr==null)
            db.precreateBuckets(type.ordinal());
        else
            db.precreateBuckets(DataBuckets.STRING);

        // One Calendar in the default time zone and locale is reused for every point; each X value
        // is read as epoch milliseconds.
        Calendar c = Calendar.getInstance();
        for(int i=0;i<series.getItemCount();i++)
        {
            int bucket;

            c.setTimeInMillis(series.getX(i).longValue());
            switch(type)
            {
                // HOUR_OF_DAY runs 0–23, DAY_OF_WEEK 1 (Sunday) to 7, WEEK_OF_MONTH depends on the
                // locale's first day of week, and MONTH is 0-based (January is 0).
                case HOURS:
                    bucket = c.get(Calendar.HOUR_OF_DAY);
                    break;
                case DAYS:
                    bucket = c.get(Calendar.DAY_OF_WEEK);
                    break;
                case WEEKS:
                    bucket = c.get(Calendar.WEEK_OF_MONTH);
                    break;
                case MONTHS:
                    bucket = c.get(Calendar.MONTH);
                    break;
                case QUARTERS_CAL:
                    // Calendar quarters from the 0-based month: May is 4, which is at least 3 but
                    // below 6, so it lands in bucket 2.
                    int month = c.get(Calendar.MONTH);
                    if (month<3)
                        bucket = 1;
                    else if (month<6)
                        bucket = 2;
                    else if (month<9)
                        bucket = 3;
                    else
                        bucket = 4;
                    break;
                case QUARTERS_FISCAL:
                    // The configured start month is treated as 1-based. With start month 4, April
                    // (MONTH 3) gives 0, which is Q1, and February (MONTH 1) gives -2, wrapped to
                    // 10, which is Q4.
                    int adjmon = c.get(Calendar.MONTH) - (App.getConfig().getFiscalStartMonth()-1);
                    if (adjmon<0) adjmon += 12;
                    if (adjmon<3)
                        bucket = 1;
                    else if (adjmon<6)
                        bucket = 2;
                    else if (adjmon<9)
                        bucket = 3;
                    else
                        bucket = 4;
                    break;
                // No constant reaches here, since each has its own case; the branch keeps bucket
                // definitely assigned.
                default:
                    bucket = c.get(Calendar.DAY_OF_WEEK);
                    break;
            }

            double value = series.getY(i).doubleValue();
            db.add(bucket, value);
        }

        // Empty buckets are dropped before the loop, so the index i addresses the same bucket in
        // the name list, the key list and getValues.
        db.removeEmptyBuckets();
        List buckets = db.getBucketNames();
        List descriptions = db.getBucketKeys();
        for(int i=0;i<buckets.size();i++)
        {
            int[] cattypes = StandardValueTypes.typevals;
            String[] catnames = StandardValueTypes.types;

            for(int j=0;j<cattypes.length;j++)
            {
                // A statistic is used only when all of its bits are set in the mask.
                if ((categories & cattypes[j]) == cattypes[j])
                {
                    double[] values = db.getValues(i);
                    double value = 0;
                    if (values!=null)
                    {
                        value = MathUtils.compute(values, cattypes[j]);
                        // For type 32 the computed value is replaced by the bucket's share of all
                        // points in percent: 6 of 24 points gives 25.0.
                        if (cattypes[j]==32)
                            value = values.length / (double)db.getItemCount() * 100.0D;
                    }

                    // The bucket key is used as the label when present; otherwise the bucket name
                    // is used.
                    String bucketdesc = (String)descriptions.get(i);
                    if (bucketdesc==null)
                        bucketdesc = (String)buckets.get(i);


                    String catName = "";
                    // name is never null here because of the reset above, so the null check below
                    // always passes. With no category tokens the series name alone labels the
                    // value; with prefix it becomes, for example, "cpu:Average".
                    if (numCategories<=0 && name.trim().length()!=0)
                        catName = name;
                    else if (prefix && name!=null && name.trim().length()>0)
                        catName = name+":"+catnames[j];
                    else
                        catName = catnames[j];

                    // A null transpose counts as false; true swaps the last two arguments of
                    // cd.add, which exchanges the two keys.
                    if (transpose!=null && transpose)
                        cd.add(value, bucketdesc, catName);
                    else
                        cd.add(value, catName,bucketdesc);
                }
            }
        }
        
        return cd;
    }
}
