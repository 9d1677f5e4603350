/*
 * Builds the JavaScript options object for a Highcharts chart as one text string, from datasets
 * and display settings collected through the setters and addData. getOptions concatenates the
 * output of one private builder per option section (chart, credits, legend, pane, plotOptions,
 * series, colorAxis, colors, titles, tooltip, axes) and then appends annotation labels. The
 * builders read the shared fields and some also write them, so section order matters: building the
 * series sorts dataList and fills defaultYLabels, startDate and gaugeValue before the color and
 * axis sections read them. Numbers are written with a fixed locale, dates as Date.UTC(...) calls,
 * and user text passes through escapeSpecialCharacters. getLangOptions separately emits a
 * Highcharts.setOptions call carrying the default locale's number separators.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Annotation;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.ColorUtils;

import java.awt.Color;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance describes one chart: the setters and addData fill its fields, and getOptions turns
 * them into text. The builders are not pure; getSeriesOptions sorts dataList in place and fills
 * defaultYLabels, startDate and gaugeValue, and the legend, title, subtitle, x-axis and banding
 * builders write values back into legend, title, subtitle, xLabel and banding.
 */
public class HighChart {

	private static final Logger logger = LoggerFactory.getLogger(AnChart.class);

	/**
	 * Passed to every String.format call that writes a number, so numeric output does not follow
	 * the JVM's default locale; getLangOptions is the one place that reads the default locale's
	 * separators.
	 */
	public static final Locale US_LOCALE = new Locale("US");
	public static final String TYPE_LINE = "line";
	public static final String TYPE_SPLINE = "spline";
	public static final String TYPE_SCATTER = "scatter";
	public static final String TYPE_COLUMN = "column";
	public static final String TYPE_STACKED_COLUMN = "stacked-column";
	public static final String TYPE_BAR = "bar";
	public static final String TYPE_STACKED_BAR = "stacked-bar";
	public static final String TYPE_AREA = "area";
	public static final String TYPE_STACKED_AREA = "stacked-area";
	public static final String TYPE_PIE = "pie";
	public static final String TYPE_GAUGE = "gauge";
	public static final String TYPE_SINGLE_VALUE = "single-value";
	public static final String TYPE_SOLID_GAUGE = "solid-gauge";
	public static final String TYPE_AREA_RANGE = "area-range";
	public static final String TYPE_3D_COLUMN = "3dcolumn";
	public static final String TYPE_3D_STACKED_COLUMN = "3dstacked-column";
	public static final String TYPE_3D_BAR = "3dbar";
	public static final String TYPE_3D_STACKED_BAR = "3dstacked-bar";
	public static final String TYPE_3D_PIE = "3dpie";
	public static final String TYPE_HEAT_MAP = "heat-map";
	public static final String TYPE_SPARKLINE = "sparkline";
	public static final String TYPE_SPARKLINE_AREA = "sparkline-area";
	public static final String TYPE_SPARKLINE_COLUMN = "sparkline-column";
	public static final String TYPE_DOD = "dod";
	public static final String TYPE_WOW = "wow";
	public static final String TYPE_MOM = "mom";
	/**
	 * Every chart type name a typeList entry can hold. Names without a direct Highcharts
	 * counterpart (stacked, 3D, sparkline and the dod, wow and mom comparison types) are
	 * translated to a base type such as column, bar, area, pie or line when a series is written.
	 */
	public static final String[] TYPE_ALL = { TYPE_LINE, TYPE_SPLINE, TYPE_SCATTER, TYPE_COLUMN, TYPE_STACKED_COLUMN,
			TYPE_BAR, TYPE_STACKED_BAR, TYPE_AREA, TYPE_STACKED_AREA, TYPE_PIE, TYPE_GAUGE, TYPE_SOLID_GAUGE, TYPE_AREA_RANGE,
			TYPE_3D_COLUMN, TYPE_3D_STACKED_COLUMN, TYPE_3D_BAR, TYPE_3D_STACKED_BAR, TYPE_3D_PIE, TYPE_HEAT_MAP, TYPE_SPARKLINE,
			TYPE_SPARKLINE_AREA, TYPE_SPARKLINE_COLUMN, TYPE_SINGLE_VALUE, TYPE_DOD, TYPE_WOW, TYPE_MOM };

	/**
	 * Types that suppress zooming: getChartOptions emits zoomType 'xy' only when typeList shares
	 * no entry with this array.
	 */
	public static final String[] NON_ZOOMABLE_CHARTS = { TYPE_3D_COLUMN, TYPE_3D_STACKED_COLUMN, TYPE_3D_BAR,
			TYPE_3D_STACKED_BAR, TYPE_3D_PIE, TYPE_SPARKLINE, TYPE_SPARKLINE_AREA, TYPE_SPARKLINE_COLUMN };

	/**
	 * Legend positions: getLegendOptions maps bottom to a centered legend, left and right to
	 * vertical, middle-aligned legends, and none disables the legend.
	 */
	public static final String LEGEND_BOTTOM = "bottom";
	public static final String LEGEND_LEFT = "left";
	public static final String LEGEND_RIGHT = "right";
	public static final String LEGEND_NONE = "none";
	public static final Set<String> LEGEND_ALL = new TreeSet<String>(Arrays.asList(LEGEND_BOTTOM, LEGEND_LEFT, LEGEND_RIGHT,
			LEGEND_NONE));

	public static final String TITLE_ALIGN_CENTER = "center";
	public static final String TITLE_ALIGN_LEFT = "left";
	public static final String TITLE_ALIGN_RIGHT = "right";
	public static final Set<String> TITLE_ALIGN_ALL = new TreeSet<String>(Arrays.asList(TITLE_ALIGN_CENTER, TITLE_ALIGN_LEFT,
			TITLE_ALIGN_RIGHT));

	/**
	 * Line widths as strings; the lineWidth field itself is an int written straight into the line,
	 * spline, area and arearange plot options.
	 */
	public static final String LINE_WIDTH_1 = "1";
	public static final String LINE_WIDTH_2 = "2";
	public static final String LINE_WIDTH_3 = "3";
	public static final String LINE_WIDTH_4 = "4";
	public static final Set<String> LINE_WIDTH_ALL = new TreeSet<String>(Arrays.asList(LINE_WIDTH_1, LINE_WIDTH_2,
			LINE_WIDTH_3, LINE_WIDTH_4));

	/**
	 * Axis modes: shared, or null, yields one y axis; multiple yields one axis per typeList entry
	 * with a yAxis index on each series; multiple-color also tints each axis title and labels with
	 * the palette color at that index.
	 */
	public static final String MULTIPLE_AXES_SHARED = "shared";
	public static final String MULTIPLE_AXES_MULTIPLE = "multiple";
	public static final String MULTIPLE_AXES_MULTIPLE_COLOR = "multiple-color";
	public static final Set<String> MULTIPLE_AXES_ALL = new TreeSet<String>(Arrays.asList(MULTIPLE_AXES_SHARED,
			MULTIPLE_AXES_MULTIPLE, MULTIPLE_AXES_MULTIPLE_COLOR));

	/**
	 * Selects how dataList entries are read: SERIES entries are time series on a datetime x axis,
	 * CATEGORY entries are CategoryData tables whose column names become the x categories.
	 */
	public static final int CHART_DATA_TYPE_SERIES = 0;
	public static final int CHART_DATA_TYPE_CATEGORY = 1;

	/**
	 * Defaults to 0, i.e. CHART_DATA_TYPE_SERIES, when setChartDataType is never called.
	 */
	private int chartDataType;
	/**
	 * Not applied as the chart size, because getChartOptions writes it only inside JavaScript
	 * comments; width and height still set the solid-gauge pane size ratio in getPaneOptions.
	 */
	private int width = 600;
	private int height = 400;
	/**
	 * Written as turboThreshold into the line, spline, scatter, column, bar, area and arearange
	 * plot options; heat maps always get 0 instead.
	 */
	private int turboThreshold = 10000;
	private String title = null;
	private String subtitle = null;
	private String xLabel = null;
	private String backgroundColor = null;
	private boolean markers = false;
	private boolean tooltips = false;
	private int lineWidth = 1;
	private List<String> colors;
	/**
	 * Starts as bottom; if it is set to null, getLegendOptions replaces it with a default chosen
	 * from the chart types and stores that back.
	 */
	private String legend = LEGEND_BOTTOM;
	/**
	 * Three states: null keeps each type's own default (pies hide labels while a legend is shown,
	 * gauges show them), true turns labels on, false turns them off.
	 */
	private Boolean dataLabels = null;
	private String multipleAxes = null;
	/**
	 * Index-aligned with typeList: entry i is drawn with the type at typeList entry i, and a null
	 * type counts as line for series data or column for category data. getSeriesOptions sorts this
	 * list in place when sortType is name or value.
	 */
	private List<Data> dataList;
	private List<String> typeList;
	/**
	 * Units of each time series, appended by getSeriesOptions in dataset order; the y-axis
	 * builders fall back to these when no explicit label exists at that index.
	 */
	private List<String> defaultYLabels;
	private List<String> yLabels;
	/**
	 * One Double[2] per axis holding {min, max}; a null array or null element leaves min at 0 and
	 * max unset. Stays null until setYScale is called.
	 */
	private List<Double[]> yScales;
	/**
	 * Per-axis flag; true at an index suppresses both min and max for that axis. Null means every
	 * axis is bounded.
	 */
	private List<Boolean> yUnboundedScales;
	/**
	 * Set once any dataset is a SeriesArray or an area range and never cleared; it turns off
	 * annotations and the per-axis colors of the multiple-color mode.
	 */
	private boolean containsMultiSeries = false;
	/**
	 * Groovy source that evaluates to a list of band maps (min, max, color, optional alpha, text,
	 * align, fontsize); used for y-axis plot bands, or to choose the single color of a solid-gauge
	 * or single-value chart.
	 */
	private String banding = null;
	/**
	 * Null or true inserts null points where a time series has gaps, so the line breaks; false
	 * draws straight across gaps.
	 */
	private Boolean breaks = true;
	/**
	 * none, name or value: name orders datasets and series by name, value by descending average,
	 * and value also reverses the legend of stacked and pie charts.
	 */
	private String sortType = "none";
	/**
	 * The default -1 lies inside the accepted range of -360 to 360 and is written as is; the
	 * per-type fallback angles apply only when a value outside that range is set.
	 */
	private int alpha3d = -1;
	private int beta3d = -1;
	private boolean heatGrid = false;
	/**
	 * Each element is a two-entry array. A single element is read as {minColor, maxColor}; several
	 * elements are read as {stop position, color} pairs for a gradient.
	 */
	private List<String[]> heatColors;
	private boolean isSparkline = false;
	/**
	 * Written by getCategoryGaugeSeriesOptions during getSeriesOptions and read afterwards by
	 * getSolidGaugeColorsOptions to pick the band color, so it depends on the series section being
	 * built first.
	 */
	private Number gaugeValue = null;
	private Boolean border = true;
	private String titleAlign = TITLE_ALIGN_CENTER;
	private String titleFont = "";
	private String font = "";
	private Double pointPadding = 0.1;
	private Double groupPadding = 0.2;
	/**
	 * Date property of the first series of a SeriesArray, captured while series are written; the
	 * week-over-week x-axis range parses it by position as yyyy-MM-dd, so it must hold that layout
	 * before getXAxisOptions runs.
	 */
	private String startDate = "";
	/**
	 * Either flag switches the series, x-axis and y-axis builders to their simplified regression
	 * forms.
	 */
	private boolean isRegression = false;
	private boolean isCorrelate = false;
	private String regressionXLabel = "";
	private String regressionYLabel = "";

	/**
	 * Only the lists that are appended to or read unconditionally are created here; yScales,
	 * yUnboundedScales and heatColors stay null until set, and the builders treat null as not
	 * configured.
	 */
	public HighChart() {
		dataList = new ArrayList<Data>();
		typeList = new ArrayList<String>();
		colors = new ArrayList<String>();
		defaultYLabels = new ArrayList<String>();
		yLabels = new ArrayList<String>();
	}

	public void setSparkline(boolean sparkline) {
		this.isSparkline = sparkline;
	}

	public void setTitle(String t) {
		title = t;
	}

	public void setSubtitle(String s) {
		subtitle = s;
	}

	public void setHeight(int h) {
		height = h;
	}

	public void setWidth(int w) {
		width = w;
	}

	public void setXLabel(String x) {
		xLabel = x;
	}

	/**
	 * Entry i labels y axis i; a null entry falls back to the units in defaultYLabels at the same
	 * index.
	 */
	public void setYLabel(List<String> y) {
		yLabels = y;
	}

	public void setYScale(List<Double[]> yScale) {
		yScales = yScale;
	}

	public void setYUnbounded(List<Boolean> yUnboundedScale) {
		yUnboundedScales = yUnboundedScale;
	}

	public void setBackgroundColor(String bgColor) {
		backgroundColor = bgColor;
	}

	public void setMarkers(boolean m) {
		markers = m;
	}

	public void setSortType(String type) {
		sortType = type;
	}

	public void setTooltips(boolean t) {
		tooltips = t;
	}

	public void setLineWidth(int width) {
		lineWidth = width;
	}

	/**
	 * Order matters: the palette is written in this order, the second entry becomes the negative
	 * color of sparkline columns when exactly two are given, and getColor indexes it by axis.
	 */
	public void setColors(List<String> list) {
		colors = list;
	}

	/**
	 * Appends one dataset and its chart type at the same index. The regression and correlation
	 * settings are chart-wide fields, so each call overwrites them and the last call decides.
	 */
	public void addData(String type, Data data, boolean isRegression, String regressionXLabel, String regressionYLabel,
			boolean isCorrelate) {
		typeList.add(type);
		dataList.add(data);

		this.isRegression = isRegression;
		this.regressionXLabel = regressionXLabel;
		this.regressionYLabel = regressionYLabel;

		// determine if any of the datasets holds more than one series (a SeriesArray
		// or an area range)
		if (data instanceof SeriesArray || TYPE_AREA_RANGE.equals(type)) {
			containsMultiSeries = true;
		}
		this.isCorrelate = isCorrelate;
	}

	public void setLegend(String chartLegend) {
		legend = chartLegend;
	}

	public void setDataLabels(Boolean labels) {
		dataLabels = labels;
	}

	public void setChartDataType(int type) {
		chartDataType = type;
	}

	public void setMultipleAxes(String axes) {
		multipleAxes = axes;
	}

	public void setBanding(String bands) {
		banding = bands;
	}

	public void setBreaks(Boolean b) {
		breaks = b;
	}

	public void set3dAlpha(int alpha) {
		alpha3d = alpha;
	}

	public void set3dBeta(int beta) {
		beta3d = beta;
	}

	public void setHeatGrid(boolean grid) {
		heatGrid = grid;
	}

