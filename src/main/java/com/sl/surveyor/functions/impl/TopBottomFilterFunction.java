/*
 * Keeps the highest- or lowest-ranked part of its input. That is the top or bottom N points of a
 * series, the N days of a series whose daily summary ranks highest or lowest, or the N series of a
 * SeriesArray ranked by average, maximum, minimum or sum. process picks the category, evaluates
 * the first input when no data is passed, and hands off to filter, which dispatches on the input's
 * class and recurses over MultiSeriesArray items. Days mode runs TimeSummarizationFunction with
 * the days type to get daily values, ranks them with getNpoints, then splits the original points
 * into one series per chosen day. getResultType narrows the declared result type using the input
 * type and the type and toseries properties.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.MultiSeriesArray;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.SortableIndex;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.DateUtils;
import com.sl.surveyor.utils.FunctionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.jfree.data.xy.XYSeries;

/**
 * Keeps the top or bottom points, days or series of the input.
 */
public class TopBottomFilterFunction extends SimpleFunction
{
   public static final String TYPE = "type";
   public static final String LOCATION = "location";
   public static final String COUNT = "count";
   public static final String CATEGORY = "category";
   public static final String TOSERIES = "toseries";

   /**
    * Used by getNdays to suffix each per-day series key with its date.
    */
   private final SimpleDateFormat dayFmt = new SimpleDateFormat("yyyy_MM_dd"); 

   public static final String TYPE_SERIES = "series";
   public static final String TYPE_POINTS = "points";
   public static final String TYPE_DAYS = "days";

   public static final String LOCATION_TOP = "top";
   public static final String LOCATION_BOTTOM = "bottom";
   /**
    * The two location values; getNpoints and getTopSeries only test for bottom and top
    * respectively, so any other string acts as the untested case.
    */
   public static final String[] LOCATION_ALL = new String[] { LOCATION_TOP, LOCATION_BOTTOM };

   private static final Logger logger = Logger.getLogger(TopBottomFilterFunction.class);

   public TopBottomFilterFunction(List<Function> inputs, Map<String, PropertyDef> props, FunctionDef def)
   {
      super(inputs, props, def);
   }

   @Override
   public Collection<? extends Class<? extends Data>> getResultType()
   {
      // narrow the result type when it can be either Series or SeriesArray
      Collection<? extends Class<? extends Data>> resultTypeSet = super.getResultType();
      // Only narrows when the parent reports exactly Series and SeriesArray; any other set is
      // returned unchanged.
      if (resultTypeSet.size() == 2 && resultTypeSet.containsAll(Arrays.asList(Series.class, SeriesArray.class)))
      {
         // Narrowing needs the first input to report one single result type.
         Collection<? extends Class<? extends Data>> inputResultTypeSet = this.getInputs().iterator().next().getResultType();

         if (inputResultTypeSet.size() == 1)
         {
            Class<? extends Data> inputDataType = inputResultTypeSet.iterator().next();

            Boolean toseries = (Boolean) getPropertyValue(TOSERIES);
            String type = (String) getPropertyValue(TYPE);

            // Series input stays a Series unless type is exactly "days"; for days, toseries picks
            // Series or SeriesArray, and an unset toseries keeps both.
            if (inputDataType == Series.class)
            {
               //Series is Series
               if (!TYPE_DAYS.equals(type))
               //Type days may result in SeriesTypes or SeriesArrayType
                  return Collections.singleton(Series.class);

               if (toseries != null)
                  return toseries ? Collections.singleton(Series.class) : Collections.singleton(SeriesArray.class);
            }
            else if (inputDataType == SeriesArray.class)
            {
               //SeriesArray is Series or SeriesArray depending on the toseries preference
               if (!TYPE_SERIES.equalsIgnoreCase(type))
                  return Collections.singleton(SeriesArray.class);

               // SeriesArray input stays a SeriesArray except for the series type, where toseries
               // decides as above.
               if (toseries != null)
                  return toseries ? Collections.singleton(Series.class) : Collections.singleton(SeriesArray.class);
            }
         }

      }

      // Reached when no rule applies, including days or series type with toseries unset.
      return resultTypeSet;
   }

