/*
 * Sorts the values of a series, a series array or an array of series arrays into buckets and emits
 * per-bucket statistics as unstacked category data. process reads the category list and bucket
 * spec, evaluating the first input if no data was passed, and categorize builds one DataBuckets
 * per series. With cross-series set, it builds one shared set instead, and for nested arrays it
 * merges same-named sets. The CategoryData is then filled in two passes: first the per-type
 * statistics selected by the category mask, then percent-of-total values, which use the totals
 * recorded by the first pass.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.StandardValueTypes;
import com.sl.surveyor.data.buckets.Bucket;
import com.sl.surveyor.data.buckets.DataBuckets;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.jfree.data.xy.XYSeries;

public class RangeCategorizationFunction extends SimpleFunction
{

  /**
   * Property names; categories is a comma list such as "Count,Cumulative", and buckets is either
   * "percentiles", "quartiles" (any case) or another spec handed to DataBuckets.
   */
  public static final String BUCKETS = "buckets";
  public static final String CATEGORIES = "categories";
  public static final String ASSERIES = "asseries";
  public static final String PREFIX = "prefix";
  public static final String CROSS_SERIES = "cross-series";

  public enum Categories {
    MINIMUM,
    MAXIMUM,
    AVERAGE,
    COUNT,
    MEDIAN,
    SUM,
    CUMULATIVE,
    POT,
    CUMUPOT;

    @Override
    public String toString()
    {
      // Only the first letter is upper case, so CUMUPOT prints as "Cumupot".
      return StringUtils.capitalize(name().toLowerCase());
    }

  }


  /**
   * Constructor
   *
   * @param inputs
   * @param props
   * @param def
   */
  public RangeCategorizationFunction(List<Function> inputs, Map<String, PropertyDef> props,FunctionDef def)
  {
    super(inputs, props,def);
  }

  @Override
  public Data process(Map evalContext, Data data) throws EvaluationException
  {
    // The default "Count,Cumulative" has two tokens. numCategories only affects naming: above one,
    // series names get " - " and each type name is appended.
    String cats = (String)getPropertyValue(CATEGORIES);
    if ( cats == null)
      cats = "Count,Cumulative";
    int categories = getCategoryMask(cats);
    StringTokenizer st = new StringTokenizer(cats,",");
    int numCategories = st.countTokens();
    String buckets = (String)getPropertyValue(BUCKETS);

    // Callers may pass data already evaluated; otherwise the first input is evaluated here.
    if ( data == null)
      data = inputs.get(0).evaluate(evalContext,getViewLogger());

    return categorize(evalContext,data, categories, buckets, numCategories);
  }

  @Override
  public String getName()
  {
    return "range-categorize";
  }

  private Data categorize(Map context, Data metric, int categories, String buckets, int numCategories) throws EvaluationException{
    CategoryData cd = new CategoryData("range", false); // not stacked

    cd.setAttributes(metric);

    boolean prefix = getPropBoolean(PREFIX,context);
    boolean ignoreSeriesNames = getPropBoolean(CROSS_SERIES,context);
    boolean asseries = getPropBoolean(ASSERIES,context);

    List<DataBuckets> dbs = new ArrayList<>();

    if ( metric instanceof Series ) {
      XYSeries series = ((Series) metric).getValues();
      DataBuckets db = processSeries(series, buckets);
      dbs.add(db);
    } else if ( metric instanceof SeriesArray ) {
      dbs.addAll(processSeriesArray((SeriesArray) metric, ignoreSeriesNames, buckets, prefix));
    } else if ( metric instanceof MultiSeriesArray || metric instanceof Array ) {
      for( Data d : ((Array) metric).getItems() )
        dbs.addAll(processSeriesArray((SeriesArray) d, ignoreSeriesNames,buckets, prefix ));
      dbs = mergeBuckets(dbs);
    } else
      throw new EvaluationException(this, "Unsupported input combination");

    // Holds each bucket set's total from the first pass so that the second pass can turn bucket
    // values into percentages; a single set is stored under "only".
    Map seriesCount = new HashMap();

    // When either percentage flag is set, the first pass adds nothing and only the second pass
    // writes rows.
    boolean cumupot = (categories & 0x400) == 1024;
    boolean pot = (categories & 0x20) == 32;

    for(int i = 0; i < dbs.size(); i++)
    {
      DataBuckets db = dbs.get(i);
      String name = db.getName();
      // A null name becomes empty, and an empty name always gets the type name appended, so rows
      // are never unlabelled.
      if ( name != null) {
        if(numCategories > 1)
          name+= " - ";
      } else
        name = "";

      name = getSeriesName(name,metric);

      List bucketList = db.getBucketNames();
      List descriptions = db.getBucketKeys();
      int total = 0;
      for(int j = 0; j < bucketList.size(); j++) {
        // count is added to total only after the bucket's types are written, so while a bucket is
        // processed total holds the sum of earlier buckets.
        double count = MathUtils.compute(db.getValues(j),8);
        int[] cattypes = StandardValueTypes.typevals;
        String[] catnames = StandardValueTypes.types;
        for(int k = 0; k < cattypes.length; k++) {
          // A type is written only when all of its bits are present in the mask.
          if ((categories & cattypes[k]) != cattypes[k] || pot || cumupot)
            continue;

          double[] values = db.getValues(j);
          double value = 0.0;
          if(values != null)
          {
            String catName = name;
            if (numCategories > 1 || name.equals("")) {
              catName += catnames[k];
            }
            value = MathUtils.compute(db.getValues(j), cattypes[k]);
            if ( Double.isNaN(value) )
              value = 0.0;
            // Rows are labelled with the bucket's key description when it has one, otherwise with
            // the bucket name.
            String bucketdesc = descriptions.get(j)!=null?(String)descriptions.get(j):(String)bucketList.get(j);
            // For type 128 the value written is total + count, a running sum that includes this
            // bucket; counts 3, 5 and 2 give 3, 8 and 10.
            if ( cattypes[k] != 128 ) {
              // asseries swaps which of the two labels is passed first to cd.add.
              if (asseries)
                cd.add(value,catName,bucketdesc);
              else
                cd.add(value,bucketdesc,catName);
            } else {
              if ( asseries)
                cd.add(total + count,catName,bucketdesc);
              else
                cd.add(total+count,bucketdesc,catName);
            }
          }
        }
        total += count;
      }
      // With several bucket sets the total is keyed by the set's name, so the second pass must
      // look it up under the same name.
      if ( dbs.size() > 1)
        seriesCount.put(name, total);
      else
        seriesCount.put("only",total);
    }

    for(int i= 0; i < dbs.size(); i++)
    {
      int total = 0;
      DataBuckets db = dbs.get(i);
      List bucketList = db.getBucketNames();
      List descriptions = db.getBucketKeys();
      String name = db.getName();
      if ( name != null) {
        if(numCategories > 1)
          name+= " - ";
      } else
        name = "";

      if ( dbs.size() > 1)
        total = (Integer) seriesCount.get(name);
      else
        total = (Integer) seriesCount.get("only");

      double running_total = 0.0;
      for(int j = 0; j < bucketList.size(); j++)
      {
        // For each bucket, the percentage of total gives value / total * 100, and the cumulative
        // form gives running_total / total * 100; counts 3, 5 and 2 (total 10) give 30, 50 and 20,
        // or 30, 80 and 100. A zero total yields NaN or infinite values.
        if ( pot || cumupot ) {
          double[] values = db.getValues(j);
          if(values != null)
          {
            double value = MathUtils.compute(db.getValues(j), 8);
            running_total += value;
            String bucketdesc = descriptions.get(j)!=null?(String)descriptions.get(j):(String)bucketList.get(j);
            // The "%Total" or "%Cumulative Total" suffix is added only when there are several
            // categories or no name.
            if ( pot)
              cd.add(value/total*100.0, name + ((numCategories > 1 || name.equals(""))?"%Total":""), bucketdesc);
            else
              cd.add(running_total/total*100.0, name + ((numCategories > 1 || name.equals(""))?"%Cumulative Total":""), bucketdesc);
          }
        }
      }
    }

    return cd;
  }

  /**
   * Merges the bucket lists that share the same name into a single bucket list
   * @param dbs
   * @return
   */
  private List<DataBuckets> mergeBuckets(List<DataBuckets> dbs) {
    // Groups bucket sets by name in first-seen order and pours each later set's values into the
    // matching bucket of the first set. Buckets that the first set lacks are dropped, and only the
    // first set of each name is returned.
    List<DataBuckets> newdbs = new ArrayList<>();

    Map<String,List> names = new LinkedHashMap<>();
    for(int i = 0; i < dbs.size(); i++)
    {
      String name = dbs.get(i).getName();
      List list = names.get(name);
      if (list==null)
        list = new ArrayList();
      list.add(dbs.get(i));
      names.put(name, list);
    }

    for( String name : names.keySet() )
    {
      List<DataBuckets> list = names.get(name);
      DataBuckets first = list.get(0);
      for ( DataBuckets db : list )
      {
        if (db.equals(first))
          continue;
        for(int j = 0; j < db.getBucketCount(); j++)
        {
          Bucket tb = db.getBucket(j);
          Bucket fb = first.getBucketByName((String)tb.getName());
          if ( fb != null) {
            double[] values = db.getValues(j);
            for(int count = 0; count < values.length; count++)
              fb.add(values[count]);
          }
        }
      }

      newdbs.add(first);
    }

    return newdbs;
  }

  /**
   * An empty array gives an empty list. With cross-series on, every series' values go into one
   * bucket set built from the first series, and no name is set on it. Otherwise each series gets
   * its own set named by its date property, optionally prefixed with "name:", or by its series
   * name when there is no date.
   */
  private List<DataBuckets> processSeriesArray(SeriesArray data, boolean ignoreSeriesNames, String buckets, boolean prefix) {
    List<DataBuckets> dbs = new ArrayList<>();

      List<Data> ms = data.getItems();
      if (ms.size() == 0)
        return dbs;

      if ( ignoreSeriesNames ) {
        DataBuckets db = processSeries(((Series)ms.get(0)).getValues(),buckets);
        for(int i = 1; i < ms.size(); i++) {
          XYSeries series = ((Series) ms.get(i)).getValues();
          for(int j = 0; j < series.getItemCount(); j++) {
            double value = series.getY(j).doubleValue();
            db.add(value);
          }
        }
        dbs.add(db);
      }
      else {
        for(int i = 0; i < ms.size(); i++) {
          Series s = (Series) ms.get(i);
          XYSeries series = s.getValues();
          DataBuckets db = processSeries(series, buckets);
          String date = (String) s.getProperty("date");
          if ( date != null) {
            if ( prefix )
              db.setName(s.getName()+":"+date);
            else
              db.setName(date);
          }
          else
            db.setName(s.getName());
          dbs.add(db);
        }
      }
    return dbs;
  }

  /**
   * Percentiles and quartiles precreate those bucket kinds; any other spec precreates STRING
   * buckets, and every y value is then added in series order.
   */
  private DataBuckets processSeries(XYSeries series, String buckets) {
    DataBuckets db = new DataBuckets(buckets);
    if ( buckets.equalsIgnoreCase("percentiles") )
      db.precreateBuckets(DataBuckets.PERCENTILE);
    else if ( buckets.equalsIgnoreCase("quartiles") )
      db.precreateBuckets(DataBuckets.QUARTILE);
    else
      db.precreateBuckets(DataBuckets.STRING);

    for(int i = 0; i < series.getItemCount(); i++) {
      db.add(series.getY(i).doubleValue());
    }
    return db;
  }

}