	public void setHeatColors(List<String[]> heatColorsValue) {
		heatColors = heatColorsValue;
	}

	public void setBorder(Boolean b) {
		border = b;
	}

	public void setTitleAlign(String t) {
		titleAlign = t;
	}

	public void setTitleFont(String t) {
		titleFont = t;
	}

	public void setFont(String f) {
		font = f;
	}

	public void setPointPadding(Double p) {
		pointPadding = p;
	}

	public void setGroupPadding(Double g) {
		groupPadding = g;
	}

	public String getSortType() {
		return sortType;
	}

	/**
	 * Create option string for Locale.
	 * 
	 * @return the language option string.
	 */
	public String getLangOptions() {
		// Reads DecimalFormatSymbols of the JVM's default locale, so the chart shows numbers with
		// the server's separators; under a German default locale, for instance, thousandsSep is
		// '.' and decimalPoint is ','. This string is not part of getOptions.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		char decimalSeparator = symbols.getDecimalSeparator();
		char thousandsSeparator = symbols.getGroupingSeparator();
		StringBuffer output = new StringBuffer("");

		output.append("Highcharts.setOptions({\n");
		output.append("  lang: {\n");
		output.append("    thousandsSep: '");
		output.append(thousandsSeparator);
		output.append("',\n");
		output.append("    decimalPoint: '");
		output.append(decimalSeparator);
		output.append("'\n");
		output.append("  }\n");
		output.append("});\n");
		logger.debug(output.toString());
		return output.toString();
	}

	/**
	 * Create all combined option string.
	 * 
	 * @param isSeriesArray
	 *            not used.
	 * @param annotations
	 *            list of annotations to be added.
	 * @return all option string for HighCharts
	 */
	public String getOptions(boolean isSeriesArray, ArrayList<Annotation> annotations) {
		// Sections are concatenated in a fixed order: getSeriesOptions must run before
		// getColorsOptions, getXAxisOptions and getYAxisOptions because it sorts dataList and sets
		// gaugeValue, startDate and defaultYLabels that they read, and getLegendOptions must run
		// before getPlotOptions, which reads the defaulted legend. Every section ends in a
		// trailing comma, which a JavaScript object literal accepts, so the result is JavaScript
		// rather than strict JSON.
		StringBuffer output = new StringBuffer("{\n");

		output.append(getChartOptions());
		output.append(getCreditsOptions());
		output.append(getLegendOptions());
		output.append(getPaneOptions());
		output.append(getPlotOptions());
		output.append(getSeriesOptions());
		output.append(getColorAxisOptions());
		output.append(getColorsOptions());
		output.append(getSubtitleOptions());
		output.append(getTitleOptions());
		output.append(getTooltipOptions());
		output.append(getXAxisOptions());
		output.append(getYAxisOptions());

		// Annotations are written only for a single-series time chart, because each label's y
		// position is looked up in the first dataset as a Series. No annotations key appears when
		// the list is empty or the first series holds no values.
		if (chartDataType == CHART_DATA_TYPE_SERIES && containsMultiSeries == false) {
			Series data = null;
			if (dataList.size() > 0) {
				data = (Series) dataList.get(0);
			}
			Number val;
			StringBuffer out = new StringBuffer();
			if (data != null && data.size() > 0) {
				for (int index = 0; index < annotations.size(); index++) {
					Annotation annotation = annotations.get(index);
					// The label sits on the series value at exactly the annotation's date; val is
					// concatenated as is, so a null becomes y: null.
					val = data.get(annotation.getDate());
					if (index == 0) {
						out.append("annotations: [{\n");
						out.append("  labels: [\n");
					}
					out.append("    {\n");
					out.append("      point: {\n");
					// Date.getYear counts from 1900, so 1900 is added back; Date.getMonth is
					// zero-based like the month argument of JavaScript's Date.UTC, so it passes
					// unchanged. These are local wall-clock fields written as if they were UTC,
					// the same convention formatDateUTC uses for the series points.
					out.append("        x: Date.UTC("+(annotation.getDate().getYear()+1900));
					out.append("," + annotation.getDate().getMonth());
					out.append("," + annotation.getDate().getDate());
					out.append("," + annotation.getDate().getHours());
					out.append("," + annotation.getDate().getMinutes());
					out.append("," + annotation.getDate().getSeconds()+"),\n");
					out.append("        y: " + val + ",\n");
					out.append("        xAxis: 0,\n");
					out.append("        yAxis: 0\n");
					out.append("      },\n");
					// An orientation containing west places the text left of the point, so it is
					// right-aligned; east does the opposite; anything else is centered.
					if (annotation.getOrientationName().contains("west")) {
						out.append("      align: 'right',\n");
					} else if (annotation.getOrientationName().contains("east")) {
						out.append("      align: 'left',\n");
					} else {
						out.append("      align: 'center',\n");
					}
					out.append("      shape: 'connector',\n");
					out.append("      text: '");
					out.append(escapeSpecialCharacters(String.valueOf(annotation.getText())));
					out.append("',\n");
					out.append("      style: {\n");
					out.append("        fontSize : " + annotation.getFontSize() + ",\n");
					out.append("      },\n");
					out.append("    },\n");

					// After the last label the labels array and its wrapping object close, then
					// one infinityLine object follows for each annotation that asks for a vertical
					// marker, and the outer array closes. Example: three annotations with a marker
					// on the second give one labels object holding three labels, then one line
					// object.
					if (index == annotations.size() - 1) {
						out.append("  ]\n");
						out.append("},\n");

						for (int index2 = 0; index2 < annotations.size(); index2++) {
							Annotation annotation2 = annotations.get(index2);
							if (annotation2.getVerticalMarker()) {
								out.append("{\n");
								out.append("  type: 'infinityLine',\n");
								out.append("  typeOptions: {\n");
								out.append("    type: 'ray',\n");

								out.append("    points: [{\n");
								out.append("      x: Date.UTC("+(annotation2.getDate().getYear()+1900));
								out.append("," + annotation2.getDate().getMonth());
								out.append("," + annotation2.getDate().getDate());
								out.append("," + annotation2.getDate().getHours());
								out.append("," + annotation2.getDate().getMinutes());
								out.append("," + annotation2.getDate().getSeconds()+"),\n");
								// Two points at the same x with y 0 and .0001 give the ray a
								// vertical direction through the annotation's date.
								out.append("      y: 0\n");
								out.append("    }, {\n");
								out.append("      x: Date.UTC("+(annotation2.getDate().getYear()+1900));
								out.append("," + annotation2.getDate().getMonth());
								out.append("," + annotation2.getDate().getDate());
								out.append("," + annotation2.getDate().getHours());
								out.append("," + annotation2.getDate().getMinutes());
								out.append("," + annotation2.getDate().getSeconds()+"),\n");
								out.append("      y: .0001\n");
								out.append("    }],\n");

								out.append("    xAxis: 0,\n");
								out.append("    yAxis: 0,\n");
								out.append("    line: {\n");
								// The marker color is written as opaque rgba built from the
								// annotation color's red, green and blue components.
								out.append("      stroke: 'rgba(" + annotation2.getColor().getRed() + ","
										+ annotation2.getColor().getGreen() + "," + annotation2.getColor().getBlue() + ",1)',\n");
								out.append("      strokeWidth: " + annotation2.getWidth() + ",\n");
								out.append("    },\n");
								out.append("  },\n");
								out.append("},\n");

							}
						}
						out.append("]\n");
					}
			
				}
			}
			output.append(out);
		}
		output.append("}\n");

		logger.debug(output.toString());
		return output.toString();
	}

	/**
	 * Builds the chart section: border, background, font, zoom and 3D view settings, each chosen
	 * by which types appear anywhere in typeList.
	 */
	private String getChartOptions() {
		StringBuffer chartOptions = new StringBuffer();

		chartOptions.append("  chart: {\n");
		// The // prefix turns height and width into JavaScript line comments, so they have no
		// effect on the options object.
		chartOptions.append("    //height: '" + height + "',\n");
		chartOptions.append("    //width: '" + width + "',\n");

		// A single heat-map dataset makes the whole chart a heatmap.
		if (typeList.contains(TYPE_HEAT_MAP)) {
			chartOptions.append("    type: 'heatmap',\n");
		}

		// A null border counts as on: only an explicit false gives a white border of width 0,
		// otherwise the border is black with width 1.
		if ((border != null) && !border) {
			chartOptions.append("    borderColor: '#ffffff',\n");
		} else {
			chartOptions.append("    borderColor: '#000000',\n");
		}
		// The same color fills both the chart and the plot area; a null color passes through
		// escapeSpecialCharacters as null and is written as the text 'null'.
		chartOptions.append("    backgroundColor: '" + escapeSpecialCharacters(backgroundColor) + "',\n");

		chartOptions.append("    plotBackgroundColor: '" + escapeSpecialCharacters(backgroundColor) + "',\n");

		// Sparklines drop the border and keep a 2-pixel margin on each side with visible overflow,
		// whatever the border setting.
		if (isSparkline) {
			chartOptions.append("      borderWidth: 0,\n");
			chartOptions.append("      margin: [2, 2, 2, 2],\n");
			chartOptions.append("      style: {\n");
			chartOptions.append("          overflow: 'visible'\n");
			if (!"".equals(font)) {
				chartOptions.append("      fontFamily: '" + escapeSpecialCharacters(font) + "',\n");
			}
			chartOptions.append("      },\n");
			chartOptions.append("      skipClone: true\n");
		} else {
			if ((border != null) && !border) {
				chartOptions.append("    borderWidth: 0,\n");
			} else {
				chartOptions.append("    borderWidth: 1,\n");
			}
			chartOptions.append("      style: {\n");
			if (!"".equals(font)) {
				chartOptions.append("      fontFamily: '" + escapeSpecialCharacters(font) + "',\n");
			}
			chartOptions.append("      },\n");
		}
		// Zooming on both axes is offered only when no 3D or sparkline type is present.
		if (Collections.disjoint(typeList, Arrays.asList(NON_ZOOMABLE_CHARTS))) {
			chartOptions.append("    zoomType: 'xy',\n");
		}

		if (typeList.contains(TYPE_3D_COLUMN) || typeList.contains(TYPE_3D_STACKED_COLUMN)) {
			chartOptions.append("    options3d: {\n");
			chartOptions.append("        enabled: true,\n");
			// An angle is used only inside -360 to 360; 3D columns otherwise fall back to alpha 5
			// and beta 20. Example: set3dAlpha(400) writes alpha 5, while the untouched default -1
			// is written as -1.
			if (alpha3d <= 360 && alpha3d >= -360) {
				chartOptions.append("        alpha: " + alpha3d + ",\n");
			} else {
				chartOptions.append("        alpha: 5,\n");
			}
			if (beta3d <= 360 && beta3d >= -360) {
				chartOptions.append("        beta: " + beta3d + ",\n");
			} else {
				chartOptions.append("        beta: 20,\n");
			}
			chartOptions.append("        depth: 50,\n");
			chartOptions.append("        viewDistance: 25\n");
			chartOptions.append("    },\n");
		}

		// 3D bars use their own fallback angles, alpha 10 and beta 13, under the same range check.
		if (typeList.contains(TYPE_3D_BAR) || typeList.contains(TYPE_3D_STACKED_BAR)) {
			chartOptions.append("    options3d: {\n");
			chartOptions.append("        enabled: true,\n");
			if (alpha3d <= 360 && alpha3d >= -360) {
				chartOptions.append("        alpha: " + alpha3d + ",\n");
			} else {
				chartOptions.append("        alpha: 10,\n");
			}
			if (beta3d <= 360 && beta3d >= -360) {
				chartOptions.append("        beta: " + beta3d + ",\n");
			} else {
				chartOptions.append("        beta: 13,\n");
			}
			chartOptions.append("        depth: 50,\n");
			chartOptions.append("        viewDistance: 25\n");
			chartOptions.append("    },\n");
		}

		// 3D pies fall back to alpha 45 and beta 0 and get no depth or view distance here; their
		// depth of 35 comes from the pie plot options.
		if (typeList.contains(TYPE_3D_PIE)) {
			chartOptions.append("    options3d: {\n");
			chartOptions.append("        enabled: true,\n");
			if (alpha3d <= 360 && alpha3d >= -360) {
				chartOptions.append("        alpha: " + alpha3d + ",\n");
			} else {
				chartOptions.append("        alpha: 45,\n");
			}
			if (beta3d <= 360 && beta3d >= -360) {
				chartOptions.append("        beta: " + beta3d + ",\n");
			} else {
				chartOptions.append("        beta: 0,\n");
			}
			chartOptions.append("    },\n");
		}

		chartOptions.append("  },\n");

		return chartOptions.toString();
	}

	/**
	 * A solid-gauge or single-value chart with banding gets one color, chosen by the band holding
	 * the gauge value; any other chart writes the whole palette. An empty or null palette writes
	 * no colors key.
	 */
	private String getColorsOptions() {
		StringBuffer colorsOptions = new StringBuffer();

		if (banding != null && (typeList.contains(TYPE_SOLID_GAUGE) || typeList.contains(TYPE_SINGLE_VALUE))) {
			colorsOptions = getSolidGaugeColorsOptions();
		} else if (colors != null && colors.size() > 0) {
			colorsOptions.append("  colors: [");
			for (String color : colors) {
				colorsOptions.append("'" + escapeSpecialCharacters(color) + "',");
			}
			colorsOptions.append("  ],\n");
		}
		return colorsOptions.toString();
	}

