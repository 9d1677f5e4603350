/*
 * Turns a chart definition plus evaluated report data into a JFreeChart, then renders it to an
 * image reference and an optional HTML image map. generate is the entry point: it collapses arrays
 * in the evaluation context, runs a chart-style script that can change the chart settings, then
 * builds the plot through buildPlot. buildPlot asks subclasses for the base axis, plot, renderers,
 * ranges and axis sharing, and uses per-series styles from the data-style script. Annotations,
 * legend, titles and border are added last. Titles, axis labels and item names are built from
 * templates filled with context values, and itemNames is shared between buildPlot and getKeyName.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Annotation;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.ChartStyle;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.ReportDateRange;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.ChartImageQuality;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.ColorUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.SurveyorAPI;
import com.sl.util.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChartRenderer {
   /** The Logger object. */
   private static final Logger logger = LoggerFactory.getLogger(ChartRenderer.class);

   protected boolean displayData = false;   // show the data option 
   /**
    * Index of the first value axis marked as sharing the secondary axis; later axes marked the
    * same way are joined to it through setSharedAxis.
    */
   protected int secondaryAxis = -1;
   private String[] itemNames = null;       // item name templates, one per axis

   /**
    * A new formatter is returned on each call, so callers never share one SimpleDateFormat
    * instance.
    */
   protected DateFormat getDateFormat() {
      return new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
   }

   /**
    * The order matters: the chart-style script runs before buildPlot because it can change chart
    * settings that the plot reads. The no-data check runs after the plot is built because hasData
    * inspects the finished plot. Throws when the plot holds no data.
    */
   public final JFreeChart generate (AnChart chart, String chartStyleStr, String dataStyleStr,
                                     Map evalContext, ViewLogger vl) throws Exception {

      // Arrays are collapsed only in the context's "data-list", which getAxis reads later. The
      // script variables, buildPlot and the title templates still get the original list, so
      // buildDataStyles can walk each array's children.
      List<Annotation> annotations = (List<Annotation>) evalContext.get("annotation-list");
      List<Data> dataList = (List<Data>) evalContext.get("data-list");
      List<Data> newList = new ArrayList<Data>();
      for (Data data : dataList)
         newList.add(data instanceof Array ? ((Array) data).collapse() : data);
      evalContext.put("data-list", newList);

      ScriptEngine engine = App.getGroovyEngine();
      Map<String, Object> variables = new HashMap<String, Object>(2);
      variables.put("_context", evalContext);
      variables.put("surveyor", new SurveyorAPI());
      variables.put("inputs", dataList);   // DEPRECATED; use data
      variables.put("data", dataList);
      variables.put("logger", vl);

      // Also applies the script's results to chart through setFromChartStyle, so chart settings
      // read below may differ from the stored definition.
      ChartStyle chartStyle = buildChartStyle(variables, chart, chartStyleStr, engine, vl);
      Plot plot = buildPlot (dataList, chart, dataStyleStr, chartStyle, evalContext, engine, vl);
      try {
         // An unrecognised colour name is only logged, so a bad plot colour never stops the chart
         // from being built.
         Color plotColor = ColorUtils.get(chartStyle.getPlotColor());
         if (plotColor != null)
            plot.setBackgroundPaint(plotColor);
      } catch (IllegalArgumentException iae) {
         vl.error(iae.getMessage());
      }

      if (!hasData(plot))
         throw new Exception("No data has been found");

      if (plot instanceof XYPlot) // annotations are only added to XY plots
         addAnnotations(annotations, (XYPlot) plot);

      boolean useLegend = chart.getLegendPosition() != null &&
                          !chart.getLegendPosition().equalsIgnoreCase("none");

      Font titleFont = (chart.getFontSize() == null ? JFreeChart.DEFAULT_TITLE_FONT
                                                    : new Font("SansSerif", Font.BOLD, chart.getFontSize().intValue()));
      Font subtitleFont = new Font("SansSerif", Font.PLAIN, 12);

      boolean isSparkline = chart.getType().equalsIgnoreCase("sparkline");

      // The constructor builds a default legend when the last argument is true. Sparklines never
      // get one, whatever the legend position says.
      JFreeChart jfchart = new JFreeChart(getTitleString(chart.getTitle(), dataList, chart.getInterval(), evalContext),
                                          titleFont, plot, isSparkline ? false : useLegend);
      if (chart.getBGColor() != null)
         jfchart.setBackgroundPaint(chart.getBGColor());

      // For left or right positions this replaces every subtitle, including the default legend,
      // with one legend on that side. For bottom, getLegend returns null and the default legend is
      // kept.
      List<LegendTitle> st = getLegend(chart, plot);
      if (st != null)
         jfchart.setSubtitles(st);

      if (!isSparkline) {   // sparklines are way small, don't show subtitles or boxes
         String subtitleString = getTitleString(chart.getSubtitle(), dataList, chart.getInterval(), evalContext);
         // Inserted at index 0 so the subtitle text comes before any legend. getTitleString
         // returns null for a blank result, which skips the subtitle.
         if (subtitleString != null && subtitleFont != null)
            jfchart.addSubtitle(0, new TextTitle(subtitleString, subtitleFont));
         jfchart.setBorderStroke(new BasicStroke(1));
         jfchart.setBorderVisible(true);
      } else {
         jfchart.setTitle((String) null);
         jfchart.setBorderVisible(false);
      }

      return jfchart;
   }

   /**
    * Builds the plot around the subclass's base axis, then adds one value axis, renderer and
    * dataset per configured axis. Data styles are built first so setPlotAxis can apply them to
    * each series.
    */
   protected Plot buildPlot (List<Data> dataList, AnChart chart, String dataStyleStr, ChartStyle chartStyle,
                             Map evalContext, ScriptEngine engine, ViewLogger vl) throws Exception {
      Map<String, ChartStyle> dataStyles = buildDataStyles(dataList, chart, dataStyleStr, chartStyle, evalContext, engine, vl);

      List<String> axisLabels = getAxisLabels(dataList, chart);
      // Element 0 of the axis labels is the fallback for the base axis, and element 1 is the
      // fallback for value axes built in getAxis.
      Axis baseAxis = getBaseAxis(chart, evalContext, axisLabels.get(0));
      // typically there is no label for the x-axis, but allows it if supplied
      configureAxis(baseAxis, chart.getXaxis(), chart);
      Plot plot = createPlot(baseAxis);
      if (chart.getChartOrientation().equals("horizontal")) {
         if (plot instanceof CategoryPlot)
            ((CategoryPlot)plot).setOrientation(PlotOrientation.HORIZONTAL);
         else if (plot instanceof XYPlot)
            ((XYPlot) plot).setOrientation(PlotOrientation.HORIZONTAL);
      }
      plot.setForegroundAlpha(chart.getTransparency());

      // Populate the plot with axis, ranges, and data
      int axiscount = chart.getNumberOfAxes();
      // Reallocated on each build and filled before setPlotAxis, so getKeyName called from
      // setPlotAxis sees the template for the current and earlier axes.
      itemNames = new String[axiscount];
      for (int i=0; i < axiscount; i++) {
         AxisProperties axisdetail = chart.getAxisProperties(i);
         itemNames[i] = axisdetail.getItemName();
         NumberAxis axis = getAxis(i, axisdetail, evalContext, chart, axisLabels.get(1));
         AbstractRenderer renderer = getRenderer(axisdetail, chart);

         setPlotAxis(plot, i, axis, renderer, axisdetail, dataStyles, evalContext, chart, vl);

         configureAxis(axis, axisdetail.getLabel(), chart);
         // Runs once for each axis, and the default implementation does nothing.
         if (chart.showRegression())
            addRegression(plot, chart);

         // With separate value axes, each axis label and its tick labels take the colour of that
         // axis's first series, so a reader can match an axis to its lines.
         if (axiscount > 1 && !chart.isShared()) {   // multi axis without shared axis
            // set the axis label paint to the first series
            renderer.lookupSeriesPaint(0);  // this ensures the map is rebuilt if needed
            Paint paint = renderer.getSeriesPaint(0);
            if (paint != null) {
               axis.setLabelPaint(paint);
               axis.setTickLabelPaint(paint);
            } else {
               Exception e = new Exception("Unable to set label paint for series");
               logger.warn(e.getMessage());
               logger.debug("", e);
            }
         }

         addRanges(plot, axisdetail, i);
         // Axis 0 is the primary axis itself. Only later axes marked primary are joined to it.
         if(chart.sharesAxis(i, "primary")) {
             if(i>0) {
                 setSharedAxis(plot, i, "primary");
             }
         } else if(chart.sharesAxis(i, "secondary")) {
             if(secondaryAxis == -1)
                secondaryAxis = i;
             else
                setSharedAxis(plot, i, "secondary");
         }
      }

      // A shared chart with more than one axis is merged through setSharedAxis with index -1,
      // which subclasses read as "all axes".
      if(chart.isShared() && axiscount > 1 ) {
         setSharedAxis(plot, -1, "primary");
      }

      return plot;
   }

   /**
    * Hides the whole axis, not only its label, when the label is "hide" in any case. getAxis
    * separately blanks the label text for "HIDE".
    */
   protected void configureAxis(Axis axis, String axisLabel, AnChart chart) {
      if ("hide".equalsIgnoreCase(axisLabel))
         axis.setVisible(false);
   }

   /**
    * Default gives no fallback label for either the base axis or the value axes, and subclasses
    * may return labels taken from the data.
    */
   protected List<String> getAxisLabels(List<Data> dataList, AnChart chart) {
      return Arrays.asList(new String[] {null, null});
   }


   /**
    * The bindings are seeded with the style's current values and the caller's variables, the
    * script reassigns any of them, and setFromMap reads the results back. An empty script returns
    * default styling and leaves chart unchanged.
    */
   private ChartStyle buildChartStyle (Map<String, Object> variables, AnChart chart, String script,
                                       ScriptEngine engine, ViewLogger vl) {
      ChartStyle ret = new ChartStyle();

      if (StringUtils.isEmpty(script))
         return ret;

      Bindings bindings = engine.createBindings();
      ret.putIntoMap(bindings);
      for (Map.Entry<String, Object> entry : variables.entrySet())
         bindings.put(entry.getKey(), entry.getValue());

      try {
         // A script error is only logged, and whatever the script assigned before failing is still
         // read back below.
         engine.eval(script, bindings);
      } catch (ScriptException e) {
         vl.error("Error in chart-style script: " + e.getMessage());
         vl.error("Script is: " + script);
      }

      ret.setFromMap(bindings);
      try {
         chart.setFromChartStyle(ret);
      } catch (IllegalArgumentException iae) {
         vl.error(iae.getMessage());
      }

      return ret;
   }

   /**
    * Returns styles keyed by series name, or by name and date for shifted chart types. The same
    * variables map is reused and overwritten for every item, so "input" holds the top-level index
    * and "index" the position inside an array.
    */
   protected Map<String,ChartStyle> buildDataStyles (List<? extends Data> dataList, AnChart chart, String dataStyleStr,
                                                     ChartStyle chartStyle, Map evalContext, ScriptEngine engine, ViewLogger vl) {
      Map<String,ChartStyle> dataStyles = new HashMap<String,ChartStyle>();
      Map<String,Object> variables = new HashMap<String, Object>();

      // Script variables are set only when a data-style script exists. Without one, buildDataStyle
      // still keeps any non-blank style copied from the chart style.
      if (!StringUtils.isEmpty(dataStyleStr)) {
         variables.put("_context", evalContext);
         variables.put("inputs", dataList);
         variables.put("logger", vl);

         // Dash patterns as on/off lengths a script can assign to a style, and "solid" maps to
         // null, meaning no dash.
         variables.put("dotted",    Arrays.asList(1f, 7f));
         variables.put("dashed",    Arrays.asList(6f, 8f));
         variables.put("dotDashed", Arrays.asList(1f, 7f, 7f, 9f));
         variables.put("solid",     null);
      }

      for (int i = 0; i < dataList.size(); i++) {
         Data data = dataList.get(i);
         variables.put("input", i);
         if (data instanceof Array) {
            int dataIndex = 0;
            for (Data childItem : ((Array) data).getItems()) {
               buildDataStyle(childItem, variables, chart, dataStyleStr, dataStyles, dataIndex, chartStyle, engine, vl);
               dataIndex++;
            }
         }
         else
         {
            buildDataStyle(data, variables, chart, dataStyleStr, dataStyles, 0, chartStyle, engine, vl);
         }
      }

      return dataStyles;
   }

   protected void buildDataStyle (Data data, Map<String,Object> variables, AnChart chart, String script, Map<String,
                                  ChartStyle> dataStyles,
                                  int dataIndex, ChartStyle chartStyle, ScriptEngine engine, ViewLogger vl) {
      // Each item starts from its own copy of the chart style, so a script change for one series
      // never leaks into another.
      ChartStyle dataStyle = initDataStyle(chartStyle, data);

      Bindings bindings = engine.createBindings();
      if (!StringUtils.isEmpty(script)) {
         variables.put("index", dataIndex);
         variables.put("data", data);

         dataStyle.putIntoMap(bindings);
         for (Map.Entry<String, Object> entry : variables.entrySet())
            bindings.put(entry.getKey(), entry.getValue());
         try {
            engine.eval(script, bindings);
         } catch (ScriptException e) {
            vl.error("Error in data-style script: " + e.getMessage());
            vl.error("Script is: " + script);
         }
         dataStyle.setFromMap(bindings);
      }

      // styles are only kept for series
      if (!dataStyle.isBlank() && data instanceof Series) {
         String type = chart.getType();
         // Day, week and month comparisons draw the same series for several dates, so the key is
         // name plus ":" plus the series' "date" property. A series without that property gets no
         // style.
         if (type.equalsIgnoreCase("dod") ||
             type.equalsIgnoreCase("wow") ||
             type.equalsIgnoreCase("mom")) {   // shifted series are keyed by name and date
            Series series = (Series) data;
            String seriesDate = (String) series.getProperty("date");
            if (seriesDate != null) {
               String seriesName = series.getName() + ":" + seriesDate;
               dataStyles.put(seriesName, dataStyle);
            }
         } else
            dataStyles.put(data.getName(), dataStyle);
      }
      // style information for categories is ignored at this point
   }

   /**
    * Hook for subclasses to set per-item defaults. The base version copies the chart style
    * unchanged.
    */
   protected ChartStyle initDataStyle (ChartStyle chartStyle, Data data) {
      return new ChartStyle(chartStyle);
   }

   /**
    * Places each annotation on the XY plot as an optional vertical marker at its date and, when it
    * has text, a pointer annotation. The pointer direction is flipped near the plot edges and the
    * arrow is dropped when the marker already shows the date.
    */
   private void addAnnotations (List<Annotation> annotations, XYPlot plot) {
      if (Utils.isNotEmpty(annotations)) {
         // Casts the primary dataset, so this needs the subclass to have stored a
         // DefaultTableXYDataset at index 0.
         DefaultTableXYDataset data = (DefaultTableXYDataset)plot.getDataset();
         for (int i = 0; i < annotations.size(); i++) {
            Annotation annotation = annotations.get(i);
            Date annotdate = annotation.getDate();
            // -1 means no series has a point within the annotation's offset limit of this date.
            double closest = getClosestValue(annotdate.getTime(), data,
                                             annotation.getOffsetLimit());
            String text = annotation.getText();
            int textlen = 0;
            if (text != null)
               textlen = annotation.getText().trim().length();

            // vertical marker is on if chosen or if no closest matching series
            if (annotation.getVerticalMarker() || closest == -1) {
               // Drawn in the background layer so the marker line sits behind the series.
               ValueMarker vm = new ValueMarker(annotdate.getTime(), annotation.getColor(),
                                                new BasicStroke(annotation.getWidth()));
               plot.addDomainMarker(vm, Layer.BACKGROUND);
            }

            if (textlen > 0) {
               double val_upper_bound = plot.getRangeAxis().getRange().getUpperBound();  // max value of series

               double time_upper_bound = plot.getDomainAxis().getRange().getUpperBound();
               double time_lower_bound = plot.getDomainAxis().getRange().getLowerBound();
               // The outer quarter of the time range on each side counts as an edge. For a domain
               // of 0 to 1000 the cutoffs are 250 and 750.
               double time_delta_limit = (time_upper_bound - time_lower_bound) * .25; // lower L, upper R corners
               double time_lower_cutoff = time_lower_bound + time_delta_limit;
               double time_upper_cutoff = time_upper_bound - time_delta_limit;
               // flip pointer horizontally if tip 'sticks' out of any of the 4 corners
               String orientation = annotation.getOrientationName();
               double date_val = annotdate.getTime();
               // A west-pointing annotation before 250, or an east-pointing one after 750, is
               // flipped so its text stays inside the plot. The later vertical test still uses the
               // orientation name read before this flip.
               if ((date_val < time_lower_cutoff) && orientation.contains("west") ||
                   (date_val > time_upper_cutoff && orientation.contains("east"))) {
                  // need isHorizontal (to flip offset)
                  annotation.setOrientation(StringUtils.flipAnnotation(orientation, true));
               }

               // flip vertical orientation if text box is not centered on max y-value
               if (closest != -1.0 && ! (closest > val_upper_bound)) {
                  // For a maximum of 200 the upper cutoff is 180 and the lower one is 20. A south
                  // pointer at 10 or a north pointer at 190 is flipped vertically.
                  double val_upper_cutoff = val_upper_bound * .9; // == lower L & upper R corners of y-range
                  double val_lower_cutoff = val_upper_bound - val_upper_cutoff;
                  if ((closest < val_lower_cutoff && orientation.contains("south")) ||
                      (closest > val_upper_cutoff && orientation.contains("north"))) {
                     annotation.setOrientation(StringUtils.flipAnnotation(annotation.getOrientationName(),
                                                                          false));   // not horizontal
                  }
               } else { // set y location to center
                  closest = val_upper_bound/2;
               }

               XYPointerAnnotation annot = new XYPointerAnnotation(annotation.getText(), annotdate.getTime(), closest,
                                                                   annotation.getOrientation());
               annot.setFont(new Font("Arial", 0, annotation.getFontSize()));
               annot.setTipRadius(0);

               /*  Text anchor: set top or bottom, always position left-center-right.
                  South: 1st third=topleft, last third=topright, mid=topcenter
                  All others: 1st third=bottomleft, last third=bottomright, mid=bottomcenter */
               orientation = annotation.getOrientationName();
               // For a domain of 0 to 900 each third is 300, so dates at 100, 500 and 800 get
               // left, centre and right anchors. A date exactly at 300 or 600 fails both strict
               // tests and gets the right anchor.
               double time_thirds = (time_upper_bound - time_lower_bound)/3;
               if (orientation.contains("south")) {  // south
                  if (date_val < time_lower_bound + time_thirds) { // is in first third of time
                     annot.setTextAnchor(TextAnchor.TOP_LEFT);
                  } else if (date_val > time_lower_bound + time_thirds &&
                             date_val < time_upper_bound - time_thirds) {
                     annot.setTextAnchor(TextAnchor.TOP_CENTER);
                  } else {
                     annot.setTextAnchor(TextAnchor.TOP_RIGHT);
                  }
               } else {   // anything other then south, i.e. north, east, west
                  if (date_val < time_lower_bound + time_thirds) { // is in first third of time
                     annot.setTextAnchor(TextAnchor.BOTTOM_LEFT);
                  } else if (date_val > time_lower_bound + time_thirds &&
                             date_val < time_upper_bound - time_thirds) {
                     annot.setTextAnchor(TextAnchor.BOTTOM_CENTER);
                  } else {
                     annot.setTextAnchor(TextAnchor.BOTTOM_RIGHT);
                  }
               }

               // remove arrow if a vertical marker already points at the date
               orientation = annotation.getOrientationName();
               // The anchor name is read as text so "CENTER" can be matched whatever the top or
               // bottom part is.
               String ta = annot.getTextAnchor().toString();
               if ((annotation.getVerticalMarker()) &&     // vertical marker is in use
                   (orientation.equals("north") ||         // possible no point connecting arrow
                    orientation.equals("south") ||         // possible no point connecting arrow
                    ((orientation.equals("east") ||
                      orientation.equals("west")) && ta.contains("CENTER"))))   // east/west centered
               {
                  // display no tip or arrow
                  annot.setArrowLength(0);
                  // With no arrow, only the tip radius moves the text away from the point.
                  annot.setArrowWidth(0);
                  annot.setTipRadius(30);   // getting rid of tip, set it off away (centered)
                  if (ta.contains("CENTER") || (!orientation.equals("north") &&
                                                !orientation.equals("south"))) {
                  } else {
                     // Leading spaces move corner-anchored north or south text off the marker
                     // line.
                     annot.setText("  " + annot.getText());   // north/south in the corners (TL, BL/TR, BR)
                  }
               }

               plot.addAnnotation(annot);
            }
         }
      }
   }

   /** Algorithm to determine the first y series value within the
    * offset (in seconds). If no value occurs for any series
    * then a -1.0 value is returned.
    */
   private double getClosestValue (long date, DefaultTableXYDataset col, double limit) {
      // Tries series in dataset order and returns the y value of the first one whose
      // nearest-following point is within limit seconds. Only that one point per series is tested,
      // not the one before it.
      for (int series = 0; series < col.getSeriesCount(); series++) {
         XYSeries s = col.getSeries(series);
         // A miss gives -(insertion point) - 1, so abs(loc + 1) is the index of the first x after
         // date. With x values 8000 and 12000 and date 10000, indexOf gives -2 and loc becomes 1.
         int loc = s.indexOf(date);
         if (loc < 0) {
            loc = Math.abs(loc + 1);
         }
         // A date past the last point clamps to the last point, so late annotations can still
         // match it.
         if (loc >= s.getItemCount()) {
            loc = s.getItemCount() - 1; // get the last value
         }
         Number Y = s.getY(loc);
         if (Y != null && !Double.isNaN(Y.doubleValue())) {
            double yval = Y.doubleValue();
            long xval = s.getX(loc).longValue();
            // The limit is in seconds and the x values in milliseconds. In the example above a
            // limit of 5 accepts 12000, since the gap is 2000 ms.
            if (Math.abs(date - xval) <= limit*1000)
               return yval;
         }
      }

      return -1.0;
   }

   /**
    * Returns a one-element subtitle list for left and right legend positions. Bottom, "none" and
    * null return null, and generate then keeps whatever legend the chart constructor made.
    */
   public final List<LegendTitle> getLegend (AnChart chart, Plot plot) {
      // determine legend location, and if plot has legend
      String legend = chart.getLegendPosition();
      RectangleEdge position = null;
      if (legend != null && !legend.equalsIgnoreCase("none")) {
         if (legend.equalsIgnoreCase("left"))
            position = RectangleEdge.LEFT;
         else if (legend.equalsIgnoreCase("right"))
            position = RectangleEdge.RIGHT;
         else if (legend.equalsIgnoreCase("right"))
            position = RectangleEdge.RIGHT;
         else
            position = RectangleEdge.BOTTOM;
      }
      if (position != null && position != RectangleEdge.BOTTOM) {
         LegendTitle legendtitle = new LegendTitle(plot);
         legendtitle.setPosition(position);
         List<LegendTitle> st = new ArrayList<LegendTitle>();
         st.add(legendtitle);
         return st;
      }

      return null;
   }

   public final String[] generateHtmlReferences (JFreeChart chart, int width, int height, int thumbWidth,
                                                 int thumbHeight, boolean buildmap,
                                                 ChartImageQuality quality, boolean antialiasing) throws Exception {
      // Element 0 is the saved image reference from UIUtils, and element 1 is the HTML image map
      // or null when buildmap is false.
      String[] refs = new String[2];
      logger.trace("Starting Chart Rendering");
      // The entity collection is filled while the image is saved, so the image map can only be
      // built after the save.
      ChartRenderingInfo info = new ChartRenderingInfo(new StandardEntityCollection());
      if (antialiasing)
         chart.setAntiAlias(true);
      else {
         // With antialiasing off, text antialiasing stays on, so only lines and shapes lose
         // smoothing.
         chart.setAntiAlias(false);
         chart.setTextAntiAlias(true);
      }

      // HIGH quality is written as JPEG, and every other quality value as PNG.
      if (quality == ChartImageQuality.HIGH) {
         refs[0] = UIUtils.saveChartAsJPEG(chart, width, height, thumbWidth, thumbHeight, info);
      }
      else {
         refs[0] = UIUtils.saveChartAsPNG(chart, width, height, thumbWidth, thumbHeight, info);
      }

      if (buildmap)
         refs[1] = ChartUtilities.getImageMap(refs[0], info);

      logger.trace("Chart Rendering Complete");
      return refs;
   }

   /** Creates a Number Axis from the provided axis properties. */
   private NumberAxis getAxis (int i, AxisProperties ap, Map evalContext, AnChart chart, String ylabel) {
      String label = ap.getLabel();
      if (ap.getType().equalsIgnoreCase("correlation")) {
         if (label == null || label.trim().length() == 0)
            label = ylabel;
      } else if (!(chart.getType().equalsIgnoreCase("category") || chart.getType().equals("category-line-bar") || chart.getType().equalsIgnoreCase("contour"))) {
         if (label == null || label.trim().length() == 0) {
            // Reads the collapsed list generate put into the context, pairing axis i with data
            // item i.
            List<Data> dataList = (List<Data>) evalContext.get("data-list");
            if (dataList != null && dataList.size() > i) {
               Data data = dataList.get(i);
               if (data != null && data.hasData() && !(data instanceof Annotation)) {
                  if (data instanceof Series)
                     label = ((Series) data).getUnits();
                  else if (data instanceof SeriesArray) {
                     Series series = ((SeriesArray) data).getSeries(0);
                     label = series.getUnits();
                  }
               }
            }
         }
      }

      // Forcing no axis display by inputting "HIDE" as the axis name
      if (label != null && label.equalsIgnoreCase("HIDE"))
         label = "";
      // Passes the chart type in the interval argument, so getDateRange uses data point dates only
      // for a type named "data". A blank result, such as the label emptied from "HIDE", becomes
      // null.
      label = getTitleString(label, (List<Data>) evalContext.get("data-list"), chart.getType(), evalContext);
      return new NumberAxis(label);
   }

   /**
    * Same as the three-argument form with no group.
    */
   protected String getKeyName(int axisNum, Data data) {
      return getKeyName(axisNum, data, null);
   }

   /**
    * Fills the item-name template of the given axis with the data's object, instance, group,
    * metric and interval dates. The top-level object is also bound under its type name. With null
    * data the raw template is returned, and any error is logged and returns what ret held, either
    * "" or the raw template.
    */
   protected String getKeyName(int axisNum, Data data, AnObject group) {
      String ret = "";

      try {
         ret = itemNames[axisNum];

         Map<String, Object> p = new HashMap<String, Object>();
         if (data != null) {
            p.put("data", data);
            if (data.getTopLevelObject() != null) {
               AnObject topLevelObj = data.getTopLevelObject();
               p.put("object", topLevelObj);
               p.put(topLevelObj.getType().getName(), topLevelObj);
            }
            if (data.getInstance() != null)
               p.put("instance", data.getInstance());
            if (group != null)
               p.put("group", group);

            if (data.getMetric() != null)
               p.put("metric", data.getMetric());

            Interval interval = data.getInterval();
            if (interval != null) {
               p.put("interval", interval);
               p.put("start", new ReportDate(interval.getStart()));
               p.put("end", new ReportDate(interval.getEnd()));
               p.put("daterange", new ReportDateRange(interval.getStart(), interval.getEnd()));
            }

            ret = StringUtils.applyTemplate(itemNames[axisNum], "chart_item_names", p);
         }
      } catch (Exception e) {
         logger.warn(e.getMessage());
         logger.debug("", e);
      }

      return ret;
   }

   /**
    * Fills a title template with context values, per-item data values and the overall date range.
    * Returns "" for a null template and null when the result is blank. On any error the unfilled
    * template is returned.
    */
   protected String getTitleString (String template, List<Data> dataList, String chartInterval, Map evalContext) {
      if (template == null)
         return "";
      String ret = template;
      try {
         Properties p = new Properties();

         for(Object name : evalContext.keySet()) {
            Object value = evalContext.get(name);
            if (value != null) {
               // Characters @, - and space become underscores, and each key is also added in lower
               // case, so "Report-Name" is bound as Report_Name and report_name.
               String keyname = name.toString().replaceAll("[@\\- ]", "_");
               p.put(keyname, value);
               p.put(keyname.toLowerCase(), value);
            }
         }

         Interval dateRange = getDateRange(dataList, chartInterval);
         p.put("start", new ReportDate(dateRange.getStart()));
         p.put("end", new ReportDate(dateRange.getEnd()));
         p.put("daterange", new ReportDateRange(dateRange.getStart(), dateRange.getEnd()));

         // "app" and "appgroup" come only from the first group object whose name has a "-" after
         // its first character, split at that dash.
         boolean appassigned = false;
         for (int i=0; i < dataList.size(); i++) {
            Data d = dataList.get(i);
            if ((d != null) && !(d instanceof Annotation)) {
               // Index i follows the position in dataList, and annotations are skipped without
               // changing the numbering of later items.
               p.put("data" + i, d);
               if (d.getObject() != null) {
                  AnObject obj = d.getObject();
                  if (obj.getType().isInstance()) {
                     p.put("instance" + i, obj);
                     AnObject topLevelObj = obj.getTopLevel();
                     if (topLevelObj != null)
                        p.put(topLevelObj.getType().getName() + i, topLevelObj);
                  } else if (obj.getType().isTopLevel())
                     p.put(obj.getType().getName() + i, obj);
                  else
                     p.put("group" + i, obj);
                  p.put("object" + i, obj);

                  if (!appassigned && obj.getType().isGroup()) {
                     int delim = obj.getName().indexOf("-");
                     if (delim > 0) {
                        p.put("app", obj.getName().substring(0, delim).trim());
                        p.put("appgroup", obj.getName().substring(delim+1).trim());
                        appassigned = true;
                     }
                  }
               }
               if (d.getMetric() != null)
                  p.put("metric" + i, d.getMetric());
               if (d.getInterval() != null)
                  p.put("interval" + i, d.getInterval());
            }
         }

         // without an "object" key, fall back to the top level of the first entry in "objects"
         if (!p.containsKey("object") && p.containsKey("objects")) {
            Collection<AnObject> objs = (Collection<AnObject>)evalContext.get("objects");
            if (objs.size() > 0) {
               AnObject o3 = objs.iterator().next();
               if (o3.getTopLevel() != null) {
                  AnObject topLevelObj = o3.getTopLevel();
                  p.put("object", topLevelObj);
                  p.put(topLevelObj.getType().getName(), topLevelObj);
               }
            }
         }

         // Any null values in the context were skipped above, since Properties rejects null
         // values.
         ret = StringUtils.applyTemplate(template, "chart_title", p);
         if(ret.trim().length() == 0)
            ret = null;
      } catch (Exception e) {
         logger.warn(e.getMessage());
         logger.debug("", e);
      }
      return ret;
   }


   /**
    * Returns the date range for the specified list of data.
    */
   protected Interval getDateRange(List<Data> dataList, String chartInterval) {
      // sd starts at the largest long and ed at 0, so any real date replaces them and unchanged
      // values mean nothing was found.
      long sd = Long.MAX_VALUE;
      long ed = 0;

      for (int i = 0; i < dataList.size(); i++) {
         Data data = dataList.get(i);
         if (data instanceof Annotation)
            continue;

         // In "data" mode the range is the first and last x of each series' points, taken in
         // stored order. A series with no points throws inside the try and is skipped.
         if (chartInterval.equals("data")) {
            if (data instanceof Series) {
               XYSeries xy = ((Series) data).getValues();
               try {
                  long tsd = xy.getX(0).longValue();
                  long ted = xy.getX(xy.getItemCount() - 1).longValue();
                  if (tsd < sd)
                     sd = tsd;
                  if (ted > ed)
                     ed = ted;
               } catch (Exception e) {
                  // do nothing, there are no values
               }
            } else {
               // Any other item is treated as a SeriesArray whose items are Series.
               for (Data series : ((SeriesArray) data).getItems()) {
                  XYSeries xy = ((Series) series).getValues();
                  try {
                     long tsd = xy.getX(0).longValue();
                     long ted = xy.getX(xy.getItemCount() - 1).longValue();
                     if (tsd < sd)
                        sd = tsd;
                     if (ted > ed)
                        ed = ted;
                  } catch (Exception e) {
                     // do nothing, there are no values
                  }
               }
            }
         }
         else {
            // Otherwise each item's own interval is used. An array without one takes the first
            // non-null interval among its children.
            Interval ivl = data.getInterval();
            if (ivl == null && data instanceof SeriesArray) {
               for (Data series : ((SeriesArray)data).getItems()) {
                  ivl = series.getInterval();
                  if (ivl != null)
                     break;
               }
            }

            long tsd = ivl.getStart().getTime();
            long ted = ivl.getEnd().getTime();
            if (tsd < sd)
               sd = tsd;
            if (ted > ed)
               ed = ted;
         }
      }

      Interval chartdr;
      // With no usable dates, or a single instant such as one series from 1000 to 1000, the first
      // item's interval is used. With series spanning 1000 to 5000 and 3000 to 9000 the result is
      // 1000 to 9000.
      if (sd == Long.MAX_VALUE || ed == 0) {
         logger.info("Error getting interval range from data - using request range.");
         Data data = dataList.get(0);
         chartdr = data.getInterval();
      }
      else if (sd == ed) {   // if only one interval
         logger.info("Warning - only one interval was selected, using request range.");
         Data data = dataList.get(0);
         chartdr = data.getInterval();
      }
      else
         chartdr = new Interval(new Date(sd), new Date(ed));
      return chartdr;
   }


   /**
    * This method is overloaded by the appropriate sub-class in order to
    * provide a regression representative of that specific plot
    */
   protected void addRegression(Plot plot, AnChart chart) {
      // Intentionally blank unless overloaded by the implementing sub-class
   }

   /**
    * Subclass hooks called by buildPlot in this order: getBaseAxis, createPlot, then getRenderer,
    * setPlotAxis, addRanges and setSharedAxis for each axis. hasData runs in generate after the
    * plot is built.
    */
   public abstract Axis             getBaseAxis (AnChart chart, Map evalContext, String axisLabel);
   public abstract Plot             createPlot (Axis baseAxis);
   public abstract AbstractRenderer getRenderer(AxisProperties axisp, AnChart chart);
   public abstract Plot             setPlotAxis(Plot plot, int axisNum, NumberAxis axis, AbstractRenderer renderer,
                                                AxisProperties ap, Map<String, ChartStyle> dataStyles,
                                                Map evalContext, AnChart chart, ViewLogger vl);
   public abstract Plot             addRanges(Plot plot, AxisProperties axisProperties, int axisIndex);
   public abstract boolean          hasData(Plot plot);
   public abstract Plot             setSharedAxis(Plot plot, int index, String type);
   public abstract Plot             reverseOrder(Plot plot);
}
