package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYSeries;

/**
 * Storage class holding the x and y axis values of an XYSeries as separate Number arrays.
 */
public class AxisItems
{
    private Number[] xaxis;
    private Number[] yaxis;

    /**
     * Initializes a new AxisItems using the specified XYSeries.
     * 
     * @param series An XYSeries.
     */
    public AxisItems(XYSeries series)
    {
        // Both arrays get one entry per series item and stay index-aligned, so x[i] pairs with
        // y[i].
        int itemCount = series.getItemCount();
        List<Number> x = new ArrayList<Number>(itemCount);
        List<Number> y = new ArrayList<Number>(itemCount);
        for (int i = 0; i < itemCount; i++)
        {
            x.add(series.getX(i));
            y.add(series.getY(i));
        }
        xaxis = x.toArray(new Number[0]);
        yaxis = y.toArray(new Number[0]);
    }

    /**
     * Gets the x axis items for an AxisItem.
     * 
     * @return Number array of x values.
     */
    public Number[] getXValues()
    {
        // The stored array itself is returned, so a caller's changes alter this object.
        return xaxis;
    }

    /**
     * Gets the y axis items for an AxisItem.
     * 
     * @return Number array of y values.
     */
    public Number[] getYValues()
    {
        return yaxis;
    }
}