	/**
	 * Starts from the first palette color and lets each matching band overwrite it, so with
	 * overlapping bands the last match in the list wins. Example: bands [0,50) red and [50,100)
	 * green with gauge value 50 pick green, because max is exclusive.
	 */
	private StringBuffer getSolidGaugeColorsOptions() {
		String colorString = null;
		if (colors != null && colors.size() > 0) {
			colorString = colors.get(0);
		}

		if (banding != null) {
			// The banding text is prefixed with an assignment and evaluated by the shared Groovy
			// engine in fresh bindings, so the band list is read back from the bands binding;
			// ViewLogger is bound as logger for the script's use.
			ScriptEngine engine = App.getGroovyEngine();
			banding = "bands = " + banding;
			Bindings bindings = engine.createBindings();
			bindings.put("logger", ViewLogger.get());
			try {
				engine.eval(banding, bindings);
			} catch (ScriptException e) {
				// A script error is only logged; if the assignment never ran, bands is null and
				// the first palette color stays.
				ViewLogger.get().debug("Error evaluating chart-interactive function banding - " + e.getMessage());
			}

			@SuppressWarnings("unchecked")
			List<Map> bands = (List<Map>) bindings.get("bands");

			if (bands != null) {
				for (Map band : bands) {
					try {
						// Bands lacking min, max or color are ignored here. A band whose values
						// cannot be read as numbers, or a null gaugeValue, throws inside the try
						// and is logged without stopping the remaining bands.
						if (band.containsKey("min") && band.containsKey("max") && band.containsKey("color")) {
							double min = ((Number) band.get("min")).doubleValue();
							double max = ((Number) band.get("max")).doubleValue();
							double value = gaugeValue.doubleValue();
							if (value >= min && value < max) {
								Color color = ColorUtils.get(band.get("color").toString());
								// Alpha defaults to 1.0, fully opaque, unlike the 0.4 used for
								// y-axis plot bands.
								float alphaValue = 1.0f;
								if (band.containsKey("alpha")) {
									alphaValue = ((Number) band.get("alpha")).floatValue();
								}

								if (alphaValue < 0.1 && alphaValue > 1.0) {
									throw new Exception("alpha value is invalid: must be between 0.1 and 1.0");
								}

								colorString = UIUtils.getRGBAColorString(color, alphaValue);
							}
						}
					} catch (Exception e) {
						// catch the exception to keep from causing the entire
						// report from failing
						ViewLogger.get().debug("Error evaluating banding[" + band.toString() + "] - " + e.getMessage());
					}
				}
			}
		}

		// Construct the final string
		StringBuffer solidGaugeColorsOptions = new StringBuffer();
		// No colors key is written when there is neither a palette nor a matching band.
		if (colorString != null) {
			solidGaugeColorsOptions.append("  colors: [");
			solidGaugeColorsOptions.append("'" + escapeSpecialCharacters(colorString) + "'");
			solidGaugeColorsOptions.append("  ],\n");
		}
		return solidGaugeColorsOptions;
	}

	/**
	 * Picks a default only when legend is null and writes it back so getPlotOptions later sees the
	 * same value: right for heat maps, none for sparklines, bottom otherwise.
	 */
	private String getLegendOptions() {

		// Set the legend default to something appropriate based on chart type
		// when no legend was defined
		if (legend == null) {
			// place the legend on the right if a heat map is present
			if (typeList.contains(TYPE_HEAT_MAP)) {
				legend = LEGEND_RIGHT;
			} else if (isSparkline) { // sparkline default to none
				legend = LEGEND_NONE;
			} else {
				legend = LEGEND_BOTTOM;
			}
		}

		StringBuffer legendOptions = new StringBuffer();

		legendOptions.append("  legend: {\n");
		// Sparklines never show a legend, whatever position was set.
		if (LEGEND_NONE.equals(legend) || isSparkline) {
			legendOptions.append("    enabled: false,\n");
		} else {
			if (LEGEND_BOTTOM.equals(legend)) {
				legendOptions.append("    align: 'center',\n");
			} else if (LEGEND_LEFT.equals(legend)) {
				legendOptions.append("    align: 'left',\n");
				legendOptions.append("    verticalAlign: 'middle',\n");
				legendOptions.append("    layout: 'vertical',\n");
			} else if (LEGEND_RIGHT.equals(legend)) {
				legendOptions.append("    align: 'right',\n");
				legendOptions.append("    verticalAlign: 'middle',\n");
				legendOptions.append("    layout: 'vertical',\n");
			}
			// reverse the order in which the entries appear in the legend based
			// on incoming sortType
			if (sortType.equalsIgnoreCase("value")
					&& (typeList.contains(TYPE_STACKED_COLUMN) || typeList.contains(TYPE_STACKED_BAR)
							|| typeList.contains(TYPE_STACKED_AREA) || typeList.contains(TYPE_3D_STACKED_COLUMN)
							|| typeList.contains(TYPE_PIE) || typeList.contains(TYPE_3D_PIE) || typeList.contains(TYPE_3D_STACKED_BAR) || typeList
								.contains(TYPE_3D_BAR))) {
				// Under value sorting the stacked and pie types list legend entries in reverse,
				// pairing with the per-series index that getSeriesOptions writes for stacked
				// types.
				legendOptions.append("    reversed: true,\n");
			}

		}

		// The item style is written even when the legend is disabled.
		legendOptions.append("    itemStyle: { \n");
		legendOptions.append("      color:'#707070',\n");
		legendOptions.append("      fontWeight: '400',\n");
		legendOptions.append("      fontSize: '13px',\n");
		legendOptions.append("    } \n");

		legendOptions.append("  },\n");

		return legendOptions.toString();

	}

	/**
	 * Titles are suppressed for sparklines, and a null or suppressed title is written as text
	 * null. The escaped text is stored back into title.
	 */
	private String getTitleOptions() {
		StringBuffer titleOptions = new StringBuffer();
		if ((title != null) && !isSparkline) {
			title = escapeSpecialCharacters(title);
			titleOptions.append("  title: {\n");
			titleOptions.append("    text: '" + title + "',\n");
			titleOptions.append("    align: '" + escapeSpecialCharacters(titleAlign) + "',\n");
			titleOptions.append("    style: {\n");
			titleOptions.append("      color: '#4e4e4e',\n");
			titleOptions.append("      fontWeight: '400',\n");

			if (!"".equals(titleFont)) {
				titleOptions.append("      fontFamily: '" + escapeSpecialCharacters(titleFont) + "',\n");
			}
			titleOptions.append("    },\n");
			titleOptions.append("  },\n");
		} else {
			titleOptions.append("  title: {\n");
			titleOptions.append("    text: null\n");
			titleOptions.append("  },\n");
		}
		return titleOptions.toString();
	}

	/**
	 * Unlike the title, no subtitle key is written at all when the subtitle is null or the chart
	 * is a sparkline. The subtitle sits 35 pixels down and shares the title's alignment.
	 */
	private String getSubtitleOptions() {
		StringBuffer subtitleOptions = new StringBuffer();
		if ((subtitle != null) && !isSparkline) {
			subtitle = escapeSpecialCharacters(subtitle);
			subtitleOptions.append("  subtitle: {\n");
			subtitleOptions.append("    text: '" + subtitle + "',\n");
			subtitleOptions.append("    align: '" + escapeSpecialCharacters(titleAlign) + "',\n");
			subtitleOptions.append("    y: 35,\n");
			subtitleOptions.append("    style: {\n");
			subtitleOptions.append("      color: '#707070',\n");
			subtitleOptions.append("      fontWeight: '400',\n");
			subtitleOptions.append("      fontSize: '13px',\n");
			subtitleOptions.append("    },\n");
			subtitleOptions.append("  },\n");
		}
		return subtitleOptions.toString();
	}

	/**
	 * Heat maps with tooltips get a formatter that shows the row, then the column or point time,
	 * then the cell value in bold; other charts, and heat maps with tooltips off, get the plain
	 * enabled flag.
	 */
	private String getTooltipOptions() {
		StringBuffer tooltipOptions = new StringBuffer();
		// display a different tooltip if a heat map is present
		if (typeList.contains(TYPE_HEAT_MAP) && tooltips) {
			tooltipOptions.append("  tooltip: {\n");
			tooltipOptions.append("    style: {\n");
			tooltipOptions.append("      color: '#4e4e4e',\n");
			tooltipOptions.append("      fontWeight: '400',\n");
			tooltipOptions.append("      fontSize: '13px',\n");
			tooltipOptions.append("    },\n");
			if (dataList.get(0) instanceof CategoryData) {
				tooltipOptions
						.append("    formatter: function () { return  this.series.yAxis.categories[this.point.y] + '<br>' + this.series.xAxis.categories[this.point.x] + '<br><b>' + this.point.value + '</b>';}");
			} else { // time series data

				tooltipOptions
						.append("    formatter: function () { return  this.series.yAxis.categories[this.point.y] + '<br>' +"
								+ " Highcharts.dateFormat('%A, %b %e, %H:%M',new Date(this.point.x)) + '<br><b>' + this.point.value + '</b>';}");
			}
			tooltipOptions.append("  },\n");
		} else {
			tooltipOptions.append("  tooltip: {\n");
			tooltipOptions.append("    enabled: " + tooltips + ",\n");
			tooltipOptions.append("    style: {\n");
			tooltipOptions.append("      color: '#4e4e4e',\n");
			tooltipOptions.append("      fontWeight: '400',\n");
			tooltipOptions.append("      fontSize: '13px',\n");
			tooltipOptions.append("    },\n");
			// Sparkline tooltips are shared, flat and sit above the hovered point: x centers the
			// box on the point, and y lifts the box so its bottom edge is a quarter box height
			// above the point.
			if (isSparkline) {
				tooltipOptions.append("    backgroundColor: 'white',\n");
				tooltipOptions.append("    shadow: false,\n");
				tooltipOptions.append("    hideDelay: 0,\n");
				tooltipOptions.append("    shared: true,\n");
				tooltipOptions.append("    padding: 0,\n");
				tooltipOptions.append("    positioner: function (w, h, point) {\n");
				tooltipOptions.append("      return { x: point.plotX - w / 2, y: point.plotY - h - h/4}\n");
				tooltipOptions.append("    }\n");
			}
			tooltipOptions.append("  },\n");
		}
		return tooltipOptions.toString();
	}

