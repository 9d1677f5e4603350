package com.sl.surveyor.functions.impl;

import com.bestcode.mathparser.IMathParser;
import com.bestcode.mathparser.MathParserFactory;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Grouping;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.UnsupportedInputException;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;

/**
 * Supports combining up to two metrics with a given expression in order to produce a new metric derived
 * from the invocation of the expression for each interval.
 *
 * Note that the lowercase character 'a' represents the first input and 'b' represents the second input.
 */

public class ArithmeticFunction extends SimpleFunction {

    private static final Logger logger = Logger.getLogger(ArithmeticFunction.class);

    /**
     * Expression Built In property.
     */
    public static final String EXPRESSION = "expression";
    /**
     * When true, and neither a display name nor an '=' suffix is given, the result name is built
     * from the expression with the input names substituted. Otherwise the first input's name is
     * kept.
     */
    public static final String CHANGE_NAME = "change-name";
    /**
     * Substituted for values absent from an input. It also enables the union of intervals and
     * tolerance of a failing input.
     */
    public final static String MISSING_VALUE = "missing-value";

    /**
     * Expression parser that processes formulas.
     */
    private IMathParser expressionParser = MathParserFactory.create();

    /**
     * Uses super constructor to set inputs, properties, and def.
     * @param inputs function inputs.
     * @param props function properties.
     * @param def functionDef for this function.
     */
    public ArithmeticFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
        super(inputs, props, def);
    }

    /**
     * Process the two inputs using the expression to generate a new value.
     * @param evalContext context for the evaluation.
     * @return new metric with values calculated from the expression applied to the
     * inputs.
     */
    @Override
    public Data evaluateEx(Map evalContext) throws EvaluationException {
        Data result;
        String expression = getPropString(EXPRESSION, evalContext);
        // A blank expression passes the first input through unchanged.
        if (expression.trim().length() == 0) {
            result = inputs.get(0).evaluate(evalContext, getViewLogger());
        } else if (inputs.size() >= 2) {
            Double missingval = (Double) getPropertyValue(MISSING_VALUE);
            if (missingval == null) {
                result = calculatePossibleArray(evalContext,
                        inputs.get(0).evaluate(evalContext, getViewLogger()),
                        inputs.get(1).evaluate(evalContext, getViewLogger()));
            } else {
                // With a missing value configured, a failing input is tolerated. Its exception is
                // discarded and it is replaced below by an empty copy of the other input, whose
                // values then all fall back to the missing value.
                Data input1 = null;
                try {
                    input1 = inputs.get(0).evaluate(evalContext, getViewLogger());
                } catch (Exception e){}
                Data input2 = null;
                try {
                    input2 = inputs.get(1).evaluate(evalContext, getViewLogger());
                } catch (Exception e){}

                if (input1 == null && input2 == null) {
                    throw new EvaluationException(this, "No Data to process.");
                } else if (input1 == null) {
                    try {
                        input1 = DataUtils.copyDataType(input2);
                    } catch (Exception e) {
                        throw new EvaluationException(this, "Unknown input type for input2");
                    }
                    input1.setAttributes(input2);
                    // The empty copy with the same attributes stands in as 'a', and the second
                    // input stays 'b'.
                    result = calculatePossibleArray(evalContext, input1, input2);
                } else if (input2 == null) {
                    try {
                        input2 = DataUtils.copyDataType(input1);
                    } catch (Exception e) {
                        throw new EvaluationException(this, "Unknown input type for input1");
                    }
                    input2.setAttributes(input1);
                    result = calculatePossibleArray(evalContext, input1, input2);
                } else {
                    result = calculatePossibleArray(evalContext, input1, input2);
                }
            }
        } else {
            // Fewer than two inputs: the expression sees only 'a'.
            result = calculatePossibleArray(evalContext, inputs.get(0).evaluate(evalContext, getViewLogger()));
        }
        return result;
    }

    private Data calculatePossibleArray(Map context, Data input) throws EvaluationException {
        Data ret = null;
        if (input instanceof Array) {
            Array arrayInput = (Array) input;
            checkArrayTypes(arrayInput); // make sure everybody has same type
            Array resultArray;
            if (input instanceof SeriesArray) {
                resultArray = new SeriesArray(input.getName());
            } else {
                resultArray = new Array(input.getName());
            }
            resultArray.setAttributes(input);
            for (Data d : arrayInput.getItems()) {
                resultArray.addItem(calculate(context, d));
            }
            ret = resultArray;
        } else {
            ret = calculate(context, input);
        }
        return ret;
    }

    private Data calculatePossibleArray(Map context, Data input1, Data input2) throws EvaluationException {
        Data ret = null;
        if ((input1 instanceof Array) && (input2 instanceof Array)) {
            Array arrayInput1 = (Array)input1;
            Array arrayInput2 = (Array)input2;
            checkArrayTypes(arrayInput1, arrayInput2); // make sure everybody has same type
            Array resultArray = new Array(input1.getName());
            if (input1 instanceof SeriesArray && input2 instanceof SeriesArray) {
                resultArray = new SeriesArray(input1.getName());
            } else if (input1 instanceof MultiSeriesArray && input2 instanceof MultiSeriesArray) {
                resultArray = new MultiSeriesArray(input1.getName());
            }
            resultArray.setAttributes(input1);
            boolean multiItemGrouping = true;
            boolean multiSystemResult = false;
            ObjectType ot1 = DataUtils.getContainedObjectType(input1);
            ObjectType ot2 = DataUtils.getContainedObjectType(input2);
            String name1 = "system";
            if (ot1 != null) {
              name1 = StringUtils.properCase(ot1.getName());
            }
            String name2 = "system";
            if (ot2 != null) {
              name2 = StringUtils.properCase(ot2.getName());
            }
            if (input1.isEmpty() && input2.isEmpty()) { // nothing to do...
                // When both inputs are empty, the first input itself is returned, not the freshly
                // built result array.
                return input1;
            }
            Grouping maingroup;
            Grouping secondgrp;
            // Group by object type and instance when the first series of either non-empty input
            // carries an instance. Otherwise group by object type alone, using "system" when there
            // is no contained object type.
            if (input1 instanceof SeriesArray && input2 instanceof SeriesArray &&
                    ( (input1.hasData() && ((SeriesArray)input1).getSeries(0).getInstance() != null) ||
                       (input2.hasData() && ((SeriesArray)input2).getSeries(0).getInstance() != null)) ) {
              maingroup = arrayInput1.groupBy(name1 + ",instance");
              secondgrp = arrayInput2.groupBy(name2 + ",instance");
            } else if (input1 instanceof MultiSeriesArray && input2 instanceof MultiSeriesArray) {
              try {
                arrayInput1 = (SeriesArray) arrayInput1.collapse();
                arrayInput2 = (SeriesArray) arrayInput2.collapse();
              } catch (Exception e) {
                throw new EvaluationException(this, "Exception caught collapsing inputs");
              }
              maingroup = arrayInput1.groupBy(name1 + ",instance");
              secondgrp = arrayInput2.groupBy(name2 + ",instance");
              multiSystemResult = true;
            } else if (input1 instanceof SeriesArray && input2 instanceof SeriesArray) {
              maingroup = arrayInput1.groupBy(name1);
              secondgrp = arrayInput2.groupBy(name2);
              multiItemGrouping = false;
            } else {
              throw new EvaluationException(this, "Unsupported Inputs Combination");
            }

            // When the first input is empty, iterate over the second input's keys instead. The
            // ternaries in the inner loop swap the operands back so 'a' still refers to the first
            // input.
            if (input1.isEmpty()) {
              Grouping temp = maingroup;
              maingroup = secondgrp;
              secondgrp = temp;
            }

            for (Object groupByValue : maingroup.getKeys()) {
                if (multiItemGrouping) {
                  Grouping firstInnerGroup = maingroup.get(groupByValue);
                  Grouping secondInnerGroup = secondgrp.get(groupByValue);
                  SeriesArray innerResult = null;
                  if (multiSystemResult) {
                    innerResult = new SeriesArray(groupByValue.toString());
                    innerResult.setAttributes(input1);
                    innerResult.setObject((AnObject)groupByValue);
                  }
                  for (Object innerGroupValue : firstInnerGroup.getKeys()) {
                      // Only the first item in each group is used, so further series sharing the
                      // same key are ignored.
                      Data d1 = (Data)firstInnerGroup.get(innerGroupValue).getItems().get(0);
                      Data d2;
                      try {
                        d2 = (Data)secondInnerGroup.get(innerGroupValue).getItems().get(0);
                      } catch (Exception e) {
                        logger.warn("No match for " + groupByValue.toString() + " in " + (input1.isEmpty() ? "first" : "second") + " input.");
                        // With no partner, an empty series carrying d1's name and attributes is
                        // used. Without a missing value, processSeries then drops every interval.
                        // With one, every 'b' becomes the missing value.
                        d2 = new Series(d1.getName());
                        d2.setAttributes(d1);
                      }
                      if (multiSystemResult) {
                        innerResult.addItem(calculate(context, (input1.isEmpty()? d2 : d1), (input1.isEmpty()? d1 : d2)));
                      } else {
                        resultArray.addItem(calculate(context, (input1.isEmpty()? d2 : d1), (input1.isEmpty()? d1 : d2)));
                      }
                  }
                  if (multiSystemResult) {
                    resultArray.addItem(innerResult);
                  }
                } else {
                  Data d1 = (Data)maingroup.get(groupByValue).getItems().get(0);
                  Data d2;
                  try {
                    d2 = (Data)secondgrp.get(groupByValue).getItems().get(0);
                  } catch (Exception e) {
                    logger.warn("No match for " + groupByValue.toString() + " in " + (input1.isEmpty() ? "first" : "second") + " input.");
                    d2 = new Series(d1.getName());
                    d2.setAttributes(d1);
                  }
                  resultArray.addItem(calculate(context, (input1.isEmpty()? d2 : d1), (input1.isEmpty()? d1 : d2)));
                }
              }
            if (resultArray instanceof MultiSeriesArray) {
            }
            ret = resultArray;
        } else {
            ret = calculate(context, input1, input2);
        }
        return ret;
    }

    /**
     * Get name of this function.
     * @return name.
     */
    @Override
    public String getName() {
        return "arithmetic";
    }

    /**
     * Runs calculations using the function expression. This can handle a metric or several metrics.
     * @param context context used for evaluation.
     * @param data input to arithmetic.
     * @return data as properties and type of the input with the values changed.
     * @throws EvaluationException if the expression cannot be evaluated or the input is unsupported.
     */
    private Data calculate(Map context, Data data) throws EvaluationException {
        Data result;
        if (data instanceof Series) {
          result = processSeries(context, (Series) data);
        } else if (data instanceof CategoryData) {
            DefaultCategoryDataset cds = ((CategoryData)data).getCategory();
            String name = (String) getPropertyValue("display-name");
            String ex = getPropString(EXPRESSION, context);
            Map<String, Object> p = new HashMap<>();
            p.put("data", data);
            p.putAll(context);
            ObjectType ot = DataUtils.getContainedObjectType(data);
            if (ot == null) {
                p.put(ObjectType.SYSTEM.getName(), data.getTopLevel());
                p.put("object", data.getTopLevel());
            } else {
                p.put(ot.getName(), data.getTopLevel());
                p.put("object", data.getTopLevel());
            }
            ex = StringUtils.applyTemplate(ex, "", p);

      // Without a display name or an '=' suffix, the whole templated expression becomes the column
      // name. Otherwise spaces become underscores: "Total Reads" becomes "Total_Reads".
      if ((String)getPropertyValue("display-name") == null && ex.indexOf("=") < 0) {
        name = ex;
      } else {
        int eq = ex.indexOf("=");
        if (eq >= 0) {
          if (name == null)
          {
            name = ex.substring(eq+1);
          }
          ex = ex.substring(0, eq);
        }
        name = name.replaceAll(" ", "_");
      }
            // each lowercase letter in the expression refers to a column ('a' is the first column)
            List<Character> varCols = new ArrayList<>();
            for (int i = 0; i < ex.length(); i++) {
                final char col = ex.charAt(i);
                if (Character.isLowerCase(col)) {
                    varCols.add(col);
                }
            }

            expressionParser.setExpression(ex);
            Double missingval = getPropDouble(MISSING_VALUE, context);

            try {
                int cols, colval;
                Number cvalue;
                for (int row = 0; row < cds.getRowCount(); row++) {
                  for (cols = 0; cols < varCols.size(); cols++) {
                    colval = varCols.get(cols) - 'a';
                    cvalue = null;
                    try {
                      // A column index past the end throws here. It is treated the same as an
                      // empty cell.
                      cvalue = cds.getValue(row, colval);
                    } catch (Exception e) {}
                    if (cvalue == null) {
                      if (missingval == null) {
                        // Leaving early keeps cols below varCols.size(), so the check after the
                        // loop skips writing this row.
                        break;
                      } else {
                        cvalue = missingval;
                      }
                    }
                    expressionParser.setVariable(varCols.get(cols).toString(), cvalue.doubleValue());
                  }
                  if (cols == varCols.size()) {
                    // The computed value is added as a new column of the input's own dataset,
                    // keyed by the row key and the result name.
                    cds.addValue(expressionParser.evaluate(), cds.getRowKey(row), name);
                  }
                  // Clears the variables so values from this row do not carry into the next one.
                  expressionParser.deleteAllVars();
                }
            } catch (Exception e) {
                throw new EvaluationException(this, "Failed to evaluate expression '"+ex+"'", e);
            }

            result = new CategoryData(((CategoryData) data).getName());
            ((CategoryData) result).set(cds);
        } else if (data instanceof SeriesArray) {
            // for series array, create an array, process the data sets individually then
            // add processed sets to new array..
            result = new SeriesArray(data.getName());
            for (Iterator it = ((Array) data).getItems().iterator(); it.hasNext();) {
                ((Array)result).addItem(processSeries(context, (Series) it.next()));
            }
        } else {
            throw new UnsupportedInputException(this, data);
        }
        result.setAttributes(data);
        return result;
    }

    /**
     * Runs calculations using the function expression on two inputs. This
     * can handle a metric or several metrics.
     *
     * @param context context used for evaluation.
     * @param data input to arithmetic.
     * @param data2 second input to arithmetic.
     * @return data as properties and type of the input with the values changed.
     * @throws EvaluationException if the expression cannot be evaluated or the inputs are unsupported.
     */
    private Data calculate(Map context, Data data, Data data2) throws EvaluationException {
        Data result = null;
        String ex = getPropString(EXPRESSION, context);
        if ((data instanceof SeriesArray) && (data2 instanceof SeriesArray)) {
            // combine series with the same name from both arrays.
            result = new SeriesArray(ex);
            List<Data> ms = ((SeriesArray) data).getItems();
            List<Data> ms2 = ((SeriesArray) data2).getItems();
            Map<String, Series> m2lu = new HashMap<>(); // make lookup table for 2nd array values.
            for (int i = 0; i < ms2.size(); i++) {
                Series s = (Series) ms2.get(i);
                // Series are matched by name. If names repeat in the second array, the last one
                // wins.
                m2lu.put(s.getName(), s);
            }
            for (int i = 0; i < ms.size(); i++) {
                Series s = (Series) ms.get(i);
                Series s2 = m2lu.get(s.getName());
                Series scalc = processSeries(context, s, s2);
                scalc.setObjects(s);
                ((Array) result).addItem(scalc);
            }
        } else if (((data instanceof SeriesArray) && !(data2 instanceof SeriesArray))
                || (!(data instanceof SeriesArray) && (data2 instanceof SeriesArray))) {
            result = new SeriesArray(data.getName());
            SeriesArray array;
            Series series;
            // Records which operand is the single series, so 'a' always binds to the first input
            // and 'b' to the second.
            boolean seriesIsFirst = data instanceof Series;

            if (!seriesIsFirst) {
                array = ((SeriesArray) data);
                series = ((Series) data2);
            } else {
                array = ((SeriesArray) data2);
                series = ((Series) data);
            }
            // combine the single series with each series of the array in turn.
            for (Iterator<? extends Data> it = array.getItems().iterator(); it.hasNext();) {
                if (seriesIsFirst) {
                    ((Array)result).addItem(processSeries(context, series, (Series) it.next()));
                } else {
                    ((Array)result).addItem(processSeries(context, (Series) it.next(), series));
                }
            }
        } else if ((data instanceof Series) && (data2 instanceof Series)) {
            result = processSeries(context, (Series)data, (Series)data2);
        } else if ((data instanceof CategoryData) && (data2 instanceof CategoryData)) {
            Map<String, Object> p = new HashMap<>();
            p.put("data", data);
            p.putAll(context);
            ObjectType ot = ObjectType.SYSTEM;
            if (DataUtils.getContainedObjectType(data) != null) {
                ot = DataUtils.getContainedObjectType(data);
            }
            p.put(ot.getName(), data.getTopLevel());
            p.put("object", data.getTopLevel());
            // The suffixes 0 and 1 let the expression template refer to the first and second input
            // separately.
            p.put(ot.getName() + "0", data.getTopLevel());
            p.put(ot.getName() + "1", data2.getTopLevel());
            p.put("object0", data.getTopLevel());
            p.put("object1", data2.getTopLevel());
            p.put("data0", data.getTopLevel());
            p.put("data1", data2.getTopLevel());
            ex = StringUtils.applyTemplate(ex, "", p);
            DefaultCategoryDataset cd = ((CategoryData)data).getCategory();
            DefaultCategoryDataset cd2 = ((CategoryData)data2).getCategory();
            DefaultCategoryDataset computed = new DefaultCategoryDataset();

            expressionParser.setExpression(ex);
            try {
                for (int i = 0; i < cd.getRowCount(); i++) {
                    String rowname = (String)cd.getRowKey(i);
                    int cd2row = cd2.getRowIndex(rowname);
                    // Rows absent from the second dataset produce no output.
                    if (cd2row > -1) {
                        for (int j = 0; j < cd.getColumnCount(); j++) {
                            Number v1 = cd.getValue(i,j);
                            String colname = (String)cd.getColumnKey(j);
                            // The missing value is kept only when the lookup throws. A cell that
                            // exists but holds null replaces it, and that cell is skipped.
                            Number v2 = getPropDouble(MISSING_VALUE, context);
                            try {
                                v2 = cd2.getValue(rowname, colname);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                // missing value
                            } catch (UnknownKeyException e) {
                                // unknown row
                            }
                            if (v1 != null && v2 != null) {
                                expressionParser.setVariable("a", v1.doubleValue());
                                expressionParser.setVariable("b", v2.doubleValue());
                                computed.addValue(expressionParser.evaluate(), rowname, colname);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new EvaluationException(this,"Failed to evaluate expression '"+ex+"'",e);
            }
            result = new CategoryData(data.getName());
            ((CategoryData) result).set(computed);
        } else {
          throw new EvaluationException(this, "Unsupported input combination");
        }
        result.setAttributes(data);

        return result;
    }

    /**
     * Calculate new values using the expression and the intervals. Supports metrics with a different
     * number of intervals (less in one or both), however, if the missing_value is specified then the
     * result will add back in these missing values.
     * Updates name if config says to do this.
     *
     * @param context context object for evaluation.
     * @param metric1 first metric with property values.
     * @param metric2 second metric with property values.
     * @return new metric with items resulting from applying expression to the two metrics.
     */
    private Series processSeries(Map context, Series metric1, Series metric2) throws EvaluationException {
        XYSeries series1 = metric1.getValues();
        XYSeries series2 = metric2.getValues();
        String name = "";
        String ex = getPropString(EXPRESSION, context);
        Map<String, Object> p = new HashMap<>();
        p.put("data", metric1);
        p.putAll(context);
        ObjectType ot1 = ObjectType.SYSTEM;
        if (DataUtils.getContainedObjectType(metric1) != null) {
            ot1 = DataUtils.getContainedObjectType(metric1);
        }
        ObjectType ot2 = ObjectType.SYSTEM;
        if (DataUtils.getContainedObjectType(metric2) != null) {
            ot2 = DataUtils.getContainedObjectType(metric2);
        }
        p.put(ot1.getName(), metric1.getTopLevel());
        p.put(ot1.getName() + "0", metric1.getTopLevel());
        p.put(ot2.getName() + "1", metric2.getTopLevel());
        p.put("object0", metric1.getTopLevel());
        p.put("object1", metric2.getTopLevel());
        p.put("data0", metric1.getTopLevel());
        p.put("data1", metric2.getTopLevel());
        ex = StringUtils.applyTemplate(ex, "", p);

        if ((String)getPropertyValue("display-name") != null) {
          name = getSeriesName(metric1.getName(), metric1);
        } else {
          // Text after '=' names the result and is cut from the expression. For example,
          // "a+b=total" evaluates "a+b" and names the series "total".
          int eq = ex.indexOf("=");
          if (eq >= 0) {
            name = ex.substring(eq + 1);
            ex = ex.substring(0, eq);
          } else {
            name = ex;
            if (getPropBoolean(CHANGE_NAME, context)) {
              // Each 'a' or 'b' is replaced together with the non-letters around it, so operators
              // and spaces disappear. For example, "a / b" with names "reads" and "writes" becomes
              // "readswrites".
              name = name.replaceAll("[^a-zA-Z]*a[^a-zA-Z]*", metric1.getName());
              name = name.replaceAll("[^a-zA-Z]*b[^a-zA-Z]*", metric2.getName());
            } else {
              name = metric1.getName();
            }
          }
        }

        Double missingval = getPropDouble(MISSING_VALUE, context);
        // Intervals from series2 are added only when a missing value is configured. Without one,
        // the result covers series1's intervals, and any interval absent from series2 is dropped
        // below.
        XYSeries resultSeries = getIntervals(name, series1, series2, (missingval != null));

        expressionParser.setExpression(ex);
        Number xval;
        int i1 = -1,
            i2 = -1;
        double y1,
               y2;
        try {
            for (int i = 0; i < resultSeries.getItemCount(); i++) {
                xval = resultSeries.getX(i);
                if ((i1 = series1.indexOf(xval)) >= 0) {
                    y1 = series1.getY(i1).doubleValue();
                } else {
                    // This unboxes the missing value. It is only reached when the missing value is
                    // set: without it, getIntervals takes only series1's intervals, so
                    // series1.indexOf always finds xval.
                    y1 = missingval;
                }
                if ((i2 = series2.indexOf(xval)) >= 0) {
                    y2 = series2.getY(i2).doubleValue();
                } else {
                    if(missingval == null) {
                        // delete(i, i--) passes i as both start and end, so it removes exactly the
                        // item at i, then steps i back by one. The loop's i++ then revisits the
                        // same index, which now holds the next interval. For example, if intervals
                        // 10, 20, 30 are at 0..2 and 20 is dropped at i=1, the next pass reads 30
                        // at index 1.
                        resultSeries.delete(i, i--);
                        continue;
                    } else {
                      y2 = missingval;
                    }
                }
                expressionParser.setVariable("a", y1);
                expressionParser.setVariable("b", y2);
                resultSeries.update(xval, expressionParser.evaluate());
            }
        } catch (Exception e) {
            throw new EvaluationException(this, "Failed to evaluate expression '"+ex+"'", e);
        }

        Series result = new Series(resultSeries);
        result.setAttributes(metric1);

        updateMetricName(result, name, new HashMap<>());
        return result;
    }

    /**
     * Provide a new xyseries with all of the intervals, but no values.
     * Contains the intervals of series1, and, if union is set, also those of series2.
     * @param name name to be used for resultant series.
     * @param series1 first series.
     * @param series2 second series.
     * @param union if true, also include all of the intervals from series2.
     * @return series with intervals but no values.
     */
    private XYSeries getIntervals(String name, XYSeries series1, XYSeries series2, boolean union) {
        // The series is auto-sorted and allows no duplicate x values. Placeholder y values of 0
        // are overwritten by update() in processSeries.
        XYSeries newSeries = new XYSeries(name, true, false);
        for (int i = 0; i < series1.getItemCount(); i++) {
            newSeries.add(series1.getX(i), 0d);
        }

        if (union) {
            for (int i = 0; i < series2.getItemCount(); i++) {
              // addOrUpdate rather than add, because an interval shared with series1 is already
              // present and add would reject the duplicate x.
              newSeries.addOrUpdate(series2.getX(i), 0d);
            }
        }
        return newSeries;
    }

    /**
     * Process single series as inputs (will be combined with property).
     * @param context context for evaluation.
     * @param series series with metric properties.
     * @return new series with values from expression evaluated against the input values.
     */
    private Series processSeries(Map context, Series series) throws EvaluationException {
        XYSeries xyseries = series.getValues();
        String name = "";
        String ex = getPropString(EXPRESSION, context);

        Map<String, Object> p = new HashMap<>();
        p.put("data", series);
        p.putAll(context);
        ObjectType ot = ObjectType.SYSTEM;
        if (DataUtils.getContainedObjectType(series) != null) {
            ot = DataUtils.getContainedObjectType(series);
        }
        p.put(ot.getName(), series.getTopLevel());
        ex = StringUtils.applyTemplate(ex, "", p);

        if (getPropertyValue("display-name") != null) {
          name = getSeriesName(series.getName(), series);  // series is an input, use its name for templates
        } else {
          int eq = ex.indexOf("=");
          if (eq >= 0) {
            name = ex.substring(eq + 1);
            ex = ex.substring(0, eq);
          } else {
            name = ex;
            if (getPropBoolean(CHANGE_NAME, context)) {
              // Every 'a' in the expression is replaced by the series name, with no surrounding
              // characters removed.
              name = name.replaceAll("a", series.getName());
            } else {
              name = series.getName();
            }
          }
        }

        XYSeries resultSeries = new XYSeries(name, true, false);
        expressionParser.setExpression(ex);

        try {
            for (XYDataItem dataItem : (List<XYDataItem>) xyseries.getItems()) {
                expressionParser.setVariable("a", dataItem.getY().doubleValue());
                resultSeries.add(dataItem.getX(), expressionParser.evaluate());
            }
        } catch (Exception e) {
            throw new EvaluationException(this, "Failed to evaluate expression '"+ex+"'", e);
        }

        Series result = new Series(resultSeries);
        result.setAttributes(series);
        updateMetricName(result, name, new HashMap<>());
        return result;
    }

    /**
     * Validate the inputs.  Note if we have more than two inputs, we produce a warning
     * since only the first two inputs will be used.
     * @param results output list of validation messages.
     * @param ancestry function ancestry.
     */
    @Override
    protected void validateInputs(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
        super.validateInputs(results, ancestry);
        // Only the first two inputs are ever evaluated, so extra inputs are reported rather than
        // rejected.
        if (inputs.size() > 2) {
            getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN,
                    "arithmetic function only supports up to 2 inputs", this, null));
        }
    }

    @Override
    public String toString() {
        String s = "";
        for (int i = 0; i < inputs.size(); i++) {
            s += inputs.get(i);
            if (i < inputs.size() -1) {
                s += ", ";
            }
        }
        String expr = (String)getPropertyValue("expression");
        if (expr == null) {
            expr = "$expression";
        }
        return "Arithmetric(\"" + expr + "\"," + s + ")";
    }
}
