/*
 * Evaluates every input function and normalises the results into one list of chartable data:
 * hourly contour data becomes category data, tables become multi-series, and multi-series arrays
 * are collapsed. It then turns that list and the chart properties into a HighChart configuration.
 * evaluateEx drives the whole flow. getTitleString resolves title and label templates against the
 * evaluation context and the data, and getDateRange computes the combined time span used both by
 * the data-interval option and by the templates' start, end and daterange values. The categoryData
 * and useDataInterval fields carry decisions from the input pass to the rendering pass and to
 * getDateRange, so they must be set before those run. The result is an Html body holding a script
 * with its container div, an image tag, or a sized div with a message.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Annotation;
import com.sl.surveyor.data.AnnotationArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.ContourData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.ReportDateRange;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.report.HighChart;
import com.sl.surveyor.report.HighChartException;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.ColorUtils;
import com.sl.surveyor.utils.DateUtils;
import com.sl.surveyor.utils.MathUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;

import groovy.text.GStringTemplateEngine;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYSeries;

/**
 * The chart function that creates interactive charts in HTML format.
 * JavaScript code (or an image for e-mail, PDF and Word output) is generated
 * if one or more Series or data objects are passed in. If no data
 * input is found, an error message is generated.
 */
public class IChartFunction extends SimpleFunction {
    private static final Logger logger = Logger.getLogger(IChartFunction.class);

    // Basic properties
    public static final String TYPE = "chart-type";
    public static final String TITLE = "title";
    public static final String SUBTITLE = "subtitle";
    public static final String SIZE = "size";
    public static final String X_LABEL = "x-label";
    public static final String Y_LABEL = "y-label";
    public static final String FORMAT = "output-format";
    public static final String LEGEND = "legend";
    public static final String Y_SCALE = "y-scale";

    // Style properties
    public static final String DISPLAY_VALUES = "display-values";
    public static final String DISPLAY_DATA = "display-data";
    public static final String SHAPES = "shapes";
    public static final String LINE_WIDTH = "line-width";
    public static final String BACKGROUND_COLOR = "background-color";
    public static final String SERIES_COLORS = "series-colors";
    public static final String MULTIPLE_TYPES = "multiple-types";
    public static final String MULTIPLE_AXES = "multiple-axes";
    public static final String BANDING = "banding";
    public static final String BREAKS = "breaks";
    public static final String SORT = "sort";
    public static final String ROTATION = "rotation";
    public static final String HEAT_GRID= "heat-grid";
    public static final String HEAT_COLORS="heat-colors";
    public static final String LEGEND_KEY= "legend-key";
    public static final String BORDER = "border";
    public static final String TITLE_ALIGN = "title-align";
    public static final String TITLE_FONT = "title-font";
    public static final String FONT = "font";
    public static final String POINT_PADDING = "point-padding";
    public static final String GROUP_PADDING = "group-padding";
    public static final String CHART_INTERACTIVE_FLOAT = "chart-interactive-float";

    public static final String REGRESSION = "regression";
   
    /**
     * evaluateEx chooses Image when the context asks for e-mail, PDF or Word output, and
     * Interactive otherwise; FORMAT_ALL lists both choices.
     */
    public static final String FORMAT_JAVASCRIPT = "Interactive";
    public static final String FORMAT_IMAGE = "Image";
    public static final String[] FORMAT_ALL = new String[] {FORMAT_JAVASCRIPT, FORMAT_IMAGE};

    /**
     * Set to true when any input yields CategoryData or converted contour data. Once set, every
     * axis in the rendering loop is added as category data, and the default chart type becomes
     * column instead of line.
     */
    private boolean categoryData = false;
    /**
     * Read by getDateRange to choose between the data's own first and last x values and each
     * data's declared interval. evaluateEx only ever sets it to true, and does so before
     * getDateRange is first called.
     */
    private boolean useDataInterval = false; 
    