	/**
	 * Builds plotOptions with one block per base type that appears in typeList; animation is
	 * always off.
	 */
	private String getPlotOptions() {
		StringBuffer plotOptions = new StringBuffer();
		plotOptions.append("  plotOptions: {\n");
		plotOptions.append("    series: {\n");
		plotOptions.append("      animation: false,\n");

		// Sparklines use a translucent fill; stacked areas use an opaque one so stacked layers do
		// not blend.
		if (isSparkline) {
			plotOptions.append("      fillOpacity: 0.25,\n");
		} else if (typeList.contains(TYPE_STACKED_AREA)) {
			plotOptions.append("      fillOpacity: 1.0,\n");
		}
		plotOptions.append("    },\n");
		// A null type entry counts as line for time-series charts; the same null counts as column
		// for category charts in the column block below.
		if (typeList.contains(TYPE_LINE) || typeList.contains(TYPE_SPARKLINE) || typeList.contains(TYPE_DOD)
				|| typeList.contains(TYPE_WOW) || typeList.contains(TYPE_MOM)
				|| (chartDataType == CHART_DATA_TYPE_SERIES && typeList.contains(null))) {
			plotOptions.append("    line: {\n");
			plotOptions.append("      turboThreshold: " + turboThreshold + ",\n");
			plotOptions.append("      lineWidth: " + lineWidth + ",\n");
			plotOptions.append("      tooltip: {\n");
			plotOptions.append("        headerFormat: '<span style=\"font-size: 10px\">{point.key}</span><br/>',\n");
			plotOptions.append("        pointFormat: '{series.name}: <b>{point.y}</b><br/>',\n");
			plotOptions.append("      },\n");
			if ((dataLabels != null) && dataLabels) {
				plotOptions.append("      dataLabels: {\n");
				plotOptions.append("        enabled: true,\n");
				plotOptions.append("        crop: false,\n");
				plotOptions.append("        overflow: 'none',\n");
				plotOptions.append("        style: {\n");
				plotOptions.append("          color: '#575757',\n");
				plotOptions.append("          fontWeight: '600',\n");
				plotOptions.append("        },\n");
				plotOptions.append("      },\n");
			}
			plotOptions.append("      marker: {\n");
			plotOptions.append("        enabled: " + markers + ",\n");
			plotOptions.append("      }\n");
			plotOptions.append("    },\n");
		}

		if (typeList.contains(TYPE_SPLINE)) {
			plotOptions.append("    spline: {\n");
			plotOptions.append("      turboThreshold: " + turboThreshold + ",\n");
			plotOptions.append("      lineWidth: " + lineWidth + ",\n");
			plotOptions.append("      tooltip: {\n");
			plotOptions.append("        headerFormat: '<span style=\"font-size: 10px\">{point.key}</span><br/>',\n");
			plotOptions.append("        pointFormat: '{series.name}: <b>{point.y}</b><br/>',\n");
			plotOptions.append("      },\n");
			if ((dataLabels != null) && dataLabels) {
				plotOptions.append("      dataLabels: {\n");
				plotOptions.append("        enabled: true,\n");
				plotOptions.append("        style: {\n");
				plotOptions.append("          color: '#575757',\n");
				plotOptions.append("          fontWeight: '600',\n");
				plotOptions.append("        },\n");
				plotOptions.append("      },\n");
			}
			plotOptions.append("      marker: {\n");
			plotOptions.append("        enabled: " + markers + ",\n");
			plotOptions.append("      }\n");
			plotOptions.append("    },\n");
		}

		if (typeList.contains(TYPE_SCATTER)) {
			plotOptions.append("    scatter: {\n");
			plotOptions.append("      turboThreshold: " + turboThreshold + ",\n");
			plotOptions.append("      tooltip: {\n");
			plotOptions.append("        headerFormat: '<span style=\"font-size: 10px\">{point.key}</span><br/>',\n");
			plotOptions.append("        pointFormat: '{series.name}: <b>{point.y}</b><br/>',\n");
			plotOptions.append("      },\n");
			if ((dataLabels != null) && dataLabels) {
				plotOptions.append("      dataLabels: {\n");
				plotOptions.append("        enabled: true,\n");
				plotOptions.append("        style: {\n");
				plotOptions.append("          color: '#575757',\n");
				plotOptions.append("          fontWeight: '600',\n");
				plotOptions.append("        },\n");
				plotOptions.append("      },\n");
			}
			plotOptions.append("    },\n");
		}

		// 3D columns get stacking only for the stacked variant, plus a fixed depth of 40.
		if (typeList.contains(TYPE_3D_COLUMN) || typeList.contains(TYPE_3D_STACKED_COLUMN)) {
			plotOptions.append("    column: {\n");
			if (typeList.contains(TYPE_3D_STACKED_COLUMN)) {
				plotOptions.append("      stacking: 'normal',\n");
			}
			plotOptions.append("      depth: 40\n");
			plotOptions.append("      }\n");
		}

		if (typeList.contains(TYPE_3D_BAR) || typeList.contains(TYPE_3D_STACKED_BAR)) {
			plotOptions.append("    bar: {\n");
			if (typeList.contains(TYPE_3D_STACKED_BAR)) {
				plotOptions.append("      stacking: 'normal',\n");
			}
			plotOptions.append("      depth: 40\n");
			plotOptions.append("      }\n");
		}

		if (typeList.contains(TYPE_COLUMN) || typeList.contains(TYPE_SPARKLINE_COLUMN)
				|| typeList.contains(TYPE_STACKED_COLUMN)
				|| (chartDataType == CHART_DATA_TYPE_CATEGORY && typeList.contains(null))) {
			plotOptions.append("    column: {\n");
			if (typeList.contains(TYPE_STACKED_COLUMN)) {
				plotOptions.append("      stacking: 'normal',\n");
			}
			plotOptions.append("      turboThreshold: " + turboThreshold + ",\n");
			plotOptions.append("      pointPadding: " + pointPadding + ",\n");
			plotOptions.append("      groupPadding: " + groupPadding + ",\n");
			plotOptions.append("      borderWidth: 0,\n");
			plotOptions.append("      tooltip: {\n");
			plotOptions.append("        headerFormat: '<span style=\"font-size: 10px\">{point.key}</span><br/>',\n");
			plotOptions.append("        pointFormat: '{series.name}: <b>{point.y}</b><br/>',\n");
			plotOptions.append("      },\n");
			if ((dataLabels != null) && dataLabels) {
				plotOptions.append("      dataLabels: {\n");
				plotOptions.append("        enabled: true,\n");
				plotOptions.append("        style: {\n");
				plotOptions.append("          color: '#575757',\n");
				plotOptions.append("          fontWeight: '600',\n");
				plotOptions.append("        },\n");
				plotOptions.append("      },\n");
			}
			// With exactly two palette colors on a sparkline column chart, the second colors the
			// bars below zero.
			if (typeList.contains(TYPE_SPARKLINE_COLUMN) && colors != null && colors.size() == 2) {
				plotOptions.append("      negativeColor: '" + escapeSpecialCharacters(colors.get(1)) + "',\n");
			}
			plotOptions.append("    },\n");
		}

		if (typeList.contains(TYPE_BAR) || typeList.contains(TYPE_STACKED_BAR)) {
			plotOptions.append("    bar: {\n");
			if (typeList.contains(TYPE_STACKED_BAR)) {
				plotOptions.append("      stacking: 'normal',\n");
			}
			plotOptions.append("      turboThreshold: " + turboThreshold + ",\n");
			plotOptions.append("      pointPadding: " + pointPadding + ",\n");
			plotOptions.append("      groupPadding: " + groupPadding + ",\n");
			plotOptions.append("      borderWidth: 0,\n");
			plotOptions.append("      tooltip: {\n");
			plotOptions.append("        headerFormat: '<span style=\"font-size: 10px\">{point.key}</span><br/>',\n");
			plotOptions.append("        pointFormat: '{series.name}: <b>{point.y}</b><br/>',\n");
			plotOptions.append("      },\n");
			if ((dataLabels != null) && dataLabels) {
				plotOptions.append("      dataLabels: {\n");
				plotOptions.append("        enabled: true,\n");
				plotOptions.append("        style: {\n");
				plotOptions.append("          color: '#575757',\n");
				plotOptions.append("          fontWeight: '600',\n");
				plotOptions.append("        },\n");
				plotOptions.append("      },\n");
			}
			plotOptions.append("    },\n");
		}
		if (typeList.contains(TYPE_AREA) || typeList.contains(TYPE_STACKED_AREA)
				|| typeList.contains(TYPE_SPARKLINE_AREA)) {
			plotOptions.append("    area: {\n");
			if (typeList.contains(TYPE_STACKED_AREA)) {
				plotOptions.append("      stacking: 'normal',\n");
			}
			plotOptions.append("      turboThreshold: " + turboThreshold + ",\n");
			plotOptions.append("      lineWidth: " + lineWidth + ",\n");
			plotOptions.append("      tooltip: {\n");
			plotOptions.append("        headerFormat: '<span style=\"font-size: 10px\">{point.key}</span><br/>',\n");
			plotOptions.append("        pointFormat: '{series.name}: <b>{point.y}</b><br/>',\n");
			plotOptions.append("      },\n");
			if ((dataLabels != null) && dataLabels) {
				plotOptions.append("      dataLabels: {\n");
				plotOptions.append("        enabled: true,\n");
				plotOptions.append("        style: {\n");
				plotOptions.append("          color: '#575757',\n");
				plotOptions.append("          fontWeight: '600',\n");
				plotOptions.append("        },\n");
				plotOptions.append("      },\n");
			}
			plotOptions.append("      marker: {\n");
			plotOptions.append("        enabled: " + markers + ",\n");
			plotOptions.append("      }\n");
			plotOptions.append("    },\n");
		}

		if (typeList.contains(TYPE_AREA_RANGE)) {
			plotOptions.append("    arearange: {\n");
			plotOptions.append("      turboThreshold: " + turboThreshold + ",\n");
			plotOptions.append("      lineWidth: " + lineWidth + ",\n");
			plotOptions.append("      tooltip: {\n");
			plotOptions.append("        headerFormat: '<span style=\"font-size: 10px\">{point.key}</span><br/>',\n");
			plotOptions.append("        pointFormat: '{series.name}: <b>{point.y}</b><br/>',\n");
			plotOptions.append("      },\n");
			if ((dataLabels != null) && dataLabels) {
				plotOptions.append("      dataLabels: {\n");
				plotOptions.append("        enabled: true,\n");
				plotOptions.append("        style: {\n");
				plotOptions.append("          color: '#575757',\n");
				plotOptions.append("          fontWeight: '600',\n");
				plotOptions.append("        },\n");
				plotOptions.append("      },\n");
			}
			plotOptions.append("      marker: {\n");
			plotOptions.append("        enabled: " + markers + ",\n");
			plotOptions.append("      }\n");
			plotOptions.append("    },\n");
		}

		if (typeList.contains(TYPE_PIE) || typeList.contains(TYPE_3D_PIE)) {
			plotOptions.append("    pie: {\n");
			if (typeList.contains(TYPE_3D_PIE)) {
				plotOptions.append("      depth: 35,\n");
			}
			plotOptions.append("      allowPointSelect: true,\n");
			plotOptions.append("      showInLegend: true,\n");
			plotOptions.append("      tooltip: {\n");
			plotOptions.append("        headerFormat: '<span style=\"font-size: 10px\">{point.key}</span><br/>',\n");
			plotOptions.append("        pointFormat: '<b>{point.y}</b><br/>',\n");
			plotOptions.append("      },\n");
			// Pie labels are hidden when the legend is visible and dataLabels is unset, or
			// whenever dataLabels is false; with legend none and dataLabels unset, labels stay on.
			// showInLegend is always on, so slices can be identified from the legend.
			if (((!LEGEND_NONE.equals(legend) && (dataLabels == null))) || (dataLabels != null && !dataLabels)) {
				plotOptions.append("      dataLabels: {\n");
				plotOptions.append("        enabled: false,\n");
				plotOptions.append("      },\n");
			}
			plotOptions.append("    },\n");
		}

		if (typeList.contains(TYPE_GAUGE)) {
			plotOptions.append("    gauge: {\n");
			plotOptions.append("      tooltip: {\n");
			plotOptions.append("        pointFormat: '{series.name}: <b>{point.y}</b><br/>',\n");
			plotOptions.append("      },\n");
			// Gauges keep HTML data labels unless dataLabels is explicitly false.
			if (dataLabels == null || dataLabels) {
				plotOptions.append("      dataLabels: {\n");
				plotOptions.append("        useHTML: true,\n");
				plotOptions.append("      }\n");
			}
			plotOptions.append("    },\n");
		}

		// Single-value charts are drawn as solid gauges and share this block; the label sits 30
		// pixels up in large bold text.
		if (typeList.contains(TYPE_SOLID_GAUGE) || typeList.contains(TYPE_SINGLE_VALUE)) {
			plotOptions.append("    solidgauge: {\n");
			plotOptions.append("      tooltip: {\n");
			plotOptions.append("        pointFormat: '{series.name}: <b>{point.y}</b><br/>',\n");
			plotOptions.append("      },\n");
			if (dataLabels == null || dataLabels) {
				plotOptions.append("      dataLabels: {\n");
				plotOptions.append("        useHTML: true,\n");
				plotOptions.append("        y: -30,\n");
				plotOptions.append("        borderWidth: 0,\n");
				plotOptions.append("        style: {\n");
				plotOptions.append("          fontSize:'25px',\n");
				plotOptions.append("          fontWeight:'bold',\n");
				plotOptions.append("        },\n");
				plotOptions.append("      },\n");
			}

			plotOptions.append("    },\n");
		}

		// heat map
		if (typeList.contains(TYPE_HEAT_MAP)) {
			plotOptions.append("    heatmap: {\n");
			// Heat maps always get threshold 0 instead of turboThreshold; heatGrid only adds a
			// light cell border.
			plotOptions.append("      turboThreshold: 0,\n");
			if (heatGrid) {
				plotOptions.append("      borderWidth: 1,\n");
				plotOptions.append("      borderColor: '#C0D0E0',\n");
			} else {
				plotOptions.append("      borderWidth: 0,\n");
			}
			plotOptions.append("      colorByPoint: true,\n");
			plotOptions.append("    }\n");
		}
		plotOptions.append("  },\n");

		return plotOptions.toString();
	}

	/**
	 * Blanks the credits link and text and turns off the export menu for every chart.
	 */
	private String getCreditsOptions() {
		StringBuffer creditsOptions = new StringBuffer();
		creditsOptions.append("  credits: {\n");
		creditsOptions.append("    href: '',\n");
		creditsOptions.append("    text: ''\n");
		creditsOptions.append("  },\n");
		creditsOptions.append("  exporting: {\n");
		creditsOptions.append("    enabled: false\n");
		creditsOptions.append("  },\n");
		return creditsOptions.toString();
	}

	/**
	 * Regression or correlation charts get a plain numeric x axis starting at 0; all others get
	 * the category or datetime axis.
	 */
	private String getXAxisOptions() {
		StringBuffer axisOptions = new StringBuffer();
		if (isRegression | isCorrelate) {
			axisOptions.append(getRegressionXAxisOptions());
		} else {
			axisOptions.append(getXAxisOptionsStandard());
		}
		return axisOptions.toString();
	}

	/**
	 * The chart's own x label wins when non-empty; otherwise the regression label is used. The
	 * label goes into a double-quoted string, which escapeSpecialCharacters also covers.
	 */
	private String getRegressionXAxisOptions() {
		// First, try using the specified x-label from the chart if available
		// Next, use the regression x-label if no label was specified
		String label = null;
		if (xLabel != null && !xLabel.isEmpty()) {
			label = xLabel;
		}
		if (label == null) { // no specified label from the chart
			label = regressionXLabel;
		}
		label = escapeSpecialCharacters(label);

		StringBuffer axisOptions = new StringBuffer();
		axisOptions.append("  xAxis: {\n");
		axisOptions.append("    min: 0,\n");
		axisOptions.append("    title: {\n");
		axisOptions.append("      text: \"" + label + "\",\n");
		axisOptions.append("    },\n");
		axisOptions.append("  },\n");
		return axisOptions.toString();
	}

	private String getXAxisOptionsStandard() {

		StringBuffer xAxisOptions = new StringBuffer();
		xAxisOptions.append("  xAxis: {\n");

		// Category charts list the first dataset's column names as x categories, except pie, gauge
		// and single-value charts, which get neither categories nor a datetime type; time-series
		// charts get a datetime axis instead.
		if (chartDataType == CHART_DATA_TYPE_CATEGORY && !typeList.contains(TYPE_PIE)
				&& !typeList.contains(TYPE_3D_PIE) && !typeList.contains(TYPE_GAUGE)
				&& !typeList.contains(TYPE_SOLID_GAUGE) && !typeList.contains(TYPE_SINGLE_VALUE)) {
			xAxisOptions.append("    categories: [ ");
			for (Object column : ((CategoryData) dataList.get(0)).getColumnNames()) {
				String columnName = escapeSpecialCharacters((String) column);
				xAxisOptions.append("'" + columnName + "',");
			}
			// Removes the comma after the last category.
			xAxisOptions.deleteCharAt(xAxisOptions.length() - 1);
			xAxisOptions.append(" ],\n");
		} else if (chartDataType == CHART_DATA_TYPE_SERIES) {
			xAxisOptions.append("    type: 'datetime',\n");
		}

		// The escaped label is stored back into xLabel; sparklines never show an axis title.
		if ((xLabel != null) && !isSparkline) {
			xLabel = escapeSpecialCharacters(xLabel);
			xAxisOptions.append("    title: {\n");
			xAxisOptions.append("      text: '" + xLabel + "',\n");
			xAxisOptions.append("      style: {\n");
			xAxisOptions.append("        color: '#707070',\n");
			xAxisOptions.append("        fontWeight: '400',\n");
			xAxisOptions.append("        fontSize: '13px',\n");
			xAxisOptions.append("      },\n");
			xAxisOptions.append("    },\n");
		} else {
			xAxisOptions.append("    title: {\n");
			xAxisOptions.append("      text: null\n");
			xAxisOptions.append("    },\n");
		}

		// Sparkline x axes are hidden entirely: no line, no labels, no ticks.
		if (typeList.contains(TYPE_SPARKLINE) || typeList.contains(TYPE_SPARKLINE_AREA)
				|| typeList.contains(TYPE_SPARKLINE_COLUMN)) {
			xAxisOptions.append("    lineWidth: 0,\n");
			xAxisOptions.append("    labels: {\n");
			xAxisOptions.append("      enabled: false\n");
			xAxisOptions.append("    },\n");
			xAxisOptions.append("    startOnTick: false,\n");
			xAxisOptions.append("    endOnTick: false,\n");
			xAxisOptions.append("    tickPositions: [],\n");
		} else {
			xAxisOptions.append("    labels: {\n");
			xAxisOptions.append("      style: {\n");
			xAxisOptions.append("        color: '#707070',\n");
			xAxisOptions.append("        fontWeight: '400',\n");
			xAxisOptions.append("        fontSize: '13px',\n");
			xAxisOptions.append("      },\n");
			// Only the first dataset's type is checked, so a comparison chart needs its comparison
			// type first. Labels show the weekday for wow, the hour for dod and the day of month
			// for mom, matching how getSeriesOptions folds the dates.
			String type = typeList.get(0);
			if ("wow".equals(type)) {
				xAxisOptions.append("      \"formatter\": function() {\n");
				xAxisOptions.append("        return Highcharts.dateFormat(\"%a\", this.value)\n");
				xAxisOptions.append("      },\n");
			} else if ("dod".equals(type)) {
				xAxisOptions.append("      \"formatter\": function() {\n");
				xAxisOptions.append("        return Highcharts.dateFormat(\"%H\", this.value)\n");
				xAxisOptions.append("      },\n");
			} else if ("mom".equals(type)) {
				xAxisOptions.append("      \"formatter\": function() {\n");
				xAxisOptions.append("        return Highcharts.dateFormat(\"%d\", this.value)\n");
				xAxisOptions.append("      },\n");
			}
			xAxisOptions.append("    },\n");

			xAxisOptions.append("    gridLineColor: '#e9e9e9',\n");
		}

		// For time series the axis spans the first dataset's interval, rendered through
		// formatDateUTC.
		if (chartDataType == CHART_DATA_TYPE_SERIES) {
			Interval timeInterval = dataList.get(0).getInterval();
			String utcStartDate = formatDateUTC(timeInterval.getStart().getTime());
			String utcEndDate = formatDateUTC(timeInterval.getEnd().getTime());
			String type = typeList.get(0);
			if ("wow".equals(type)) {
				// Week-over-week spans seven days from local midnight of startDate; startDate must
				// have at least ten characters with year, month and day at positions 0-4, 5-7 and
				// 8-10. Milliseconds left over from new Date() do not show because formatDateUTC
				// stops at seconds.
				Date dt = new Date();
				dt.setHours(0);
				dt.setMinutes(0);
				dt.setSeconds(0);
				String year = startDate.substring(0, 4);
				String month = startDate.substring(5, 7);
				String day = startDate.substring(8, 10);
				dt.setYear(Integer.parseInt(year) - 1900);
				dt.setMonth(Integer.parseInt(month) - 1);
				dt.setDate(Integer.parseInt(day));
				utcStartDate = formatDateUTC(dt.getTime());
				// 604800000 ms is one week
				utcEndDate = formatDateUTC(dt.getTime() + 604800000);
			} else if ("dod".equals(type)) {
				// Day-over-day fixes the axis to one full day from midnight of the same fixed day
				// that getSeriesOptions folds every point onto, so all series overlay on a 24-hour
				// axis.
				Date dt = new Date();
				dt.setHours(0);
				dt.setMinutes(0);
				dt.setSeconds(0);
				dt.setYear(2020 - 1900);
				dt.setMonth(12 - 1);
				dt.setDate(1);
				utcStartDate = formatDateUTC(dt.getTime());
				// 86400000 ms is one day
				utcEndDate = formatDateUTC(dt.getTime() + 86400000);
			} else if ("mom".equals(type)) {
				// Month-over-month spans 31 days from the first of that same fixed month, covering
				// any day of month once points are folded onto it.
				Date dt = new Date();
				dt.setHours(0);
				dt.setMinutes(0);
				dt.setSeconds(0);
				dt.setYear(2020 - 1900);
				dt.setMonth(12 - 1);
				dt.setDate(1);
				utcStartDate = formatDateUTC(dt.getTime());
				// 2678400000 ms is 31 days
				utcEndDate = formatDateUTC(dt.getTime() + 2678400000L);
			}
			xAxisOptions.append("    min: " + utcStartDate + ",\n");
			xAxisOptions.append("    max: " + utcEndDate + ",\n");
		}

		xAxisOptions.append("  },\n");
		return xAxisOptions.toString();
	}

