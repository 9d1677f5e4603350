package com.sl.surveyor.data;

import com.sl.surveyor.data.source.DatasourceException;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.FormatOptions;
import com.sl.surveyor.report.HtmlRenderer;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.MathUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesSort;

/**
 *  Contains all of the data for a single metric
 * 
 */
public class Series extends Data {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(Series.class);
    private XYSeries values;
    private int days = 0; // for testing
    private double min = Double.NaN;
    private double max = Double.NaN;
    private double sum = 0;
    String units = "no units";
    
    public Series(String name) {
        super(name);
        // sorted, no duplicate x values
        values = new XYSeries(name, true, false);
    }
    public Series(String name,  Map<Date, Number> values) {
        super(name);
        setValues(name, values);
    }
    public Series(String name, int days) {
    	this(name);
        this.days = days;
    }
    public Series(XYSeries values) {
    	super(values.getKey().toString());
    	this.values = values;
    	updateStats();
    }     
    
    /**
     * This constructor performs a deep copy so that the underlying XYSeries are separate.
     * 
     * @param series
     *            this Series object to be deep-copied
     */
    public Series(Series series) {
        super(series); // get name, type, and interval
        // get the attributes
        days = series.days;
        min = series.min;
        max = series.max;
        sum = series.sum;
        units = series.units;
        // copy the values
        XYSeries xy = series.getValues();
        // Each item is re-created, so a later setY on either series leaves the other untouched.
        // Key, sorting and duplicate flags are carried over.
        values = new XYSeries(xy.getKey(), xy.getAutoSort(), xy.getAllowDuplicateXValues());
        for (int i = 0; i < xy.getItemCount(); i++) {
            XYDataItem item = xy.getDataItem(i);
            Number x = item.getX();
            Number y = item.getY();
            XYDataItem newItem = new XYDataItem(x, y);
            values.add(newItem);
        }
    }
    
    /**
     * @return a deep copy of this
     */
    public Series copy() {
        return new Series(this);
    }
    
    /**
     * @return the number of points in this Series
     */
    public int size() {
        return values == null ? 0 : values.getItemCount();
    }    
    
    /**
     * equivalent to size()
     */
    public double getCount() {
        return size();
    }
    
    /**
     * @param date
     *            the date for which the position index is desired
     * @return the position of the specified date or < 0 if not found
     */
    public int getPosition(Date date) {
    	// With auto-sorting, XYSeries.indexOf is a binary search on x, so a missing date gives a
    	// negative insertion point, not only -1.
    	return values.indexOf(date.getTime());
    }
    
    /**
     * Add or update this series values
     * 
     * @param date
     *            the date for which data is to be updated
     * @param value
     *            the value to be updated
     * @return true if the item was added, false if it replaced an existing date
     */
    public boolean addOrUpdate(Date date, Number value) {
    	// XYSeries.addOrUpdate returns the overwritten item, or null when the x value was new. The
    	// stats are then adjusted in place instead of rescanned.
    	XYDataItem updatedItem = values.addOrUpdate(date.getTime(), value);
    	double newVal = value.doubleValue(), oldVal;
        if (updatedItem != null) {
        	oldVal = updatedItem.getY().doubleValue();
        	if (newVal != oldVal) {
        		// If the old minimum rises or the old maximum falls, the new extreme cannot be
        		// known without a rescan.
        		if ((oldVal == min && newVal > oldVal) || (oldVal == max && newVal < oldVal)) {
        			updateStats();
        		} else {
        			double difference = newVal - oldVal;
                    sum += difference;
                    if (newVal < min) {
                        min = newVal;
                    }
                    if (newVal > max) {
                        max = newVal;
                    }
        		}
        	}
        } else {
            sum += newVal;
            // NaN means no values yet, so the first value becomes both min and max.
            if (newVal < min || Double.isNaN(min)) {
                min = newVal;
            }
            if (newVal > max || Double.isNaN(max)) {
                max = newVal;
            }
        }
    	return updatedItem == null;
    }
    
