package com.sl.surveyor.data;

import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.HtmlRenderer;
import com.sl.util.HeterogeneousNumberComparator;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.math.stat.descriptive.moment.Mean;
import org.jfree.data.xy.XYSeries;

/** An array of series items.  This is a container class for
 * series items.  Series items can be plotted on the same graph.
 * SeriesArrays are used to manage groups of series items that all
 * share the same character and certain attributes.
 * 
 * For instance, flows and pressures can be seperately grouped if
 * this is needed.
 */
public class SeriesArray extends Array {
	private static final long serialVersionUID = 1L;
	public static final int TYPE_NAME = 0;
	public static final int TYPE_VALUE = 1;
	
	/** Creates a copy of the specified seriesarray.
	 * @param other
	 */
	public SeriesArray(SeriesArray other) {
		super(other);
	}
	public SeriesArray(String name) {
		super(name);
	}
	public SeriesArray(String name, Series[] other) {
		this(name);
		for (Series otherSeries : other) {
			addItem(otherSeries);
		}
	}
	
	@Override
	public SeriesArray copy() {
		return new SeriesArray(this);
	}
	@Override
	public Array newInstance() {
		return new SeriesArray(getName());
	}

	@Override
	public Array collapse() {
		return this;
	}

	@Override
	public Class<Series> getItemType() {
		return Series.class;
	}
	
	public Series getSeries(int index) {
		// Index follows item order; the cast fails if a non-Series item was added through another
		// path.
		return (Series) getItems().get(index);
	}
	
	public void add(Data data) {
		// Anything that is neither a Series nor a SeriesArray is ignored without notice.
		if (data instanceof Series) {
			addItem(data);
		} else if (data instanceof SeriesArray) {
			addItems((SeriesArray) data);
		}
	}
	
	/** Update statistics on all items in the collection.
	 */
	public void updateStats() {
		for (Data item : getItems()) {
			((Series) item).updateStats();
		}
	}

	/** A series array can be used to add data to the intervals
	 * of an existing series array.  That is, if MULTISERIES1
	 * has "dewpont" on days 1-5 and MULTISERIES2 has "dewpoint"
	 * and "temperature" on days 6-10, this will add the "temperature"
	 * series and the days 6-10 of "dewpoint" to MULTISERIES1.
	 * 
	 * The attributes of the other series are ignored.
	 * 
	 * @param other the series to add.
	 */
	public void addAllAfterThis(SeriesArray other) {
		Map<String, Series> namesToItems = new HashMap<String,Series>();
		for (Data d : getItems()) {
			namesToItems.put(d.getName(), (Series)d);
		}
		addAllAfterThis(namesToItems, other);
	}
	public void addAllAfterThis(List<? extends Data> dataList) {
		Map<String, Series> namesToItems = new HashMap<String,Series>();
		for (Data d : getItems()) {
			namesToItems.put(d.getName(), (Series)d);
		}
		// Every element must be a SeriesArray, or the cast throws. The name map is built once, so
		// same-name series from later arrays merge into what earlier arrays added.
		for (Data data : dataList) {
			SeriesArray sa = (SeriesArray) data;
			addAllAfterThis(namesToItems, sa);
		}
	}
	/**
	 * New series are put into the map as they are added, so a name repeated later in other merges
	 * into that series instead of being added twice. If this array holds duplicate names, the last
	 * one is the one merged into.
	 */
	private void addAllAfterThis(Map<String, Series> namesToItems, SeriesArray other) {
		// Loop over all new items
		for (int j=0; j<other.getItems().size(); j++) {
			Series s = other.getSeries(j);
			// If the item is already in the series array
			if (namesToItems.containsKey(s.getName())) {
				Series firstSeries = namesToItems.get(s.getName());
				firstSeries.addAllAfterThis(s);
			// Else if the series is NOT in this series array.
			} else {
				namesToItems.put(s.getName(), s);
				add(s);
			}
		}
	}
	
	/** The same as above, but for the other situation, when
	 * the other SeriesArray contains the most recent values.
	 * The values present in this SeriesArray only are ignored.
	 * @param other the series to add.
	 */
	public void addAllBeforeThis(SeriesArray other) {
		// A null array is a no-op.
		if (other != null) {
			Map<String, Series> namesToItems = new HashMap<String,Series>();
			for (Data d : getItems()) {
				namesToItems.put(d.getName(), (Series)d);
			}
			for (int j=0; j<other.getItems().size(); j++) {
				Series s = other.getSeries(j);
				// If the item is already in the series array
				if (namesToItems.containsKey(s.getName())) {
					Series firstSeries = namesToItems.get(s.getName());
					firstSeries.addAllBeforeThis(s);
				} else {
					namesToItems.put(s.getName(), s);
					add(s);
				}
			}
		}
	}
	