	/**
	 * Regression takes precedence; otherwise heat maps and sparklines always get a single axis
	 * even when multiple axes were requested.
	 */
	private String getYAxisOptions() {

		StringBuffer axisOptions = new StringBuffer();

		if (isRegression | isCorrelate) {
			axisOptions.append(getRegressionYAxisOptions());
		} else if (multipleAxes == null || MULTIPLE_AXES_SHARED.equals(multipleAxes) || typeList.contains(TYPE_HEAT_MAP)
				|| isSparkline) {
			axisOptions.append(getSingleYAxisOptions());
		} else {
			// Multiple axes case
			axisOptions.append(getMultipleYAxisOptions());
		}

		return axisOptions.toString();
	}

	/**
	 * Label order: explicit y label at index 0, then the first dataset's units, then the
	 * regression label; for regression charts defaultYLabels stays empty because getSeriesOptions
	 * returns before filling it. The axis is bounded like the single axis: min defaults to 0, max
	 * only when given.
	 */
	private String getRegressionYAxisOptions() {
		// First, try using the specified y-label from the chart if available
		// Next, use the default y-label from the data if available and no
		// specified label
		String label = null;

		if ((yLabels.size() > 0) && (yLabels.get(0) != null)) {
			label = yLabels.get(0);
		} else if ((defaultYLabels.size() > 0) && (defaultYLabels.get(0) != null)) {
			label = defaultYLabels.get(0);
		}
		if (label == null) {
			label = regressionYLabel;
		}
		label = escapeSpecialCharacters(label);

		StringBuffer axisOptions = new StringBuffer();
		axisOptions.append("  yAxis: {\n");

		// check the boundedness of the y-axis
		if (yUnboundedScales == null || (yUnboundedScales.get(0) == false)) {
			// Default the min to 0 and override min and max only if specified
			Double yMin = 0.0;
			Double yMax = null;
			if (yScales != null && yScales.get(0) != null && yScales.get(0)[0] != null) {
				yMin = yScales.get(0)[0];
			}
			if (yScales != null && yScales.get(0) != null && yScales.get(0)[1] != null) {
				yMax = yScales.get(0)[1];
			}

			axisOptions.append("    min: " + yMin + ",\n");
			if (yMax != null) {
				axisOptions.append("    max: " + yMax + ",\n");
			}
		}

		axisOptions.append("    title: {\n");
		axisOptions.append("      text: \"" + label + "\",\n");
		axisOptions.append("    },\n");
		axisOptions.append("  },\n");

		return axisOptions.toString();
	}

	/**
	 * Gauges get a 260-degree dial, solid gauges a half-circle arc anchored low in the chart,
	 * single values a zero-degree arc enlarged to 500 percent.
	 */
	private String getPaneOptions() {
		StringBuffer paneOptions = new StringBuffer();

		if (typeList.contains(TYPE_GAUGE)) {
			paneOptions.append("  pane: {\n");
			paneOptions.append("    startAngle: -130,\n");
			paneOptions.append("    endAngle: 130,\n");
			paneOptions.append("  },\n");
		} else if (typeList.contains(TYPE_SOLID_GAUGE)) {
			paneOptions.append("  pane: {\n");
			paneOptions.append("    center: ['50%', '85%'],\n");
			paneOptions.append("    size: '");
			// The pane size follows the aspect ratio, clamped to 100..150 percent with the
			// fraction truncated. Example: 600x400 gives 150; 400x600 gives 66, raised to 100.
			int intPercentSize = (int) ((double) width / (double) height * 100);
			if (intPercentSize < 100) {
				intPercentSize = 100;
			} else if (intPercentSize > 150) {
				intPercentSize = 150;
			}
			paneOptions.append(String.valueOf(intPercentSize) + "%");
			paneOptions.append("',\n");
			paneOptions.append("    startAngle: -90,\n");
			paneOptions.append("    endAngle: 90,\n");
			paneOptions.append("    background: {\n");
			paneOptions.append("      backgroundColor: '#EEE',\n");
			paneOptions.append("      innerRadius: '60%',\n");
			paneOptions.append("      outerRadius: '100%',\n");
			paneOptions.append("      shape: 'arc',\n");
			paneOptions.append("    },\n");
			paneOptions.append("  },\n");
		} else if (typeList.contains(TYPE_SINGLE_VALUE)) {
			paneOptions.append("  pane: {\n");
			paneOptions.append("    center: ['50%', '0%'],\n");
			paneOptions.append("    size: '500%");
			paneOptions.append("',\n");
			paneOptions.append("    startAngle: -0,\n");
			paneOptions.append("    endAngle: 0,\n");
			paneOptions.append("    background: {\n");
			paneOptions.append("      backgroundColor: '#EEE',\n");
			paneOptions.append("      innerRadius: '60%',\n");
			paneOptions.append("      outerRadius: '100%',\n");
			paneOptions.append("      shape: 'arc',\n");
			paneOptions.append("    },\n");
			paneOptions.append("  },\n");
		}

		return paneOptions.toString();
	}

	/**
	 * Writes the series array. Time-series heat maps merge every series into one SeriesArray and
	 * emit a single grid series; other charts write one or more series per dataset after sorting
	 * dataList in place by name or average when requested.
	 */
	private String getSeriesOptions() {
		StringBuffer seriesOptions = new StringBuffer();
		seriesOptions.append("  series: [\n");

		// heat map
		if (typeList.contains(TYPE_HEAT_MAP) && !(dataList.get(0) instanceof CategoryData)) {
			SeriesArray allSeries = new SeriesArray("");
			for (int dataCount = 0; dataCount < dataList.size(); dataCount++) {
				Data data = dataList.get(dataCount);
				if (data instanceof SeriesArray || (data instanceof Series)) {
					allSeries.add(data);
				}
			}
			SeriesArray sa = sortSeriesArray(allSeries);
			seriesOptions.append(getHeatmapSeriesOptions(sa));
		} else {

			// sort the series if specified
			if ("name".equals(sortType)) {
				Collections.sort(dataList, new Comparator<Data>() {
					@Override
					public int compare(Data lhs, Data rhs) {
						return lhs.getName().compareTo(rhs.getName());
					}
				});
			} else if ("value".equals(sortType)) {
				// Orders by descending average: lhs is placed after rhs whenever its average is
				// lower or equal.
				Collections.sort(dataList, new Comparator<Data>() {
					@Override
					public int compare(Data lhs, Data rhs) {
						double lAvg = lhs.getAverage();
						double rAvg = rhs.getAverage();
						return (lAvg <= rAvg) ? 1 : -1;
					}
				});
			}

			// Regression output bypasses the per-type writers and closes the array at once, so
			// defaultYLabels and startDate are not filled for regression charts.
			if (isRegression | isCorrelate) {
				seriesOptions.append(getRegressionSeriesOptions());
				seriesOptions.deleteCharAt(seriesOptions.length() - 1);
				seriesOptions.append("  ],\n");
				return seriesOptions.toString();
			}
			
			for (int dataCount = 0; dataCount < dataList.size(); dataCount++) {
				Data data = dataList.get(dataCount);
				if (data instanceof CategoryData) {
					CategoryData categoryData = (CategoryData) data;
					// Category data dispatches on its own type: pie and sparkline types take the
					// first column, gauges the first cell, area ranges the first two rows, heat
					// maps the whole table, and every other type one series per row.
					switch (typeList.get(dataCount)) {
					case TYPE_PIE:
					case TYPE_3D_PIE:
					case TYPE_SPARKLINE:
					case TYPE_SPARKLINE_AREA:
					case TYPE_SPARKLINE_COLUMN:
						seriesOptions.append(getCategorySingleSeriesOptions(typeList.get(dataCount),
								(CategoryData) data));
						break;
					case TYPE_GAUGE:
					case TYPE_SOLID_GAUGE:
						seriesOptions.append(getCategoryGaugeSeriesOptions(typeList.get(dataCount),
								(CategoryData) data));
						break;
					case TYPE_SINGLE_VALUE:
						seriesOptions.append(getCategoryGaugeSeriesOptions(typeList.get(dataCount),
								(CategoryData) data));
						break;
					case TYPE_AREA_RANGE:
						seriesOptions.append(getAreaRangeSeriesOptions(dataCount, data));
						break;
					case TYPE_HEAT_MAP:
						// sort the category heatmap
						if ("name".equals(sortType)) {
							categoryData = new CategoryData(categoryData, true, false);
						} else if ("value".equals(sortType)) {
							String colstr = "1D";
							categoryData = categoryData.sort(colstr, false);
						}
						// Only the first dataset of a category heat map is drawn; later heat-map
						// datasets add nothing.
						if (dataCount == 0) {
							seriesOptions.append(getHeatmapSeriesOptions(categoryData));
						}
						break;
					default:
						seriesOptions.append(getCategorySeriesOptions(typeList.get(dataCount), dataCount, categoryData));
					}
				} else if (data instanceof SeriesArray) {
					// The first member's units stand for the whole SeriesArray as this dataset's
					// default y label.
					defaultYLabels.add(((SeriesArray) data).getSeries(0).getUnits());
					// With area-range anywhere in typeList, a SeriesArray becomes one area-range
					// series from its first two members instead of one series per member.
					if (typeList.contains(TYPE_AREA_RANGE)) {
						seriesOptions.append(getAreaRangeSeriesOptions(dataCount, data));
					} else {
						SeriesArray seriesArrayData = (SeriesArray) data;
						SeriesArray sa = sortSeriesArray(seriesArrayData);
						for (int seriesCount = 0; seriesCount < sa.getCount(); seriesCount++) {
							seriesOptions.append(getSeriesOptions(typeList.get(dataCount), dataCount, seriesCount,
									sa.getSeries(seriesCount)));
							if (seriesCount == 0) {
								// The first member of each SeriesArray sets startDate, so with
								// several arrays the last one written wins; getXAxisOptions reads
								// it for the week-over-week range.
								startDate = (String) sa.getSeries(seriesCount).getProperty("date");
							}
						}
					}
				} else if (data instanceof Series) {
					defaultYLabels.add(((Series) data).getUnits());
					// The index passed is typeList.size() - dataCount, counting down: with three
					// datasets the first gets 3, then 2, then 1. It sets stack order under value
					// sorting and the week shift of wow series.
					seriesOptions.append(getSeriesOptions(typeList.get(dataCount), dataCount, typeList.size() - dataCount,
							(Series) data));
				}
				// A sparkline shows only the first dataset: the array is closed and returned after
				// it.
				if (isSparkline) {
					seriesOptions.deleteCharAt(seriesOptions.length() - 1);
					seriesOptions.append("  ],\n");
					return seriesOptions.toString();
				}
			}
		}
		// Drops the final character, which is the comma after a time-series block or the newline
		// after category and heat-map blocks; a comma left before the closing bracket is accepted
		// in JavaScript.
		seriesOptions.deleteCharAt(seriesOptions.length() - 1);
		seriesOptions.append("  ],\n");
		return seriesOptions.toString();
	}

	/**
	 * Writes each Series dataset with its declared type, its escaped name and the string form of
	 * its value items as data; line-type series are kept out of the legend, and non-Series
	 * datasets are skipped.
	 */
	private String getRegressionSeriesOptions() {

		StringBuffer seriesOptions = new StringBuffer();

		for (int dataCount = 0; dataCount < dataList.size(); dataCount++) {
			Data data = dataList.get(dataCount);
			String type = typeList.get(dataCount);

			if (data instanceof Series) {
				Series aSeries = (Series) data;
				seriesOptions.append(" {\n");
				seriesOptions.append("   \"type\": \"" + type + "\",\n");
				seriesOptions.append("   \"name\": \"" + escapeSpecialCharacters(aSeries.getName()) + "\",\n");
				seriesOptions.append("   \"data\": " + aSeries.getValues().getItems() + ", \n");
				if ("line".equals(type)) {
					seriesOptions.append("   \"showInLegend\": false, \n");
				}
				seriesOptions.append(" },\n");
			}
		}
		return seriesOptions.toString();
	}

