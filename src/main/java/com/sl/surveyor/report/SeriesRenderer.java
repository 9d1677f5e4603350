/*
 * Builds JFreeChart XY plots from series data: it picks a renderer for each axis type, turns
 * Series or SeriesArray data into one XY dataset per axis, builds the domain axis (number, symbol,
 * date or period) and styles the range axes, series strokes and colours. buildPlot runs the
 * parent's plot building, then gives trend series the colour of their base series, strips
 * decorations from sparklines and may switch the rendering order. setPlotAxis finds each axis's
 * data by index in the "data-list" entry of the evaluation context, so that list must line up with
 * the axis indexes. Default series colours cycle through the defaultColorCount field, which
 * carries over from one setPlotAxis call to the next on the same instance.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.ChartStyle;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.format.QtrDateFormat;
import com.sl.surveyor.utils.ColorUtils;
import com.sl.surveyor.utils.DateUtils;
import com.sl.surveyor.utils.MathUtils;
import com.sl.util.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.DateTickUnitType;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.PeriodAxis;
import org.jfree.chart.axis.PeriodAxisLabelInfo;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.SeriesShapesXYItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.Year;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.jfree.util.PublicCloneable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesRenderer extends ChartRenderer {
    private static final Logger logger = LoggerFactory.getLogger(SeriesRenderer.class);
    /**
     * Position in the configured default colour list. setPlotAxis advances and wraps it but never
     * resets it, so with three colours and two series per axis, axis 0 takes colours 0 and 1 and
     * axis 1 starts at colour 2, then wraps to 0.
     */
    private int defaultColorCount = 0;

    /**
     * Counts all series across all datasets and the ones with no items. It returns false only when
     * the two counts match, so a plot with no series at all also counts as having no data (0 ==
     * 0).
     */
    public boolean hasData(Plot plot) {
        XYPlot xyplot = (XYPlot) plot;
        int scount = 0, ndcount = 0;
        for (int i = 0; i < xyplot.getDatasetCount(); i++) {
            XYDataset ds = xyplot.getDataset(i);
            for (int j = 0; j < ds.getSeriesCount(); j++) {
                scount++;
                if (ds.getItemCount(j) == 0)
                    ndcount++;
            }
        }
        return (ndcount != scount);
    }

    /**
     * Always sets FORWARD, whatever the current order, so dataset 0 is drawn first and later
     * datasets paint over it.
     */
    public XYPlot reverseOrder(Plot plot) {
        XYPlot xyplot = (XYPlot) plot;
        xyplot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
        return xyplot;
    }

    /**
     * Matches the axis type without regard to case. Any type not listed, including unknown ones,
     * falls through to the line renderer in the final branch.
     */
    public AbstractXYItemRenderer getRenderer(AxisProperties ap, AnChart chart) {
        String type = ap.getType();
        AbstractXYItemRenderer r;
        if (type.equalsIgnoreCase("area"))
            r = new XYAreaRenderer(XYAreaRenderer.AREA);
        else if (type.equalsIgnoreCase("stacked-area"))
            r = new StackedXYAreaRenderer2();
        else if (type.equalsIgnoreCase("stacked-bar")) {
            // Both bar types get an outline, no shadow and a flat painter. A margin of 0.2 trims
            // 20% off each bar's width to leave gaps between neighbouring bars.
            r = new StackedXYBarRenderer();
            ((XYBarRenderer) r).setShadowVisible(false);
            ((XYBarRenderer) r).setBarPainter(new StandardXYBarPainter());
            ((XYBarRenderer) r).setBaseOutlinePaint(Color.BLACK);
            ((XYBarRenderer) r).setDrawBarOutline(true);
            if (chart.hasBarGaps())
                ((XYBarRenderer) r).setMargin(0.2);
        } else if (type.equalsIgnoreCase("bar")) {
            r = new ClusteredXYBarRenderer();
            ((XYBarRenderer) r).setShadowVisible(false);
            ((XYBarRenderer) r).setBarPainter(new StandardXYBarPainter());
            ((XYBarRenderer) r).setBaseOutlinePaint(Color.BLACK);
            ((XYBarRenderer) r).setDrawBarOutline(true);
            if (chart.hasBarGaps())
                ((XYBarRenderer) r).setMargin(0.2);
        } else if (type.equalsIgnoreCase("scatter") || type.equalsIgnoreCase("correlation")) {
            // Scatter and correlation points are drawn as shapes only, with no connecting lines.
            XYLineAndShapeRenderer r1 = new XYLineAndShapeRenderer();
            r1.setBaseLinesVisible(false);
            r1.setBaseShapesFilled(chart.getFillShapes());
            r = r1;
        } else {
            // The renderer flags are bit masks OR-ed together. Lines are always drawn, shapes are
            // added on request, and DISCONTINUOUS lets the renderer break the line where the x
            // values are too far apart.
            int gtype = StandardXYItemRenderer.LINES;
            if (chart.getShapes())
                gtype = gtype | StandardXYItemRenderer.SHAPES;

            if (chart.getBreaks())
                gtype = gtype | StandardXYItemRenderer.DISCONTINUOUS;

            r = new SeriesShapesXYItemRenderer(gtype);
            // The gap threshold only has an effect with the DISCONTINUOUS flag, so it is set only
            // when breaks are on.
            if (chart.getBreaks()) {
                ((StandardXYItemRenderer) r).setGapThreshold(3);
            }
            ((StandardXYItemRenderer) r).setBaseShapesFilled(chart.getFillShapes());
        }
        // These settings apply to every renderer type. The tooltip format follows the chart type,
        // not the axis type.
        r.setBaseOutlinePaint(Color.black);
        r.setBaseToolTipGenerator(getTooltipGenerator(chart.getType()));
        r.setBaseLegendTextFont(new Font("SansSerif", Font.PLAIN, 11));
        return r;
    }

    /**
     * Correlation, dod, wow and mom charts have x values that are plain numbers or slot indexes
     * rather than timestamps, so they get the default generator. All other charts format x with
     * the date format and y with the locale number format.
     */
    private StandardXYToolTipGenerator getTooltipGenerator(String type) {
        StandardXYToolTipGenerator ttg;
        if (type.equalsIgnoreCase("correlation") || type.equalsIgnoreCase("dod") || type.equalsIgnoreCase("wow") || type.equalsIgnoreCase("mom")) {
            ttg = new StandardXYToolTipGenerator();
        } else
            ttg = new StandardXYToolTipGenerator("{0}: ({1}, {2})", getDateFormat(), NumberFormat.getInstance());
        return ttg;
    }

    /**
     * Builds the dataset for one axis. Timeseries charts use DefaultTableXYDataset, which lines up
     * x values across its series; other chart types use an XYSeriesCollection. The stacked axis
     * types add straight to a DefaultTableXYDataset, so they work only with the timeseries chart
     * type.
     */
    private AbstractXYDataset toDataset(int axisNum, Data data, AnChart chart, AxisProperties axisProps) {
        String type = chart.getType();
        AbstractXYDataset dataset = null;
        AbstractXYDataset xysc;
        if (type.equalsIgnoreCase("timeseries"))
            xysc = new DefaultTableXYDataset();
        else
            xysc = new XYSeriesCollection();

        if (data instanceof Series) {
            Series series = (Series) data;
            XYSeries xy = series.getValues();
            // Changes the series in place, so outliers are removed before it is added to the
            // dataset.
            removeOutlierValues(xy, axisProps);
            xy.setKey(getKeyName(axisNum, series));
            if (type.equalsIgnoreCase("timeseries"))
                ((DefaultTableXYDataset) xysc).addSeries(series.getValues());
            else if (type.equalsIgnoreCase("dod") || type.equalsIgnoreCase("wow") || type.equalsIgnoreCase("mom")) {
                // Adding ":date" to the key keeps overlaid periods of the same series apart,
                // because dataset keys must differ.
                String date = (String) series.getProperty("date");
                if (date != null) {
                    xy.setKey(xy.getKey() + ":" + date);
                }

                // A static series keeps only its first y value. It is drawn as a flat line from
                // slot 0 to the last slot of the period: 95 for dod (96 quarter hours), 671 for
                // wow (7*96-1) and 2975 for mom (31*96-1).
                Boolean isStatic = (Boolean) series.getProperty("isStatic");
                if (isStatic != null && isStatic) {
                    XYSeries newXY = new XYSeries(xy.getKey());
                    newXY.add(0, xy.getY(0));
                    int count = 95;
                    if (type.equalsIgnoreCase("wow"))
                        count = 7 * 4 * 24 - 1;
                    else if (type.equalsIgnoreCase("mom"))
                        count = 31 * 4 * 24 - 1;

                    newXY.add(count, xy.getY(0));
                    ((XYSeriesCollection) xysc).addSeries(newXY);
                } else {
                    ((XYSeriesCollection) xysc).addSeries(rewriteDates(xy, type));
                }
            } else {
                ((XYSeriesCollection) xysc).addSeries(series.getValues());
                ((XYSeriesCollection) xysc).setAutoWidth(true);
            }
        } else if (data instanceof SeriesArray) {
            AnObject group = data.getGroup();
            // The sort order decides the order the series are added, and so their dataset indexes
            // and default colours.
            List<Data> ms = ((SeriesArray) data).sort(chart.getSortType());
            // With a SeriesArray input the key keeps the series name and adds the date. Otherwise
            // the date alone becomes the key.
            Class inputType = (Class) data.getProperty("input-type");
            for (int i = 0; i < ms.size(); i++) {
                Series series = (Series) ms.get(i);
                XYSeries xy = series.getValues();
                // Empty series are skipped, so dataset indexes can be lower than the positions in
                // the sorted list.
                if (xy.getItemCount() == 0)
                    continue;
                removeOutlierValues(xy, axisProps);
                String key = getKeyName(axisNum, series, group);
                xy.setKey(key);
                String axistype = axisProps.getType();
                if (axistype.equalsIgnoreCase("stacked-bar") || axistype.equalsIgnoreCase("stacked-area")) {
                    ((DefaultTableXYDataset) xysc).addSeries(xy);
                } else {
                    if (type.equalsIgnoreCase("timeseries"))
                        ((DefaultTableXYDataset) xysc).addSeries(xy);
                    else if (type.equalsIgnoreCase("dod") || type.equalsIgnoreCase("wow") || type.equalsIgnoreCase("mom")) {
                        String date = (String) series.getProperty("date");
                        if (date != null) {
                            if (inputType != null && inputType.equals(SeriesArray.class))
                                xy.setKey(xy.getKey() + ":" + date);
                            else
                                xy.setKey(date);
                        }

                        Boolean isStatic = (Boolean) series.getProperty("isStatic");
                        if (isStatic != null && isStatic) {
                            XYSeries newXY = new XYSeries(xy.getKey());
                            newXY.add(0, xy.getY(0));
                            int count = 95;
                            if (type.equalsIgnoreCase("wow"))
                                count = 7 * 4 * 24 - 1;
                            else if (type.equalsIgnoreCase("mom"))
                                count = 31 * 4 * 24 - 1;

                            newXY.add(count, xy.getY(0));
                            ((XYSeriesCollection) xysc).addSeries(newXY);
                        } else {
                            ((XYSeriesCollection) xysc).addSeries(rewriteDates(xy, type));
                        }
                    } else
                        ((XYSeriesCollection) xysc).addSeries(series.getValues());
                }
            }
        }
        // An interval position factor of 0 puts each x value at the left edge of its bar interval.
        // A factor of 0.5 centres the bar on it.
        if (type.equalsIgnoreCase("timeseries")) {
            ((DefaultTableXYDataset) xysc).setAutoWidth(true);
            if (chart.getAlignment().equalsIgnoreCase("left"))
                ((DefaultTableXYDataset) xysc).setIntervalPositionFactor(0);
            else
                ((DefaultTableXYDataset) xysc).setIntervalPositionFactor(0.5);
        }
        dataset = xysc;
        return dataset;
    }

    /**
     * Outliers are trimmed only when the axis has a fixed min and max. Auto-scaled axes keep every
     * value.
     */
    private void removeOutlierValues(XYSeries xy, AxisProperties axisProps) {
        if (!axisProps.autoScale()) {
            double min = axisProps.getMin();
            double max = axisProps.getMax();
            removeOutlierValues(xy, min, max);
        }
    }

    /**
     * A value counts as an outlier when it is more than ten axis spans outside the axis range. For
     * min 0 and max 100 the span is 100, so the thresholds are -1000 and 1100.
     */
    private void removeOutlierValues(XYSeries xy, double min, double max) {
        double range = max - min;
        double lowerThreshold = min - (10 * range);
        double upperThreshold = max + (10 * range);

        // only remove data if series has a very large out-lier
        if (xy.getMinY() < lowerThreshold || xy.getMaxY() > upperThreshold) {
            // Runs only when at least one value passes a threshold, and then also drops null and
            // NaN items. It walks backwards so that each removal does not shift the indexes still
            // to be visited.
            for (int i = xy.getItemCount() - 1; i >= 0; i--) {
                Number y = xy.getY(i);
                if (y == null) {
                    xy.remove(i);
                    continue;
                }
                double yVal = y.doubleValue();
                if (Double.isNaN(yVal) || yVal < lowerThreshold || yVal > upperThreshold) {
                    xy.remove(i);
                }
            }
        }
    }

    /**
     * Keeps the key and y values and swaps each millisecond x value for its slot index. An
     * XYSeries built this way sorts by x, so points from different days end up in slot order.
     */
    private XYSeries rewriteDates(XYSeries series, String type) {
        XYSeries newSeries = new XYSeries(series.getKey());
        for (int i = 0; i < series.getItemCount(); i++) {
            Date date = new Date(series.getX(i).longValue());
            int period = datesToDateSymbol(date, type);
            newSeries.add(Long.valueOf(period), series.getY(i));
        }
        return newSeries;
    }

    /**
     * A slot is one quarter hour, 96 per day, in the default time zone. At 14:37 the day offset is
     * 14*4 + 37/15 = 58. For wow, Sunday is day 0, so Tuesday 14:37 gives 2*96 + 58 = 250. For
     * mom, the 5th at 00:00 gives 4*96 = 384. Any other type gives -1.
     */
    private int datesToDateSymbol(Date date, String type) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int dayOffset = (c.get(Calendar.HOUR_OF_DAY) * 4) + (c.get(Calendar.MINUTE) / 15);
        if (type.equalsIgnoreCase("dod")) {
            return dayOffset;
        } else if (type.equalsIgnoreCase("wow"))
            return (c.get(Calendar.DAY_OF_WEEK) - 1) * 24 * 4 + dayOffset;
        else if (type.equalsIgnoreCase("mom"))
            return (c.get(Calendar.DAY_OF_MONTH) - 1) * 24 * 4 + dayOffset;
        else
            return -1;
    }

    /**
     * Builds the domain axis. The chart's own x label wins, then optxlabel, and either is expanded
     * by getTitleString. If both are missing, the raw chart value is used.
     */
    public ValueAxis getBaseAxis(AnChart chart, Map evalContext, String optxlabel) {
        ValueAxis baseAxis = null;
        String chartType = chart.getType();
        List<Data> dataList = (List<Data>) evalContext.get("data-list");
        String xlabel = chart.getXaxis();
        if (xlabel != null && xlabel.trim().length() > 0)
            xlabel = getTitleString(xlabel, dataList, chart.getInterval(), evalContext);
        else if (optxlabel != null)
            xlabel = getTitleString(optxlabel, dataList, chart.getInterval(), evalContext);

        // Every time-based branch below uses this range for its fixed bounds and symbols. The
        // start is moved back one millisecond before it is used as the lower bound.
        Interval chartdr = getDateRange(dataList, chart.getInterval());
        long startTimeLong = chartdr.getStart().getTime();
        startTimeLong = startTimeLong - 1;
        Axis axis;
        if (chartType.equalsIgnoreCase("correlation") || chartType.equalsIgnoreCase("xyseries")) {
            axis = new NumberAxis(xlabel);
        } else if (chartType.equalsIgnoreCase("dod")) {
            // SymbolAxis is a NumberAxis, so the tick unit is counted in quarter-hour slots. dod
            // ticks every 4 slots (one hour), wow every 96 (one day) and mom every 288 (three
            // days).
            axis = new SymbolAxis(xlabel, DateUtils.datesToSymbols(chartdr, 1, !chart.getDateFormat().equals("auto"),
                    chart.getDateFormat()));
            ((NumberAxis) axis).setTickUnit(new NumberTickUnit(4));
        } else if (chartType.equalsIgnoreCase("wow")) {
            axis = new SymbolAxis(xlabel, DateUtils.datesToSymbols(chartdr, 2, !chart.getDateFormat().equals("auto"),
                    chart.getDateFormat()));
            ((NumberAxis) axis).setTickUnit(new NumberTickUnit(24 * 4));
        } else if (chartType.equalsIgnoreCase("mom")) {
            axis = new SymbolAxis(xlabel, DateUtils.datesToSymbols(chartdr, 3, !chart.getDateFormat().equals("auto"),
                    chart.getDateFormat()));
            ((NumberAxis) axis).setTickUnit(new NumberTickUnit(3 * 24 * 4));
        } else {
            // "auto" gives a plain DateAxis fixed to the data range. "months", "quarters" and
            // custom strings each take their own branch below.
            String df = chart.getDateFormat();
            if (df.equals("auto")) {
                axis = new DateAxis(xlabel);
                ((ValueAxis) axis).setRange(startTimeLong, chartdr.getEnd().getTime());
            } else {
                // The PeriodAxis gets two rows of labels, a sub-period on top and the year below.
                // The rows are stored in info and applied at the end.
                axis = new PeriodAxis(xlabel);
                ((ValueAxis) axis).setAutoRange(false);
                ((ValueAxis) axis).setRange(startTimeLong, chartdr.getEnd().getTime());
                PeriodAxisLabelInfo[] info = new PeriodAxisLabelInfo[2];
                if (df.equals("months")) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(chartdr.getStart());
                    int ms = c.get(Calendar.MONTH);
                    int ys = c.get(Calendar.YEAR);
                    c.setTime(chartdr.getEnd());
                    int me = c.get(Calendar.MONTH);
                    int ye = c.get(Calendar.YEAR);
                    // Counts the months between start and end. Jan 2020 to Dec 2021 gives 11 + 12
                    // = 23, which is over 22, so the labels switch from abbreviated names to month
                    // numbers to save space.
                    int diff = me - ms + (12 * (ye - ys));
                    SimpleDateFormat months;
                    if (diff > 22)
                        months = new SimpleDateFormat("M");
                    else
                        months = new SimpleDateFormat("MMM");

                    info[0] = new PeriodAxisLabelInfo(Month.class, months);
                    info[1] = new PeriodAxisLabelInfo(Year.class, new SimpleDateFormat("yyyy"));
                    ((PeriodAxis) axis).setMajorTickTimePeriodClass(Month.class);
                } else if (df.equals("quarters")) {
                    info[0] = new PeriodAxisLabelInfo(Quarter.class, new QtrDateFormat());
                    info[1] = new PeriodAxisLabelInfo(Year.class, new SimpleDateFormat("yyyy"));
                    ((PeriodAxis) axis).setMajorTickTimePeriodClass(Month.class);
                } else {
                    // format string, tick unit and frequency, e.g. "MMM,month,2"
                    axis = new DateAxis(xlabel);
                    ((ValueAxis) axis).setRange(startTimeLong, chartdr.getEnd().getTime());
                    // For example, "MMM,month,2" labels ticks with short month names every two
                    // months. With no second part, only the label format changes and tick
                    // selection stays automatic.
                    String[] parts = df.split(",");
                    SimpleDateFormat sdf = null;
                    try {
                        sdf = new SimpleDateFormat(parts[0]);
                        ((DateAxis) axis).setDateFormatOverride(sdf);
                        DateTickUnitType dtuType = null;
                        int freq = -1;
                        if (parts.length > 2) {
                            try {
                                // A non-numeric frequency is ignored and the tick step falls back
                                // to 1 below.
                                freq = Integer.parseInt(parts[2]);
                            } catch (Exception e) {
                                // dont care
                            }
                        }
                        if (parts.length > 1) {
                            if ("month".equalsIgnoreCase(parts[1]))
                                dtuType = DateTickUnitType.MONTH;
                            else if ("day".equalsIgnoreCase(parts[1]))
                                dtuType = DateTickUnitType.DAY;
                            else if ("week".equalsIgnoreCase(parts[1])) {
                                // A week is seven-day ticks, and it overrides any frequency given.
                                dtuType = DateTickUnitType.DAY;
                                freq = 7;
                            } else if ("hour".equalsIgnoreCase(parts[1]))
                                dtuType = DateTickUnitType.HOUR;
                            else if ("year".equalsIgnoreCase(parts[1]))
                                dtuType = DateTickUnitType.YEAR;

                            // A known unit uses the given frequency, or 1. An unknown unit with a
                            // frequency keeps the axis's current unit type and changes only the
                            // step.
                            if (dtuType != null)
                                ((DateAxis) axis).setTickUnit(new DateTickUnit(dtuType, freq > 0 ? freq : 1));
                            else if (freq > 0)
                                ((DateAxis) axis).setTickUnit(new DateTickUnit(((DateAxis) axis).getTickUnit().getUnitType(), freq));
                        }
                    } catch (Exception e) {
                        // A bad pattern makes SimpleDateFormat throw. The axis then keeps whatever
                        // it had already been given when the exception was thrown.
                        logger.warn("Invalid date-format property specified");
                    }
                }
                // The custom branch replaced the PeriodAxis with a DateAxis, so the label rows
                // apply only to the months and quarters cases.
                if (axis instanceof PeriodAxis)
                    ((PeriodAxis) axis).setLabelInfo(info);
            }
        }
        ((ValueAxis) axis).setVerticalTickLabels(chart.getXAxisOrientation().equalsIgnoreCase("vertical") ? true : false);
        return (ValueAxis) axis;
    }

    /**
     * Post-processes the plot built by the parent class. Trend colour matching, the sparkline
     * changes and the rendering order are applied in that order.
     */
    protected Plot buildPlot(List<Data> dataList, AnChart chart, String dataStyleStr, ChartStyle chartStyle, Map evalContext, ScriptEngine engine, ViewLogger vl) throws Exception {
        XYPlot plot = (XYPlot) super.buildPlot(dataList, chart, dataStyleStr, chartStyle, evalContext, engine, vl);
        if (chart.getMatchTrend()) {
            // Paints are drawn from a clone, so the plot's own drawing supplier does not advance
            // here.
            DrawingSupplier drawingSupplier = (DrawingSupplier) ((PublicCloneable) plot.getDrawingSupplier()).clone();
            Map<String, Paint> paints = new HashMap<String, Paint>();
            Paint nextPaint = drawingSupplier.getNextPaint();
            // The paints map spans all datasets. A trend series can pick up the paint of a base
            // series only from its own dataset or an earlier one, because each dataset's first
            // pass runs after the earlier datasets' second pass.
            for (int dsc = 0; dsc < plot.getDatasetCount(); dsc++) {
                XYDataset xydata = plot.getDataset(dsc);
                XYItemRenderer r = plot.getRenderer(dsc);
                for (int sn = 0; sn < xydata.getSeriesCount(); sn++) {
                    Paint seriesPaint = r.getSeriesPaint(sn);
                    String name = xydata.getSeriesKey(sn).toString();

                    // First pass: records the paint of each series that has an explicit one. Each
                    // non-trend series without one is given the next supplier paint in the map.
                    if (seriesPaint != null)
                        paints.put(name, seriesPaint);
                    else if (!name.matches(".*\\(trend\\).*")) {
                        paints.put(name, nextPaint);
                        nextPaint = drawingSupplier.getNextPaint();
                    }
                }

                // Second pass: a trend series without its own paint takes the paint of the key
                // left after "(trend)" is removed from its name. If no key matches, it keeps its
                // automatic colour.
                for (int sn = 0; sn < xydata.getSeriesCount(); sn++) {
                    Paint seriesPaint = r.getSeriesPaint(sn);
                    if (seriesPaint == null) {
                        String name = xydata.getSeriesKey(sn).toString();
                        if (name.matches(".*\\(trend\\).*")) {
                            name = name.replaceAll("\\(trend\\)", "");
                            Paint p = paints.get(name);
                            if (p != null)
                                r.setSeriesPaint(sn, p);
                        }
                    }
                }
            }
        }
        // Sparklines drop gridlines, crosshairs and the outline, leaving just the data.
        if (chart.getType().equalsIgnoreCase("sparkline")) {
            plot.setDomainGridlinesVisible(false);
            plot.setDomainCrosshairVisible(false);
            plot.setRangeGridlinesVisible(false);
            plot.setRangeCrosshairVisible(false);
            plot.setOutlineVisible(false);

        }
        // Line-bar charts and the "reverse" plot order both draw datasets in forward order.
        if (chart.getType().equalsIgnoreCase("line-bar") || chart.getPlotOrder().equals("reverse"))
            plot = reverseOrder(plot);

        return plot;
    }

    /**
     * Applies the parent's style, then restyles computed trend lines. Any trend value other than
     * "data" hides shapes, draws the line as a path and uses width 2. Each known kind then gets
     * its own dash pattern, given as on and off lengths in pixels.
     */
    @Override
    protected ChartStyle initDataStyle(ChartStyle chartStyle, Data data) {
        ChartStyle dataStyle = super.initDataStyle(chartStyle, data);
        Object trendType = data.getProperty("trend");
        if (trendType != null && trendType != "data") {
            dataStyle.setShowShapes(Boolean.FALSE);
            dataStyle.setDrawSeriesLineAsPath(Boolean.TRUE);
            dataStyle.setLineWidth(2d);
            // A plain trend sets no colour, so buildPlot's trend matching can give it the base
            // series' colour. It also clears the path setting.
            if (trendType == "trend") {
                dataStyle.setLinePattern(Arrays.asList(10f, 6f));
                dataStyle.setDrawSeriesLineAsPath(null);
            } else if (trendType == "power") {
                dataStyle.setFgColor("black");
                dataStyle.setLinePattern(Arrays.asList(12f, 10f));
            } else if (trendType == "log") {
                dataStyle.setFgColor("gray");
                dataStyle.setLinePattern(Arrays.asList(10f, 10f));
            } else if (trendType == "linear") {
                dataStyle.setFgColor("lightgray");
                dataStyle.setLinePattern(Arrays.asList(8f, 10f));
            } else if (trendType == "exp") {
                dataStyle.setFgColor("dimgray");
                dataStyle.setLinePattern(Arrays.asList(6f, 10f));
            }
        }
        return dataStyle;
    }

    /**
     * Sparkline axes are hidden entirely, tick labels, marks and line included.
     */
    protected void configureAxis(Axis axis, String axisLabel, AnChart chart) {
        super.configureAxis(axis, axisLabel, chart);
        if (chart.getType().equalsIgnoreCase("sparkline")) {
            axis.setTickLabelsVisible(false);
            axis.setTickMarksVisible(false);
            axis.setAxisLineVisible(false);
            axis.setVisible(false);
        }
    }

    /**
     * Correlation charts take both axis labels from the "xlabel" and "ylabel" properties of the
     * first data item, so dataList must not be empty.
     */
    @Override
    protected List<String> getAxisLabels(List<Data> dataList, AnChart chart) {
        if (!chart.getType().equals("correlation")) {
            return super.getAxisLabels(dataList, chart);
        }
        List<String> axisLabels = new ArrayList<String>(2);
        Data data = dataList.get(0);
        axisLabels.add((String) data.getProperty("xlabel"));
        axisLabels.add((String) data.getProperty("ylabel"));
        return axisLabels;
    }

    /**
     * Starts an empty XY plot with only the domain axis set. Datasets, renderers and range axes
     * are added per axis index by setPlotAxis.
     */
    public XYPlot createPlot(Axis baseAxis) {
        XYPlot plot = new XYPlot();
        plot.setDomainAxis((ValueAxis) baseAxis);
        return plot;
    }

    /**
     * Wires axis index i: dataset, renderer and range axis all use index i, and the dataset is
     * mapped to the range axis of the same index. If the data lookup fails, for example because i
     * is past the end of the list, the plot is returned unchanged.
     */
    public XYPlot setPlotAxis(Plot plot, int i, NumberAxis axis, AbstractRenderer renderer, AxisProperties axisdetail, Map<String, ChartStyle> dataStyles, Map evalContext, AnChart chart, ViewLogger vl) {
        Data data = null;
        try {
            Data d = ((List<Data>) evalContext.get("data-list")).get(i);
            data = d.copy();
        } catch (Exception e) {
            logger.info("There was a problem getting the data.");
            return (XYPlot) plot;
        }
        XYPlot xyplot = (XYPlot) plot;
        AbstractXYDataset dataset = toDataset(i, data, chart, axisdetail);
        xyplot.setDataset(i, dataset);
        // A data-scaled axis runs from 0 up to the data's own maximum.
        if (axisdetail.isDataScale())
            axis.setRange(0, data.getMax());

        xyplot.setRenderer(i, (XYItemRenderer) renderer);
        xyplot.setRangeAxis(i, axis);
        xyplot.mapDatasetToRangeAxis(i, i);
        String defaultColors = App.getProperties().getProperty("global.chart.style.data.series.colors.default");
        String[] defaultColorsArray = null;
        if (defaultColors != null && !defaultColors.equals(""))
            defaultColorsArray = defaultColors.split(",");

        // Every series first gets the default line width. Default colours are handed out in turn
        // from the shared counter, wrapping at the end of the list.
        Number lineWidth = Integer.valueOf(App.getProperties().getProperty("global.chart.style.lineWidth.default"));
        for (int j = 0; j < dataset.getSeriesCount(); j++) {
            renderer.setSeriesStroke(j, new BasicStroke(lineWidth.floatValue()));
            if (defaultColorsArray != null) {
                renderer.setSeriesPaint(j, ColorUtils.get(defaultColorsArray[defaultColorCount]));
                defaultColorCount++;
                if (defaultColorCount >= defaultColorsArray.length)
                    defaultColorCount = 0;
            }
        }
        // A single Series produces only series 0, so the chart's colour for this axis index
        // overrides its default colour.
        if (data instanceof Series) {
            Color c = chart.getColor(i);
            if (c != null) {
                renderer.setSeriesPaint(0, c);
            }
        }
        if (!dataStyles.isEmpty()) {
            for (int j = 0; j < dataset.getSeriesCount(); j++) {
                // Styles are looked up by the series key set in toDataset, so a style applies only
                // if its name matches the final key, date suffix included.
                String key = (String) dataset.getSeriesKey(j);
                ChartStyle style = dataStyles.get(key);
                if (style != null) {
                    if (style.getFgColor() != null) {
                        try {
                            renderer.setSeriesPaint(j, ColorUtils.get(style.getFgColor()));
                        } catch (IllegalArgumentException e) {
                            vl.error(e.getMessage());
                        }
                    }
                    if (style.getShowShapes() != null && (renderer instanceof StandardXYItemRenderer || renderer instanceof XYLineAndShapeRenderer)) {
                        // Line renderers from getRenderer are SeriesShapesXYItemRenderer
                        // instances, which is what makes this cast valid for the
                        // StandardXYItemRenderer case.
                        if (renderer instanceof StandardXYItemRenderer) {
                            ((SeriesShapesXYItemRenderer) renderer).setSeriesShapesVisible(j, style.getShowShapes());
                        } else {
                            ((XYLineAndShapeRenderer) renderer).setSeriesShapesVisible(j, style.getShowShapes());
                        }
                    }
                    if (style.getShapeSize() != null && (renderer instanceof StandardXYItemRenderer || renderer instanceof XYLineAndShapeRenderer)) {
                        Shape shape = renderer.lookupSeriesShape(j);
                        Shape newShape = null;
                        // A shape size of 3 keeps the default shape. Size 6 gives a ratio of 2, so
                        // a rectangle at (-3,-3) of size 6x6 becomes (-6,-6) 12x12 and stays
                        // centred on the point. Polygons are copied without scaling.
                        double ratio = style.getShapeSize() / 3.0;
                        if (shape instanceof Rectangle2D) {
                            Rectangle2D thisShape = (Rectangle2D) shape;
                            newShape = new Rectangle2D.Double(thisShape.getX() * ratio, thisShape.getY() * ratio, thisShape.getWidth()
                                    * ratio, thisShape.getHeight() * ratio);
                        } else if (shape instanceof Ellipse2D) {
                            Ellipse2D thisShape = (Ellipse2D) shape;
                            newShape = new Ellipse2D.Double(thisShape.getX() * ratio, thisShape.getY() * ratio, thisShape.getWidth()
                                    * ratio, thisShape.getHeight() * ratio);
                        } else if (shape instanceof Polygon) {
                            Polygon thisShape = (Polygon) shape;
                            newShape = new Polygon(thisShape.xpoints, thisShape.ypoints, thisShape.npoints);
                        }
                        renderer.setSeriesShape(j, newShape);
                    }
                    if (style.getDrawSeriesLineAsPath() != null && renderer instanceof StandardXYItemRenderer) {
                        ((StandardXYItemRenderer) renderer).setDrawSeriesLineAsPath(style.getDrawSeriesLineAsPath());
                    }
                    // A width and a pattern together make a dashed stroke at that width. A pattern
                    // alone is drawn dashed at width 1, and a width alone is drawn solid.
                    if (style.getLineWidth() != null && Utils.isNotEmpty(style.getLinePattern())) {
                        float[] dashArray = numberListToArray(style.getLinePattern());
                        BasicStroke stroke = new BasicStroke(style.getLineWidth().floatValue(), BasicStroke.CAP_SQUARE,
                                BasicStroke.JOIN_MITER, 10.0f, dashArray, 0.0f);
                        renderer.setSeriesStroke(j, stroke);
                    } else if (style.getLineWidth() != null) {
                        renderer.setSeriesStroke(j, new BasicStroke(style.getLineWidth().floatValue()));
                    } else if (Utils.isNotEmpty(style.getLinePattern())) {
                        float[] dashArray = numberListToArray(style.getLinePattern());
                        BasicStroke stroke = new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dashArray, 0.0f);
                        renderer.setSeriesStroke(j, stroke);
                    }
                }
            }

        }
        // A fixed scale applies the configured min and max. A max of Double.MAX_VALUE means no
        // upper limit, so the current upper bound is kept.
        if (!axisdetail.autoScale()) {
            Range r = axis.getRange();
            double min = axisdetail.getMin();
            double max = axisdetail.getMax();
            if (max == Double.MAX_VALUE)
                max = r.getUpperBound();

            axis.setRange(min, max);
        } else {
            // An auto range that is symmetric about zero, such as -1 to 1 or 0 to 0, is replaced
            // by 0 to 5.
            Range r = axis.getRange();
            if (r.getUpperBound() == -r.getLowerBound())
                axis.setRange(0, 5);
        }

        // sparklines with a zero minimum get a lower bound of -1
        if ("sparkline".equals(chart.getType()) && axisdetail.getMin() == 0)
            axis.setLowerBound(-1d);

        // Without a configured lower bound, auto-ranging is allowed to leave zero off the axis.
        if (!axisdetail.hasLowerbound()) {
            axis.setAutoRangeIncludesZero(false);
        }

        // A positive tick size fixes the tick unit. Clearing the standard tick units stops the
        // axis from choosing another unit.
        double tick = axisdetail.getTick();
        if (tick > 0.0d) {
            axis.setAutoTickUnitSelection(false);
            axis.setTickUnit(new NumberTickUnit(tick));
            axis.setStandardTickUnits(null);
        }
        xyplot.setRangeAxis(i, axis);
        return xyplot;
    }

    /**
     * Turns a line pattern into the float dash array BasicStroke needs.
     */
    private float[] numberListToArray(List<? extends Number> floatList) {
        float[] floatArray = new float[floatList.size()];
        for (int i = 0; i < floatArray.length; i++) {
            floatArray[i] = floatList.get(i).floatValue();
        }
        return floatArray;
    }

    /**
     * Adds the target bands for axis i on the background layer, so they are drawn behind the data.
     */
    public XYPlot addRanges(Plot plot, AxisProperties axisdetail, int i) {
        IntervalMarker[] ima = getTargetRanges(axisdetail, i);
        XYPlot xyplot = (XYPlot) plot;
        for (int j = 0; j < ima.length; j++)
            xyplot.addRangeMarker(i, ima[j], Layer.BACKGROUND);

        return xyplot;
    }

    private IntervalMarker[] getTargetRanges(AxisProperties ap, int axisno) {
        int trCount = ap.getTargets().size();
        IntervalMarker im[] = new IntervalMarker[trCount];
        for (int tr = 0; tr < trCount; tr++) {
            AxisTarget targetRange = (AxisTarget) ap.getTargets().get(tr);
            im[tr] = new IntervalMarker(targetRange.getMin(), targetRange.getMax());
            im[tr].setPaint(targetRange.getColor());
            im[tr].setAlpha(targetRange.getAlpha());
            // Three spaces on each side keep the label text away from the band's edge.
            im[tr].setLabel("   " + targetRange.getLabel() + "   ");
            im[tr].setLabelAnchor(targetRange.getAlignment());
            im[tr].setLabelTextAnchor(targetRange.getVerticalAlignment());
            // The label font keeps the marker's default family and style and takes the target's
            // font size.
            im[tr].setLabelFont(im[tr].getLabelFont().deriveFont(targetRange.getFontSize()));
        }

        return im;
    }

    /**
     * Makes axes share one range. With item -1, axis 0 and every other axis take the range with
     * the highest upper bound. Otherwise only the primary or secondary axis and the item's axis
     * share it. The shared axis is rebuilt visible and keeps a fixed tick unit if it had one. The
     * others are rebuilt hidden.
     */
    public XYPlot setSharedAxis(Plot plot, int item, String axis)
    {
        XYPlot xyplot = (XYPlot) plot;
        Range peakrange = null;
        boolean atu = true;
        int axisno = 0;
        NumberTickUnit ntu = null;
        if (axis.equalsIgnoreCase("primary") || item == -1 ) {
            peakrange = xyplot.getRangeAxis(0).getRange();
            atu = ((NumberAxis) xyplot.getRangeAxis(0)).isAutoTickUnitSelection();
            ntu = ((NumberAxis) xyplot.getRangeAxis(0)).getTickUnit();
        } else {
            if (axis.equalsIgnoreCase("secondary")) {
                peakrange = xyplot.getRangeAxis(secondaryAxis).getRange();
                atu = ((NumberAxis) xyplot.getRangeAxis(secondaryAxis)).isAutoTickUnitSelection();
                ntu = ((NumberAxis) xyplot.getRangeAxis(secondaryAxis)).getTickUnit();
                axisno = secondaryAxis;
            }
        }
        if (item == -1) {
            for (int i = 1; i < xyplot.getRangeAxisCount(); i++) {
                Range range = xyplot.getRangeAxis(i).getRange();
                // Ranges are compared only by upper bound, and the winning range is used whole.
                // With axis 0 at -10 to 50 and another axis at 0 to 80, both become 0 to 80.
                if (range.getUpperBound() > peakrange.getUpperBound())
                    peakrange = range;
            }
        } else {
            Range range = xyplot.getRangeAxis(item).getRange();
            if (range.getUpperBound() > peakrange.getUpperBound())
                peakrange = range;
        }

        // New axes replace the old ones, so only the label, the range and any fixed tick unit
        // carry over.
        NumberAxis va0 = new NumberAxis(xyplot.getRangeAxis(axisno).getLabel());
        if (!atu) {
            va0.setTickUnit(ntu);
            va0.setAutoTickUnitSelection(false);
        }

        va0.setRange(peakrange);
        xyplot.setRangeAxis(axisno, va0);
        if (item == -1) {
            for (int i = 1; i < xyplot.getRangeAxisCount(); i++) {
                ValueAxis va = new NumberAxis(xyplot.getRangeAxis(i).getLabel());
                va.setRange(peakrange);
                va.setVisible(false);
                xyplot.setRangeAxis(i, va);
            }
        } else {
            ValueAxis va = new NumberAxis(xyplot.getRangeAxis(item).getLabel());
            va.setRange(peakrange);
            va.setVisible(false);
            xyplot.setRangeAxis(item, va);
        }
        return xyplot;
    }

    /**
     * Adds one regression line for each series of dataset 0, skipping single-point series. The
     * lines go in dataset 1 with a line-only renderer that hides them from the legend.
     */
    protected void addRegression(Plot plot, AnChart chart) {
        XYPlot xyplot = (XYPlot) plot;
        XYSeriesCollection ds = (XYSeriesCollection) xyplot.getDataset();
        XYSeriesCollection regressionData = new XYSeriesCollection();
        for (int i = 0; i < ds.getSeriesCount(); i++) {
            XYSeries series = ds.getSeries(i);
            if (series.getItemCount() == 1)
                continue;

            regressionData.addSeries(MathUtils.createRegressionSeries(series));
        }
        xyplot.setDataset(1, regressionData);
        XYLineAndShapeRenderer renderer2 = new XYLineAndShapeRenderer();
        renderer2.setBaseShapesVisible(false);
        renderer2.setBaseSeriesVisibleInLegend(false);
        // Only the first regression line is set to red. Any further ones take the renderer's
        // automatic colours.
        renderer2.setSeriesPaint(0, Color.red);
        xyplot.setRenderer(1, renderer2);
    }
}