    /**
     * @param date
     *            the date to query for a corresponding y-value
     * @return the y-value for this date, null if not found
     */
    public Number get(Date date) {
        return get(getPosition(date));
    }
    
    /**
     * @param position
     *            the position for the desired y-value
     * @return the y-value for this position, null if not found
     */
    public Number get(int position) {
        // Any negative position, including a binary-search insertion point, means not found.
        return position >= 0 ? values.getY(position) : null;
    }
    
    /**
     * @param position
     *            the position for the desired date
     * @return the date for this position, null if not found
     */
    public ReportDate getDate(int position) {
        return position >= 0 ? new ReportDate(new Date(values.getX(position).longValue())) : null;
    }
    
    /**
     * Remove the item with the specified date, if found
     * 
     * @param date
     *            the date of the item to be removed
     * @return true if it was removed, false if it was not found
     */
    public boolean remove(Date date) {
        return remove(getPosition(date));
    }
    
    /**
     * Remove the item with the specified position
     * 
     * @param position
     *            the position of the item to be removed
     * @return true if it was removed, false if it was not found
     */
    public boolean remove(int position) {
        XYDataItem removedItem = null;
        if (position >= 0) {
            removedItem = values.remove(position);
            if (removedItem != null) {
                double removedVal = removedItem.getY().doubleValue();        
                // Removing an extreme needs a rescan to find the next one. The item is already
                // gone, so updateStats also rebuilds sum.
                if (removedVal == min || removedVal == max) {
                    updateStats();
                } else {        
                    sum -= removedVal;
                }
            }
        }
        return removedItem != null;
    }

    /**
     * @param key
     *            the name of this series
     */
    public void setName(String key) {
    	super.setName(key);
        values.setKey(key);
    }
    
    /**
     * @return the name of this series
     */
    public String getName() {
        return values.getKey().toString();
    }
    
	/**
     * Copy the attributes of another data object, including the units of a series
     * 
	 * @param data a second data object
	 */
	@Override
	public void setAttributes(Data data) {
		super.setAttributes(data);
		if (data instanceof Series) {
			setUnits(((Series)data).getUnits());
		}
	}    

	/**
	 * Add values from the specified series to this series that follow the date
	 * of the last element of this series.
	 * @param other the series to add, null will do nothing
	 */
	public void addAllAfterThis(Series other) {
		if (other != null) {
			addAllAfterThis(other.values);
		}
	}
	
	/**
	 * Appends only the items of other whose timestamps come after this series' last one, so no x
	 * value is added twice. Returns this series' own XYSeries.
	 */
	public XYSeries addAllAfterThis(XYSeries other) {
		if (other == null || other.getItems().isEmpty()) {
			return this.values;
		}
		
		int startingIndex = 0;
		if (values.getItemCount() != 0) {
			// base on time stamps, not values
			Number thisLastX = values.getDataItem(values.getItemCount()-1).getX();
			Number otherFirstX = other.getDataItem(0).getX();
			if (thisLastX.doubleValue() >= otherFirstX.doubleValue()) {
				// timestamps overlap so figure out where to start
				int tempIndex = other.indexOf(thisLastX);
				// A negative index is an insertion point. Example: this ends at 300 and other
				// holds 100, 200, 300, 400: found at 2, start at 3. Ending at 250 gives -3, so
				// start at 2.
				startingIndex = (tempIndex < 0 ? -tempIndex - 1 : tempIndex + 1);
			}
		}		
		List<XYDataItem> otherItems = other.getItems();
		for (int i = startingIndex; i < otherItems.size(); i++) {
			XYDataItem item = otherItems.get(i);
			values.add(new XYDataItem(item.getX(), item.getY()));
		}
		
        // Items were appended without touching the stats, so a full rescan is needed.
        updateStats();        
        return this.values;
	}
	
	public void addAllBeforeThis(Series other) {
		if (other != null) {
			addAllBeforeThis(other.values);
		}
	}
	