   @Override
   protected Data process(Map evalContext, Data data) throws EvaluationException
   {
      // get category int
      int category = 4;
      // Average with mask 4 is the default when the category is missing or not one of the four
      // accepted names.
      String catType = "Average";
      String ctype = (String) getPropertyValue(CATEGORY);
      if (logger.isTraceEnabled())
         logger.trace("Entered process(), category = " + ctype);

      // Case-insensitive match against the four names; anything else keeps the average default.
      if (ctype != null
            && (ctype.equalsIgnoreCase("Average") || ctype.equalsIgnoreCase("Sum") || ctype.equalsIgnoreCase("Maximum") || ctype
                  .equalsIgnoreCase("Minimum")))
      {
         catType = ctype;
         category = getCategoryMask(ctype);
      }

      // With no data passed in, the first input is evaluated here.
      if (data == null)
         data = inputs.get(0).evaluate(evalContext, getViewLogger());

      return filter(evalContext, data, category, catType);
   }

   @Override
   public String getName()
   {
      return "topbottom-filter";
   }

   @SuppressWarnings("rawtypes")
   private Data filter(Map context, Data data, int category, String catType) throws EvaluationException
   {
      // get count parameter
      int count = this.getPropInteger(COUNT, context);

      // get toseries parameter
      boolean toseries = this.getPropBoolean(TOSERIES, context);

      // get location parameter
      String location = this.getPropString(LOCATION, context);

      // get type parameter
      String type = this.getPropString(TYPE, context);
      // type is read per call, so recursion over MultiSeriesArray items uses the same properties.
      if (logger.isTraceEnabled())
         logger.trace("Entered Filter(), type = " + type + " input datatype = " + data.getClass().getSimpleName());

      Series days = null;
      // For a Series, only the exact string "days" selects day ranking; any other value, including
      // null, ranks points.
      if (data instanceof Series)
      {
         if (type != null && type.equals(TYPE_DAYS))
         {
            days = getDays(context, (Series) data, catType);
            return getNdays((Series) data, days, count, location, toseries);
         }
         else
            return getNpoints((Series) data, count, location);
      }
      else if (data instanceof SeriesArray)
      {
         // For a SeriesArray, "series" ranks whole series; otherwise each member is filtered
         // separately and collected.
         if (type.equalsIgnoreCase(TYPE_SERIES))
            return getTopSeries((SeriesArray) data, toseries, category, location, count);
         else
         {
            // setup the result
            String name = getSeriesName(data.getName(), data);
            // The collected result is named from the input through getSeriesName.
            Data result = new SeriesArray(name);

            for (Data series : ((SeriesArray) data).getItems())
            {
               // Any type other than "points" is handled as days here.
               if (type.equals(TYPE_POINTS))
               {
                  Series newSeries = getNpoints((Series) series, count, location);
                  ((SeriesArray) result).add(newSeries);
               }
               else
               {
                  // do days for each series
                  Data tp = getNdays((Series) series, getDays(context,  (Series) series, catType), count, location,
                        toseries);

                  // now add the things in tp to s
                  if (tp instanceof SeriesArray)
                     ((SeriesArray) result).add(((SeriesArray) tp).getItems());
                  else
                     ((SeriesArray) result).add((Series) tp);
               }
            }
            // Attributes are copied after all members are added.
            result.setAttributes(data);
            return result;
         }
      }
      else if (data instanceof MultiSeriesArray)
      {
         // Each item is either ranked as a SeriesArray or filtered recursively, keeping one output
         // item per input item.
         Data result = new MultiSeriesArray(data.getName());
         for (Data series : ((Array) data).getItems())
         {
            Data processed;
            // Items are cast to SeriesArray for series ranking.
            if (type.equalsIgnoreCase(TYPE_SERIES))
               processed = getTopSeries((SeriesArray) series, toseries, category, location, count);
            else
               processed = filter(context, series, category, catType); // do the top/bottom filtering
            ((MultiSeriesArray) result).addItem(processed);
         }
         result.setAttributes(data);
         return result;
      }
      else
         throw new EvaluationException(this, "Unsupported input combination");
   }

