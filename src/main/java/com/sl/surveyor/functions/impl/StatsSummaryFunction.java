package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.StandardValueTypes;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.MathUtils;

import java.util.List;
import java.util.Map;

import org.jfree.data.xy.XYSeries;

/**
 * Computes summary statistics (selected by the categories property) of a Series,
 * or of each series of an Array, and returns them as CategoryData.
 */
public class StatsSummaryFunction extends SimpleFunction
{
    public StatsSummaryFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
    {
        super(inputs, props, def);
    }

    public String getName()
    {
        return "stats";
    }

    /**
     * Array input is collapsed first and each collapsed item is summarised on its own. The result
     * is named after the array and takes the collapsed interval.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Data process(Map context, Data data) throws EvaluationException
    {
        if(data instanceof Array)
        {
            Array collapsed;
            try
            {
                // Any failure while collapsing becomes an EvaluationException that carries only
                // the message; the cause is not kept.
                collapsed = ((Array)data).collapse();
            }catch(Exception e)
            {
                throw new EvaluationException(this, e.getMessage());
            }
            CategoryData result = new CategoryData(data.getName());
            result.setInterval(collapsed.getInterval());
            for(Data series : collapsed.getItems())
            {
                // This cast expects collapse to yield only Series items; any other item type
                // throws ClassCastException.
                Series s = (Series)series;
                boolean isInstance = s.getObject().getType().isInstance();
                String display_name = (String)getPropertyValue("display-name");
                // Naming precedence: the display-name property first, then instance or object for
                // a SeriesArray, otherwise object:instance.
                if(display_name!=null)
                    updateSeriesName(series, display_name, true, false); // static display name
                else if(data instanceof SeriesArray)
                    updateSeriesName(series, isInstance ? "$instance" : "$object", true, false); // name based on isinstance
                else
                    updateSeriesName(series, "$object:$instance", true, false); // name for a multiseriesarray
                result.add(processData(context, series));
            }
            result.setAttributes(data);
            return result;
        }
        else
        {
            // A single Series is named after its metric.
            updateSeriesName(data, data.getMetric().getName(), false, false);
            return processData(context, data);
        }
    }

    /**
     * Builds one CategoryData with one row per selected category. A null categories property, or
     * one that matches no known name (mask 0), falls back to the five defaults, so the result is
     * never left empty that way.
     */
    @SuppressWarnings("rawtypes")
    protected CategoryData processData(Map context, Data data) throws EvaluationException
    {
        String cats = (String)getPropertyValue("categories");
        if(cats==null) cats = "Average,Minimum,Maximum,Median,STDDEV";
        int categories = getCategoryMask(cats);
        if(categories==0)
            categories = getCategoryMask("Average,Minimum,Maximum,Median,STDDEV"); // default
        CategoryData cd = new CategoryData("stats");
        cd.setAttributes(data); // copy attributes like aggregation info
        XYSeries s = ((Series)data).getValues();
        double[] values = DataUtils.getOrderedValues(s);
        // The two arrays are parallel: typevals[i] is the mask bit for the category named
        // types[i], and rows are added in this order.
        int[] cattypes = StandardValueTypes.typevals;
        String[] catnames = StandardValueTypes.types;
        for(int i = 0; i < cattypes.length; ++i)
        {
            // A category is taken only when all of its bits are set in the mask.
            if((categories&cattypes[i])!=cattypes[i]) continue;
            double value;
            // Growth, r-squared and intercept are computed from the XYSeries itself rather than
            // the ordered values. The span uses the first and last items, so it relies on x order;
            // x 1000 to 61000 gives 60.0, and an empty series gives -1.
            if(cattypes[i]==2048 || cattypes[i]==8192 || cattypes[i]==16384)
                value = MathUtils.compute(s, cattypes[i]);
            else if(cattypes[i]==4096)
                // time span of the series in seconds
                value = s.getItemCount()>0 
                    ? (s.getX(s.getItemCount()-1).doubleValue() - s.getX(0).doubleValue()) / 1000.0
                    : -1;
            else
                value = MathUtils.compute(values, cattypes[i]);
             
            cd.add(value, data.getName(), catnames[i]);
        }
        cd.setAttributes(data); // copy attributes like aggregation info
        return cd;
    }

}