    public IChartFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef fd) {
        super(inputs, props, fd);
    }

    /**
     * The chart always produces a single Html object, whatever its inputs return.
     */
    public Collection<? extends Class<? extends Data>> getResultType() {
        return Collections.singleton(Html.class);
    }

    /**
     * Adds at most one type warning. The scan stops at the first input whose declared result types
     * share nothing with the accepted set. An empty input list gets its own separate warning.
     */
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        if (inputs.isEmpty()) {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, getName() + " requires at least one input.", this));
        }

        Collection<Class<? extends Data>> acceptableInputTypes = new HashSet<Class<? extends Data>>(Arrays.asList(
                Data.class, Series.class, SeriesArray.class, TableData.class, TableArray.class, MultiSeriesArray.class, CategoryData.class, ContourData.class, AnnotationArray.class, Annotation.class));

        for (Function input : inputs) {
            // A copy is needed because retainAll changes the set it is called on, and the input's
            // own result-type collection must stay untouched.
            Collection<? extends Class<? extends Data>> resultTypeSet = new HashSet<Class<? extends Data>>(input.getResultType()); //create temporary copy
            resultTypeSet.retainAll(acceptableInputTypes);
            boolean hasAcceptableInputType = !resultTypeSet.isEmpty();
            if (hasAcceptableInputType)
                continue;
			// Otherwise, we have unacceptable types.
			resultTypeSet = new HashSet<Class<? extends Data>>(input.getResultType());
			// Lists every declared type of the offending input. For example, types Html and Foo
			// give "...supported: Html,Foo" once deleteCharAt drops the trailing comma.
			StringBuilder sb = new StringBuilder("Inputs with these result data types are not supported: ");
			for (Class<? extends Data> dataClass : resultTypeSet)
				sb.append(dataClass.getSimpleName()).append(',');
			sb.deleteCharAt(sb.length() - 1);
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, sb.toString(), this));
			break; // No need to test subsequent inputs.

        }
    }

    /**
     * Works in two passes. First, each input is evaluated and normalised into axisData while
     * annotations and the latest error text are collected. Then, if anything chartable survived,
     * the properties are applied to a HighChart and rendered as script or image. A failing single
     * input only records a message. A failure after the first pass replaces the whole chart with a
     * red message of the chart's size.
     */
    public Data evaluateEx(Map evalContext) throws EvaluationException {

        // Every branch below fills this body section, so an Html object is returned even when
        // nothing could be charted.
        Html html = new Html("", null, null, "", "");
        boolean isSeriesArray = false;
        // When this parses as true, every div emitted below, including message and error divs,
        // also gets float:left.
        String chartFloatStr = getPropString(CHART_INTERACTIVE_FLOAT, evalContext);
        boolean chartFloat = false;
        if (chartFloatStr != null) {
            chartFloat = Boolean.parseBoolean(chartFloatStr);
        }

        // Adds a fixed grey outline to the container div's style; HighChart's own border is always
        // switched off further down.
        Boolean border = getPropBoolean(BORDER, evalContext);
        String borderStr = "";
        if (null != border && border) {
            borderStr = "border:1px #CCCCCC solid;";
        }
        
        // Type may still be null here; it is defaulted only after the inputs are evaluated,
        // because the default depends on whether category data was seen.
        String type = getPropString(TYPE, evalContext);

        boolean isCorrelate = false;
        boolean isRegression = false;
        String regressionXLabel = "";
        String regressionYLabel = "";
        // Correlate mode starts for any non-null regression value, even false, provided a
        // CorrelateFunction is found. Only a true value also draws the fitted regression line.
        Boolean regression = (Boolean) getPropertyValue(REGRESSION);
        if(regression != null) {
            Function func = findFirst(CorrelateFunction.class);
            if(func != null) {
                isCorrelate = true;
                // Coefficient mode is refused with an error instead of being charted.
                Boolean isCoeff = (Boolean) func.getPropertyValue("coefficient");
                if(isCoeff) {
                    throw new EvaluationException(this, "Correlation Coefficients cannot currently be charted with regression.");
                }
                if(regression)
                    isRegression = true;
                boolean xLabelSet = false;
                List<Function> correlateFunctionInputs = func.getInputs();
                String label;
                // Axis labels come from the correlate function's own inputs, formatted as "name
                // (units)". The first Series sets the x label, and each later Series overwrites
                // the y label, so with three series the third one's label wins.
                for(Function function: correlateFunctionInputs) {
                    // These inputs are evaluated here separately from the main input loop below.
                    Data data = function.evaluate(evalContext, getViewLogger());
                    if(data instanceof Series) {
                        Series aSeries = (Series)data;
                        label =  aSeries.getName() + " (" + aSeries.getUnits() + ")";
                        if(!xLabelSet) {
                            regressionXLabel = label;
                            xLabelSet = true;
                        } else {
                            regressionYLabel = label;
                        }
                    }
                }

            }
        }

        String multiTypes = (String) getPropertyValue(MULTIPLE_TYPES);

        String[] legendKeys = null;

        boolean isSparkline = false;
        // Any chart type containing "sparkline" shrinks the default size to 200x30 and blanks the
        // no-data message.
        if (type != null && type.contains("sparkline")) {
            isSparkline = true;
        }

        int width = 600;
        int height = 400;
        if (isSparkline) {
            width = 200;
            height = 30;
        }
        String size = (String) getPropertyValue(SIZE);
        if (size != null) {
            // Expects "WIDTHxHEIGHT"; for example, "800x300" gives 800 wide by 300 high. Any
            // failure, such as "800" with no height part, resets both values to the defaults, even
            // if width was already parsed.
            try {
                String[] wh = size.split("x");
                width = Integer.parseInt(wh[0]);
                height = Integer.parseInt(wh[1]);
            } catch (Exception e) {
                if (isSparkline) {
                    width = 200;
                    height = 30;
                } else {
                    width = 600;
                    height = 400;
                }
            }
        }

        String rotation = (String) getPropertyValue(ROTATION);
        int rotationX = 361;
        int rotationY = 361;
        // Parsed like size, with the first number going to beta and the second to alpha. A
        // malformed value resets both numbers to 361, never just one.
        if (rotation != null) {
            try {
                String[] wh = rotation.split("x");
                rotationX = Integer.parseInt(wh[0]);
                rotationY = Integer.parseInt(wh[1]);
            } catch (Exception e) {
            	rotationX = 361;
            	rotationY = 361;
            }
        }

        // This index is shared across all inputs in the rendering loop, so legend keys are used up
        // in order. With "A,B,C", a two-series array takes A and B, and the next input takes C.
        int legendKeysIndex = 0;
        String legKeys = (String) getPropertyValue(LEGEND_KEY);
        if  (legKeys != null) {
            legendKeys = legKeys.split(",");
        }

		//Try...catch at data level, but only throw message if no data is returned.
		try {
			// Holds chartable data in input order. Its index is the axis number used to pick
			// multiple-types entries and the dataN, metricN and intervalN template names.
			List<Data> axisData = new ArrayList<Data>();
		
			// Kept apart from axisData and handed to getOptions only when the options are built.
			ArrayList<Annotation> annotations = new ArrayList<Annotation>();
			
			boolean somedata = false;
			// Holds the most recent error text from any input; it is shown only if no input
			// produced chartable data.
			String message = null;
			
			int inputCount = 0;
            for (Function functionInput : inputs) {
				try {
                    // Each input is evaluated in its own try block, so one failing input never
                    // stops the others from being charted.
                    Data data = functionInput.evaluate(evalContext, getViewLogger());
                    if (data instanceof SeriesArray) {
                        isSeriesArray = true;
                    }

					// Annotation data is gathered for the chart here, but the steps below still
					// run for it as well.
					if(data instanceof Annotation) {
						annotations.add((Annotation)data);
					} else if(data instanceof AnnotationArray) {
						for(Data annotation: ((AnnotationArray)data).getItems()) {
							annotations.add((Annotation)annotation);
						}
					}

                    // Convert hourly contour data into category data (hour rows by date columns)
                    if (data instanceof ContourData) {
                        ContourData cd = ((ContourData) data);
                        // Only hourly contour data can be charted; any other type aborts this
                        // input with an error message.
                        if (!"hours".equals(cd.getType()))
                            throw new EvaluationException(this, "Cannot chart Contour data that is not of type \"hours\"");

                        Interval dr = new Interval(cd.getSD(), cd.getED());
                        // Symbols for each date in the contour range; x values index into this
                        // array to pick a column label.
                        String dates[] = DateUtils.datesToSymbols(dr, "auto");
                        categoryData = true;
                        CategoryData input = new CategoryData(data.getName(), false);
                        Integer[] x = cd.getX();
                        Double[] y = cd.getY();
                        Double[] z = cd.getZ();
                        // Seeds the hour rows 23 down to 0 with 0.0 in the first date column, so
                        // every hour appears as a row in a fixed order even if it has no values.
                        // Each point then adds value z[i] at the row for hour y[i] and the column
                        // for date index x[i].
                        for (int i = 23; i >= 0; i--) {
                            input.add(0.0, String.valueOf(i), dates[x[0].intValue()]);
                        }
                        for (int i = 0; i < x.length; i++) {
                            String columnDateLabel = dates[x[i].intValue()];
                            String rowTimeLabel = String.valueOf(y[i].intValue());
                            input.add(z[i].doubleValue(), rowTimeLabel, columnDateLabel);
                        }
                        data = input;
                    }

                    // check if is category data
                    if (data instanceof CategoryData) {
                        categoryData = true;
                    }
                    
                    // Variable inputs are charted only when return-result is exactly true, and
                    // their Html results are always skipped. These skips happen after the category
                    // flag above may already have been set.
                    if(functionInput instanceof VariableFunction) {
                    	Object returnResult = functionInput.getPropertyValue("return-result");
                    	// Skip data whose return-result is not set, is false, or which is Html
                    	if(returnResult == null || returnResult.equals(Boolean.FALSE) || data instanceof Html) {
                    		continue;
                    	}
                    }

                    // Tables are turned into multi-series form here, and that form is collapsed
                    // into a SeriesArray just below.
                    if (data instanceof TableData) {
                        data = ((TableData) data).getMultiSeries();
                    } else if (data instanceof TableArray) {
                        data = ((TableArray) data).getMultiSeries();
                    }

                    // Empty data throws an exception that is caught a few lines down. That turns
                    // it into the message shown when no other input produced data.
                    if (data != null && data.hasData()) {
						if (data instanceof MultiSeriesArray)  {						
							SeriesArray sa = ((MultiSeriesArray) data).collapse();
							data = sa;
						}
						
                        axisData.add(data);
                        somedata = true;
						inputCount++;
                    } else {
						String noDataMessage;
						// An object named "no-object" gets the generic text; otherwise the
						// object's name is included in the message.
						if ("no-object".equals(data.getObject().getName())) {
							noDataMessage  = "No chartable data found.";
						} else {
							noDataMessage = "No chartable data for " + data.getObject().getName();
						}
                        throw new EvaluationException(this, noDataMessage + " (" + data.getName() + ") for " + data.getInterval().toString());
                    }
				} catch(EvaluationException ee) {
					// An interruption propagates, so a cancelled evaluation stops instead of being
					// drawn as a message.
					if(ee.getCause() instanceof InterruptedException) {
						throw ee;
					}
					logger.warn("Evaluation Exception! Message was "+ee.getMessage());
		            logger.debug("", ee);
					message = ee.getMessage();
				} catch(Exception ie) {
					message = ie.getMessage();
					logger.warn("Evaluation Exception! Message was "+message);
		            logger.debug("", ie);
				}
			}
						
            if (!somedata) {
                if (message == null) {
                    message = "No data found.";
                }
				// Long messages are cut for display. A 150-character message becomes its first 100
				// characters plus "...", while a 101-character message is kept whole.
				if(message.length()>101) {
					message = message.substring(0, 100) + "...";
				}
                if (isSparkline) {
                    message = "";
                }

                // Uses the same size and border as a real chart, so the message occupies the
                // chart's space on the page.
                if(chartFloat) {
                    html.setBodySection("<div style=\"float: left; width:" + width + "; height:" + height + "; " + borderStr + "\">" + message + "</div>");
                } else {
                    html.setBodySection("<div style=\"width:" + width + "; height:" + height + "; " + borderStr + "\">" + message + "</div>");
                }
            } else {	
				// With no interval value, the data's own span is used when any input is exactly
				// one of the forecasting, linear projection, ARIMA, Prophet or trendline function
				// classes. Class equality means subclasses do not match. An explicit "data" value,
				// in any case, also forces it; other values keep each data's own interval.
				PropertyDef pd = props.get("interval");
				Object piv = pd.getPropertyValue();
				if (piv == null) {
					for(Function f: inputs) {
						Class<? extends Function> fc = f.getClass();
						if(fc == ForecastingFunction.class || fc == LinearProjectionFunction.class) {
							useDataInterval = true;
							break;
						} else if (fc == ArimaFunction.class) {
							useDataInterval = true;
							break;
						} else if(fc == ProphetFunction.class) {
                            useDataInterval = true;
                            break;
						} else if(fc == TrendlineFunction.class) {
							useDataInterval = true;
							break;
						}
					}
				} else {
					if(((String)getPropertyValue("interval")).equalsIgnoreCase("data")) {
						useDataInterval = true;
					}
				}
				
				// Every chartable data gets the same combined span. For example, series covering
				// 1000..5000 and 3000..9000 ms both end up with 1000..9000.
				if(useDataInterval) {
					Interval dataInterval = getDateRange(axisData);
					for(int i=0; i<axisData.size(); i++) {
						Data data = axisData.get(i);
						data.setInterval(dataInterval);
					}
				}
							
                // These are raw templates; getTitleString resolves them against the context and
                // the data before they reach the chart.
                String title =  (String) getPropertyValue(TITLE);
                String subtitle =  (String)getPropertyValue(SUBTITLE);
                String xLabel =  (String)getPropertyValue(X_LABEL);
                String yLabel =  (String)getPropertyValue(Y_LABEL);
                String yScale =  (String)getPropertyValue(Y_SCALE);//;string,Example: 0,10
                String multipleAxes = (String)getPropertyValue(MULTIPLE_AXES);
                String banding = (String)getPropertyValue(BANDING);
                Boolean breaks = getPropBoolean(BREAKS, evalContext);
                String titleAlign = (String)getPropertyValue(TITLE_ALIGN);
                String titleFont = (String)getPropertyValue(TITLE_FONT);
                String font = (String)getPropertyValue(FONT);

                // The default depends on categoryData, which is why it can only be decided after
                // the input pass.
                if (type == null) {
                    if (!categoryData) {
                        type = "line";
                    } else {
                        type = "column";
                    }
                }
                String legend = getPropString(LEGEND, evalContext);
				Boolean displayValues = getPropBoolean(DISPLAY_VALUES, evalContext);
                // set properties
                HighChart highChart = new HighChart();
                // getTitleString returns "" for a missing property and null when the template
                // resolves to blank text.
                highChart.setTitle(getTitleString(title, axisData, evalContext));
                highChart.setSubtitle(getTitleString(subtitle,axisData, evalContext));
                highChart.setHeight(height);
                highChart.setWidth(width);
                highChart.setXLabel(getTitleString(xLabel, axisData, evalContext));
                highChart.setLegend(legend);
                highChart.setDataLabels(displayValues);
                highChart.setMultipleAxes(multipleAxes);
                highChart.setBanding(banding);
                highChart.setBreaks(breaks);

                // 361 means no rotation
                highChart.set3dBeta(rotationX);
                highChart.set3dAlpha(rotationY);

                highChart.setSparkline(isSparkline);
                highChart.setBorder(false);
                if(titleAlign != null) {
                    highChart.setTitleAlign(titleAlign);
                }
                if(titleFont != null) {
                    highChart.setTitleFont(titleFont);
                }
                if(font != null) {
                    highChart.setFont(font);
                }

                // A missing padding makes parseDouble throw, and that is caught silently. Only a
                // non-null string that fails to parse is reported to the view log, and the chart
                // keeps going.
                String pointPaddingString = (String) getPropertyValue(POINT_PADDING);
                String groupPaddingString = (String) getPropertyValue(GROUP_PADDING);
                try {
                   Double pointPadding = Double.parseDouble(pointPaddingString);
                   highChart.setPointPadding(pointPadding);
                } catch (Exception e) {
                    if(pointPaddingString != null) {
                        getViewLogger().error("Invalid point-padding - " + pointPaddingString);
                    }
                }
                try {
                   Double groupPadding = Double.parseDouble(groupPaddingString);
                   highChart.setGroupPadding(groupPadding);
                } catch (Exception e) {
                    if(groupPaddingString != null) {
                        getViewLogger().error("Invalid group-padding - " + groupPaddingString);
                    }

                }
                // Each comma-separated entry becomes a start/end pair with a matching unbounded
                // flag, in order, for use across axes.
                if(yScale != null && (StringUtils.length(yScale)>0)) { // yScale present
                    try {
                        List<Double[]> yScaleList = new ArrayList<Double[]>();
                        List<Boolean> yUnboundedScaleList = new ArrayList<Boolean>();//list of UNBOUNDED true or false
                        String[] scales = yScale.split(",");
                        for(int scaleCount=0; scaleCount < scales.length ; scaleCount++){//each scale
                            String scale = scales[scaleCount].trim();
                            Double [] scaleDoubles = new Double[2];//start number,end number
                            Boolean isUnbounded = false;//UNBOUNDED false or true
                            // Blank entries are skipped entirely. The two lists therefore stay the
                            // same length, but an entry's list position can differ from its
                            // position in the text.
                            if(scale!=null && (scale.length()>0)) {
                            	//scale could be UNBOUNDED keyword only
                            	if (scale.equalsIgnoreCase("UNBOUNDED")) {
                            		// The UNBOUNDED keyword leaves both bounds null and sets only
                            		// the flag.
                            		isUnbounded = true;
                            	}
                            	else{
                            		//scale could be a start and end range, or start only
	                                String[] scaleElement = Utils.splitRange(scale);		                                
	                                scaleDoubles[0] = Double.parseDouble(scaleElement[0]);
	                                // A single value sets only the start; the end stays null.
	                                if(scaleElement.length==2){
	                                    scaleDoubles[1] = Double.parseDouble(scaleElement[1]);
	                                }
                            	}
                                yUnboundedScaleList.add(isUnbounded);
                                yScaleList.add(scaleDoubles);
                            }
                        } 
                        highChart.setYScale(yScaleList);
                        highChart.setYUnbounded(yUnboundedScaleList);//set UNBOUNDED
                    } catch (Exception e) { // parse parm error
                        getViewLogger().error("Invalid scale - " + yScale);
                    }
                }
                // When display-data or shapes is unset, the value comes from application-wide
                // defaults instead.
                Boolean displayData = getPropBoolean(DISPLAY_DATA, evalContext);
                if (displayData != null) {
                    highChart.setTooltips(displayData);
                } else {
                    highChart.setTooltips(Boolean.valueOf(App.getProperties().getProperty("global.chart.style.display-data.default")));
                }
								
	            Boolean shapes = getPropBoolean(SHAPES, evalContext);
                if (shapes != null) {
                    highChart.setMarkers(shapes);
                } else {
                    highChart.setMarkers(Boolean.valueOf(App.getProperties().getProperty("global.chart.style.shapes.default")));
                }
                                
                //handle heat grid to ensure the UI has a way to set a null value
            	Boolean heatGrid =  getPropBoolean(HEAT_GRID, evalContext);
                // A missing value means false, so the property never reaches the chart as null.
                if (heatGrid != null) {
            		highChart.setHeatGrid(heatGrid);
            	} else {
            		highChart.setHeatGrid(false); //set the heat grid false by default
            	}
                
            	// handle heat-grid coloring
            	
            	String heatColors = (String) getPropertyValue(HEAT_COLORS);
            	List<String[]> heatColorsList = new ArrayList<String[]>();
            	String heatColorsErrorMessage = null;
            	if (!StringUtils.isEmpty(heatColors)) {
            		// if contains a semicolon, then use as a list of stops,colors
            		// else use as a min color,max color only.
            		if (heatColors.contains(";")) {
                		String[] stops = heatColors.split(";");
                		List<Double> stopValueList = new ArrayList<Double>();
                		List<String> htmlColorsList = new ArrayList<String>();
                		// check for at least minimum two stops
                		if (stops.length >= 2) {
                			// parse the stops
	            			for (String stopValues : stops) {
	            				// For example, "0,blue;50,yellow;100,red" yields three pairs such
	            				// as ["0.0", html colour], since stops are stored as doubles.
	            				// Every entry must be exactly one number and one colour, and the
	            				// first bad entry stops parsing.
	            				String[] stop = stopValues.split(",");
	            				// check that there's a stop value and only one color specified
	            				if (stop.length != 2) {
	            					heatColorsErrorMessage = "Wrong number of arguments in \"stop,color\" pair: " + stopValues;
	            					break;
	            				}
	            				// validate that stop value is a number
	            				try {
	            					Double value = Double.valueOf(stop[0]);
	            					stopValueList.add(value);
	            				} catch (NumberFormatException nfe) {	            					
	            					heatColorsErrorMessage = "Stop value must be a number: " + stop[0];
	            					break;
	            				}
	            				// validate the color entry
	            				try {
	            					String colorName = stop[1].trim();
	        						Color color = ColorUtils.get(colorName);
									htmlColorsList.add(UIUtils.getHTMLColorString(color));
	        					} catch (IllegalArgumentException iae) {
	        						heatColorsErrorMessage = "Invalid color specified: " + stop[1].trim();
	        						break;
	        					}
	            			}
                		} else { // error, at least two stops must be specified
    						heatColorsErrorMessage = "At least two stops must be specified: " + heatColors;
    					}
            			// Combine the list of stops and colors
            			for (int i = 0; i < stopValueList.size() && heatColorsErrorMessage == null; i++) {
            				String[] values = {String.valueOf(stopValueList.get(i)), htmlColorsList.get(i)};
            				heatColorsList.add(values);
	        			}
            		} else {
                		// For example, "blue,red" yields one pair of two HTML colours. The max
                		// colour is parsed only after the min colour succeeded.
                		String[] minMaxColors = heatColors.split(",");
                		if (minMaxColors.length == 2) {
                			Color minColor = null;
                			Color maxColor = null;
                			try {
                				minColor = ColorUtils.get(minMaxColors[0].trim());
                			} catch (IllegalArgumentException iae) {
                				heatColorsErrorMessage = "Invalid color specified: " + minMaxColors[0].trim();
                			}
                			if (heatColorsErrorMessage == null) {
	                			try {
	                				maxColor = ColorUtils.get(minMaxColors[1].trim());
	                			} catch (IllegalArgumentException iae) {
	                				heatColorsErrorMessage = "Invalid color specified: " + minMaxColors[1].trim();
	                			}
                			}
                			if (heatColorsErrorMessage == null && minColor != null && maxColor != null) {
                				String[] minMaxHtmlColors = {UIUtils.getHTMLColorString(minColor), UIUtils.getHTMLColorString(maxColor)};
                				heatColorsList.add(minMaxHtmlColors);
                			}	    			
            			} else {
            				heatColorsErrorMessage = "Wrong number of arguments in \"min,max\": " + heatColors;
                		}
            		}
            		// After any error, the colours are only logged and are not passed to the
            		// chart.
            		if (heatColorsErrorMessage != null) {
            			getViewLogger().error("Invalid heat-colors - " + heatColorsErrorMessage);
            		} else {
            			highChart.setHeatColors(heatColorsList);
            		}
                }
            	        	
            	// The chosen sort is stored on the chart and read back later to decide whether pie
            	// input is sorted by value.
            	String sort = getPropString(SORT, evalContext);
                if (sort != null) {
                    highChart.setSortType(sort);
                } else {
                    highChart.setSortType("none");
                }
                
                String lineWidth = getPropString(LINE_WIDTH, evalContext);
                if (lineWidth != null) {
                    // Integer.valueOf throws on a non-numeric width. The outer handler catches
                    // that, so the whole chart is replaced by an error message.
                    highChart.setLineWidth(Integer.valueOf(lineWidth));
                } else {
                    highChart.setLineWidth(Integer.valueOf(App.getProperties().getProperty("global.chart.style.lineWidth.default")));
                }
                
                String bgColorString = (String)getPropertyValue(BACKGROUND_COLOR);
                if(bgColorString != null){                                                                   
                    try {
						// An unknown colour name is reported and the application default
						// background is used instead.
						Color bgColor = ColorUtils.get(bgColorString);
						highChart.setBackgroundColor(UIUtils.getHTMLColorString(bgColor));
                    } catch (IllegalArgumentException e) {
                        getViewLogger().error(e.getMessage());
                        highChart.setBackgroundColor(App.getProperties().getProperty("global.chart.style.bgcolor.default"));
                    }
                } else {
                    highChart.setBackgroundColor(App.getProperties().getProperty("global.chart.style.bgcolor.default"));
                }

                String colors = (String)getPropertyValue(SERIES_COLORS);
				if(!StringUtils.isEmpty(colors)) {
					String[] colorNames = colors.split(",");
					List<String> htmlColorsList = new ArrayList<String>();
					// Invalid names are reported and skipped, so later colours move up one slot.
					// Without this property, the comma list from the application default is used,
					// or no colours are set if it is empty.
					for (String colorName : colorNames) {
						try {
							colorName = colorName.trim();
							Color color = ColorUtils.get(colorName);
							htmlColorsList.add(UIUtils.getHTMLColorString(color));
						} catch (IllegalArgumentException e) {
							// Had a problem, report it and continue.
							getViewLogger().error(e.getMessage());
						}
					}
					highChart.setColors(htmlColorsList);
				} else {
					String defaultColors = App.getProperties().getProperty("global.chart.style.data.series.colors.default");
					String[] defaultColorsArray = null;
					if(defaultColors != null && !defaultColors.equals("")) {
							defaultColorsArray = defaultColors.split(",");
					}				
					if(defaultColorsArray != null) {
						highChart.setColors(Arrays.asList(defaultColorsArray));
					} 
				}

                String[] chartTypes = null;
                if (multiTypes != null) {
                    // Types are matched to axisData by position. Axes beyond the end of this list
                    // use the single chart type.
                    chartTypes = multiTypes.split(",");
                }

                // Ensures that plain Series are gathered into a category set only once, by the
                // first one met.
                boolean seriesCombined = false;
                int axisNumber = 0;
                for (axisNumber = 0; axisNumber < axisData.size(); axisNumber++) {

                    Data aData = axisData.get(axisNumber);

					// Renames data before it is added, so the new names appear in the chart's
					// legend.
					if (legendKeys != null) {
						ViewLogger vl = ViewLogger.get();
						if (aData instanceof SeriesArray) {
							for (int i = 0; i < aData.getSize(); i++) {
								if (legendKeysIndex < legendKeys.length && legendKeys[legendKeysIndex] != null) {
									Series s = ((SeriesArray) aData).getSeries(i);
									String newName = legendKeys[legendKeysIndex++];
	                                vl.debug("Data Name: "+ s.getName() + " -> " + newName);
									s.setName(newName);
								}
							}
						} else if (legendKeysIndex < legendKeys.length && legendKeys[legendKeysIndex] != null) {
							String newName = legendKeys[legendKeysIndex++];
                            vl.debug("Data Name: "+ aData.getName() + " -> " + newName);
							aData.setName(newName);
						}

					}
                    String chartType = type;
                    if (chartTypes != null && axisNumber < chartTypes.length) {
                        chartType = chartTypes[axisNumber].trim();
						// A sparkline entry inside multiple-types is drawn as a plain line.
						if (chartType.startsWith("sparkline")) {
							chartType = "line";
						}
                    }

					// Category mode is used when any input was category data, or for the pie,
					// 3dpie, gauge, solid-gauge and single-value types. Time-series input is then
					// summarised: each series becomes its average, named after the series, in a
					// column named after the metric.
					if (categoryData || "pie".equals(chartType) || "3dpie".equals(chartType) || "gauge".equals(chartType) || "solid-gauge".equals(chartType) || "single-value".equals(chartType)) {
						highChart.setChartDataType(HighChart.CHART_DATA_TYPE_CATEGORY);
						if (!categoryData) {
							CategoryData input = new CategoryData(aData.getName());
							if (aData instanceof SeriesArray) {
								for (int i = 0; i < ((SeriesArray) aData).getCount(); i++) {
									Series s = ((SeriesArray) aData).getSeries(i);
	                                input.add(s.getAverage(), s.getName(), aData.getMetric().getName());
								}
							} else if (aData instanceof Series) {
								// The first plain Series gathers itself and every later plain
								// Series into one category set; three Series, for example, give
								// one pie with three slices. Later Series then skip their own
								// turn.
								if (seriesCombined)
									continue;
								seriesCombined = true;
								input.add(((Series) aData).getAverage(), ((Series) aData).getName(), aData.getMetric().getName());
								// Now add any additional data
								for (int i = axisNumber + 1; i < axisData.size(); i++) {
									Data d = axisData.get(i);
									if (d instanceof Series)
                                        input.add(((Series) d).getAverage(), ((Series) d).getName(), aData.getMetric().getName());
								}
							}
							// Value sorting only changes the pie types, and only when a category
							// set was built here from series data.
							if ("value".equals(highChart.getSortType()) && ("3dpie".equals(chartType) || "pie".equals(chartType))) {
								input.sort("1a");
							}
							highChart.addData(chartType, input, isRegression, regressionXLabel, regressionYLabel, isCorrelate);
						} else {
                            // Data that is already category data is passed through unchanged.
                            highChart.addData(chartType, aData, isRegression, regressionXLabel, regressionYLabel, isCorrelate);
                        }
                    } else {
						// 0 = list (time series) data
						highChart.setChartDataType(HighChart.CHART_DATA_TYPE_SERIES);
						
						// If requested to be area-range we should do some verification...
						if("area-range".equals(chartType)) {
							// Area-range needs a multi-series input with at least two series
							// names. The plain exceptions thrown here reach the outer handler,
							// which replaces the whole chart with their message.
							if(!(aData instanceof SeriesArray))
								throw new Exception("Chart type: " + chartType + " must have a multi-series input.");
							SeriesArray arData = (SeriesArray)aData;
							if(arData.getSeriesNames().size() < 2)
								throw new Exception("Chart type: " + chartType + " must have at least two series in a multi-series input.");
                            highChart.addData(chartType, arData, isRegression, regressionXLabel, regressionYLabel, isCorrelate);
						} else if (isCorrelate) {
                            // In correlate mode each Series is drawn as a scatter. When regression
                            // is true, a line fitted by MathUtils to the same values, carrying the
                            // series' attributes, is added before it.
                            if(!(aData instanceof Series))
                               throw new Exception("Regression must have series input.");
                            Series aSeries = (Series)aData;
                            XYSeries xyRegressionSeries = MathUtils.createRegressionSeries(aSeries.getValues());
                            Series regressionSeries = new Series(xyRegressionSeries);
                            regressionSeries.setAttributes(aSeries);

                            if(isRegression) {
                                highChart.addData("line", regressionSeries, isRegression, regressionXLabel, regressionYLabel, isCorrelate);
                            }
                            highChart.addData("scatter", aData, isRegression, regressionXLabel, regressionYLabel, isCorrelate);
						} else {
                            highChart.addData(chartType, aData, isRegression, regressionXLabel, regressionYLabel, isCorrelate);
						}
                    }
                }

                if (yLabel != null)  {
                    // Labels are assigned to axes by position. Empty entries are kept as "" to
                    // hold their slot, and the others are resolved as templates and may become
                    // null.
                    String[] labelList = yLabel.split(",");
                    List<String> labels = new ArrayList<String>();
                    for (String l : labelList) {
                        if ("".equals(l)) {
                            labels.add(l);
                        } else {
                            String label = getTitleString(l,axisData, evalContext);
                            labels.add(label);
                        }
                    }
                    highChart.setYLabel(labels);
                }

                // The random value ties the script to its container div, so several charts on one
                // page each find their own element.
                Random r = new Random();
                long randomLong = r.nextLong();

				String chartWidth = String.valueOf(width);
				String chartHeight = String.valueOf(height);
				String format = FORMAT_JAVASCRIPT; // by default
				// Image output is chosen when the report option mentions e-mail or the output type
				// is pdf or word, since script cannot run there.
				String outputFormat = (String) evalContext.get("output-type-format");
				String reportOption = (String) evalContext.get("output-report-option");
				if ((reportOption != null &&  reportOption.contains("email")) || "pdf".equals(outputFormat)
                        || "word".equals(outputFormat)) {
					format = FORMAT_IMAGE;
				}
				try {
                    String chartOptions = highChart.getOptions(isSeriesArray, annotations);
                    if (FORMAT_IMAGE.equals(format)) {
                        // Turns any commented-out height and width entries in the options into
                        // active ones, so the saved PNG gets an explicit size.
                        chartOptions = chartOptions.replaceAll("//height:", "height:");
                        chartOptions = chartOptions.replaceAll("//width:", "width:");
                        // The PNG is fetched through the DisplayChart servlet by file name, and
                        // the img tag repeats the chart's size.
                        String imageName = UIUtils.saveIChartAsPNG(chartOptions, null);
                        final String imageUrl = "servlet/DisplayChart?filename=" + imageName;
                        String chartHtml = "<img src='" + imageUrl
                                + "' border='0' height=" + chartHeight
                                + " width=" + chartWidth + " />";
                        html.setBodySection(chartHtml);
                    } else {
                        // FORMAT_JAVASCRIPT case
                        StringBuffer highChartStringBuffer = new StringBuffer();
                        // The ichart-start and ichart-end comments bracket the whole chart block
                        // in the generated markup.
                        highChartStringBuffer.append("\n<!--ichart-start-->\n");
                        highChartStringBuffer.append("<script type='text/javascript'>\n");
                        highChartStringBuffer.append("$(function () {\n");
                        // Wrap getPlotLinePath so that plot line paths are not marked as flat
                        highChartStringBuffer.append("    Highcharts.wrap(Highcharts.Axis.prototype, 'getPlotLinePath', function(proceed) {\n");
                        highChartStringBuffer.append("        var path = proceed.apply(this, Array.prototype.slice.call(arguments, 1));\n");
                        highChartStringBuffer.append("        if (path) {\n");
                        highChartStringBuffer.append("            path.flat = false;\n");
                        highChartStringBuffer.append("        } \n");
                        highChartStringBuffer.append("        return path;\n");
                        highChartStringBuffer.append("    });\n");             
                        // Language options are emitted before the chart call inside the same ready
                        // handler.
                        highChartStringBuffer.append(highChart.getLangOptions());
                        highChartStringBuffer.append("  $('#chart" + randomLong + "').highcharts(\n");
                        highChartStringBuffer.append(chartOptions);
                        highChartStringBuffer.append("  );\n");
                        highChartStringBuffer.append("});\n");
                        highChartStringBuffer.append("</script>\n");
                        if(chartFloat) {
                            // The div id matches the selector in the script above; the only
                            // difference between the two branches is float:left.
                            highChartStringBuffer.append("<div id=\"chart" + randomLong + "\" style=\"float: left; width: " + chartWidth + "; height: " + chartHeight + "; " + borderStr + "\"></div>\n");
                        } else {
                            highChartStringBuffer.append("<div id=\"chart" + randomLong + "\" style=\"width: " + chartWidth + "; height: " + chartHeight + "; " + borderStr + "\"></div>\n");
                        }
                        highChartStringBuffer.append("<!--ichart-end-->\n");
                        html.setBodySection(highChartStringBuffer);
                    }
                } catch  (HighChartException chartException) {
                    // The rewrapped error is caught by the outer handler just below, which shows
                    // it in place of the chart.
                    throw new EvaluationException(this, chartException.getMessage());
                }
            }
        } catch (Exception e) {
        	// Interruptions still propagate. Every other failure is logged and shown in red inside
        	// a div of the chart's size, and is also sent to the view log.
        	if(e instanceof EvaluationException && e.getCause() instanceof InterruptedException) {
        		throw (EvaluationException)e;
        	}
        	logger.warn(e.getMessage());
            logger.debug("", e);
            if (chartFloat) {
                html.setBodySection("<div style=\"float: left; width:" + width + "; height:" + height + "; " + borderStr + "\"><font color='red'>" + e.getMessage() + "</font></div>");
            } else {
                html.setBodySection("<div style=\"width:" + width + "; height:" + height + "; " + borderStr + "\"><font color='red'>" + e.getMessage() + "</font></div>");
            }
            getViewLogger().error(e.getMessage());
        }

        return html;
    }

    public String getName() {
        // Also used as the function name in the validation warning text.
        return "chart-interactive";
    }

    /**
        * Resolves a template string against the evaluation context and the chart data.
        * @param template String to evaluate
        * @return String, or null if the result is blank
        */
    private String getTitleString(String template, List<Data> dataList, Map evalContext) {
        // A missing template gives "" rather than null, so unset titles and labels reach the chart
        // as empty text.
        if (template == null) {
            return "";
        }
        // Starts as the raw template, so any failure below returns the template text unchanged.
        String ret = template;
        try {

            // Create Property Bundle based on environment object list and Environment itself.
            Properties p = new Properties();
            for (Object name : evalContext.keySet()) {
                Object value = evalContext.get(name);
                if (value != null) {
                    // Context keys are normalised to usable names. For example, "@Report Name" is
                    // stored as "_Report_Name" and also as "_report_name".
                    String keyname = name.toString().replaceAll("[@\\- ]", "_");
                    p.put(keyname, value);
                    p.put(keyname.toLowerCase(), value);
                }
            }

            // The span depends on useDataInterval, so evaluateEx must have settled that flag
            // before any title is resolved.
            Interval dateRange = getDateRange(dataList);
            p.put("start", new ReportDate(dateRange.getStart()));
            p.put("end", new ReportDate(dateRange.getEnd()));
            p.put("daterange", new ReportDateRange(dateRange.getStart(), dateRange.getEnd()));

            // The index i matches the axisData position. Null and annotation entries are skipped
            // without shifting later indices, so data2 always names the third chartable entry.
            for (int i = 0; i < dataList.size(); i++) {
                Data d = dataList.get(i);
				if(d == null)
					continue;
				if(d instanceof Annotation)
					continue;
				
                p.put("data" + i, d);
                if (d.getObject() != null) {
                    AnObject obj = d.getObject();
                    // An instance is stored as instanceN and its top-level object under its type
                    // name plus N. A top-level object is stored under its type name plus N, and
                    // anything else as groupN.
                    if (obj.getType().isInstance()) {
                        p.put("instance" + i, obj);
                        AnObject topLevelObj = obj.getTopLevel();
                        if (topLevelObj != null) {
                            p.put(topLevelObj.getType().getName() + i, topLevelObj);
                        }
                    } else if (obj.getType().isTopLevel()) {
                        p.put(obj.getType().getName() + i, obj);
                    } else {
                        p.put("group" + i, obj);
                    }
                }
                if (d.getMetric() != null) {
                    p.put("metric" + i, d.getMetric());
                }
                if (d.getInterval() != null) {
                    p.put("interval" + i, d.getInterval());
                }
            }

            //Make sure we have the "object" name defined as well for back compatibility
            if (!p.containsKey("object") && p.containsKey("objects")) {
                Collection<AnObject> objs = (Collection<AnObject>) evalContext.get("objects");
                if (objs.size() > 0) {
                    AnObject o3 = objs.iterator().next();
                    if(o3.getTopLevel() != null) {
                        AnObject topLevelObj = o3.getTopLevel();
                        p.put("object", topLevelObj);
                        p.put(topLevelObj.getType().getName(), topLevelObj);
                    }
                }
            }

            // Use template engine to resolve the template.
            GStringTemplateEngine te = new GStringTemplateEngine();
            // Placeholders such as ${start} or ${data0.name} are resolved against the bundle built
            // above.
            ret = te.createTemplate(template).make(p).toString();

            // If nothing is the target string... return null
            if (ret.trim().length() == 0) {
                ret = null;
            }
        } catch (Exception e) {
        	logger.warn(e.getMessage());
            logger.debug("", e);
        }
        return ret;
    }

	
	//Get the overall date range spanned by the data (earliest start to latest end);
	//falls back to the first data's interval if no range can be determined
	private Interval getDateRange(List<Data> dataList) {
		// Sentinel values: min starts at the largest long and max at 0, so the checks after the
		// loop can tell when nothing was found.
		long min = Long.MAX_VALUE;
		long max = 0;
		Interval chartdr;

		for (int i = 0; i < dataList.size(); i++) {
			long tsd = 0;
			long ted = 0;

			Data data = dataList.get(i);
			if(data instanceof Annotation)
				continue;
			
			// In data-interval mode, the span covers each series' first and last x values. An
			// empty series throws on getX and is silently skipped, so it contributes nothing.
			if(useDataInterval) {
				if (data instanceof Series) {
					XYSeries xy = ((Series) data).getValues();
					try {
						tsd = xy.getX(0).longValue();
						ted = xy.getX(xy.getItemCount() - 1).longValue();
						if(tsd < min) {
							min = tsd;
						}
						if(ted > max) {
							max = ted;
						}
					} catch (Exception e) {}
				} else {
					// Any non-Series data here is treated as a SeriesArray, and each of its series
					// adds its own first and last x values.
					for (Data series : ((SeriesArray) data).getItems()) {
						XYSeries xy = ((Series) series).getValues();
						try {
							tsd = xy.getX(0).longValue();
							ted = xy.getX(xy.getItemCount() - 1).longValue();
							if (tsd < min) {
								min = tsd;
							}
							if (ted > max) {
								max = ted;
							}
						} catch (Exception e) {
						}
					}
				}
			}
			else {
				// Otherwise the declared interval is used. For a SeriesArray without one, the
				// first member series that has an interval supplies it.
				Interval ivl = data.getInterval();
				if(ivl == null && data instanceof SeriesArray) {
					for(Data series: ((SeriesArray)data).getItems()) {
						ivl = series.getInterval();
						if(ivl != null)
							break;
					}
				}
				tsd = ivl.getStart().getTime();
				ted = ivl.getEnd().getTime();
			    if (tsd < min) {
					min = tsd;
				}
				if(ted > max) {
					max = ted;
				}
			}
		}
		// When no span was found, the first data's own interval is returned instead; this expects
		// the list to be non-empty.
		if(min==Long.MAX_VALUE || max==0){
			logger.info("Error getting interval range from data - using request range.");
			Data data = dataList.get(0);
		    chartdr = data.getInterval();
		} else if(min==max) {
			logger.info("Warning - only one interval was selected, using request range.");
			Data data = dataList.get(0);
		    chartdr = data.getInterval();
		} else {
			// For example, series covering 1000..5000 and 3000..9000 ms give an interval from 1000
			// to 9000.
			chartdr = new Interval(new Date(min), new Date(max));
		}
	    return chartdr;
	}

}