	/**
	 * Writes one time series as x/y point objects; axis is the yAxis index used in multiple-axes
	 * mode, and index is the stacking order and the wow week shift. A null or empty value map
	 * yields an empty string, so no block is written.
	 */
	private String getSeriesOptions(String type, int axis, int index, Series sdata) {
		StringBuffer seriesOptions = new StringBuffer();

		Map<Date, Number> data = sdata.getValueMap();
		if ((data != null) && (data.size() > 0)) {
			// Set the type to default of line when it is not assigned
			if (type == null) {
				type = TYPE_LINE;
			}

			seriesOptions.append("  {\n");
			// Derived types are mapped to their base Highcharts type here; stacking itself comes
			// from the plot options.
			if ("stacked-column".equals(type) || "3dcolumn".equals(type) || "3dstacked-column".equals(type)
					|| "sparkline-column".equals(type)) {
				seriesOptions.append("      \"type\": \"column\",\n");
			} else if ("stacked-bar".equals(type) || "3dbar".equals(type) || "3dstacked-bar".equals(type)) {
				seriesOptions.append("      \"type\": \"bar\",\n");
			} else if ("stacked-area".equals(type) || "sparkline-area".equals(type)) {
				seriesOptions.append("      \"type\": \"area\",\n");
			} else if ("3dpie".equals(type)) {
				seriesOptions.append("      \"type\": \"pie\",\n");
			} else if ("sparkline".equals(type) || "dod".equals(type) || "wow".equals(type) || "mom".equals(type)) {
				seriesOptions.append("      \"type\": \"line\",\n");
			} else {
				seriesOptions.append("      \"type\": \"" + type + "\",\n");
			}

			if (MULTIPLE_AXES_MULTIPLE.equals(multipleAxes) || MULTIPLE_AXES_MULTIPLE_COLOR.equals(multipleAxes)) {
				seriesOptions.append("      \"yAxis\": " + axis + ",\n");
			}
			// Add the reverse index for the series
			if (sortType.equalsIgnoreCase("value")
					&& (type.equals(TYPE_STACKED_COLUMN) || type.equals(TYPE_STACKED_BAR) || type
							.equals(TYPE_STACKED_AREA) || type.equals(TYPE_3D_STACKED_COLUMN) || type
								.equals(TYPE_3D_STACKED_BAR) || type.equals(TYPE_3D_BAR))) {
				// Under value sorting the stacked and 3D bar types carry an explicit index so the
				// stack order follows the counting-down index from getSeriesOptions.
				seriesOptions.append("      \"index\": " + index + ",\n");
			}

			// Comparison series are named by their date property so overlaid periods can be told
			// apart; String.valueOf turns a missing property into the text null.
			if ("dod".equals(type) || "wow".equals(type) || "mom".equals(type)) {
				seriesOptions.append("      \"name\": \"" + escapeSpecialCharacters(String.valueOf(sdata.getProperty("date")))
						+ "\",\n");
			} else {
				seriesOptions.append("      \"name\": \"" + escapeSpecialCharacters(sdata.getName()) + "\",\n");
			}

			seriesOptions.append("      \"data\": [\n");

			// determine the smallest gap between points
			long minGap = Long.MAX_VALUE;
			// Dates are walked in the key set's iteration order; the gap detection relies on that
			// order being ascending time.
			Date[] dateKeys = new Date[data.keySet().size()];
			data.keySet().toArray(dateKeys);

			for (int dateCount = 0; dateCount < dateKeys.length; dateCount++) {
				Date date = dateKeys[dateCount];

				// output a null value for any gaps in the data
				if (breaks == null || breaks == true) {
					if (!sdata.getName().endsWith("(trend)")) { // trend lines
																// should never
																// have gaps in
																// data
						if (dateCount > 0) {
							if (date.getTime() - dateKeys[dateCount - 1].getTime() < minGap) {
								minGap = date.getTime() - dateKeys[dateCount - 1].getTime();
							}
						}
						if (dateCount + 1 < dateKeys.length) {
							if (dateKeys[dateCount + 1].getTime() - date.getTime() < minGap) {
								minGap = dateKeys[dateCount + 1].getTime() - date.getTime();
							}
						}
						if (dateCount > 0) {
							// minGap is a running minimum over both neighbours seen so far, and a
							// gap at least twice as long gets a null point one minGap before the
							// current date. Example: points at 0h, 1h, 2h, 5h give minGap 1h; at
							// 5h the 3h gap writes a null at 4h, so the line breaks between 2h and
							// 5h.
							if (date.getTime() - dateKeys[dateCount - 1].getTime() >= minGap * 2) {
								String utcDate = formatDateUTC(date.getTime() - minGap);
								seriesOptions.append("        {\"x\":" + utcDate + ",\"y\":null},\n");
							}
						}
					}
				}

				// The key is cloned so moving the plotted x never alters the map key, which is
				// still needed to look up the value below.
				Date formatDate = (Date) date.clone();
				// Week-over-week moves each point back index weeks so successive weeks overlay;
				// index 2 shifts a point back 14 × 86400000 ms.
				if ("wow".equals(type)) {
					// shift back by 'index' weeks
					formatDate.setTime(date.getTime() - (long) (7.0 * index * (24 * 60 * 60 * 1000)));
				} else if ("dod".equals(type)) {
					// Day-over-day keeps the time of day but moves every point onto one fixed day,
					// overlaying all days on a 24-hour axis. When the folded time fails to pass
					// the previous point's folded time, a null point is written one minGap before
					// that previous time.
					formatDate.setYear(2020 - 1900);
					formatDate.setMonth(12 - 1);
					formatDate.setDate(1);
					if (dateCount > 0) {
						Date lastFormatDate = (Date) dateKeys[dateCount - 1].clone();
						lastFormatDate.setYear(2020 - 1900);
						lastFormatDate.setMonth(12 - 1);
						lastFormatDate.setDate(1);
						// Don't let the newly declared Date begin past the
						// previous. Break in lines for missing values...
						if (lastFormatDate.getTime() >= formatDate.getTime()) {
							String utcDate = formatDateUTC(lastFormatDate.getTime() - minGap);
							seriesOptions.append("        {\"x\":" + utcDate + ",\"y\":null},\n");
						}
					}
				} else if ("mom".equals(type)) {
					// Month-over-month keeps the day of month and time but forces one fixed month
					// and year, overlaying months on the 31-day axis; the same check writes a null
					// when the folded time stops increasing.
					formatDate.setYear(2020 - 1900);
					formatDate.setMonth(12 - 1);
					if (dateCount > 0) {
						Date lastFormatDate = (Date) dateKeys[dateCount - 1].clone();
						lastFormatDate.setYear(2020 - 1900);
						lastFormatDate.setMonth(12 - 1);
						// Don't let the newly declared Date begin past the
						// previous. Break in lines for missing values...
						if (lastFormatDate.getTime() >= formatDate.getTime()) {
							String utcDate = formatDateUTC(lastFormatDate.getTime() - minGap);
							seriesOptions.append("        {\"x\":" + utcDate + ",\"y\":null},\n");
						}
					}
				}
				String utcDate = formatDateUTC(formatDate.getTime());
				if (data.get(date) != null) {
					// Values are formatted through float with three decimals, so 2.5 becomes 2.500
					// and float precision limits large values; a null value is written as y:null.
					seriesOptions.append("        {\"x\":" + utcDate + ",\"y\":"
							+ String.format(US_LOCALE, "%.3f", Float.valueOf(data.get(date).floatValue())) + "},\n");
				} else {
					seriesOptions.append("        {\"x\":" + utcDate + ",\"y\":" + String.valueOf(data.get(date))
							+ "},\n");
				}
			}

			seriesOptions.append("      ]\n");
			seriesOptions.append("  },");
		}

		return seriesOptions.toString();
	}

	/**
	 * Writes one series per table row, with that row's values across all columns as data. The
	 * table is re-sorted here by row name or by value when requested, separately from the order of
	 * dataList.
	 */
	private String getCategorySeriesOptions(String type, int axis, CategoryData data) {
		StringBuffer categorySeriesOptions = new StringBuffer();
		categorySeriesOptions.append("  {\n");
		int seriesStopPosition = 0; // keeps track of where the series ends after
									// the for loop
		int rowCount = 0;

		// sort the category data
		if ("name".equals(sortType)) {
			data = new CategoryData(data, true, false);
		} else if ("value".equals(sortType)) {
			String colstr = "1D";
			data = data.sort(colstr, false);
		}

		// The type key sits inside the row loop, so every row gets its own; a null type becomes
		// column.
		for (Object row : data.getRowNames()) {
			String rowName = escapeSpecialCharacters((String) row);
			if (type == null) {
				type = "column";
			}
			if ("stacked-column".equals(type) || "3dstacked-column".equals(type) || "3dcolumn".equals(type)) {
				categorySeriesOptions.append("      \"type\": \"column\",\n");
			} else if ("stacked-bar".equals(type) || "3dbar".equals(type) || "3dstacked-bar".equals(type)) {
				categorySeriesOptions.append("      \"type\": \"bar\",\n");
			} else if ("stacked-area".equals(type)) {
				categorySeriesOptions.append("      \"type\": \"area\",\n");
			} else if ("3dpie".equals(type)) {
				categorySeriesOptions.append("      \"type\": \"pie\",\n");
			} else {
				categorySeriesOptions.append("      \"type\": \"" + type + "\",\n");
			}

			if (MULTIPLE_AXES_MULTIPLE.equals(multipleAxes) || MULTIPLE_AXES_MULTIPLE_COLOR.equals(multipleAxes)) {
				categorySeriesOptions.append("      \"yAxis\": " + axis + ",\n");
			}
			categorySeriesOptions.append("      \"name\": '" + rowName + "',\n");
			categorySeriesOptions.append("      \"data\": [");

			for (int columnCount = 0; columnCount < data.getColumnCount(); columnCount++) {
				Number value = data.getValue(rowCount, columnCount);
				if (value != null) {
					// Category values get two decimals, e.g. 3.14159 becomes 3.14; null cells are
					// written as null.
					categorySeriesOptions.append(String.format(US_LOCALE, "%.2f", value) + ",");
				} else {
					categorySeriesOptions.append(String.valueOf(value) + ",");
				}
			}
			categorySeriesOptions.deleteCharAt(categorySeriesOptions.length() - 1);
			categorySeriesOptions.append("]\n");
			// seriesStopPosition marks the end of the last complete row; after the loop,
			// everything from there up to but not including the final newline is deleted, removing
			// the separator that opened a row that never came.
			seriesStopPosition = categorySeriesOptions.length();
			categorySeriesOptions.append("  }, {\n");
			rowCount++;
		}
		// the for loop will always append an extra "}, {" at the end so delete
		// it
		categorySeriesOptions.delete(seriesStopPosition, categorySeriesOptions.length() - 1);
		categorySeriesOptions.append("  },\n");
		return categorySeriesOptions.toString();
	}

	/**
	 * Pie and sparkline types take a single series from the first column: each row becomes a
	 * [name, value] pair, and the first column's name names the series.
	 */
	private String getCategorySingleSeriesOptions(String type, CategoryData data) {
		StringBuffer categorySingleSeriesOptions = new StringBuffer();
		categorySingleSeriesOptions.append("  {\n");
		if (TYPE_SPARKLINE_COLUMN.equals(type)) {
			categorySingleSeriesOptions.append("    type: 'column',\n");
		} else if (TYPE_SPARKLINE_AREA.equals(type)) {
			categorySingleSeriesOptions.append("    type: 'area',\n");
		} else if (TYPE_SPARKLINE.equals(type)) {
			categorySingleSeriesOptions.append("    type: 'line',\n");
		} else {
			categorySingleSeriesOptions.append("    type: 'pie',\n");
		}
		categorySingleSeriesOptions.append("    name: '" + escapeSpecialCharacters(String.valueOf(data.getColumnName(0)))
				+ "',\n");
		categorySingleSeriesOptions.append("    data: [");
		int rowCount = 0;
		for (Object row : data.getRowNames()) {
			String rowName = escapeSpecialCharacters((String) row);
			if (data.getValue(rowCount, 0) != null) {
				// Rows whose value prints as NaN are left out entirely, while rows with a null
				// value are kept with null.
				if (!"NaN".equals(data.getValue(rowCount, 0).toString())) {
					categorySingleSeriesOptions.append("['" + rowName + "',"
							+ String.format(US_LOCALE, "%.2f", data.getValue(rowCount, 0)) + "],");
				}
			} else {
				categorySingleSeriesOptions.append("['" + rowName + "'," + String.valueOf(data.getValue(rowCount, 0))
						+ "],");
			}
			rowCount++;
		}
		categorySingleSeriesOptions.deleteCharAt(categorySingleSeriesOptions.length() - 1);
		categorySingleSeriesOptions.append("]\n");
		categorySingleSeriesOptions.append("  },\n");
		return categorySingleSeriesOptions.toString();
	}

	/**
	 * Gauges show only the first cell of the table, named after the first row; the cell is also
	 * stored in gaugeValue for the banding color choice.
	 */
	private String getCategoryGaugeSeriesOptions(String type, CategoryData data) {
		StringBuffer categoryGaugeSeriesOptions = new StringBuffer();
		categoryGaugeSeriesOptions.append("  {\n");
		if (TYPE_SOLID_GAUGE.equals(type) || TYPE_SINGLE_VALUE.equals(type)) {
			categoryGaugeSeriesOptions.append("    type: 'solidgauge',\n");
		} else {
			categoryGaugeSeriesOptions.append("    type: '" + type + "',\n");
		}
		categoryGaugeSeriesOptions.append("    name: '" + escapeSpecialCharacters(String.valueOf(data.getRowName(0)))
				+ "',\n");
		categoryGaugeSeriesOptions.append("    data: [");
		gaugeValue = data.getValue(0, 0);
		if (gaugeValue != null) {
			categoryGaugeSeriesOptions.append(String.format(US_LOCALE, "%.2f", gaugeValue));
		} else {
			categoryGaugeSeriesOptions.append(String.valueOf(gaugeValue));
		}
		categoryGaugeSeriesOptions.append("],\n");
		categoryGaugeSeriesOptions.append("  },\n");
		return categoryGaugeSeriesOptions.toString();
	}

	/**
	 * Category data pairs its first two rows per column; time data pairs the first two series per
	 * date.
	 */
	private String getAreaRangeSeriesOptions(int axis, Data data) {
		if (data instanceof CategoryData) {
			return constructAreaRange(axis, (CategoryData) data);
		} else {
			return constructAreaRange(axis, (SeriesArray) data);
		}
	}