	/**
	 * Mirror of addAllAfterThis: copies only the items of other that come strictly before this
	 * series' first timestamp.
	 */
	public XYSeries addAllBeforeThis(XYSeries other) {
		if (other == null || other.getItems().isEmpty()) {
			return this.values;
		}
		
		int endIndex = other.getItemCount();
		if (values.getItemCount() != 0) {
			// base on time stamps, not values
			Number thisFirstX = values.getDataItem(0).getX();
			Number otherLastX = other.getDataItem(endIndex-1).getX();
			if (thisFirstX.doubleValue() <= otherLastX.doubleValue()) {
				// timestamps overlap so figure out where to stop
				int tempIndex = other.indexOf(thisFirstX);
				// endIndex is exclusive. Example: this starts at 300 and other holds 100, 200,
				// 300, 400: found at 2, so 100 and 200 are added. A first x of 250 gives -3, which
				// is also 2.
				endIndex = (tempIndex < 0 ? -tempIndex - 1 : tempIndex);
			}
		}		
		List<XYDataItem> otherItems = other.getItems();
		for (int i = 0; i < endIndex; i++) {
			XYDataItem item = otherItems.get(i);
			values.add(new XYDataItem(item.getX(), item.getY()));
		}
		
        updateStats();        
        return this.values;
	}	
	
    /**
     * @return a copy of the part of this series within the given interval
     */
    public Series subset(Interval ivl) {
        // Start is the first item at or after the interval start: the exact match, else the
        // insertion point.
        int startingIndex = getValues().indexOf(ivl.getStart().getTime());
        if (startingIndex < 0) {
            startingIndex = (-startingIndex) - 1;
        }        
        Series ret = subset(startingIndex, ivl.getEnd());
        ret.setInterval(new Interval(ivl));
        return ret;
    }
    
    private Series subset(int startIndex, Date endTime) {
        int endIndex = getValues().indexOf(endTime.getTime());
        if (endIndex < 0) {
            // A missing end time maps to the last item before it. Example: x values 100, 200, 300
            // with end 250: indexOf gives -3, endIndex is 1, and 200 is the last item kept.
            endIndex = (-endIndex) - 2; // skip one more
        }
        // make sure it is a time-series copy
        Series copy = new Series(getName());
        copy.setAttributes(this);
        try {
            // createCopy includes both end indices and builds a separate XYSeries. setSeries then
            // recomputes the stats.
            copy.setSeries(getValues().createCopy(startIndex, endIndex));
        } catch (CloneNotSupportedException e) {
            logger.error("", e);
            throw new DatasourceException("XYSeries not cloneable: " + getValues(), null);
        }
        return copy;
    }


    /**
     * @return the units
     */
    public String getUnits() {
        // Null, blank or the "no units" marker all defer to the metric's units.
        if (units != null && !units.equals("no units") && units.trim().length() != 0) {
            return units;
        }
        return getMetric().getUnits();
    }

    /**
     * @param units
     *            the units to set
     */
    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * @param series
     *            new target series
     */
    public void setSeries(XYSeries series) {
        this.values = series;
        updateStats();
    }
    
    /**
     * Leaves min, max and sum as they were. Call updateStats before reading them.
     */
    public void setValuesNoUpdate(XYSeries values) {
        this.values = values;
    }

    public void setValueMap(Map<Date, Number> values) {
        setValues(getName(), values);
    }
    private void setValues(String name, Map<Date, Number> values) {
        this.values = new XYSeries(name, true, false);
        for (Map.Entry<Date, Number> entry : values.entrySet()) {
            // Map keys become millisecond x values. The series keeps them sorted and takes no
            // duplicate x.
            this.values.add(Long.valueOf(entry.getKey().getTime()), entry.getValue());
        }
        updateStats();
    }        
    public Map<Date, Number> getValueMap() {
        return getValueMap(true); // ascending by default (same as time series return)
    }
    public Map<Date, Number> getValueMap(boolean ascending) {
        Map<Date, Number> valueMap;
        if (ascending) {
            valueMap = new TreeMap<Date, Number>();
        } else {
            valueMap = new TreeMap<Date, Number>(Collections.reverseOrder());
        }
        for (XYDataItem item : (List<XYDataItem>) getValues().getItems()) {
            // TreeMap keys are unique, so for a repeated timestamp the last y value met wins.
            valueMap.put(new Date(item.getX().longValue()), item.getY());
        }
        return valueMap;
    }