    /** Return a subset of this collection for the specified interval.
     * @param ivl the interval to include.
     */
	public SeriesArray subset(Interval ivl) {
		// Create a new seriesarray with the same name and iterate through
		// all children, replacing them with a subrange of data from this 
		// one.
		SeriesArray copy = new SeriesArray(getName());
		// Attributes are copied before the interval is set, so the requested interval is the one
		// that stays.
		copy.setAttributes(this);
		copy.setInterval(ivl);
		for (Data data : getItems()) {
			copy.add(((Series) data).subset(ivl));
		}
		return copy;
	}
	
	/** Get the available intervals of the chartseries.  Intervals are
	 *  moments where data has been collected.
	 * @param series the series to get the intervals from.
	 * @return a Set of values in a chartseries.  
	 */
	public Set<Number> getIntervals(Series series) {
		// The comparator lets Long and Double x values share one sorted set. Equal values from
		// different series collapse into one interval.
		Set<Number> intervals = new TreeSet<Number>(HeterogeneousNumberComparator.getInstance());
		XYSeries values = series.getValues();
		for (int j=0; j<values.getItemCount(); j++) {
			intervals.add(values.getX(j));
		}
		return intervals;
	}
	
	@Override
	public Set<Number> getIntervals() {
		Set<Number> intervals = new TreeSet<Number>(HeterogeneousNumberComparator.getInstance());
		
		for (Data data : getItems()) {
			intervals.addAll(getIntervals((Series) data));
		}
		
		return intervals;
	}
	
	/** return a series item by name.
	 *  @param name the name of the series to return
	 *  @param caseSensitive true if the name must match case exactly
	 *  @return the Series with the requested name or null if 
	 *  no series has that name.
	 */
	public Series getSeries(String name,boolean caseSensitive) {
		// Returns the first match in item order, or null.
		for (Data data : getItems()) {
			Series s = (Series) data;
			if(caseSensitive){
				if(s.getName().equals(name))return s;
			}else{
				if (s.getName().equalsIgnoreCase(name)) return s;
			}
		}
		return null;
	}
	public Series getSeries(String name) {
		return getSeries(name,true);
	}

	/** Combine a new series array into this seriesarray.
	 * @param seriesArray the series array to combine.
	 */
	public void addItem(SeriesArray seriesArray) {
		for (Data item : seriesArray.items) {
			addItem(item);
		}
	}
	
	/** Combine the series arrays of a multi series array into this seriesarray.
	 * @param msa the multi series array to combine.
	 */
	public void addItem(MultiSeriesArray msa) {
	    for (Data item : msa.items) {
	        addItem((SeriesArray)item);
	    }
	}
	
	/** Adds a collection of  seriesarray items all at once.
	 * @param seriesColl the collection or it may be a list of seriesarrays
	 */
	public void add(Collection<? extends Data> seriesColl) {
		for (Data data: seriesColl) {
			addItem(data);
		}
	}
	
    /** Return the maximum value in this seriesarray.
     * @return the maximum value.
     */
	@Override
    public double getMaximum() {
		return getMax();
	}
	@Override
    public double getMax() {
		// An empty array returns -Double.MAX_VALUE, not NaN.
		double max = -Double.MAX_VALUE;
		for (int i=0; i<getSize(); i++) {
			double v = getSeries(i).getMax();
			if (v > max) {
				max = v;
			}
		}
		return max;
	}
	