   @SuppressWarnings("unchecked")
   private Data getTopSeries(SeriesArray array, boolean toseries, int category, String location, int count)
         throws EvaluationException
   {
      if (logger.isTraceEnabled())
         logger.trace("Entered getTopSeries(), count = " + count + ", location = " + location);

      // setup the result
      String name = getSeriesName(array.getName(), array);
      // With toseries the result is a single Series that receives only the best-ranked series'
      // values.
      Data result;
      if (toseries)
         result = new Series(name);
      else
         result = new SeriesArray(name);
      result.setAttributes(array);

      // get the input series
      List<Data> ms = array.getItems();
      if (logger.isTraceEnabled())
         logger.trace("... input seriesArray size = " + ms.size());

      // create sortable indices
      List<SortableIndex> si = new ArrayList<SortableIndex>(ms.size());
      for (int i = 0; i < ms.size(); i++)
      {
         Series s = (Series) ms.get(i);

         // Series without data get no index, so fewer than count series may come back; each index
         // still points into ms.
         if (s.hasData())
         {

            // get the correct avg, min, max, total
            double compval = 0;
            // Any mask other than 4, 2, 1 or 16 leaves compval at 0.
            switch (category)
            {
            case 4:
               compval = s.getAvg();
               break;

            case 2:
               compval = s.getMax();
               break;

            case 1:
               compval = s.getMin();
               break;

            case 16:
               compval = s.getSum();
               break;
            }

            // NaN becomes -1 so it takes part in ordering as a plain number.
            if (Double.isNaN(compval))
               compval = -1;
            if (logger.isTraceEnabled())
               logger.trace("... processed series " + i + ", compval = " + compval);
            // After this loop the indices are sorted by compval, then reversed for bottom, except
            // that with minimum (mask 1) the reversal is applied for top instead.
            si.add(new SortableIndex(i, compval));
         }
      }

      // sort the list
      Collections.sort(si);

      // minimum category
      if (category == 1)
      {
         // we want top n series
         if (location.equalsIgnoreCase(LOCATION_TOP))
            Collections.reverse(si);
      }
      // we want bottom n series
      else if (location.equalsIgnoreCase(LOCATION_BOTTOM))
         Collections.reverse(si);
      if (logger.isTraceEnabled())
         logger.trace("... series are sorted, result size = " + si.size());

      // loop thru sortable indices and add the correct data props
      for (int i=0; i < si.size() && i < count; i++)
      {
         // Takes the first count entries of the ordered list.
         Series s = ((Series) ms.get(si.get(i).getIndex()));
         if (logger.isTraceEnabled())
            logger.trace("... processed sorted item " + i + ", series name = " + s.getName());
         if (!toseries)
         {
            ((SeriesArray)result).add(s);
         }
         else
         {
            ((Series) result).setSeries(s.getValues());
            ((Series) result).setName(getSeriesName(s.getName(), s));
            // The source object is copied only when its type is top level; the loop then breaks,
            // so toseries keeps one series.
            if (s.getObject().getType().isTopLevel())
               ((Series) result).setObject(s.getObject());
            break;
         }
      }
      if (logger.isTraceEnabled())
         logger.trace("... Finished filtering, returning result of size "+result.getSize());
      // Result size is 0 when no series had data or count is not positive.
      return result;
   }

   /*
    * Get the data converted to days.
    */
   private Series getDays(Map context, Series series, String catType) throws EvaluationException
   {
      // Builds a time-summarize function from an XML element with type days and the chosen
      // category, then runs its processData directly on the series.
      TimeSummarizationFunction toDays = null;
      try
      {
         toDays = (TimeSummarizationFunction) FunctionUtils.getOuterFunction("<time-summarize type=\""
               + TimeSummarizationFunction.TYPE_DAYS + "\" category=\"" + catType + "\"/>");
      }
      catch (JDOMException e)
      {
         throw new EvaluationException(this, "Unable to summarize data.");
      }
      // Each point of the returned Series is one day's summary value.
      return (Series) toDays.processData(context, series);
   }