    /**
     * @return the underlying data structure
     */
    public XYSeries getValues() {
        return getValues(days);
    }
    
    /**
     * @param days
     *            how many days worth of tick marks to create if the underlying XYSeries were null
     * @return the underlying data structure or a new one with the specified number of days of data
     */
    public XYSeries getValues(int days) {
        // A null series is filled here with random hourly sample data, so this getter can replace
        // the contents.
        if (values == null) {
            values = SampleSeriesFactory.getSeries("test", days);
        }
        return values;
    }  
    
    @Override
    public double getMinimum() {
    	return getMin();
    }
    
    /**
     * @return the min value in this series
     */
    public double getMin() {
        return min;
    }
    
    @Override    
    public double getMaximum() {
    	return getMax();
    }
    
    /**
     * @return the max value in this series
     */
    public double getMax() {
        return max;
    }
    
    @Override
    public double getAverage() {
    	return getAvg();
    }
    
    /**
     * @return the average of the values of this series
     */
    public double getAvg() {
        // With no items this is 0/0 in double arithmetic, giving NaN, as min and max are NaN when
        // empty.
        return sum / values.getItemCount();
    }
    
    @Override
    public double getTotal() {
    	return getSum();
    }
    
    /**
     * @return the sum of the values of this series
     */
    public double getSum() {
        return sum;
    }
    
    @Override
    public double getSlope() {
        // slope of the linear regression line
        return MathUtils.compute(values, 2048);
    }
    /**
     * Linear Regression statistics.
     */
    public double getIntercept() {
        // Intercept of the Linear Regression Line (y offset)
        return MathUtils.compute(values, 16384);
    }
    
    /**
     * @return R Squared statistic of the Linear Regression Line
     */
    public double getRsquared() {
        return MathUtils.compute(values, 8192);
    }
    
    /**
     * convenient alias for getRsquared
     */
    public double getRsq() {
    	return getRsquared();
    }
    
    /**
     * @return the standard deviation of the values of this series
     */
    public double getStddev() {
        return MathUtils.compute(DataUtils.getOrderedValues(values), 512);
    }    
    
    /**
     * @return the first entry (x,y) in this series
     */
    public DataPoint getFirst() {
        if (values.getItemCount() > 0) {
            XYDataItem item = values.getDataItem(0);
            return new DataPoint(new Date((long) item.getXValue()), item.getYValue());
        }
        return null;
    }
    
    /**
     * @return the last entry (x,y) in this series
     */
    public DataPoint getLast() {
        if (values.getItemCount() > 0) {
            XYDataItem item = values.getDataItem(values.getItemCount() - 1);
            return new DataPoint(new Date((long) item.getXValue()), item.getYValue());
        }
        return null;
    }
    
    @Override
    public String toString(ViewLogger vl) {
    	return HtmlRenderer.render(this, vl);
    }
    
    /**
     * Full rescan. Any change to values that does not adjust sum, min and max itself must call
     * this.
     */
    public final void updateStats() {
    	sum = 0;
    	min = Double.NaN;
    	max = Double.NaN;
    	for (int i = 0; i < values.getItemCount(); i++) {
    		double yval = values.getY(i).doubleValue();
    		sum += yval;
    		 if (yval < min || Double.isNaN(min)) {
    			 min = yval;
    		 }
    		 if (yval > max || Double.isNaN(max)) {
    			 max = yval;
    		 }
    	}
    }
    
    /**
     * Sort the underlying values in the specified order.
     * 
     * @param ord
     *            the order of the sort
     */
    public void sort(String ord) {
    	values = XYSeriesSort.sort(values, ord);
	}

    /**
     * @return the date range between the first date point and the last date point
     */
    public Interval getDataInterval() {
        if(values.getItems().isEmpty()) {
           return null;
        }
        Date firstPt = new Date( getValues().getX(0).longValue());
        Date lastPt = new Date( getValues().getX(getValues().getItemCount() - 1).longValue());
        return new Interval(firstPt, lastPt);
    }
    
