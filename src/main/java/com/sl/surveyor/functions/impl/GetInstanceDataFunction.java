/*
 * Fetches per-instance metric data for the child objects of a parent object over an interval,
 * either for a named list of instances or by discovering them first. evaluateEx reads and checks
 * the properties, asks the data store for child objects, and records their names in
 * possibleValues. It then rebuilds the instance list and hands it to getInstanceData, which
 * expands wildcard patterns against possibleValues and queries the store. possibleValues is state
 * shared by evaluateEx, getInstanceData, setPossibleValues and getRuntimeRequirements, and it
 * supplies the options offered for the instance property.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.InstanceRequiredException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.Licensing;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.UnlicensedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class GetInstanceDataFunction extends SimpleDataFunction {

  private static final Logger logger = Logger.getLogger(GetInstanceDataFunction.class.getName());
  public static final String TO_SERIES = "toseries";
  public static final String INSTANCE = "instance";
  public static final String INSTANCE_METRIC = "instance-metric";
  public static final String FORMAT = "format";
  public static final String FORMAT_RAW = "raw";
  public static final String FORMAT_SIMPLE = "simple";
  public static final String[] FORMAT_ALL =
      new String[] {GetInstanceDataFunction.FORMAT_RAW,
          GetInstanceDataFunction.FORMAT_SIMPLE};
  public static final String DISCOVERY = "discovery";
  /**
   * When the first requested instance equals this placeholder, evaluateEx sets the instance
   * property's options to the discovered names and throws InstanceRequiredException.
   */
  public static final String DISCOVER = "<discover>";

  // possible values for 'instance' property
  private Set<IndexedString> possibleValues = new TreeSet<>();
  /**
   * Names already held in possibleValues, so repeated names from later iterations are skipped; it
   * is reset together with possibleValues when the iteration counter is null or 0.
   */
  private Set<String> unique = new HashSet<>();

  public GetInstanceDataFunction(List<Function> inputs, Map<String, PropertyDef> props,
      FunctionDef functionDef) {
    super(inputs, props, functionDef);
  }

  @SuppressWarnings({"unchecked"})
  @Override
  public com.sl.surveyor.data.Data evaluateEx(Map context) throws EvaluationException {
    if (!Licensing.isValid()) {
      throw new UnlicensedException("Unable to evaluate function - " + Licensing.getExpiredReason());
    }
    refreshTopLevelObjects();
    Data result = null;

    // Get properties of the function instance that are defined in
    // GetInstanceDataFunctionDef
    Interval _interval = getPropInterval("interval", "baseDate", context);
    Integer limit = getPropInteger("maxdays", context);
    if (limit != null) {
      // Converts the day limit to milliseconds: a maxdays of 7 gives 7 * 86,400,000 = 604,800,000
      // ms, and any longer interval is rejected before data is read.
      final long length = limit.longValue() * 24 * 60 * 60 * 1000;
      long reqd = _interval.getEnd().getTime() - _interval.getStart().getTime();
      if (reqd > length) {
        throw new EvaluationException(this, "Selected Interval (" + getId()
            + ") is too large!  Should be no more than " + limit + " day(s).");
      }
    }

    AnObject _object = getPropAnObject("object", context);
    Metric _instanceMetric = getPropMetric(INSTANCE_METRIC, context);
    String _format = getPropString(FORMAT, context);
    String _discovery = getPropString(DISCOVERY, context);
    Boolean _allowEmpty = getPropBoolean("allow-empty", context);

    boolean isRegex = false;
    Object instvals = getPropObject(INSTANCE, context);
    List<String> _instances;
    // In simple format the instance value may be a String, an AnObject or a String[], and only the
    // String form is treated as patterns. For example "cpu0\, cpu1" becomes "cpu0,cpu1" and splits
    // into cpu0 and cpu1; a plain comma splits as well.
    if (_format.equalsIgnoreCase(GetInstanceDataFunction.FORMAT_SIMPLE)) {
      if (instvals instanceof String) {
        // replace escaped commas (and any following whitespace) with plain commas
        instvals = ((String) instvals).replaceAll("[\\\\],[\\s]*", ",");
        if (((String) instvals).contains(",")) {
          _instances = Arrays.asList(((String) instvals).split(","));
        } else {
          _instances = Arrays.asList(new String[] {(String) instvals});
        }
        isRegex = true;
      } else if (instvals instanceof AnObject) {
        _instances = Arrays.asList(new String[] {((AnObject) instvals).getName()});
      } else {
        _instances = Arrays.asList((String[]) instvals);
      }
    } else {
      // Other formats must supply a String, which is parsed as a named list and treated as
      // patterns.
      _instances = Arrays.asList(StringUtils.parseNamedList((String) instvals));
      isRegex = true;
    }

    // Check to see if instance is an iterator
    boolean instancesIsIterator = false;
    // Reads the raw property value rather than the one resolved from the context; the literal
    // "$iterator" skips discovery and wildcard matching.
    String hcInstances = (String) getPropertyValue(INSTANCE);
    if ((hcInstances != null) && hcInstances.equals("$iterator")) {
      instancesIsIterator = true;
    }

    // Tokenize the metric path into object type and metric name.
    String path = _instanceMetric.getPath();
    // The metric path must contain a slash: "Host/Disk/busy" gives type "Host/Disk" and metric
    // "busy".
    int index = path.lastIndexOf('/');
    String _type = path.substring(0, index);
    String _metric = path.substring(index + 1);

    if (!instancesIsIterator) {
      // Discover all of the instances
      try {
        if (logger.isDebugEnabled()) {
          logger.debug("----DISCOVERING object=" + _object + ", type=" + _type + ", interval="
              + _interval);
        }
        List<AnObject> discoveredInstances;
        try {
          // An interrupt is reported as a cancellation, while any other failure becomes "No
          // Instances found" and its cause is logged only at trace level.
          discoveredInstances =
              App.getData().getChildObjects(_object, new ObjectType(_type, null), _interval,
                  _discovery, getQueryProps(context));
          logger.debug("discovered " + discoveredInstances);
        } catch (InterruptedException ie) {
          throw new EvaluationException(this, "Thread interrupted, evaluation cancelled.", ie);
        } catch (Exception e) {
          logger.trace("", e);
          throw new EvaluationException(this, "No Instances found for " + _object + " in interval "
              + _interval);
        }

        AnObject hcObject = (AnObject) getPropertyValue("object");
        IntervalDefinition hcInterval = (IntervalDefinition) getPropertyValue("interval");
        // Names are accumulated across evaluations only when the format is simple, the object or
        // interval iterates, and instance is unset or the placeholder. Iteration 0 or a missing
        // iteration starts a fresh set.
        if (_format.equalsIgnoreCase(GetInstanceDataFunction.FORMAT_SIMPLE)
            && ((hcObject != null && hcObject.getName().equals("$iterator")) || (hcInterval != null && hcInterval
                .isIterator())) && (hcInstances == null || hcInstances.equals("<discover>"))) {
          // Handle unique values for "instance" property
          // Add the values discovered by checking this object/interval to the list of possible
          // values for "Instance".
          Integer iteration = (Integer) context.get("iteration");
          if ((iteration == null) || (iteration.intValue() == 0)) {
            logger.debug("possibleValues=new TreeSet();");
            possibleValues = new TreeSet<>();
            // Keep a second list of Strings handy for easy checking if we've already added a value
            // or not.
            unique = new HashSet<>();
          }
          // Indexes continue from the current size and advance for skipped duplicates as well.
          // With 3 names held and [a, a, b] discovered, a gets 3 and b gets 5.
          int i = possibleValues.size();
          for (AnObject anObject : discoveredInstances) {
            String s = anObject.getName();
            if (!unique.contains(s)) {
              unique.add(s);
              possibleValues.add(new IndexedString(s, i));
            }
            i++;
          }
        } else {
          // Just add the values appropriate for this request.
          // We'll need to get them all anyway to test for matches.
          possibleValues = new TreeSet<>();
          logger.debug("possibleValues=new TreeSet<IndexedString>();");
          int i = 0;
          Set<String> unique = new HashSet<>();
          for (AnObject anObject : discoveredInstances) {
            String s = anObject.getName();
            if (!unique.contains(s)) {
              unique.add(s);
              possibleValues.add(new IndexedString(s, i));
            }
            i++;
          }
        }
      } catch (Exception e) {
        logger.warn(e.getMessage());
        logger.debug("", e);
        throw new EvaluationException(this, e.getMessage());
      }
    }
    // An empty or null instance list leaves firstVal empty, so the later placeholder check and the
    // empty-result message both treat it as no selection.
    String firstVal = "";
    if (_instances != null && _instances.size() > 0) {
      firstVal = _instances.get(0);
    }
    if (hcInstances == null || firstVal.equals("$iterator")) {
      // Instances will either be list of names or "<discover>".
      PropertyDef instancesPropDef = props.get(INSTANCE);
      if (instancesPropDef.getType() == 14) {
        _instances = new ArrayList<>();
        if (instvals instanceof String[]) {
          String[] itvals = (String[]) instvals;
          // A lone placeholder element produces an empty request list.
          if (itvals.length == 1 && itvals[0].equals("<discover>")) {
            // leave as empty list
          } else {
            for (int i = 0; i < itvals.length; i++) {
              _instances.add(itvals[i]);
            }
          }
        } else if (instvals instanceof String) {
          _instances = Arrays.asList(StringUtils.parseNamedList((String) instvals));
        }
      } else if (((String) instvals).equals("<discover>")) {
        _instances = new ArrayList<>();
      } else {
        _instances = Arrays.asList(StringUtils.parseNamedList((String) instvals));
      }
    }

    try {
      // A non-null metric-name replaces the metric on the returned data.
      result =
          getInstanceData(_instances, instancesIsIterator, getPropBoolean(TO_SERIES, context),
              _interval, _object, _type, _metric, getQueryProps(context), isRegex);

      String _mname = getPropString("metric-name", context);
      if (_mname != null) {
        Metric m = new Metric(_mname);
        result.setMetric(m);
      }
    } catch (Exception e) {
      logger.warn(e.getMessage());
      logger.debug("", e);
      throw new EvaluationException(this, e.getMessage());
    }

    // if no instance was selected, list of discovered instance-names should be returned
    if (firstVal.equalsIgnoreCase("<discover>")) {
      // set possible values for the instance property
      PropertyDef pd = props.get(INSTANCE);
      pd.setOptions(possibleValues);
      throw new InstanceRequiredException(this);
    }

    // Unless allow-empty is set, missing or empty data fails: with named instances the message
    // lists them, and without any it throws NoMatchingDataException.
    if (!_allowEmpty && (result == null || (result != null && (!result.hasData())))) {
      if (firstVal.length() > 0) {
        throw new EvaluationException(this, "No instance matches " + _instances);
      }
      // If we have no property value, Select placeholder so a prop value is generated.
      throw new NoMatchingDataException(this);
    }
    return result;
  }

  @Override
  public String getName() {
    return "get-instance-data";
  }

  @Override
  public Collection<? extends Class<? extends Data>> getResultType() {
    // Without a usable instance metric any of the three types may result; otherwise the result is
    // the metric's own type, or Series when toseries is true.
    Metric metric = (Metric) getPropertyValue(INSTANCE_METRIC);
    if (metric == null || metric instanceof Unavailable) {
      return Arrays.asList(SeriesArray.class, Series.class, TableData.class);
    } else {
      Class<? extends com.sl.surveyor.data.Data> metricType = metric.getDataType();
      Boolean toSeries = (Boolean) getPropertyValue(TO_SERIES);
      if (toSeries != null && toSeries) {
        // converted to a single series
        metricType = Series.class;
      }
      return Collections.singleton(metricType);
    }
  }

  @Override
  protected void
      validateProperties(Map<Function, Collection<ValidationMessage>> results, Deque<Function> ancestry) {
    refreshTopLevelObjects();
    super.validateProperties(results, ancestry);
    checkForStringIterator(results, INSTANCE);
    checkForAnObjectIterator(results, "object");
  }

  @Override
  protected Map<String, Collection<String>> getLoopOversExpected() {
    Map<String, Collection<String>> expected = super.getLoopOversExpected();
    // We don't say anything about object iteration - it'll create a new parent -> base class has
    // it.
    populateLoopOver(expected, INSTANCE, "instances");
    expected.remove("object");
    return expected;
  }

  /**
   * Turns the requested names into the exact list sent to the data store, then fetches the data
   * and trims non-business days. The result is converted to a single Series when toseries is set.
   */
  private Data getInstanceData(final List<String> insts, final boolean instancesIsIterator,
      final Boolean toseries, final Interval ivl, final AnObject parent,
      final String instanceType, final String instanceMetric,
      final SortedMap<String, Object> queryProps, boolean isRegex) throws EvaluationException {
    Data ret = null;

    if (logger.isDebugEnabled()) {
      logger.debug("-------------getInstanceData---------------");
      logger.debug("insts=" + insts);
      logger.debug("ivl=" + ivl);
      logger.debug("instanceType=" + instanceType);
      logger.debug("instanceMetric=" + instanceMetric);
      logger.debug("object=" + parent);
    }

    List<String> getList = null;

    // resolve wildcards within property value of "instance" here, only on non-iterator pv's
    if (isRegex && !instancesIsIterator) {
      getList = new java.util.ArrayList<>();
      for (String instance : insts) {

        // Turns "*" into ".*" and escapes round and square brackets, so "eth*" matches "eth0" and
        // "ETH1" ignoring case, and "disk(1)" matches only itself. Other regex characters keep
        // their regex meaning, and each pattern adds every stored name it fully matches.
        String insttest = instance.replaceAll("\\*", ".*");
        insttest = insttest.replaceAll("([\\(\\)\\[\\]])", "\\\\$1");

        Pattern p = Pattern.compile(insttest, Pattern.CASE_INSENSITIVE);
        for (IndexedString possibleValue : possibleValues) {
          if (p.matcher(possibleValue.toString().toLowerCase()).matches()) {
            getList.add(possibleValue.toString());
          }
        }
      }
    } else {
      // Iterator values and exact names are passed through unchanged.
      getList = new ArrayList<>(insts);
    }

    if (getList.isEmpty()) {
      logger.info("Get instance request matched no entries.");
    }

    try {
      ret =
          App.getData().getInstanceData(parent, new ObjectType(instanceType, null), instanceMetric,
              ivl, getList, queryProps);

      // The fetched data is cast to SeriesArray, so the store must return one here.
      SeriesArray sa = (SeriesArray) skipNonBusinessDays(ret);

      // toseries keeps only the first series; an empty array gives an empty Series that takes the
      // array's name and attributes.
      if (toseries) {
        if (sa.getSize() >= 1) {
          ret = sa.getSeries(0);
        } else {
          // Empty array: return an empty series carrying the array's attributes.
          ret = new Series(sa.getName());
          ret.setAttributes(sa);
        }
      }
    } catch (Exception e) {
      logger.warn(e.getMessage());
      logger.debug("", e);
      throw new EvaluationException(this, e.getMessage());
    }

    return ret;
  }

  public void setPossibleValues(Set _values) {
    // Copies into a TreeSet, so the elements must be mutually comparable.
    possibleValues = new TreeSet<>(_values);
  }

  @Override
  public Set<PropertyDef> getRuntimeRequirements(Map<String, Object> context) {
    refreshTopLevelObjects();
    Set<PropertyDef> ret = super.getRuntimeRequirements(context);
    PropertyDef pd = props.get(INSTANCE);
    if (ret.contains(pd)) {
      if (getPropertyValue(GetInstanceDataFunction.FORMAT).equals(
          GetInstanceDataFunction.FORMAT_SIMPLE)) {
        if (((Boolean) getPropertyValue(this.TO_SERIES)).booleanValue()) {
          // timeseries
          pd.setType(PropertyDef.SELECT);
        } else {
          // seriesarray
          pd.setType(PropertyDef.MULTISELECT);
        }
        if (possibleValues.isEmpty()) {
          Set<Object> x = new TreeSet<>();
          x.add(GetInstanceDataFunction.DISCOVER);
          pd.setOptions(x);
        } else {
          pd.setOptions(possibleValues);
        }
      } else {
        pd.setType(PropertyDef.STRING);
      }
      ret.add(pd);
    }

    addQueryProps(ret, this);

    return ret;
  }
}