	/**
	 * Row 0 gives the top of the range and row 1 the bottom, so each point is [column name, row 1
	 * value, row 0 value], and the series is named bottom - top. Missing cells are written as
	 * null.
	 */
	private String constructAreaRange(int axis, CategoryData data) {
		StringBuffer seriesOptions = new StringBuffer();
		seriesOptions.append("  {\n");

		Map<String, Number> data1 = new HashMap<String, Number>(data.getColumnCount());
		Map<String, Number> data2 = new HashMap<String, Number>(data.getColumnCount());
		for (Object name : data.getColumnNames()) {
			data1.put((String) name, data.getValue(data.getRowName(0), (String) name));
			data2.put((String) name, data.getValue(data.getRowName(1), (String) name));
		}

		if (MULTIPLE_AXES_MULTIPLE.equals(multipleAxes) || MULTIPLE_AXES_MULTIPLE_COLOR.equals(multipleAxes)) {
			seriesOptions.append("      \"yAxis\": " + axis + ",\n");
		}
		seriesOptions.append("      \"type\": \"arearange\",\n");
		seriesOptions.append("      \"name\": \"" + escapeSpecialCharacters(data.getRowName(1) + " - " + data.getRowName(0))
				+ "\",\n");
		seriesOptions.append("      \"data\": [\n");
		for (Object date : data.getColumnNames()) {
			Number bottomNumber = data2.get(date);
			Number topNumber = data1.get(date);
			String bottomNumberString = String.valueOf(bottomNumber);
			String topNumberString = String.valueOf(topNumber);
			if (bottomNumber != null) {
				bottomNumberString = String.format(US_LOCALE, "%.2f", bottomNumber);
			}
			if (topNumber != null) {
				topNumberString = String.format(US_LOCALE, "%.2f", topNumber);
			}
			seriesOptions.append("        ['" + escapeSpecialCharacters(String.valueOf(date)) + "'," + bottomNumberString + ","
					+ topNumberString + "],\n");
		}
		seriesOptions.append("      ]\n");
		seriesOptions.append("  },\n");
		return seriesOptions.toString();
	}

	/**
	 * Series 0 gives the top and series 1 the bottom. Only dates present in series 0 are walked,
	 * so a date found only in series 1 is dropped, and one missing from series 1 gets a null
	 * bottom.
	 */
	private String constructAreaRange(int axis, SeriesArray seriesArrayData) {
		StringBuffer seriesOptions = new StringBuffer();
		seriesOptions.append("  {\n");

		Series series1 = seriesArrayData.getSeries(0);
		Series series2 = seriesArrayData.getSeries(1);
		Map<Date, Number> data1 = series1.getValueMap();
		Map<Date, Number> data2 = series2.getValueMap();

		if (MULTIPLE_AXES_MULTIPLE.equals(multipleAxes) || MULTIPLE_AXES_MULTIPLE_COLOR.equals(multipleAxes)) {
			seriesOptions.append("      \"yAxis\": " + axis + ",\n");
		}
		seriesOptions.append("      \"type\": \"arearange\",\n");
		seriesOptions.append("      \"name\": \"" + escapeSpecialCharacters(series2.getName() + " - " + series1.getName())
				+ "\",\n");
		seriesOptions.append("      \"data\": [\n");
		for (Date date : data1.keySet()) {
			Number bottomNumber = data2.get(date);
			Number topNumber = data1.get(date);
			String bottomNumberString = String.valueOf(bottomNumber);
			String topNumberString = String.valueOf(topNumber);
			if (bottomNumber != null) {
				bottomNumberString = String.format(US_LOCALE, "%.2f", bottomNumber);
			}
			if (topNumber != null) {
				topNumberString = String.format(US_LOCALE, "%.2f", topNumber);
			}
			String utcDate = formatDateUTC(date.getTime());
			seriesOptions.append("        [" + utcDate + "," + bottomNumberString + "," + topNumberString + "],\n");
		}
		seriesOptions.append("      ]\n");
		seriesOptions.append("  },\n");
		return seriesOptions.toString();
	}

	/**
	 * Each cell becomes [column index, row position, value]. Rows are numbered from the bottom:
	 * with 3 rows, row 0 gets position 2 and row 2 gets 0, matching the reversed categories
	 * written by getSingleYAxisOptions so the first row appears on top. More than 50 rows or 1000
	 * columns throw HighChartException.
	 */
	private String getHeatmapSeriesOptions(CategoryData data) {
		if (data.getRowCount() > 50) {
			throw new HighChartException("Cannot display more than 50 rows on a heat map.");
		}

		if (data.getColumnCount() > 1000) {
			throw new HighChartException("Cannot display more than 1000 columns on a heat map.");
		}

		StringBuffer heatmapSeriesOptions = new StringBuffer();
		heatmapSeriesOptions.append("  {\n");
		heatmapSeriesOptions.append("    borderWidth: 1,");
		heatmapSeriesOptions.append("    data: [\n");
		int positionCount = data.getRowCount() - 1;
		for (int rowCount = 0; rowCount < data.getRowCount(); rowCount++) {
			for (int columnCount = 0; columnCount < data.getColumnCount(); columnCount++) {
				Number value = data.getValue(rowCount, columnCount);
				if (value != null) {
					heatmapSeriesOptions.append("      [" + columnCount + ", " + positionCount + ", "
							+ String.format(US_LOCALE, "%.2f", value) + "],\n");
				} else {
					heatmapSeriesOptions.append("      [" + columnCount + ", " + positionCount + ", "
							+ String.valueOf(value) + "],\n");
				}
			}
			positionCount--;
		}
		heatmapSeriesOptions.append("    ],\n");

		if (dataLabels != null && dataLabels) {
			heatmapSeriesOptions.append("    dataLabels: {\n");
			heatmapSeriesOptions.append("      enabled: true,\n");
			heatmapSeriesOptions.append("      color: '#000000'\n");
			heatmapSeriesOptions.append("    },\n");
		}

		heatmapSeriesOptions.append("  }\n");
		return heatmapSeriesOptions.toString();
	}

	/**
	 * Each series becomes a row and each of its dates a cell [Date.UTC, row position, value], with
	 * rows numbered from the bottom as in the category version; more than 50 series throw
	 * HighChartException.
	 */
	private String getHeatmapSeriesOptions(SeriesArray data) {
		StringBuffer heatmapSeriesOptions = new StringBuffer();
		heatmapSeriesOptions.append("  {\n");
		heatmapSeriesOptions.append("    borderWidth: 1,\n");
		heatmapSeriesOptions.append("    data: [\n");
		long smallestPointSize = Long.MAX_VALUE;
		long lastTime = 0;

		if (data.getSeries().size() > 50) {
			throw new HighChartException("Cannot display more than 50 data series on a heat map.");
		}

		int positionCount = data.getSeries().size() - 1;
		for (int rowCount = 0; rowCount < data.getSeries().size(); rowCount++) {
			for (Date date : data.getSeries(rowCount).getDates()) {
				// smallestPointSize tracks the smallest positive step between consecutive dates;
				// lastTime is not reset between series, so the jump back to an earlier date at the
				// start of the next series is negative and ignored.
				if (((date.getTime() - lastTime) > 0) && ((date.getTime() - lastTime) < smallestPointSize)) {
					smallestPointSize = date.getTime() - lastTime;
				}
				lastTime = date.getTime();
				Number value = data.getSeries(rowCount).get(date);
				String utcDate = formatDateUTC(date.getTime());
				if (value != null) {
					heatmapSeriesOptions.append("      [" + utcDate + ", " + positionCount + ", "
							+ String.format(US_LOCALE, "%.2f", value) + "],\n");
				} else {
					heatmapSeriesOptions.append("      [" + utcDate + ", " + positionCount + ", " + String.valueOf(value)
							+ "],\n");
				}
			}
			positionCount--;
		}

		heatmapSeriesOptions.append("    ],\n");

		// colsize makes each cell as wide as that smallest step; it is omitted when no positive
		// step was found.
		if ((smallestPointSize != Long.MAX_VALUE) && (smallestPointSize > 0)) {
			heatmapSeriesOptions.append("    colsize: " + smallestPointSize + ",\n");
		}

		Interval timeInterval = dataList.get(0).getInterval();
		// The point count is the first dataset's interval span divided by the smallest step.
		// Example: a one-day interval with 15-minute steps gives 86400000 / 900000 = 96 points,
		// under the 1000 limit.
		long numberOfTimePoints = (timeInterval.getEnd().getTime() - timeInterval.getStart().getTime())
				/ smallestPointSize;
		if (numberOfTimePoints > 1000) {
			throw new HighChartException("Cannot display more than 1000 time points on a heat map.");
		}

		if (dataLabels != null && dataLabels) {
			heatmapSeriesOptions.append("    dataLabels: {\n");
			heatmapSeriesOptions.append("      enabled: true,\n");
			heatmapSeriesOptions.append("      color: '#000000'\n");
			heatmapSeriesOptions.append("    },\n");
		}

		heatmapSeriesOptions.append("  }\n");
		return heatmapSeriesOptions.toString();
	}

	/**
	 * Heat maps only: the color axis uses the configured heat colors, or a built-in three-stop
	 * gradient, and takes min and max from the first y-axis scale.
	 */
	private String getColorAxisOptions() {
		StringBuffer colorAxisOptions = new StringBuffer();

		// heat map
		if (typeList.contains(TYPE_HEAT_MAP)) {

			if (heatColors != null && heatColors.size() > 0) {
				// A single pair is a min and max color; several entries become gradient stops
				// whose first element is written unquoted as the stop position, so it must already
				// be a number text between 0 and 1.
				if (heatColors.size() == 1) {
					colorAxisOptions.append("  colorAxis: {\n    reversed: false,\n" + "    minColor: '"
							+ escapeSpecialCharacters(heatColors.get(0)[0]) + "',\n" + "    maxColor: '"
							+ escapeSpecialCharacters(heatColors.get(0)[1]) + "',\n");
				} else {
					StringBuffer stopsStringBuffer = new StringBuffer();
					for (String[] stop : heatColors) {
						stopsStringBuffer.append("      [" + stop[0] + ", '" + escapeSpecialCharacters(stop[1]) + "'],\n");
					}
					colorAxisOptions.append("  colorAxis: {\n    reversed: false,\n"
							+ "    stops: [\n"+
							stopsStringBuffer.toString()+
							"    ],\n");
				}
			} else {
				colorAxisOptions.append("  colorAxis: {\n"
						+ "    reversed: false,\n"
						+ "    stops: [\n"
						+ "      [0, '#3060cf'],\n"
						+ "      [0.5, '#fffbbc'],\n"
						+ "      [0.9, '#c4463a'],\n"
						+ "      [1, '#c4463a']\n"
						+ "    ],\n");
			}
			// check the boundedness of the y-axis
			if (yUnboundedScales == null || (yUnboundedScales.get(0) == false)) {
				// Default the min to 0 and override min and max only if specified
				Double yMin = 0.0;
				Double yMax = null;
				if (yScales != null && yScales.get(0) != null && yScales.get(0)[0] != null) {
					yMin = yScales.get(0)[0];
				}
				if (yScales != null && yScales.get(0) != null && yScales.get(0)[1] != null) {
					yMax = yScales.get(0)[1];
				}
	
				colorAxisOptions.append("    min: " + yMin + ",\n");
				if (yMax != null) {
					colorAxisOptions.append("    max: " + yMax + ",\n");
				}
			}
			colorAxisOptions.append("  },\n");
		}
		return colorAxisOptions.toString();
	}

	/**
	 * Builds one y axis shared by every series. Heat maps skip min and max here because their
	 * value range lives on the color axis; gauge types default max to 100 when no max was given.
	 */
	private String getSingleYAxisOptions() {

		StringBuffer yAxisOptions = new StringBuffer();

		yAxisOptions.append("  yAxis: {\n");

		if (!typeList.contains(TYPE_HEAT_MAP)) {
			if (yUnboundedScales == null || (yUnboundedScales.get(0) == false)) {
				// Default the min to 0 and override min and max only if specified
				Double yMin = 0.0;
				Double yMax = null;
				if (yScales != null && yScales.get(0) != null && yScales.get(0)[0] != null) {
					yMin = yScales.get(0)[0];
				}
				if (yScales != null && yScales.get(0) != null && yScales.get(0)[1] != null) {
					yMax = yScales.get(0)[1];
				}
	
				yAxisOptions.append("    min: " + yMin + ",\n");
				if (yMax != null) {
					yAxisOptions.append("    max: " + yMax + ",\n");
				} else if (typeList.contains(TYPE_GAUGE) || typeList.contains(TYPE_SOLID_GAUGE)
						|| typeList.contains(TYPE_SINGLE_VALUE)) {
					yAxisOptions.append("    max: 100,\n");
				}
			}
		}

		if (isSparkline) {
			yAxisOptions.append("      endOnTick: false,\n");
			yAxisOptions.append("      startOnTick: false,\n");
			yAxisOptions.append("      labels: {\n");
			yAxisOptions.append("          enabled: false\n");
			yAxisOptions.append("      },\n");
			yAxisOptions.append("      tickPositions: [0],\n");
		} else if (typeList.contains(TYPE_SOLID_GAUGE) || typeList.contains(TYPE_SINGLE_VALUE)) {
			yAxisOptions.append("    lineWidth: 0,\n");
			yAxisOptions.append("    minorTickInterval: null,\n");
			yAxisOptions.append("    tickPixelInterval: 1000,\n");
			yAxisOptions.append("    tickWidth: 0,\n");
			yAxisOptions.append("    labels: {\n");
			yAxisOptions.append("      y: 16,\n");
			yAxisOptions.append("      style: {\n");
			yAxisOptions.append("        color: '#707070',\n");
			yAxisOptions.append("        fontWeight: '400',\n");
			yAxisOptions.append("        fontSize: '13px',\n");
			yAxisOptions.append("      },\n");
			yAxisOptions.append("    },\n");
		} else {
			yAxisOptions.append("    labels: {\n");
			yAxisOptions.append("      style: {\n");
			yAxisOptions.append("        color: '#707070',\n");
			yAxisOptions.append("        fontWeight: '400',\n");
			yAxisOptions.append("        fontSize: '13px',\n");
			yAxisOptions.append("      },\n");
			yAxisOptions.append("    },\n");

			yAxisOptions.append("    gridLineColor: '#e9e9e9',\n");
		}
		// Plot bands come from banding; for solid-gauge and single-value charts this adds nothing,
		// because there banding picks the series color instead.
		yAxisOptions.append(getYAxisPlotBands());

		// First, try using the specified y-label from the chart if available
		// Next, use the default y-label from the data if available and no
		// specified label
		String yLabel = null;
		// Label order: explicit label at index 0, then the first dataset's units; when neither
		// exists, or for sparklines, the title text is null.
		if ((yLabels.size() > 0) && (yLabels.get(0) != null)) {
			yLabel = yLabels.get(0);
		} else if ((defaultYLabels.size() > 0) && (defaultYLabels.get(0) != null)) {
			yLabel = defaultYLabels.get(0);
		}

		if ((yLabel != null) && !isSparkline) {
			yLabel = escapeSpecialCharacters(yLabel);
			yAxisOptions.append("    title: {\n");
			yAxisOptions.append("      text: '" + yLabel + "',\n");
			yAxisOptions.append("      style: {\n");
			yAxisOptions.append("        color: '#707070',\n");
			yAxisOptions.append("        fontWeight: '400',\n");
			yAxisOptions.append("        fontSize: '13px',\n");
			yAxisOptions.append("      },\n");
			
			// offset the title for solid gauge charts
			if (typeList.contains(TYPE_SOLID_GAUGE) || typeList.contains(TYPE_SINGLE_VALUE)) {
				yAxisOptions.append("      y: 20,\n");
			}
			yAxisOptions.append("    },\n");
		} else {
			yAxisOptions.append("    title: {\n");
			yAxisOptions.append("      text: null\n");
			yAxisOptions.append("    },\n");
		}

		if (typeList.contains(TYPE_SOLID_GAUGE) || typeList.contains(TYPE_SINGLE_VALUE)) {
			yAxisOptions.append("    lineWidth: 0,\n");
			yAxisOptions.append("    minorTickInterval: null,\n");
			yAxisOptions.append("    tickPixelInterval: 1000,\n");
			yAxisOptions.append("    tickWidth: 0,\n");
			yAxisOptions.append("    labels: {\n");
			yAxisOptions.append("      y: 16,\n");
			yAxisOptions.append("    },\n");
		}

		// Heat-map row names are listed last row first, because getHeatmapSeriesOptions numbers
		// rows from the bottom; the table is sorted with the same rule as in getSeriesOptions so
		// names line up with cells.
		if (chartDataType == CHART_DATA_TYPE_CATEGORY && typeList.contains(TYPE_HEAT_MAP)) {
			yAxisOptions.append("    categories: [ ");
			CategoryData cData = (CategoryData) dataList.get(0);
			// sort the category heatmaps
			if ("name".equals(sortType)) {
				cData = new CategoryData(cData, true, false);
			} else if ("value".equals(sortType)) {
				String colstr = "1D";
				cData = cData.sort(colstr, false);
			}
			for (int rowCount = cData.getRowCount() - 1; rowCount >= 0; rowCount--) {
				String rowName = escapeSpecialCharacters((String) cData.getRowName(rowCount));
				yAxisOptions.append("'" + rowName + "',");
			}
			yAxisOptions.deleteCharAt(yAxisOptions.length() - 1);
			yAxisOptions.append(" ],\n");
		} else if (typeList.contains(TYPE_HEAT_MAP)) {
			yAxisOptions.append("    categories: [ ");
			SeriesArray allSeries = new SeriesArray("");
			for (int dataCount = 0; dataCount < dataList.size(); dataCount++) {
				Data data = dataList.get(dataCount);
				if (data instanceof SeriesArray || (data instanceof Series)) {
					allSeries.add(data);
				}
			}

			// The series are merged and sorted exactly as getSeriesOptions does for time-series
			// heat maps, then listed in reverse for the same bottom-up numbering.
			SeriesArray sa = sortSeriesArray(allSeries);
			for (int rowCount = sa.getCount() - 1; rowCount >= 0; rowCount--) {
				String rowName = escapeSpecialCharacters(sa.getSeries(rowCount).getName());
				yAxisOptions.append("'" + rowName + "',");
			}
			yAxisOptions.deleteCharAt(yAxisOptions.length() - 1);
			yAxisOptions.append(" ],\n");
		}
		yAxisOptions.append("  },\n");
		return yAxisOptions.toString();
	}