   /*
    * Get the n top points for a time series.
    */
   private Series getNpoints(Series series, int count, String location)
   {
      // Ranks the points by Y value through SortableIndex.
      XYSeries xyseries = series.getValues();
      // create a collection of indexes
      SortableIndex[] si = new SortableIndex[xyseries.getItemCount()];
      for (int i = 0; i < xyseries.getItemCount(); i++)
      {
         double compval = xyseries.getY(i).doubleValue();
         si[i] = new SortableIndex(i, compval);
      }

      // get the top-n indexes
      Arrays.sort(si);
      // Arrays.asList is a view over si, so reversing order also reverses si, which is why the
      // loop below can read si[i].
      List order = Arrays.asList(si);
      if (location.equalsIgnoreCase(LOCATION_BOTTOM))
         Collections.reverse(order);

      // get new series of top n items
      String name = getSeriesName(series.getName(), series);
      // With autoSort on, kept points keep their original X and come out in time order, not rank
      // order.
      XYSeries newSeries = new XYSeries(name, true, false);
      // Keeps at most count points; a count of zero or less gives an empty series.
      for (int i = 0; i < order.size() && i < count; i++)
         newSeries.add(xyseries.getDataItem(si[i].getIndex()));
      Series result = new Series(newSeries);
      result.setAttributes(series);
      return result;
   }

   /*
    * Get the n top days for a time series.
    */
   @SuppressWarnings("unchecked")
   private Data getNdays(Series series, Series days, int count, String location, boolean toseries)
   {
      // get the top n days
      Series topPoints = getNpoints(days, count, location);

      // get list of days
      XYSeries xy = topPoints.getValues();
      // Each ranked daily point is widened to its whole calendar day using DateUtils start and end
      // of day.
      Set<Interval> dates = new HashSet<Interval>();
      for (int i = 0; i < xy.getItemCount(); i++)
      {
         Date dateVal = new Date(xy.getX(i).longValue());
         Interval ivl = new Interval(DateUtils.startOfDay(dateVal), DateUtils.endOfDay(dateVal));
         dates.add(ivl);
      }

      // loop thru the original xyseries array and add to new series array based on days
      xy = series.getValues();
      Data result;
      // toseries yields one Series holding a single day; otherwise a SeriesArray with one member
      // per chosen day.
      if (toseries)
         result = new Series(series.getName());
      else
         result = new SeriesArray(series.getName());

      // set the result Series(array) names and add if needed
      XYSeries[] newSeries = new XYSeries[dates.size()];
      // A display-name property, when set, names every per-day series instead of the input's name.
      String name = series.getName();
      if ((String) getPropertyValue("display-name") != null)
         name = (String) getPropertyValue("display-name");
      for (int i = 0; i < newSeries.length; i++)
         newSeries[i] = new XYSeries(name, true, false);

      // go thru each of the data points in the series and add
      // them to the correct date series if it is within the interval
      for (int cnt = 0; cnt < xy.getItemCount(); cnt++)
      {
         // Index i follows the HashSet's iteration order; the set is not changed afterwards, so
         // the later loop pairs newSeries[i] with the same interval.
         long dateVal = xy.getX(cnt).longValue();

         // loop thru the dates and add if needed
         int i = 0;
         for (Interval ivl : dates)
         {
            // Both ends are inclusive, so a point exactly at a day's end time is kept.
            if (dateVal >= ivl.getStart().getTime() && dateVal <= ivl.getEnd().getTime())
               newSeries[i].add(xy.getX(cnt), xy.getY(cnt));
            i++;
         }
      }

      // loop thru each date to process result
      int i = 0;
      // Walks the days in the same order used when splitting points.
      Iterator date = dates.iterator();
      while (date.hasNext())
      {
         Interval ivl = (Interval) date.next();
         // our date series is in the xyseries array
         Series seriesDate = new Series(newSeries[i]);
         // In toseries mode the first day in iteration order becomes the result and the rest are
         // dropped.
         if (result instanceof Series)
         {
            result = seriesDate;
            break;
         }

         // copy original series information to this date series
         seriesDate.setAttributes(series);

         // name series with the date if more than one day selected
         if (dates.size() > 1)
         {
            // With several days the key gets a yyyy_MM_dd suffix, e.g. "cpu" becomes
            // "cpu:2020_01_31", so members stay distinguishable.
            xy = seriesDate.getValues();
            xy.setKey(xy.getKey() + ":" + dayFmt.format(ivl.getStart()));
         }
         // Properties as well as attributes come from the source series.
         seriesDate.setProperties(series.getProperties());

         // add the date series to the result
         ((SeriesArray) result).add(seriesDate);
         i++;
      }
      
      // copy the original series attributes
      result.setAttributes(series);

      return result;
   }
}
