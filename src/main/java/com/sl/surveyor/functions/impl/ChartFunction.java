/*
 * Turns the results of its input functions into an HTML fragment that embeds a rendered chart
 * image. evaluateEx first copies chart properties into an AnChart. It then evaluates each input in
 * order, sorting the results into plottable data and annotations. Next it applies the
 * comma-separated per-axis settings by position, picks a ChartRenderer from the resolved chart
 * type, and renders a JFreeChart whose image references become an img tag. When no input yields
 * data, a PiePlot that only shows a message is rendered instead. getAllSeries flattens nested
 * arrays into one SeriesArray.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Annotation;
import com.sl.surveyor.data.AnnotationArray;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.ContourData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.ChartImageQuality;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.report.AnChart;
import com.sl.surveyor.report.AxisProperties;
import com.sl.surveyor.report.AxisTarget;
import com.sl.surveyor.report.CategoryRenderer;
import com.sl.surveyor.report.ChartRenderer;
import com.sl.surveyor.report.ContourRenderer;
import com.sl.surveyor.report.MMARenderer;
import com.sl.surveyor.report.PieChartRenderer;
import com.sl.surveyor.report.SeriesRenderer;
import com.sl.surveyor.utils.ColorUtils;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;

public class ChartFunction extends SimpleFunction {
    private static final Logger logger = Logger.getLogger(ChartFunction.class);

    /**
     * Keys read through getPropertyValue. Several of them (type, scales, y-labels, tick-size,
     * legend-key, series-colors) take comma-separated lists, applied by position: the first entry
     * goes to the first axis or input, and so on.
     */
    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final String SIZE = "size";
    public static final String BGCOLOR = "bgcolor";
    public static final String SHARED_AXIS = "shared-axis";
    public static final String SCALES = "scales";
    public static final String Y_LABELS = "y-labels";
    public static final String X_LABEL = "x-label";
    public static final String LEGEND = "legend";
    public static final String FONTSIZE = "fontsize";
    public static final String DISPLAY_DATA = "display-data";
    public static final String LEGEND_KEY = "legend-key";
    public static final String SHAPES = "shapes";
    public static final String BREAKS = "breaks";
    public static final String TRANSPARENCY = "transparency";
    public static final String MISSING_DATA = "missing-data";
    public static final String SERIES_COLORS = "series-colors";
    public static final String MATCH_TREND = "match-trend";
    public static final String ALIGN_DATA = "align-data";
    public static final String REGRESSION = "regression";
    public static final String BAR_GAPS = "bar-gaps";
    public static final String FILL_SHAPES = "fill-shapes";
    public static final String DATE_FORMAT = "date-format";
    public static final String DATE_ORIENTATION = "date-orientation";
    public static final String USE_PRIMARY = "use-primary-axis";
    public static final String USE_SECONDARY = "use-secondary-axis";
    public static final String TICK_SIZE = "tick-size";
    public static final String SORT = "sort";
    public static final String SUBTITLE = "subtitle";
    public static final String DATA_STYLE = "data-style";
    public static final String CHART_STYLE = "chart-style";
    public static final String CHART_ORIENTATION = "chart-orientation";
    public static final String THUMBNAIL_SIZE = "thumbnail-size";
    public static final String BANDING = "banding";
    public static final String PLOT_ORDER = "plot-order";

    public ChartFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef fd) {
        super(inputs, props, fd);
    }

    /**
     * Html is the only declared result type; evaluateEx returns an Html on every path except a
     * rethrown interruption.
     */
    @Override
    public Collection<? extends Class<? extends Data>> getResultType() {
        return Collections.singleton(Html.class);
    }

    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        // Having no inputs is reported as a warning only; evaluation is not blocked here.
        if (inputs.isEmpty()) {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, getName() + " requires at least one input.", this));
        }
        // An input is accepted when at least one of its declared result types is exactly one of
        // these classes, since retainAll on a HashSet compares by class equality.
        Collection<Class<? extends Data>> acceptableInputTypes = new HashSet<>(Arrays.asList(Data.class, Annotation.class, AnnotationArray.class, Series.class, SeriesArray.class,
                TableData.class, TableArray.class, MultiSeriesArray.class, CategoryData.class, ContourData.class));
        for (Function input : inputs) {
            Collection<? extends Class<? extends Data>> resultTypeSet = new HashSet<>(input.getResultType());
            resultTypeSet.retainAll(acceptableInputTypes);
            if (resultTypeSet.isEmpty()) {
                // Rebuilds the set from the input's full declared types so that the message lists
                // what it actually returns, not the empty intersection.
                resultTypeSet = new HashSet<>(input.getResultType());
                StringBuilder sb = new StringBuilder("Inputs with these result data types are not supported: ");
                for (Class<? extends Data> dataClass : resultTypeSet) {
                    sb.append(dataClass.getSimpleName()).append(',');
                }
                // Drops the trailing comma; if the input declares no types at all, this removes
                // the trailing space of the prefix instead.
                sb.deleteCharAt(sb.length() - 1);
                getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, sb.toString(), this));
                // Only the first unsupported input produces a message.
                break;
            }
        }
    }

    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        // These values are gathered during property parsing but only applied once the chart knows
        // its axes, inside the rendering branch below.
        String type = null;
        String labels = null;
        String scales = null;
        String ticks = null;
        String[] legendKeys = null;

        AnChart chart = new AnChart((String) getPropertyValue(TITLE));

        Boolean dd = (Boolean) getPropertyValue(DISPLAY_DATA);
        boolean displayData;
        // With no display-data property, the global default decides; Boolean.valueOf treats a
        // missing setting as false.
        if (dd == null) {
            displayData = Boolean.valueOf(App.getProperties().getProperty("global.chart.style.display-data.default"));
        } else {
            displayData = dd;
        }

        Boolean shapes = (Boolean) getPropertyValue(SHAPES);
        // A null shapes property takes the global default, false turns shapes off, and true leaves
        // the AnChart's own setting untouched. The sparkline branch below repeats this logic.
        if (shapes == null) {
            chart.setShapes(Boolean.valueOf(App.getProperties().getProperty("global.chart.style.shapes.default")));
        } else if (shapes == false) {
            chart.setShapes(false);
        }
        Boolean breaks = (Boolean) getPropertyValue(BREAKS);
        // Breaks can only be switched off here; a true or missing value keeps the chart's own
        // setting.
        if ((breaks != null) && (breaks == false)) {
            chart.setBreaks(false);
        }

        Boolean shared = (Boolean) getPropertyValue(SHARED_AXIS);
        if (shared != null) {
            chart.setShared(shared);
        }

        type = getPropString(TYPE, evalContext);
        // A CorrelateFunction among the inputs forces the correlation type, overriding any type
        // property. If its coefficient property is true, the whole chart fails.
        Function func = findFirst(CorrelateFunction.class);
        if (func != null) {
            if ((Boolean) func.getPropertyValue("coefficient")) {
                throw new EvaluationException(this, "Correlation Coefficients cannot currently be charted.");
            } else {
                type = "correlation";
            }
        }
        // Category data defaults the type to bar only when no type was given; an explicit type is
        // kept.
        for (Function f : inputs) { // if we get a category data, make it a bar chart unless something else was specified.
            if ((f.getResultType().contains(CategoryData.class))) {
                if ((type == null) || (type.trim().length() == 0)) {
                    type = "bar";
                }
            }
        }
        try {
            Color bgColor = ColorUtils.get((String) getPropertyValue(BGCOLOR));
            // ColorUtils.get gives null for a missing name, which selects the global default. A
            // bad name throws IllegalArgumentException, which is reported to the view logger, and
            // the chart keeps its existing background.
            if (bgColor == null) {
                chart.setBGColor(ColorUtils.get(App.getProperties().getProperty("global.chart.style.bgcolor.default")));
            } else {
                chart.setBGColor(bgColor);
            }
        } catch (IllegalArgumentException e) {
            getViewLogger().error(e.getMessage());
        }

        String size = (String) getPropertyValue(SIZE);
        if (size != null) {
            try {
                // The size is "WIDTHxHEIGHT", for example "600x400" gives width 600 and height
                // 400. Any parse failure is ignored. With "600" the width is still set, because
                // the missing second part only throws after setWidth has run.
                String[] wh = size.split("x");
                chart.setWidth(Integer.parseInt(wh[0]));
                chart.setHeight(Integer.parseInt(wh[1]));
            } catch (Exception e) {
            }
        }

        String thumbsize = (String) getPropertyValue(THUMBNAIL_SIZE);
        if (thumbsize != null) {
            try {
                String[] wh = thumbsize.split("x");
                chart.setThumbWidth(Integer.parseInt(wh[0]));
                chart.setThumbHeight(Integer.parseInt(wh[1]));
            } catch (Exception e) {
                chart.setThumbWidth(-1);
                chart.setThumbHeight(-1);
            }
        }

        String legKeys = (String) getPropertyValue(LEGEND_KEY);
        if (legKeys != null) {
            // Legend keys are used twice: to rename input results by position in the input loop,
            // and as per-axis item names after the axes are set up.
            legendKeys = legKeys.split(",");
        }

        chart.setXaxis((String) getPropertyValue(X_LABEL));
        labels = (String) getPropertyValue(Y_LABELS);
        scales = (String) getPropertyValue(SCALES);
        chart.setLegendPosition((String) getPropertyValue(LEGEND));
        chart.setFontSize((String) getPropertyValue(FONTSIZE));
        String transparency = (String) getPropertyValue(TRANSPARENCY);
        if (transparency != null) {
            try {
                float val = Float.parseFloat(transparency);
                // The accepted range is 0 to 0.8 inclusive. For example, "0.9" logs a warning and
                // "abc" logs a parse warning; in both cases the chart keeps its default
                // transparency.
                if ((val < 0) || (val > .8)) {
                    logger.warn("Transparency value must be between 0.0 and 0.8.");
                } else {
                    chart.setTransparency(val);
                }
            } catch (Exception e) {
                logger.warn("Invalid value specified for transparency - " + transparency);
            }
        }
        // The values "fatal" and "hide" are tested later, after the inputs are evaluated, to
        // decide whether failures suppress the chart and whether an empty chart is hidden.
        String missingData = (String) getPropertyValue(MISSING_DATA);
        String colors = (String) getPropertyValue(SERIES_COLORS);
        if (!StringUtils.isEmpty(colors)) {
            String[] colorNames = colors.split(",");
            // Each valid color is added in list order; an invalid name is reported and skipped,
            // and the remaining names are still added.
            for (String colorName : colorNames) {
                try {
                    chart.addColor(ColorUtils.get(colorName));
                } catch (IllegalArgumentException e) {
                    getViewLogger().error(e.getMessage());
                }
            }
        }
        chart.setMatchTrend((Boolean) getPropertyValue(MATCH_TREND));
        String align = (String) getPropertyValue(ALIGN_DATA);
        // Only "center", in any case, changes the alignment; any other value leaves the chart's
        // own setting.
        if ((align != null) && (align.equalsIgnoreCase("center"))) {
            chart.setAlignment("center");
        }
        Boolean regression = (Boolean) getPropertyValue(REGRESSION);
        if (regression != null) {
            chart.setRegression(regression);
        }
        Boolean bargaps = (Boolean) getPropertyValue(BAR_GAPS);
        if (bargaps != null) {
            chart.setBarGaps(bargaps);
        }
        Boolean fs = (Boolean) getPropertyValue(FILL_SHAPES);
        if ((fs != null) && (fs == false)) {
            chart.setFillShapes(false);
        }

        String df = (String) getPropertyValue(DATE_FORMAT);
        if (df != null) {
            chart.setDateFormat(df);
        }
        String orientation = (String) getPropertyValue(DATE_ORIENTATION);
        if (orientation != null) {
            chart.setXAxisOrientation(orientation);
        }

        String chartOrientation = (String) getPropertyValue(CHART_ORIENTATION);
        if (chartOrientation != null) {
            chart.setChartOrientation(chartOrientation);
        }

        String spa = (String) getPropertyValue(USE_PRIMARY);
        // The same setter receives both properties, told apart by the axis name passed with the
        // value.
        if (spa != null) {
            chart.setAxisSharing(spa, "primary");
        }
        spa = (String) getPropertyValue(USE_SECONDARY);
        if (spa != null) {
            chart.setAxisSharing(spa, "secondary");
        }
        String tu = (String) getPropertyValue(TICK_SIZE);
        // A blank tick-size is treated as absent so that the per-axis tick loop does not run.
        if ((tu != null) && (tu.trim().length() > 0)) {
            ticks = tu;
        }
        String sort = (String) getPropertyValue(SORT);
        if ((sort != null) && (sort.trim().length() > 0)) {
            chart.setSortType(sort);
        }

        chart.setSubtitle((String) getPropertyValue(SUBTITLE));

        // Created before the main try block so that the error path can still fill its body and
        // return it.
        Html html = new Html("", null, null, "", "");

        try {
            // One entry for each input that produced plottable data. dataType keeps the class of
            // the last such entry and later decides between category, contour and series charts.
            List<Data> axisData = new ArrayList<>();
            boolean somedata = false;
            String message = null; // reason if no chartable data
            Class<? extends Data> dataType = null;
            List<Annotation> annotations = new ArrayList<>();
            // inputCount advances only for inputs that finish the loop body. A skipped variable or
            // a failed input does not consume a legend key. For example, with inputs [hidden
            // variable, A, B] and keys "x,y", A is named x and B is named y.
            int inputCount = 0;
            for (Function functionInput : inputs) {
                try {
                    Data data = functionInput.evaluate(evalContext, getViewLogger());
                    if ((legendKeys != null) && (inputCount < legendKeys.length) && (legendKeys[inputCount] != null)) {
                        data.setName(legendKeys[inputCount]);
                    }

                    // A variable's result is charted only when its return-result property is true
                    // and the result is not Html; otherwise the input is skipped.
                    if (functionInput instanceof VariableFunction) {
                        Object returnResult = functionInput.getPropertyValue("return-result");
                        if ((returnResult == null) || returnResult.equals(Boolean.FALSE) || (data instanceof Html)) {
                            continue;
                        }
                    }

                    // Tables are converted to multi-series form before classification, so they are
                    // charted like any other multi-series result.
                    if (data instanceof TableData) {
                        data = ((TableData) data).getMultiSeries();
                    } else if (data instanceof TableArray) {
                        data = ((TableArray) data).getMultiSeries();
                    }

                    // Plottable means non-null, not an annotation, and hasData() is true.
                    // Annotations are collected separately, and any other result is treated as a
                    // failed input.
                    if ((!(data instanceof Annotation)) && (!(data instanceof AnnotationArray)) && ((data != null) && data.hasData())) {
                        // A MultiSeriesArray is flattened into a single SeriesArray by
                        // getAllSeries, keeping the original name.
                        if (data instanceof MultiSeriesArray) { // split the data up into a series array
                            SeriesArray sa = new SeriesArray(data.getName());

                            getAllSeries(data, sa);
                            data = sa;
                        }
                        axisData.add(data);
                        dataType = data.getClass();
                        // With a single input, the fragment takes that data's name and attributes.
                        if (inputs.size() == 1) {
                            html.setName(data.getName());
                            html.setAttributes(data);
                        }
                        somedata = true;
                    } else if (data instanceof Annotation) {
                        annotations.add((Annotation) data);
                    } else if (data instanceof AnnotationArray) {
                        for (Data annotation : ((AnnotationArray) data).getItems()) {
                            annotations.add((Annotation) annotation);
                        }
                    } else {
                        final String noDataMessage;
                        // The object name "no-object" selects a generic message. The exception
                        // thrown here is caught just below and only records the message; the loop
                        // moves on to the next input.
                        if ("no-object".equals(data.getObject().getName())) {
                            noDataMessage = "No chartable data found.";
                        } else {
                            noDataMessage = "No chartable data for " + data.getObject().getName();
                        }
                        throw new EvaluationException(this,
                                noDataMessage + " (" + data.getName() + ") for " + data.getInterval().toString());
                    }
                    inputCount++;
                } catch (EvaluationException ee) {
                    // An interruption cause is rethrown so that cancellation stops the whole
                    // evaluation. Any other failure only overwrites message, so the last failure
                    // is the one shown.
                    if (ee.getCause() instanceof InterruptedException) {
                        throw ee;
                    }
                    logger.warn("Evaluation Exception! Message was " + ee.getMessage());
                    logger.debug("", ee);
                    message = ee.getMessage();
                } catch (Exception ie) {
                    message = ie.getMessage();
                    logger.warn("Evaluation Exception! Message was " + message);
                    logger.debug("", ie);
                }
            }
            JFreeChart jchart = null;
            ChartRenderer cr = null;

            // A chart is drawn when at least one input had data, unless missing-data is "fatal"
            // and some input failed. For example, with two inputs where one throws, the default
            // draws the other; "fatal" shows the failure message instead.
            if ((somedata) && ((!missingData.equalsIgnoreCase("fatal")) || (message == null))) {

                // The plotted data and the annotations are placed in the evaluation context, which
                // is later passed to the renderer's generate call.
                evalContext.put("data-list", axisData);
                evalContext.put("annotation-list", annotations);

                chart.setInputs(getInputs());

                String banding = (String) getPropertyValue(BANDING);
                // The banding text is run as a Groovy assignment, "bands = <text>", with the
                // context properties and the view logger bound. It is expected to yield a list of
                // maps such as [[min:0, max:10, text:'low']].
                if (banding != null) {
                    List<AxisTarget> targets = new ArrayList<>();
                    ScriptEngine engine = App.getGroovyEngine();
                    banding = "bands = " + banding;
                    Bindings bindings = engine.createBindings();
                    DataUtils.putPropsIntoContext(evalContext, bindings);
                    bindings.put("logger", ViewLogger.get());
                    try {
                        engine.eval(banding, bindings);
                    } catch (ScriptException e) {
                        ViewLogger.get().debug("Error evaluating chartFunction banding - " + e.getMessage());
                    }
                    List<Map> bands = (List<Map>) bindings.get("bands");
                    if (bands != null) {
                        for (Map band : bands) {
                            try {
                                // Entries without both min and max are silently dropped. A wrong
                                // value type in any optional key discards that whole band, with a
                                // debug message.
                                if ((band.containsKey("min")) && (band.containsKey("max"))) {
                                    AxisTarget at = new AxisTarget((Number) band.get("min"), (Number) band.get("max"));
                                    if (band.containsKey("text")) {
                                        at.setLabel(band.get("text").toString());
                                    }
                                    if (band.containsKey("color")) {
                                        at.setColor((String) band.get("color"));
                                    }
                                    if (band.containsKey("align")) {
                                        at.setAlignment((String) band.get("align"));
                                    }
                                    if (band.containsKey("alpha")) {
                                        at.setAlpha(((Number) band.get("alpha")).floatValue());
                                    }
                                    if (band.containsKey("valign")) {
                                        at.setVerticalAlignment((String) band.get("valign"));
                                    }
                                    if (band.containsKey("fontsize")) {
                                        at.setFontSize(((Number) band.get("fontsize")).floatValue());
                                    }
                                    targets.add(at);
                                }
                            } catch (Exception e) {
                                ViewLogger.get().debug("Error evaluating band[" + band.toString() + "] - " + e.getMessage());
                            }
                        }
                        (chart.getAxisProperties(0)).setTargets(targets);
                    }
                }

                String plotOrder = (String) getPropertyValue(PLOT_ORDER);
                if (plotOrder != null) {
                    chart.setPlotOrder(plotOrder);
                }

                if (scales != null) {
                    String[] scaleVals = scales.split(",");
                    // Both loops stop at the smaller of the axis count and the entry count, so
                    // extra entries are ignored and missing ones leave later axes unchanged.
                    for (int i = 0; (i < chart.getNumberOfAxes()) && (i < scaleVals.length); i++) {
                        AxisProperties ap = chart.getAxisProperties(i);
                        try {
                            // UNBOUNDED turns off the lower bound and DATA scales to the data.
                            // Anything else is split by Utils.splitRange into a minimum and an
                            // optional maximum. A bad entry is logged and skips only that axis.
                            if (scaleVals[i].equalsIgnoreCase("UNBOUNDED")) {
                                ap.setLowerbound(false);
                            } else if (scaleVals[i].equalsIgnoreCase("DATA")) {
                                ap.setDataScale(true);
                            } else {
                                String[] scaleElement = Utils.splitRange(scaleVals[i]); // min with optional max
                                ap.setMin(Double.parseDouble(scaleElement[0]));
                                if (scaleElement.length == 2) {
                                    ap.setMax(Double.parseDouble(scaleElement[1]));
                                }
                            }
                        } catch (Exception e) {
                            logger.info("Invalid scale - " + scaleVals[i]);
                        }
                    }
                }
                if (ticks != null) {
                    String[] te = ticks.split(",");
                    for (int i = 0; (i < chart.getNumberOfAxes()) && (i < te.length); i++) {
                        AxisProperties ap = chart.getAxisProperties(i);
                        try {
                            // A tick entry that cannot be parsed affects only its own axis.
                            ap.setTick(Double.parseDouble(te[i]));
                        } catch (Exception e) {
                            logger.warn("Error parsing tick size - " + te[i] + " on axis " + i);
                        }
                    }
                }

                if (StringUtils.length(labels) > 0) {
                    String[] labellist = labels.split(",");
                    String label = labellist[0];
                    for (int i = 0; i < chart.getNumberOfAxes(); i++) {
                        // Label i goes to axis i, and a blank entry leaves that axis unlabelled.
                        // From the third axis on, a shared axis gets no label, so the label is not
                        // repeated. For example, "Sales,,Cost" with three unshared axes labels
                        // axes 0 and 2.
                        if ((label.trim().length() > 0) && (!((i >= 2) && (chart.sharesAxis(i))))) { // if these axes are shared, set the label only
                            // once
                            AxisProperties ap = chart.getAxisProperties(i);
                            ap.setLabel(label);
                        }
                        // Stops once the list runs out. String.split also drops trailing empty
                        // entries, so "A,B,," counts as two labels.
                        if (labellist.length <= i + 1) {
                            break;
                        }
                        label = labellist[i + 1];
                    }
                }
                PropertyDef pd = props.get("interval");
                // With no interval property, any forecasting-style input switches the chart to the
                // "data" interval; an explicit interval changes it only when the value is "data".
                if (pd.getPropertyValue() == null) {
                    for (Function f : inputs) {
                        if ((f.getClass() == ForecastingFunction.class) || (f.getClass() == LinearProjectionFunction.class) || (f.getClass() == ArimaFunction.class) ||
                                (f.getClass() == ProphetFunction.class) || (f.getClass() == TrendlineFunction.class)) {
                            chart.setInterval("data");
                            break;
                        }
                    }
                } else if (((String) getPropertyValue("interval")).equalsIgnoreCase("data")) {
                    chart.setInterval("data");
                }
                if (legendKeys != null) {
                    // Legend keys also name the items of the first axes, one key per axis index.
                    for (int i = 0; (i < legendKeys.length) && (i < chart.getNumberOfAxes()); i++) {
                        chart.getAxisProperties(i).setItemName(legendKeys[i]);
                    }
                }

                if (type == null) {
                    // Line is the default type once no property, correlation input or category
                    // data has chosen one.
                    type = "line";
                }

                // Type tokens are applied per axis in order. dod, wow, mom and the line-bar types
                // stop the loop, leaving later axes at their defaults. The other types continue,
                // so the last token decides the chart type; for example "bar,pie" on time series
                // ends as a pie chart.
                StringTokenizer st = new StringTokenizer(type, ",");
                for (int i = 0; (i < chart.getNumberOfAxes()) && (st.hasMoreTokens()); i++) {
                    AxisProperties ap = chart.getAxisProperties(i);
                    String axisType = st.nextToken().trim();
                    ap.setType(axisType);

                    if (axisType.equals("correlation")) { // if any axis is a correlation, handle all as correlations
                        chart.setType("correlation");
                    } else if (axisType.equals("dod")) { // if any axis is a dod, handle all as dod
                        chart.setType("dod");
                        break;
                    } else if ((axisType.equals("category-line-bar")) || (axisType.equals("line-bar"))) { // if we got this type, make the primary axis
                        // a bar
                        chart.setType(axisType);
                        ap.setType("bar");
                        // now make the second line a line chart (if it is present)
                        if (chart.getNumberOfAxes() > 1) {
                            AxisProperties ap2 = chart.getAxisProperties(1);
                            if (ap2 != null) {
                                ap2.setType("line");
                            }
                        }
                        break;
                    } else if (axisType.equals("wow")) {
                        chart.setType("wow");
                        break;
                    } else if (axisType.equals("mom")) {
                        chart.setType("mom");
                        break;
                    } else if (axisType.equals("min-max-average")) {
                        chart.setType("min-max-average");
                    } else if (axisType.equals("pie")) {
                        chart.setType("pie");
                    } else if (axisType.equals("3dpie")) {
                        chart.setType("3dpie");
                    } else {
                        // The class of the last plotted data takes precedence over the token, so
                        // category or contour data ignores a "sparkline" request.
                        if (dataType == CategoryData.class) {
                            chart.setType("category");
                        } else if (dataType == ContourData.class) {
                            chart.setType("contour");
                        } else if (axisType.equals("sparkline")) {
                            chart.setType("sparkline");
                            // Sparklines reapply the shapes and background defaults. Without a
                            // size property they shrink to 200x30.
                            if (shapes == null) {
                                chart.setShapes(Boolean.valueOf(App.getProperties().getProperty("global.chart.style.shapes.default")));
                            } else if (shapes == false) {
                                chart.setShapes(false);
                            }
                            if (size == null) { // better default sizes for this little guy.
                                chart.setHeight(30);
                                chart.setWidth(200);
                            }
                            if (getPropertyValue(BGCOLOR) == null) {
                                chart.setBGColor(ColorUtils.get(App.getProperties().getProperty("global.chart.style.bgcolor.default")));
                            }
                        } else {
                            // Time series cannot show 3D bars, so the 3D bar types fall back to
                            // flat ones and the change is reported on the view logger.
                            chart.setType("timeseries");
                            if ("3dbar".equals(axisType)) {
                                ap.setType("bar");
                                getViewLogger().function("3dbar does not support time series data - using bar", this);
                            } else if ("3dstacked-bar".equals(axisType)) {
                                ap.setType("stacked-bar");
                                getViewLogger().function("3dstacked-bar does not support time series data - using stacked-bar", this);
                            }
                        }
                    }
                }

                // Category, min-max-average, contour and pie charts have their own renderers;
                // every other type, including correlation and sparkline, uses SeriesRenderer.
                if ((chart.getType().equals("category")) || (chart.getType().equals("category-line-bar"))) {
                    cr = new CategoryRenderer();
                } else if (chart.getType().equals("min-max-average")) {
                    cr = new MMARenderer();
                } else if (chart.getType().equals("contour")) {
                    cr = new ContourRenderer();
                } else if ((chart.getType().equals("pie") || chart.getType().equals("3dpie"))) {
                    cr = new PieChartRenderer(displayData);
                } else {
                    cr = new SeriesRenderer();
                }

                String chartStyleStr = (String) getPropertyValue(CHART_STYLE);
                String dataStyleStr = (String) getPropertyValue(DATA_STYLE);

                // actually create the chart
                jchart = cr.generate(chart, chartStyleStr, dataStyleStr, evalContext, getViewLogger());
                // Removes the legend border and clears its background paint.
                if (jchart.getLegend() != null) {
                    jchart.getLegend().setBorder(0.0, 0.0, 0.0, 0.0);
                    jchart.getLegend().setBackgroundPaint(null);
                }
            } else { // no data, just display the no data message
                PiePlot emptyplot = new PiePlot();
                if (message == null) {
                    message = "No data found.";
                }
                // Long messages are cut to 100 characters plus "...". For example, a 150-character
                // message becomes 103 characters; a message of exactly 101 characters is kept
                // whole.
                if (message.length() > 101) { // keep the message short
                    message = message.substring(0, 100) + "...";
                }
                emptyplot.setNoDataMessage(message);
                // This renderer is only used below to write the image for the empty plot.
                cr = new SeriesRenderer();
                jchart = new JFreeChart(emptyplot);
                jchart.setBackgroundPaint(chart.getBGColor());
            }
            // With "hide", an empty result gives an empty body even though the placeholder plot
            // was built.
            if ((!somedata) && (missingData.equalsIgnoreCase("hide"))) {
                html.setBodySection("");
            } else {
                String qualityStr = (String) evalContext.get("chart-image-quality");
                // A quality name in the context is upper-cased and looked up with
                // ChartImageQuality.valueOf; without one, the application configuration decides.
                ChartImageQuality quality = qualityStr == null ? App.getConfig().getChartImageQuality() : ChartImageQuality.valueOf(qualityStr.toUpperCase());
                String[] htmlRefs = cr.generateHtmlReferences(
                        jchart, chart.getWidth(), chart.getHeight(), chart.getThumbWidth(), chart.getThumbHeight(), displayData, quality, App.getConfig()
                                .getChartImageAntialiasing());

                // The first reference is the stored image name. It serves both as the servlet
                // filename parameter and as the image-map name in usemap.
                String imageUrl = "servlet/DisplayChart?filename=" + htmlRefs[0];
                final int chartWidth;
                final int chartHeight;
                // The img tag uses thumbnail dimensions only when both are set; -1 in either one
                // falls back to the full size.
                if ((chart.getThumbWidth() != -1) && (chart.getThumbHeight() != -1)) {
                    chartWidth = chart.getThumbWidth();
                    chartHeight = chart.getThumbHeight();
                } else {
                    chartWidth = chart.getWidth();
                    chartHeight = chart.getHeight();
                }
                final String chartHtml =
                        "<img src='" + imageUrl + "' border='0' width=" + chartWidth + " height=" + chartHeight + "  usemap='#" + htmlRefs[0] + "'/>";

                html.setBodySection(chartHtml);

                if (displayData) {
                    // The second reference is the image map. It is added to the head only when
                    // display-data is on.
                    String imageMaps = htmlRefs[1];
                    html.addHeadSection(imageMaps);
                }
            }
        } catch (Exception e) {
            // Interruptions are still rethrown. Every other exception is shown in red in the
            // fragment body, so a failed chart still returns an Html.
            if ((e instanceof EvaluationException) && (e.getCause() instanceof InterruptedException)) {
                throw (EvaluationException) e;
            }
            logger.warn(e.getMessage());
            logger.debug("", e);
            html.setBodySection("<font color='red'>Exception: " + e.getMessage() + "</font>");
        }

        // The export property is set on both normal and error results.
        html.setProperty("export", "fragment"); //charts never export as anything but themselves.
        return html;
    }

    /**
     * Walks the input depth-first, appending each Series to cummulative in encounter order and
     * ignoring leaves that are neither arrays nor series. setAttributes runs for every non-null
     * node after its children, so the outermost input is applied last.
     */
    private void getAllSeries(Data input, SeriesArray cummulative) {
        if (input instanceof Array) {
            Array array = (Array) input;
            for (int i = 0; i < array.getSize(); i++) {
                getAllSeries(array.getItems().get(i), cummulative);
            }
        } else if (input instanceof Series) {
            cummulative.addItem(input);
        }
        if (input != null) {
            cummulative.setAttributes(input);
        }
    }

    @Override
    public String getName() {
        // Also used as the prefix of the "requires at least one input" validation warning.
        return "chart";
    }
}
