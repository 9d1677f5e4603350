/*
 * Holds the configuration of one report chart: title, type, size, legend, colors, axis sharing and
 * the list of functions that produce its data, plus string constants naming the accepted values
 * for several settings. Assigning inputs through setInputs rebuilds the per-axis AxisProperties
 * list with one entry per non-annotation function, so getNumberOfAxes and getAxisProperties
 * reflect only the latest setInputs call. Some setters check their argument and then keep the old
 * value, fall back to a default or log a warning; the rest store whatever they receive. A new
 * chart starts as a time series with a bottom legend, an empty axis list and no inputs.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.data.ChartStyle;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.impl.AnnotateFunction;
import com.sl.surveyor.utils.ColorUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnChart {
	private static final Logger logger = LoggerFactory.getLogger(AnChart.class);
	
	public static final String LEGEND_BOTTOM = "bottom";
	public static final String LEGEND_LEFT = "left";
	public static final String LEGEND_RIGHT = "right";
	public static final String LEGEND_NONE = "none";
	/**
	 * Sorted set of the four legend positions; setLegendPosition does its own case-insensitive
	 * check against the same strings rather than reading this set.
	 */
	public static final Set<String> LEGEND_ALL = new TreeSet<String>(Arrays.asList(LEGEND_BOTTOM,LEGEND_LEFT,LEGEND_RIGHT,LEGEND_NONE));

	/**
	 * Chart type names; the constructor defaults to TYPE_TIMESERIES, and showRegression can only
	 * return true while the type is TYPE_CORRELATION.
	 */
	public static final String TYPE_MIN_MAX_AVG = "min-max-average";
	public static final String TYPE_CONTOUR = "contour";
	public static final String TYPE_CATEGORY = "category";
	public static final String TYPE_LINE_BAR = "line-bar";
	public static final String TYPE_CATEGORY_LINE_BAR = "category-line-bar";
	public static final String TYPE_DOD = "dod";
	public static final String TYPE_WOW = "wow";
	public static final String TYPE_MOM = "mom";
	public static final String TYPE_TIMESERIES = "timeseries";
	public static final String TYPE_XY = "xyseries";
	public static final String TYPE_CORRELATION = "correlation";
	public static final String TYPE_PIE = "pie";
	public static final String TYPE_3DPIE = "3dpie";
	public static final String TYPE_SPARKLINE = "sparkline";
	public static final String[] TYPE_ALL = { TYPE_MIN_MAX_AVG, TYPE_CONTOUR, TYPE_CATEGORY, TYPE_LINE_BAR, 
		TYPE_CATEGORY_LINE_BAR, TYPE_DOD, TYPE_WOW, TYPE_MOM, TYPE_TIMESERIES, TYPE_XY, TYPE_CORRELATION, 
		TYPE_PIE, TYPE_3DPIE };
	
	public static final String INTERVAL_DATA = "data";
	public static final String INTERVAL_SELECTION = "selection";
	public static final Set<String> INTERVAL_ALL = new TreeSet<String>(Arrays.asList(INTERVAL_DATA,INTERVAL_SELECTION));
	
	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_CENTER = "center";
	public static final String[] ALIGN_ALL = {ALIGN_LEFT, ALIGN_CENTER};
	
	public static final String ORIENTATION_HORIZONTAL = "horizontal";
	public static final String ORIENTATION_VERTICAL = "vertical";
	public static final String[] ORIENTATION_ALL = { ORIENTATION_HORIZONTAL, ORIENTATION_VERTICAL };
	
	public static final String DATE_AUTO = "auto";
	public static final String DATE_QUARTERS = "quarters";
	public static final String DATE_MONTHS = "months";
	public static final String[] DATE_ALL = { DATE_AUTO, DATE_QUARTERS, DATE_MONTHS };
	
	public static final String AXIS_PRIMARY = "primary";
	public static final String AXIS_SECONDARY = "secondary";
	
	public static final String MISSING_FATAL = "fatal";
	public static final String MISSING_OK = "continue";
	public static final String MISSING_HIDE = "hide";
	public static final String[] MISSING_ALL = { MISSING_FATAL, MISSING_OK, MISSING_HIDE };
	
	public static final String SORT_NAME = "name";
	public static final String SORT_VALUE = "value";
	public static final String SORT_NONE = "none";
	/**
	 * Lists value first, matching the default sortOrder; setSortType stores its argument without
	 * checking it against this array.
	 */
	public static final String[] SORT_ALL = { SORT_VALUE, SORT_NAME, SORT_NONE };
	
	public static final String ORDER_FORWARD = "forward";
	public static final String ORDER_REVERSE = "reverse";
	public static final String[] ORDER_ALL = { ORDER_FORWARD, ORDER_REVERSE };
	
	/**
	 * Stays null until setInputs is called, so getInputs returns null before then.
	 */
	private List<Function> functionInputs;	// the beans that generate the data for this chart
	private String xaxis = "";				// X axis label
	private List<AxisProperties> axesProperties;	// properties for the y axes
	private String title;					// Title for the chart
	private String legendPosition;			// Position for the legend
	private String drillDown;				// Custom drilldown mechanism
	/**
	 * Holds one minus the value given to setTransparency, so setTransparency(0.25f) stores 0.75f
	 * here, and getTransparency returns this stored value as is.
	 */
	private float opaqueness = 1.0f;		// Opaqueness. We assume a tranparency value which is between 0.0 (no transparency) and 1.0 (fully transparent).
	private boolean sharedScale = true;		// Whether the axes are shared
	private int width = 600;				// Width of the chart in the report canvas
	private int height = 400;				// Height of the chart in the report canvas
	/**
	 * Both thumbnail sizes stay at -1 until their setters are called.
	 */
	private int thumbWidth = -1;			// If a thumbnail is specified, what is the width?
	private int thumbHeight = -1;			// If a thumbnail is specified, what is the height?
	private String type;					// Type of the chart
	private Color bgcolor = null;			// background color to use for the chart
	/**
	 * Null until a font size is set; the String overload leaves it untouched when parsing fails.
	 */
	private Integer fontsize;
	private boolean shapes = true;			// Whether to render shapes on the chart
	private boolean breaks = true;
	private boolean fillShapes = true;		// should we fill shapes?
	private String interval = INTERVAL_SELECTION;
	private String align = ALIGN_LEFT;
	/**
	 * Indexed by getColor in the order addColor was called, so the first color added is index 0.
	 */
	private List<Color> colors = new ArrayList<Color>();		//user provided colors
	private boolean matchTrend = true;
	private boolean showRegression = false;	// Should scatter plots show regression line
	private boolean spaceBetweenBars = false;
	private String dateFormat = DATE_AUTO;
	/**
	 * Both sharing sets stay null until setAxisSharing runs for that axis; sharesAxis treats null
	 * as sharing nothing.
	 */
	private Set<Integer> sharesPrimaryAxis;
	private Set<Integer> sharesSecondaryAxis;
	private String xAxisOrientation = ORIENTATION_HORIZONTAL;
	private String sortOrder = SORT_VALUE;	//default sorting is by value
	private String subtitle = null;
	private String chartOrientation = ORIENTATION_VERTICAL;
	private String plotOrder = null;
	
	/**
	 * The axis list starts empty, so getNumberOfAxes is 0 until setInputs is called.
	 */
	public AnChart(String title) {
		this.functionInputs = null;	
		this.title = title;
		this.axesProperties = new ArrayList<AxisProperties>();
		this.legendPosition = LEGEND_BOTTOM;
		this.type = TYPE_TIMESERIES;
	}
	
	/**
	 * The check ignores case but the string is kept as given, so "Center" is stored verbatim; an
	 * invalid value leaves the previous alignment in place.
	 */
	public void setAlignment(String alignment) {
		if (!(alignment.equalsIgnoreCase(AnChart.ALIGN_CENTER) || alignment.equalsIgnoreCase(AnChart.ALIGN_LEFT))) {
			logger.warn("Invalid alignment specified");
		}
		else {
			align = alignment;
		}
	}
	
	
	/**
	 * True when the axis number appears in either the primary or the secondary sharing set.
	 */
	public boolean sharesAxis(int axisno) {
		return sharesAxis(axisno,AnChart.AXIS_PRIMARY) || sharesAxis(axisno,AnChart.AXIS_SECONDARY);
	}

	/**
	 * Any axis string other than "primary" (ignoring case) selects the secondary set.
	 */
	public boolean sharesAxis(int axisno,String axis) {
		Set<Integer> share;
		
		if (axis.equalsIgnoreCase(AnChart.AXIS_PRIMARY)) {
			share = sharesPrimaryAxis;
			
		}
		else {
			share = sharesSecondaryAxis;
		}
		
		return share != null && share.contains(axisno);		
		
	}

	/**
	 * Replaces rather than merges the set for the chosen axis. The new set is installed before
	 * parsing, so a list with no valid numbers still clears any earlier sharing.
	 */
	public void setAxisSharing(String list, String axis) {
		Set<Integer> share = new HashSet<Integer>();
		
		if (axis.equalsIgnoreCase(AnChart.AXIS_PRIMARY)) {
			sharesPrimaryAxis = share;
			
		}
		else {
			sharesSecondaryAxis = share;
		}
		
		// Entries are parsed without trimming, so "1, 2" yields {1} and a warning for " 2", while
		// "1,3,x" yields {1, 3} and a warning for "x".
		String[] shareStrings = list.split(",");
		for (String shareString : shareStrings) {
			try {
				share.add(Integer.valueOf(shareString));
			}
			catch (Exception e) {
				logger.warn("Invalid value specified for share-primary-axis - " + shareString);
			}
		}
	}

	
	
	public String getDateFormat() {
		return this.dateFormat;
	}
	
	public void setDateFormat(String df) {
		this.dateFormat = df;
	}

	/**
	 * Case-insensitive check with the string stored as given; anything else is ignored and the
	 * current orientation is kept.
	 */
	public void setXAxisOrientation(String orientation) {
		if (orientation.equalsIgnoreCase(AnChart.ORIENTATION_HORIZONTAL) || orientation.equalsIgnoreCase(AnChart.ORIENTATION_VERTICAL)) {
			this.xAxisOrientation = orientation;
		}
	}
	
	public String getXAxisOrientation() {
		return this.xAxisOrientation;
	}
	
	public void setSortType(String sort) {
		this.sortOrder = sort;
	}
	
	public String getSortType() {
		return this.sortOrder;
	}
	
	public boolean getFillShapes() {
		return fillShapes;
	}

	public void setFillShapes(boolean fs) {
		this.fillShapes = fs;
	}
	
	public void setBarGaps(boolean g) {
		this.spaceBetweenBars = g;
	}
	
	public boolean hasBarGaps() {
		return this.spaceBetweenBars;
	}
	
	public void setRegression(boolean r) {
		this.showRegression = r;
	}
	
	/**
	 * Requires both the flag and the correlation type, so setRegression(true) on a time series
	 * chart still returns false here.
	 */
	public boolean showRegression() {
		return this.showRegression && this.getType().equals(AnChart.TYPE_CORRELATION);
	}
	
	public String getAlignment() {
		return align;
	}
	
	public void setMatchTrend(boolean val) {
		this.matchTrend = val;
	}
	
	public boolean getMatchTrend() {
		return this.matchTrend;
	}
	
	public void addColor(Color c) {
		this.colors.add(c);
	}
	
	/**
	 * Out-of-range indexes give null instead of throwing; with two colors added, getColor(2) and
	 * getColor(-1) both return null.
	 */
	public Color getColor(int i) {
		if (i>=0 && i<this.colors.size()) {
			return this.colors.get(i);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the chart's own list, so changes made through it affect what getColor returns.
	 */
	public List<Color> getColors() {
		return this.colors;
	}
	
	public void setShapes(boolean s) {
		this.shapes = s;
	}
	
	public boolean getShapes() {
		return this.shapes;
	}
	
	public void setBreaks(boolean b) {
		this.breaks = b;
	}
	
	public boolean getBreaks() {
		return this.breaks;
	}
	
	public void setInterval(String type) {
		this.interval = type;
	}
	
	public String getInterval() {
		return this.interval;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return this.type;
	}
	
	public int getThumbHeight() {
		return thumbHeight;
	}

	public void setThumbHeight(int height) {
		this.thumbHeight = height;
	}

	public int getThumbWidth() {
		return thumbWidth;
	}

	public void setThumbWidth(int width) {
		this.thumbWidth = width;
	}

	
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

		
	public String getDrillDown() {
		return this.drillDown;
	}
	
	public void setDrillDown(String drillDown) {
		this.drillDown = drillDown;
	}
	
	public List<Function> getInputs() {
		return functionInputs;
	}

	public void setInputs(List<Function> inputs) {
		this.functionInputs = inputs;
		
		// Annotation functions are part of the chart itself rather than an axis, so they are filtered out
		// and all other entries get their own axis.
		// First, create all the basic properties for an axis, and attach the input to that.
		this.axesProperties = new ArrayList<AxisProperties>();
		// Every input gets an AxisProperties, but those for annotation functions are dropped. Axis
		// indexes therefore count only the other inputs: inputs [A, annotate, B] give axis 0 for A
		// and axis 1 for B, while getInputs still returns all three.
		for (Function f : inputs) {
			AxisProperties props = new AxisProperties();
			props.setInput(f);
			
			//if it is not an annotate function then add it
			if (f.getClass() != AnnotateFunction.class) {
				this.axesProperties.add(props);			
			}
			
		}
	}
	
	public int getNumberOfAxes() {
		return this.axesProperties.size();
	}
	
	public String getLegendPosition() {
		return legendPosition;
	}

	public void setLegendPosition(String legendPosition) {
		// Null or an unrecognised value resets the legend to "bottom" instead of keeping the
		// previous position; an accepted value is stored in its original case.
		if (legendPosition!=null &&
			(legendPosition.equalsIgnoreCase("bottom")
			||legendPosition.equalsIgnoreCase("left")
			||legendPosition.equalsIgnoreCase("right")
			||legendPosition.equalsIgnoreCase("none"))) {
			
			this.legendPosition = legendPosition;
		} else {
			this.legendPosition = "bottom";
		}
	}
	
	public AxisProperties getAxisProperties(int axisIndex) {
		// Indexes follow the filtered list built by setInputs; an index at or above
		// getNumberOfAxes makes List.get throw IndexOutOfBoundsException.
		return axesProperties.get(axisIndex);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public boolean isShared() {
		return sharedScale;
	}

	public void setShared(boolean shared) {
		this.sharedScale = shared;
	}
	
	public void setBGColor(Color color) {
		this.bgcolor = color;
	}
	
	public Color getBGColor() {
		return this.bgcolor;
	}
	
	public void setXaxis(String label) {
		// A null label is ignored, so the X axis label stays at its last value, initially the
		// empty string.
		if (label!=null) {
			this.xaxis = label;
		}
	}
	
	public String getXaxis() {
		return this.xaxis;
	}
	
	/**
	 * Unparseable text is swallowed: "12pt" leaves the font size unchanged, while "14" sets it to
	 * 14.
	 */
	public void setFontSize(String size) {
		if (size != null) {
			try {
				setFontSize(Integer.parseInt(size));
			}
			catch (Exception e) { }
		}
	}
	
	public void setFontSize(int size) {
		this.fontsize = size;
	}
	
	public Integer getFontSize() {
		return this.fontsize;
	}
	
	public float getTransparency() {
		return opaqueness;
	}
	
	public void setTransparency(float transparency) {
		opaqueness = (float)1.0-transparency;
	}
	
	public void setSubtitle(String _subtitle) {
		subtitle = _subtitle;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public void setFromChartStyle(ChartStyle cs) {
		// Only the background color is taken from the style; when ColorUtils.get yields null the
		// current background is kept.
		Color styleBgColor = ColorUtils.get(cs.getBgColor());
		if (styleBgColor != null) {
			setBGColor(styleBgColor);
		}
	}
	
	public void setChartOrientation(String _orientation) {
		// Unlike setXAxisOrientation this check is case-sensitive, so "Horizontal" is ignored and
		// the orientation stays as it was.
		if (_orientation.equals(AnChart.ORIENTATION_HORIZONTAL) || _orientation.equals(AnChart.ORIENTATION_VERTICAL)) {
			chartOrientation = _orientation;
		}
	}
	
	public String getChartOrientation() {
		return chartOrientation;
	}
	
	public String getPlotOrder() {
		return plotOrder;
	}

	public void setPlotOrder(String plotOrder) {
		this.plotOrder = plotOrder;
	}
	
}