    /** Return the minimum value in this seriesarray.
     * @return the minimum value.
     */
	@Override
    public double getMinimum() {
		return getMin();
	}
	@Override
    public double getMin() {
		// An empty array returns Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		for (int i=0; i<getSize(); i++) {
			double v = getSeries(i).getMin();
			if (v < min) {
				min = v;
			}
		}
		return min;
	}
	public int getCount() {
		return getSize();
	}
	
	/** Get a list of the numeric values in this array.
	 * @return the list of values.
	 */
	@Override
	public List<Double> getNumbers() {
		return super.getNumbers();
	}
	
	/** Return the average value in this array.  This returns the average
	 * value of all data points contained within all series.
	 * @return the average of all data in the array.
	 */
	@Override
    public double getAverage() {
		return getPointAverage();
	}
	public double getPointAverage() {
		return super.getAverage();
	}
	
	
	/** Return the average of the series in this array.  To calculate
	 * this average, each series is checked for data.  If the series
	 * has no data, that point is not used.  The average value of each
	 * series is stored, and then an overall average of the stored values
	 * is calculated.  All of these averages <b>assume a uniform distribution
	 * of values.</b> 
	 * @return the average value of data across all series.
	 */
	public double getSeriesAverage() {
		// Average the averages rather than counting
		// all values.
		// First copy all the valid averages into an array.
		List<Double> avgs = new ArrayList<Double>();
		
		// Series without data are skipped, and each remaining series counts equally whatever its
		// point count. Example: 10 points averaging 2 and 1 point of 8 give 5 here, but about 2.55
		// from getPointAverage. With no usable series the mean of an empty array is NaN.
		for (Data d : items) {
			if (d.hasData()) {
				avgs.add(((Series)d).getMean());
			}
		}
		
		// Now create an array with the results.
		double[] vals = new double[avgs.size()];
		for (int i=0; i<avgs.size(); i++) {
			vals[i] = avgs.get(i);
		}
		// Finally we calculate the mean of the array of values.
		return new Mean().evaluate(vals);
	}
	
	/** Calculate the slope of the segment.  Currently not supported for
	 * collections.
	 * @return returns -1.0
	 */
	@Override
    public double getSlope() {
		// Always -1.0, whatever the contents.
		return -1.0;
	}

    /** Get the units for this collection.  The units for the first item 
     * are returned. 
     * @return a string value representing the units for this collection.
     */
	public String getUnits() {
		Iterator<Data> iterator = iterator();
		if (iterator.hasNext()) {
			return ((Series) iterator.next()).getUnits();
		}
		// An empty array has no units and returns an empty string.
		return "";		
	}
	@Override
	public Platform getPlatform() {
		Platform platform = getSeries(0).getPlatform();
		boolean same = true;
		for (int i=1; i<getSize(); i++) {
			Platform p = getSeries(i).getPlatform();
			// Platform names are compared ignoring case. At the first mismatch the result becomes
			// "mixed", keeping the first series' module name.
			if (!p.getName().equalsIgnoreCase(platform.getName())) {
				same = false;
				break;
			}
		}
		if (same) {
			return platform;
		}
		return new Platform("mixed",null, platform.getModuleName());
	}
	
	
	
	@Override
	public TableData toTable() {
		return toTable(false, null);
	}
	
	/** Render the seriesarray as a table.
	 * @param transpose true if the table should be transposed with dates on the top row.
	 * @param dateFormat the dateformat to use for converting columns.
	 * @return a tabledata object.
	 */
	public TableData toTable(boolean transpose, DateFormat dateFormat) {
		TableData t = new TableData(getName(), transpose?TableData.TableSegment.ROWS:TableData.TableSegment.COLUMNS);
		t.setAttributes(this);
		
		// There are two tables we can generate.

		Set<Number> allIntervals = new TreeSet<Number>(HeterogeneousNumberComparator.getInstance());
		// X values are epoch milliseconds. The union of all series' x values forms the date axis,
		// sorted ascending.
		XYSeries[] allValues = new XYSeries[items.size()];
		for (int i=0; i<items.size(); i++) {
		    Series series = (Series) items.get(i);

			allValues[i] = series.getValues();
			
			for (int j=0; j<allValues[i].getItemCount(); j++){
				allIntervals.add(allValues[i].getX(j));
			}
		}
		
		// The least transposed version is the typical one.  Each series is a new column.  The date
		// values are stored in the first column of each row.  So the table would look like this:
		// DATE, SERIES1, SERIES2...
		//       VALUE1A, VALUE2A, ......
		//       VALUE1B, VALUE2B, ......
		//       VALUE1C, VALUE2C, ......
		if (!transpose) {
			t.addColumn("Date", Date.class);
			
			for (int i=0; i<getSize(); i++) {
				t.addColumn(getSeries(i).getName(), Double.class);
			}

			// One row per distinct x value. A series with no point there gets NaN, so every row
			// has one cell per series.
			for (Number xval : allIntervals) {
				Date intDate = new Date(xval.longValue());
				List<Object> rowData = new ArrayList<Object>();
				rowData.add(intDate);
				// Add a column for each series.
				for (XYSeries xySeries : allValues) {
					addValueToRow(xySeries, xval, rowData);
				}
				t.addRow(rowData);
			}
			// In this table, we transpose the column order.
			// The first column stores the series name and the remaining columns
			// use the dates for headers.  The table would look like this:
			// NAME, DATE1, DATE2, DATE3, DATE4....
			// S1  , V1A  ,.V1B  , V1C  , V1D  ....
			// S2  , V2A  ,.V2B  , V2C  , V2D  ....
			// S3  , V3A  ,.V3B  , V3C  , V3D  ....
		} else {
			t.addColumn("Name", String.class);
			for (Number xval : allIntervals) {
				Date date = new Date(xval.longValue());
				// Without a format, Date.toString gives the column headers.
				String dateStr =  (dateFormat == null)?date.toString():dateFormat.format(date);
				t.addColumn(dateStr, Double.class);
			}
			for (int i=0; i<allValues.length; i++) {
				XYSeries xySeries =  allValues[i];
				List<Object> rowData = new ArrayList<Object>();
				rowData.add(getSeries(i).getName());
				for (Number xval : allIntervals) {
					addValueToRow(xySeries, xval, rowData);
				}
				t.addRow(rowData);
			}
		}
		return t;
	}
	
	private void addValueToRow(XYSeries xySeries, Number xval, List<Object> rowData) {
		// Needs an exact x match; nearby x values do not count.
		int loc = xySeries.indexOf(xval);
		if (loc >= 0) {
			rowData.add(xySeries.getY(loc).doubleValue());
		} else {
			// No value for this series at this interval.
			rowData.add(Double.NaN);
		}
	}

	@Override
	public Interval getDataInterval() {
		if (!hasData()) return null;
		// The result spans from the earliest start to the latest end over all series. Series
		// without an interval are skipped, and null means no data.
		Interval ret = null;
		
		for (Data d : items) {
			Interval seriesIvl = d.getDataInterval();
			if (seriesIvl != null) {
				if (ret == null) {
					ret = seriesIvl;
				} else {
					if (seriesIvl.getStart().before(ret.getStart())) {
						ret.setStart(seriesIvl.getStart());
					}
					if (seriesIvl.getEnd().after(ret.getEnd())) {
						ret.setEnd(seriesIvl.getEnd());
					}
				}
			}
		}
		return ret;
	}
	
    /** Sort the series in this series array by name or by average value.
     * @param type the type of sort to perform ("name" or "value").
     * @return a sorted list of items.
     */
    public List<Data> sort(String type) {
	    // Sorts a copy; the stored item order is unchanged. An unknown type returns the copy
	    // unsorted.
	    List<Data> values = new ArrayList<Data>(items);
	    if (type.equalsIgnoreCase("name")) {
	        Collections.sort(values, new Comparator<Data>() {
                @Override
                public int compare(Data series1, Data series2) {
                    return ((Series)series1).getName().compareToIgnoreCase(((Series)series2).getName());
                }
	        });
	    } else if (type.equalsIgnoreCase("value")) {
            Collections.sort(values, new Comparator<Data>() {

                @Override
                public int compare(Data series1, Data series2) {
                    // Arguments are reversed, so the highest average comes first.
                    return Double.compare(((Series)series2).getAverage(),((Series)series1).getAverage());
                }
            });
	    }
	    
	    return values;
	}
    
    @Override
    public String toString(ViewLogger vl) {
        return HtmlRenderer.render(this, vl);
    }
	
    /** Return a map representation of this array.
     * @return the map.
     */
    public Map<String, Data> getSeries() {
        return super.getMap();
        
    }
    
    /** Return this series array as a table view.  Each row is a date row
     * and the columns represent each of the series.  Each row in the
     * table contains the values of the specific series for the specific date.
     * For instance:
     * DATE,SERIES1,SERIES2
     * 01/02/2013, 10, 2
     * 02/02/2013, 2, 10
     * 
     * 
     * @return the map of each row.
     */
    public Map<Date,NumberCollection> getSlices() {
        // LinkedHashMap keeps the order getDates returns.
        Map<Date,NumberCollection> ret = new LinkedHashMap<Date, NumberCollection>();
        for (Date d : getDates()) {
           ret.put(d, getSlice(d));
        }        
        return ret;
    }
    
    /** Get a NumberCollection object containing all of the values for the 
     * specified date.
     * @param d the date to extract the numbers for.
     * @return the NumberCollection.
     */
    public NumberCollection getSlice(final Date d) {
        // One entry per series in item order, null where the series has no value on that date, so
        // positions match series indexes. Values are read now; later changes to the series do not
        // show.
        final List<Double> values = new ArrayList<Double>(items.size());
        for (int i=0; i<items.size(); i++) {
            Series series = getSeries(i);
            Number val = series.get(d);
            if (val == null) {
                values.add(null);
            } else {
                values.add(val.doubleValue());
            }
        }
        // Create a constant collection.
        return new AbstractStats() {
            @Override
            public List<Double> getNumbers() {
                return values;
            }            
        };
    }
    
    /** Gets the numbers in the specified slice.  Use getDates() to figure out
     * what the dates are.
     * @param date the date value representing milliseconds since the epoch.
     * @return the number collection with the data for the specified date.
     */
    public NumberCollection getSlice(Number date) {
        // Example: 86400000 ms is one day after the epoch.
        return getSlice(new Date(date.longValue()));
    }
    
     
	

}