	/**
	 * Turns each band with min and max into a plot band spanning from min to max, with an optional
	 * RGBA color (alpha 0.4 unless given) and an optional label. Solid-gauge and single-value
	 * charts are excluded because their banding picks the series color.
	 */
	private String getYAxisPlotBands() {
		StringBuffer plotBandsOptions = new StringBuffer();

		if (banding != null && !typeList.contains(TYPE_SOLID_GAUGE) && !typeList.contains(TYPE_SINGLE_VALUE)) {
			ScriptEngine engine = App.getGroovyEngine();
			banding = "bands = " + banding;
			Bindings bindings = engine.createBindings();
			bindings.put("logger", ViewLogger.get());
			try {
				engine.eval(banding, bindings);
			} catch (ScriptException e) {
				ViewLogger.get().debug("Error evaluating chart-interactive function banding - " + e.getMessage());
			}

			@SuppressWarnings("unchecked")
			List<Map> bands = (List<Map>) bindings.get("bands");

			if (bands != null) {
				plotBandsOptions.append("    plotBands: [");
				for (Map band : bands) {
					try {
						if (band.containsKey("min") && band.containsKey("max")) {
							plotBandsOptions.append("{\n");
							plotBandsOptions.append("      from: " + band.get("min").toString() + ",\n");
							plotBandsOptions.append("      to: " + band.get("max").toString() + ",\n");

							if (band.containsKey("color")) {
								Color color = ColorUtils.get(band.get("color").toString());
								float alphaValue = .4f;
								if (band.containsKey("alpha")) {
									alphaValue = ((Number) band.get("alpha")).floatValue();
								}

								if (alphaValue < 0.1 && alphaValue > 1.0) {
									throw new Exception("alpha value is invalid: must be between 0.1 and 1.0");
								}

								String rgbaColorString = UIUtils.getRGBAColorString(color, alphaValue);
								plotBandsOptions.append("      color: '" + rgbaColorString + "',\n");
							}

							// Do not render labels for Gauge Charts
							if (band.containsKey("text") && !typeList.contains(TYPE_GAUGE)) {
								// Gauge charts get colored bands without labels.
								plotBandsOptions.append("      label: {\n");
								plotBandsOptions.append("        text: '"
										+ escapeSpecialCharacters(band.get("text").toString()) + "',\n");
								if (band.containsKey("align")) {
									String alignValue = band.get("align").toString();
									
									// validate the value
									if (!"left".equalsIgnoreCase(alignValue) && !"right".equalsIgnoreCase(alignValue)
											&& !"center".equalsIgnoreCase(alignValue)) {
										throw new Exception("align value is invalid: must be \"left\", \"right\", or \"center\"");
									}

									plotBandsOptions.append("        align: '" + alignValue + "',\n");

									// if right aligned, append an x offset to prevent it from rendering off chart
									if ("right".equalsIgnoreCase(alignValue)) {
										plotBandsOptions.append("        x: -10,\n");
									}
								}
								if (band.containsKey("fontsize")) {
									// fontsize is printed as a float, so a value of 12 becomes
									// '12.0px'.
									float fontSize = ((Number) band.get("fontsize")).floatValue();
									plotBandsOptions.append("        style: {\n");
									plotBandsOptions.append("          fontSize: '" + fontSize + "px',\n");
									plotBandsOptions.append("          color: 'gray',\n");
									plotBandsOptions.append("        },\n");
								}
								plotBandsOptions.append("      },\n");
							}
							plotBandsOptions.append("    },");
						}
					} catch (Exception e) {
						// catch the exception to keep from causing the entire report from failing
						ViewLogger.get()
								.debug("Error evaluating banding[" + band.toString() + "] - " + e.getMessage());
					}

				}
				// remove the last comma
				plotBandsOptions.deleteCharAt(plotBandsOptions.length() - 1);
				plotBandsOptions.append("],\n");
			}
		}
		return plotBandsOptions.toString();
	}

	/**
	 * Writes one y axis per typeList entry, index-aligned with the yAxis index each series
	 * carries; axis 0 stays on the default side and the others are placed opposite. yScales and
	 * the label lists may be shorter than typeList.
	 */
	private String getMultipleYAxisOptions() {
		StringBuffer yAxisOptions = new StringBuffer();
		yAxisOptions.append("  yAxis: [\n");

		for (int axisCount = 0; axisCount < typeList.size(); axisCount++) {
			yAxisOptions.append("    {\n");

			if (yUnboundedScales == null || (yUnboundedScales.get(axisCount) == false)) {
				// Default the min to 0 and override min and max only if specified
				Double yMin = 0.0;
				Double yMax = null;
				if (yScales != null && yScales.size() > axisCount && yScales.get(axisCount) != null
						&& yScales.get(axisCount)[0] != null) {
					yMin = yScales.get(axisCount)[0];
				}
				if (yScales != null && yScales.size() > axisCount && yScales.get(axisCount) != null
						&& yScales.get(axisCount)[1] != null) {
					yMax = yScales.get(axisCount)[1];
				}

				yAxisOptions.append("      min: " + yMin + ",\n");
				if (yMax != null) {
					yAxisOptions.append("      max: " + yMax + ",\n");
				}
			}

			// put the banding on the first axis
			if (axisCount == 0) {
				// Only the first axis carries the plot bands.
				yAxisOptions.append(getYAxisPlotBands());
			}

			// First, try using the specified y-label from the chart if available
			// Next, use the default y-label from the data if available and no
			// specified label
			String yLabel = null;
			if ((yLabels.size() > axisCount) && (yLabels.get(axisCount) != null)) {
				yLabel = yLabels.get(axisCount);
			} else if ((defaultYLabels.size() > axisCount) && (defaultYLabels.get(axisCount) != null)) {
				yLabel = defaultYLabels.get(axisCount);
			}

			if (yLabel != null) {
				yLabel = escapeSpecialCharacters(yLabel);
				yAxisOptions.append("      title: {\n");
				yAxisOptions.append("        text: '" + yLabel + "',\n");
				// Per-axis colors apply only when no dataset is multi-series, since only then do
				// axis index and palette index both follow dataset order.
				if (MULTIPLE_AXES_MULTIPLE_COLOR.equals(multipleAxes) && !containsMultiSeries) {
					yAxisOptions.append("      style: {\n");
					yAxisOptions.append("        color: '" + getColor(axisCount) + "'\n");
					yAxisOptions.append("      },\n");
				} else {
					yAxisOptions.append("      style: {\n");
					yAxisOptions.append("        color: '#707070',\n");
					yAxisOptions.append("        fontWeight: '400',\n");
					yAxisOptions.append("        fontSize: '13px',\n");
					yAxisOptions.append("      },\n");
				}
				yAxisOptions.append("      },\n");
			} else {
				yAxisOptions.append("      title: {\n");
				yAxisOptions.append("        text: null\n");
				yAxisOptions.append("      },\n");
			}

			if (axisCount != 0) { // not the first multiple axis
				yAxisOptions.append("      opposite: true,\n");
			}

			// add color labels
			if (MULTIPLE_AXES_MULTIPLE_COLOR.equals(multipleAxes) && !containsMultiSeries) {
				yAxisOptions.append("      labels: {\n");
				yAxisOptions.append("        style: {\n");
				yAxisOptions.append("          color: '" + getColor(axisCount) + "'\n");
				yAxisOptions.append("        },\n");
				yAxisOptions.append("      },\n");

				yAxisOptions.append("    gridLineColor: '#e9e9e9',\n");
			} else {
				yAxisOptions.append("    labels: {\n");
				yAxisOptions.append("      style: {\n");
				yAxisOptions.append("        color: '#707070',\n");
				yAxisOptions.append("        fontWeight: '400',\n");
				yAxisOptions.append("        fontSize: '13px',\n");
				yAxisOptions.append("      },\n");
				yAxisOptions.append("    },\n");

				yAxisOptions.append("    gridLineColor: '#e9e9e9',\n");
			}

			yAxisOptions.append("    },\n");
		}
		yAxisOptions.append("  ],\n");
		return yAxisOptions.toString();
	}

	/**
	 * Wraps positions past the end of the palette: with five colors, position 7 uses index 2. The
	 * palette must not be empty, since the modulo would then divide by zero.
	 */
	private String getColor(int position) {
		String color = null;
		int index = position;
		if (index >= colors.size()) {
			index = position % colors.size(); // wrap around the color list
		}
		color = escapeSpecialCharacters(colors.get(index));
		return color;
	}

	/**
	 * Reads the fields in the JVM's default time zone and writes them as a Date.UTC call, so the
	 * chart shows the server's local wall-clock time without a zone shift. Calendar.MONTH is
	 * zero-based like Date.UTC's month argument, so it passes unchanged; milliseconds are dropped.
	 */
	private String formatDateUTC(long millis) {
		Calendar dataCalendar = Calendar.getInstance();

		dataCalendar.setTimeInMillis(millis);
		return "Date.UTC(" + dataCalendar.get(Calendar.YEAR) + "," + dataCalendar.get(Calendar.MONTH) + ","
				+ dataCalendar.get(Calendar.DATE) + "," + dataCalendar.get(Calendar.HOUR_OF_DAY) + ","
				+ dataCalendar.get(Calendar.MINUTE) + "," + dataCalendar.get(Calendar.SECOND) + ")";
	}

	/**
	 * Escapes text for single- or double-quoted JavaScript string literals: backslashes, quotes
	 * and line breaks become escape sequences; null passes through as null, which callers then
	 * print as the text null.
	 */
	private String escapeSpecialCharacters(String originalString) {
		if (originalString == null) {
			return null;
		}
		// escape the characters that have a meaning inside a JavaScript string
		// literal or inside the surrounding HTML script block
		StringBuilder newString = new StringBuilder(originalString.length());
		for (int i = 0; i < originalString.length(); i++) {
			char c = originalString.charAt(i);
			switch (c) {
			case '\\':
				newString.append("\\\\");
				break;
			case '\'':
				newString.append("\\'");
				break;
			case '"':
				newString.append("\\\"");
				break;
			case '\n':
				newString.append("\\n");
				break;
			case '\r':
				newString.append("\\r");
				break;
			// Angle brackets become hex escapes so the output never holds a literal bracket;
			// U+2028 and U+2029 are escaped because older JavaScript engines treat them as line
			// terminators inside string literals.
			case '<':
				newString.append("\\x3C");
				break;
			case '>':
				newString.append("\\x3E");
				break;
			case '\u2028':
				newString.append("\\u2028");
				break;
			case '\u2029':
				newString.append("\\u2029");
				break;
			default:
				newString.append(c);
			}
		}
		return newString.toString();
	}

	/**
	 * Always returns a copy: for name or value sorting the copy is emptied and refilled in the
	 * order given by seriesArrayData.sort, so the argument keeps its own order; any other sortType
	 * returns the copy unchanged.
	 */
	private SeriesArray sortSeriesArray(SeriesArray seriesArrayData) {
		SeriesArray sa = seriesArrayData.copy();
		if ("name".equals(sortType) || "value".equals(sortType)) {
			// remove all of the series from the seriesArray to add in the sorted series next
			while (sa.getSize() > 0) {
				Series item = sa.getSeries(0);
				// Stops if a removal fails, which would otherwise loop forever on the same first
				// series.
				boolean removeSuccessful = sa.removeItem(item);
				if (!removeSuccessful) {
					break;
				}
			}

			List<Data> seriesList = seriesArrayData.sort(sortType);
			for (int i = 0; i < seriesList.size(); i++) {
				Data dataItem = seriesList.get(i);
				Series seriesItem = (Series) dataItem;
				sa.add(seriesItem);
			}
		}
		return sa;
	}
}
