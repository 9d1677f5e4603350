/*
 * Converts the result of the first input into CategoryData backed by a JFreeChart
 * DefaultCategoryDataset. CategoryData is returned as is, while TableData, a single Series and a
 * SeriesArray are converted directly. MultiSeriesArray and CategoryArray are collapsed first and
 * then converted recursively. Any other type raises EvaluationException, as does a TableData whose
 * cells do not have the expected types.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.CategoryArray;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;

public class DataConversionFunction extends SimpleFunction {
  private static final Logger logger = Logger.getLogger (DataConversionFunction.class);

  public DataConversionFunction (List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def) {
    super (inputs, props, def);
  }

  /**
   * Only the first input is evaluated; any further inputs are ignored.
   */
  public Data evaluateEx (Map evalContext) throws EvaluationException {
    return convert (inputs.get (0).evaluate (evalContext, getViewLogger ()));
  }

  @Override public String getName () {
    return "convert";
  }

  private CategoryData convert (Data metric) throws EvaluationException {
    if (metric instanceof CategoryData)
      return (CategoryData) metric;
    else if (metric instanceof TableData) {
      TableData data = (TableData) metric;
      DefaultCategoryDataset dataSet = new DefaultCategoryDataset ();
      int rows = data.getRowCount ();
      int cols = data.getColumnCount ();
      String[] colnames = new String[cols];
      for (int i = 0; i < cols; i++)
        colnames[i] = data.getColumnName (i);
      //first column holds the row labels
      try {
        // A label that is not a String, or a value that is not a Double or is null, fails the cast
        // or unboxing and is reported as an invalid format.
        for (int i = 0; i < rows; i++) {
          String name = (String) data.getCell (i, 0);
          for (int j = 1; j < cols; j++) {
            double val = (Double) data.getCell (i, j);
            dataSet.addValue (val, name, colnames[j]);
          }
        }
      }
      catch (Exception e) {
        logger.warn (e.getMessage ());
        logger.debug ("", e);
        throw new EvaluationException (this, "Invalid format for TableData Conversion");
      }
      // The table's properties and metric are carried over to the result.
      CategoryData result = new CategoryData ("converted");
      result.set (dataSet);
      result.setProperties (data.getProperties ());
      result.setMetric (data.getMetric ());
      return result;
    }
    else if (metric instanceof Series) {
      DefaultCategoryDataset dataSet = new DefaultCategoryDataset (false);
      Series series = (Series) metric;
      XYSeries xy = series.getValues ();
      dataSet.addValue (xy.getItemCount () > 0 ? xy.getY (0) : 0.0, metric.getObject ().getName (), metric.getMetric ().getName ());
      CategoryData result = new CategoryData ("converted");
      result.set (dataSet);
      result.setAttributes (metric);
      return result;
    }
    else if (metric instanceof SeriesArray) {
      DefaultCategoryDataset dataSet = new DefaultCategoryDataset (false);
      SeriesArray ms = (SeriesArray) metric;
      List<Data> seriesList = ms.getItems ();
      for (int i = 0; i < seriesList.size (); i++) {
        Series series = (Series) seriesList.get (i);
        AnObject an = series.getInstance ();
        boolean isGroup = an == null;
        XYSeries xy = series.getValues ();
        String rownmame;
        String colname;
        if (isGroup) {
          rownmame = series.getName ();
          colname = series.getMetric ().getName ();
        }
        else {
          rownmame = an.getName ();
          colname = series.getName () + " - " + ms.getMetric ().getName ();
        }
        dataSet.addValue (xy.getItemCount () > 0 ? xy.getY (0) : 0.0, rownmame, colname);
      }
      CategoryData result = new CategoryData ("converted");
      result.set (dataSet);
      result.setAttributes (metric);
      return result;
    }
    else if (metric instanceof MultiSeriesArray) {
      // The collapsed result goes back through convert, so it must be one of the supported types
      // or the call ends in the unsupported-type exception.
      return convert (((MultiSeriesArray) metric).collapse ());
    }
    else if (metric instanceof CategoryArray) {
      return convert (((CategoryArray) metric).collapseContents ());
    }
    throw new EvaluationException (this, "Unsupported conversion type");
  }
}