    public SortedSet<Date> getDates() {
        // Sorted ascending whatever order the series holds.
        SortedSet<Date> dates = new TreeSet<Date>();
        for(XYDataItem item : (List<XYDataItem>) getValues().getItems()) {
            dates.add(new Date(item.getX().longValue()));
        }
        return dates;
    }    
    
	@Override
	public List<Double> getNumbers() {
		List<Double> ret = new ArrayList<Double>(values.getItemCount());
		for (XYDataItem xy : (List<XYDataItem>) values.getItems()) {
			ret.add(xy.getYValue());
		}
		return ret;		
	}
    
    public Set<Number> getIntervals() {
        Set<Number> ret = new TreeSet<Number>();
        for (XYDataItem xy : (List<XYDataItem>) values.getItems()) {
            ret.add(xy.getXValue());
        }
        return ret;       
    }    

    public List<Date> findValue(double value) {
    	List<Date> ret = new ArrayList<Date>();
    	for (XYDataItem xy : (List<XYDataItem>) values.getItems()) {
    		// Exact double comparison, so a NaN target never matches.
    		if (xy.getYValue() == value) {
    			ret.add(new Date(xy.getX().longValue()));
    		}
    	}
    	return ret;
    }
    
    /**
     * Provide a way to iterate though a Metric, see JFreeChart Series object
     * 
     * @return an iterator
     */
    public Iterator iterator() {
    	List<DataPoint> ret = new ArrayList<DataPoint>();
        for (XYDataItem item : (List<XYDataItem>) getValues().getItems()) {
        	ret.add(new DataPoint(new Date(item.getX().longValue()), item.getY().doubleValue()));
        }
        return ret.iterator();	
    }    
    
    /**
     * Get data point at index
     * 
     * @param i
     *            the index
     * @return a data point
     */
    public DataPoint getAt(int i) {
    	return new DataPoint(new Date(values.getX(i).longValue()), values.getY(i).doubleValue());
    }

    public Number getAt(Date date) {
    	return get(date);
    }       
    
    public TableData toTable() {
    	return DataUtils.toTable(this, new FormatOptions(), null);
	}

    @Override
	public void debugInfo() {
		ViewLogger vl = ViewLogger.get();
		if (vl.isDebugEnabled()) {
			NumberFormat nf = new DecimalFormat("0.00");
			vl.debug(getClass().getSimpleName() + ", " + getName() + 
					", #pts=" + getSize() + (getSize() == 0 ? "" : ", avg=" + nf.format(getAvg()) + ", max=" + nf.format(getMax())));
		}
	}    
    
	/**
	 * Consumes the caller's list in (date, value) pairs from the front. Pairs of other types are
	 * dropped, and an odd last element stays in the list. Returns true if at least one new date
	 * was added.
	 */
	public boolean leftShift(List dataPoints) {
		boolean result = false;
		// remove the values 2 at a time (date, value) until you have no more
		if (dataPoints.size() >= 2) {
			while ((dataPoints.size()) >= 2) {
				Object datePoint = dataPoints.remove(0);
				Object valuePoint = dataPoints.remove(0);
				if ((datePoint instanceof Date)
					&& (Number.class.isAssignableFrom(valuePoint.getClass()))) {
					// addOrUpdate comes first so the || does not skip the add once result is true.
					result = addOrUpdate(
						(Date)datePoint,
						(Number)valuePoint) || result;
				}
			}
		}
		return result;
	}
	
	public boolean leftShift(DataPoint dataPoint) {
		return addOrUpdate(dataPoint.getDate(), dataPoint.getValue());
	}
	
	public Series setValues(List<DataPoint> dataPoints) {
		// clear does not reset the running stats, so the adds below start from the old totals. The
		// final updateStats recomputes them.
		values.clear();
		for (DataPoint d : dataPoints) {
			addOrUpdate(d.getDate(), d.getValue());
		}
		updateStats();
		return this;
	}
}
