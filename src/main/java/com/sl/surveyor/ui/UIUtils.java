package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableAnObject;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.group.AnGroup;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;

import io.keikai.api.model.Book;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.encoders.EncoderUtil;
import org.zkoss.zul.Window;

public class UIUtils {

    private static final Logger logger = Logger.getLogger(UIUtils.class);

    /**
     * Attribute keys on PropertyDef, written by populateContext and read by appendStringToParams.
     */
    public static final String SUMM_TYPE_CURRENT_VAL = "summary_type_currentVal";
    public static final String SUMM_CHECK_CURRENT_VAL = "summary_check_currentVal";

    /** The prefix for all public chart filenames. */
    public static final String CHART_FILE_PREFIX = "public-";
    /** The prefix for all interactive chart temp image filenames. */    
    public static final String INTERACTIVE_CHART_PREFIX = CHART_FILE_PREFIX + "interactive-";
    /** The prefix for all publisher chart temp image filenames. */    
    public static final String PUBLISHER_CHART_PREFIX = CHART_FILE_PREFIX + "publisher-";

    private static final String METRIC_SUPPORT_UNION = "union";
    private static final String METRIC_SUPPORT_ON = "on";
    private static final String METRIC_SUPPORT_OFF = "off";
    private static final String METRIC_SUPPORT_ISECT = "intersection";
    public static final String[] METRIC_BASIC = {METRIC_SUPPORT_ON, METRIC_SUPPORT_OFF};
    public static final String[] METRIC_ALL = {METRIC_SUPPORT_ON, METRIC_SUPPORT_OFF, METRIC_SUPPORT_UNION, METRIC_SUPPORT_ISECT};

    /** Orders categories by name ignoring case, falling back to case sensitive order. */
    public static final Comparator<ViewCategory> VEIW_CATEGORY_COMPARATOR = new Comparator<ViewCategory>()
    {
        @Override
        public int compare(ViewCategory o1, ViewCategory o2)
        {
            // When names differ only in case, the case-sensitive comparison fixes the order, so
            // "ABC" comes before "abc".
            int ignoreCaseCompare = o1.getName().compareToIgnoreCase(o2.getName());
            if (ignoreCaseCompare == 0)
                return o1.getName().compareTo(o2.getName());
            return ignoreCaseCompare;
        }
    };

    /** Orders views by name ignoring case, falling back to case sensitive order. */
    public static final Comparator<ViewInfo> VEIW_INFO_COMPARATOR = new Comparator<ViewInfo>()
    {
        @Override
        public int compare(ViewInfo o1, ViewInfo o2)
        {
            int ignoreCaseCompare = o1.getName().compareToIgnoreCase(o2.getName());
            if (ignoreCaseCompare == 0)
                return o1.getName().compareTo(o2.getName());
            return ignoreCaseCompare;
        }
    };

	public static String toDateString(Interval interval)
	{
		return toDateString(interval.getStart(), interval.getEnd());
	}
	public static String toDateString(Date start, Date end) {
		DateFormat calFmt = getCalendarFormat();
		return calFmt.format(start) + " to " + calFmt.format(end);
	}
	/**
	 * A new format is made on every call because SimpleDateFormat is not thread-safe. The US
	 * locale gives months as three-letter English abbreviations.
	 */
	public static DateFormat getCalendarFormat() {
		return new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
	}

    /**
     * 
     * @param request
     *            HttpServletRequest to extracts inputs from
     * @return calendar inputs are stored in this map
     * @throws Exception
     */
    public static Map<String, String> getCalendarValues(HttpServletRequest request)
        throws Exception
    {
        // Initialize variables
        Map<String, String> calVals = new HashMap<String, String>();
        for (Enumeration<?> p = request.getParameterNames(); p
            .hasMoreElements();)
        {
            String name = ((String) p.nextElement());

            // Takes params whose names contain "interval" but not "calRange". A value containing "
            // to " is already a date range and is copied as it is.
            if ((name.indexOf("interval") >= 0) && (name.indexOf("calRange") < 0)
                && ((request.getParameter(name)) != null))
            {
                if ((request.getParameter(name)).indexOf(" to ") < 0)
                {
                    String intervalString = request.getParameter(name);
                    IntervalDefinition interval =
                        App.getIntervals().getIntervalByName(intervalString);
                    if (interval != null)
                    {
                        // Any other value is taken as an interval name and built with a null
                        // reference date. Unknown names are logged and left out of the map.
                        Interval intval = interval.buildInterval(null);
                        calVals.put(name, UIUtils.toDateString(intval));
                    }
                    else
                    {
                        logger.warn("Interval " + intervalString
                            + " not found.");
                    }
                }
                else
                    calVals.put(name, request.getParameter(name));
            }
        }
        return calVals;
    }

    public static Map<String, Metric> getMetrics(Collection<Metric> metrics)
    {
        // Sorted by path. Null metrics and paths containing "/Hidden/" are dropped, and a later
        // metric with the same path replaces an earlier one.
        Map<String, Metric> ret = new TreeMap<String, Metric>();
        for (Metric m : metrics)
        {
            if (m == null)
            {
                continue;
            }
            String path = m.getPath();
            if (path.contains("/Hidden/"))
                continue;
            ret.put(path, m);
        }

        return ret;
    }

    /**
     * Sorts props in place and returns the same list. Type 23 comes first, then the order is by
     * name followed by function name, and this order decides which duplicate survives.
     */
    public static List<PropertyDef> getRequiredProps(FunctionContainer view, List<PropertyDef> props)
    {
    	// Sort the props of type 23 first, then sort by name and function name,
    	// so that it is more likely that a prop of the same name will be selected.
        Collections.sort(props, new Comparator<PropertyDef>()
        {
            @Override
            public int compare(PropertyDef o1, PropertyDef o2)
            {
            	if (o1.getType() != o2.getType() && (o1.getType() == PropertyDef.TOP_LEVEL_TYPE || o2.getType() == PropertyDef.TOP_LEVEL_TYPE))
            		return o1.getType() == PropertyDef.TOP_LEVEL_TYPE ? -1 : 1;
            	else
            		return (o1.getName() + o1.getFunction().getName()).compareTo(o2.getName() + o2.getFunction().getName());
            }
        });
        // The sharedWith rewrite happens under the view's monitor, the same one
        // getPublisherExportParams holds while copying.
        synchronized (view)
		{
        	removeDuplicatesAndSharedProperties(props);
		}


        // Removal runs after merging, so an UNKNOWN prop kept as the first of its id takes its
        // sharedWith chain out of the list with it.
        Iterator<PropertyDef> it = props.iterator();
        while (it.hasNext())
        {
            PropertyDef pd = it.next();
            // remove unknowns
            if (pd.getObjectType() == ObjectType.UNKNOWN)
            {
                it.remove();
            }
        }

        return props;
    }

	public static List<PropertyDef> getRequiredProps(
			Map<String, String> requiredProperties) {
		List<PropertyDef> requiredProps = buildRequiredPropertyDef(requiredProperties);
        // Sorted by name before duplicates are removed, so the first prop in name order of each id
        // is kept.
        Collections.sort(requiredProps, new Comparator<PropertyDef>()
        {
            @Override
            public int compare(PropertyDef o1, PropertyDef o2)
            {
                return o1.getName().compareTo(o2.getName());
            }

        });           
        removeDuplicatesAndSharedProperties(requiredProps);
		return requiredProps;
	}
    /**
     * First clears every sharedWith link. Then it merges "objects" props, but only if the last
     * prop in the list has a function. After that it keeps the first prop of each id and chains
     * the later ones behind it. For example ids [a, b, a, a] leave [a1, b] with a1 -> a2 -> a3. An
     * empty list is left as it is.
     */
    public static void removeDuplicatesAndSharedProperties(List<PropertyDef> requiredProps) {
		boolean isViewLoaded = false;
		List<PropertyDef> allProps = new ArrayList (requiredProps);
		for (PropertyDef p : requiredProps) {
			p.setSharedWith(null); // Clear any previous sharing.
			isViewLoaded = p.getFunction() != null;
		}
		if (isViewLoaded)
			removeTypeDuplicates(requiredProps);

		// The first occurrence in list order wins, so the caller's sort decides which prop of each
		// id stays in the list.
		Map<String,PropertyDef> existingIdsToProps = new HashMap<String,PropertyDef>();
		// Remove all but one instance of each required property and make note of common properties.
		Iterator<PropertyDef> it = requiredProps.iterator();

		while (it.hasNext()) {
			PropertyDef pd = it.next();	// the current PropertyDef
			
			// Remove duplicates by id.  This depends on the fact that objects with the same id should have the same properties
			PropertyDef whosIsIt = existingIdsToProps.get(pd.getId());
			if (whosIsIt == null)	// If not a duplicate, remember it to check against the rest
				existingIdsToProps.put(pd.getId(),pd);
			else {	// If this is the second instance, add to the last element of the "shareWith" linked list.
				it.remove();
				while (whosIsIt.getSharedWith() != null)
					whosIsIt = whosIsIt.getSharedWith();
				whosIsIt.setSharedWith(pd);
			}
		}
	}

	private static List<PropertyDef> buildRequiredPropertyDef(
			Map<String, String> requiredProperties) {
		List<PropertyDef> requiredPropDef = new ArrayList<PropertyDef>();
		for (Map.Entry<String, String> entry : requiredProperties.entrySet()) {
			PropertyDef pd = new PropertyDef(entry.getKey(),
							PropertyDef.getType(entry.getValue()));
			requiredPropDef.add(pd);
		}
		return requiredPropDef;
	}

	/**
	 * Works over a snapshot because it removes from requiredProps while looping. Of the props with
	 * id "objects", the one whose "object-type" is deepest is kept and the others are linked into
	 * its sharedWith chain. On a tie the earlier prop stays. Every such prop needs a function and
	 * a non-null object-type.
	 */
	private static void removeTypeDuplicates(List<PropertyDef> requiredProps) {
    	PropertyDef deepestPd = null;
		List<PropertyDef> allProps = new ArrayList (requiredProps);

		// Keep the objects property with the deepest object type; the other objects properties are shared with it.
    	for (PropertyDef pd : allProps) {
    		if (pd.getId().equals("objects")) {
    			if (deepestPd == null) {
    				deepestPd = pd;
    				continue;
    			}
    			ObjectType pdType = (ObjectType) pd.getFunction().getPropertyValue("object-type");
    			ObjectType deepType = (ObjectType) deepestPd.getFunction().getPropertyValue("object-type");
				if (getDepth(pdType) > getDepth(deepType)) {
					// The new deepest prop takes the old one as the head of its chain, and the old
					// one keeps its own chain behind it.
					pd.setSharedWith(deepestPd);
					requiredProps.remove(deepestPd);
					deepestPd = pd;
				} else {
					// Inserts pd directly after the kept prop, ahead of the existing chain.
					pd.setSharedWith(deepestPd.getSharedWith());
					deepestPd.setSharedWith(pd);
					requiredProps.remove(pd);
				}
    		}
    	}
	}

	/**
	 * Counts the parent steps up to the root, so a root gives 0 and a child of a root gives 1.
	 */
	private static int getDepth(ObjectType t) {
		int ret = 0;
		while (!t.isRoot()) {
			ret++;
			t = t.getParent();
		}
		return ret;
	}

	/**
     * Orders the prompts by property type so that related prompts are
     * displayed together.  Types without a set order come after those with
     * one, props of type 17 last, and the rest are sorted by display name.
     */
	public static List<PropertyDef> groupRequiredProps(Collection<PropertyDef> reqProps) {
        // Lower order values come first. Types 23 and 45 both have 5 and compare equal, so their
        // input order is kept because Collections.sort is stable. For example types [17, 6, 22,
        // 99] give [22, 6, 99, 17].
        List<PropertyDef> ret = new ArrayList<PropertyDef>();
        final Map<Integer, Integer> order = new HashMap<Integer, Integer>();
        order.put(22, 0);
        order.put(23, 5);
        order.put(12, 10);
        order.put(45, 5);
        order.put(24, 20);
        order.put(4, 25);
        order.put(16, 30);
        order.put(6, 35);
        order.put(15, 40);
        order.put(26, 45);
        order.put(14, 48);

        ret.addAll(reqProps);
        Collections.sort(ret, new Comparator<PropertyDef>()
        {
            @Override
            public int compare(PropertyDef o1, PropertyDef o2)
            {
            	Integer order1 = order.get(o1.getType());
            	Integer order2 = order.get(o2.getType());
            	if (null != order1 && null != order2)
            		return order.get(o1.getType()) - order.get(o2.getType());
            	else if (null != order1 && null == order2)
            		return -1;
            	else if (null == order1 && null != order2)
            		return 1;
            	else	// Props of type 17 go after the others.
                    if (PropertyDef.SUMMARY == o2.getType())
                    	return -1;
                    else if (PropertyDef.SUMMARY == o1.getType())
                    	return 1;
                    else	//Compare by display name if neither of them is of type 17
                    	return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });

        return ret;
    }

    public static void getAllowedMetricsObjects(Map<String, Metric> metrics,
        Set<Class<? extends Data>> allowedMetricTypes, List<Metric> outMetrics, List<String> outDispNames)
    {
    	List<String> outPaths = new ArrayList<String>();
        getAllowedMetrics(metrics, allowedMetricTypes, outPaths, outDispNames);
        // Looking up each path keeps outMetrics parallel to outDispNames.
        for (String path : outPaths) 
        	outMetrics.add(metrics.get(path));
    }

    /**
     * Builds allowed metric paths and display names for those allowed
     * 
     * @param metrics
     * @param allowedMetricTypes
     * @param outPaths
     *            output - allowed metrics' paths wrt allowedMetricTypes are added
     *            in this list
     * @param outDispNames
     *            output - allowed metrics' display names are added in this list
     */
    public static void getAllowedMetrics(Map<String, Metric> metrics,
        Set<Class<? extends Data>> allowedMetricTypes,
        List<String> outPaths, List<String> outDispNames)
    {
        for (Metric m : metrics.values())
        {
            // Also excludes "/instances/" paths. outPaths and outDispNames stay parallel, one
            // entry each per metric.
            if ((allowedMetricTypes.contains(m.getDataType()))
                && (!m.getPath().contains("/instances/"))
                && !m.getPath().contains("/Hidden/"))
            {
                outPaths.add(m.getPath());
                outDispNames.add(
                	getMetricDisplayName(m));
            }
        }
    }

	public static String getMetricDisplayName(Metric m) {
		String ret = m.getDisplayName();
        if (ret == null)
        	ret = m.getName();
		return ret;
	}

    public static String getIntervalHtml(PropertyDef propDef, String currval,
        String calDate, boolean createCalendarObject)
    {
        // Initialize variables
        String ret = "";
        List<String> intervalValues = new ArrayList<String>();
        List<String> intervalNames = new ArrayList<String>();

        IntervalDefinition allData = App.getIntervals().getAllDataInterval();
        Interval dataRange = allData.buildInterval(new Date());
        
        // For each of the intervals
        for (IntervalDefinition intervalDef : UIUtils.getSortedIntervals())
        {
        	// If we have some data and this range is for the future skip it.
        	Date ivlStart = intervalDef.buildInterval(null).getStart();
        	// Skips intervals that start at or after the end of the all-data range. If that range
        	// is null, nothing is skipped.
        	if (dataRange != null && !ivlStart.before(dataRange.getEnd()))
                continue;
        	
      		// Add the name and value of the interval
      		intervalNames.add(intervalDef.getName());
      		intervalValues.add(intervalDef.getId());
        }

        // Put the default calendar interval into the list.
        if (!((calDate == null) || (calDate.equals("null")) || (calDate.trim()
            .length() <= 0)))
        {
            intervalNames.add(calDate);
            intervalValues.add(calDate);
        }
        // Get the interval select html
        ret =
            UIUtils.getSelectHtml(propDef, intervalNames, intervalNames,
            	currval, false, null, createCalendarObject);

        return ret;
    }
    
    public static String getSelectHtml(PropertyDef p, PropEnum pe,
        String currValue, boolean ms, String onChange, boolean createCalendarObject) {
        List<String> vals = new ArrayList<>();
        List<String> disp = new ArrayList<>();

        // The key is the label. The value is turned into the string submitted for the option: the
        // interval id for type 4, the object name for type 7, and the metric path for types 6 and
        // 15. For type 12 the label becomes the group alias when there is one.
        for (Map.Entry<String, Object> entry : pe.getValues().entrySet()) {
            String d = entry.getKey();
            Object v = entry.getValue();
            // Set the value and display value of the emum
            if (p.getType() == PropertyDef.TIME_INTERVAL) {
              IntervalDefinition ivl = (IntervalDefinition) v;
              v = ivl.getId();
            } else if (p.getType() == PropertyDef.SYSTEM) {
              AnObject comp = (AnObject) v;
              v = comp.getName();
            } else if (p.getType() == PropertyDef.GROUP) {
                AnGroup group = (AnGroup) v;
                d = group.getAlias() != null ? group.getAlias() : group.getName();
            } else if (p.getType() == PropertyDef.METRIC ||
					   p.getType() == PropertyDef.INSTANCE_METRIC) {
              v = ((Metric) v).getPath();
            }

            // Set the current value if it has not been set and this one is
            // default
            if (currValue == null && Utils.equals(pe.getDefault(), d)) {
              currValue = v.toString();
            }
            
            vals.add(v.toString());
            disp.add(d);
        }

        return getSelectHtml (p, vals, disp, currValue, ms, onChange, createCalendarObject);
    }
    
    

    /**
     * Returns the select html for a list of vals/disp
     * 
     * @param p
     *            the property
     * @param values
     *            the values
     * @param displayValues
     *            the display values
     * @param currValue
     *            the current value
     * @param ms
     *            true for multiselect false otherwise
     * @param onChange
     *            optional onchange javascript code
     * @param createCalendarObject
     *            false if the calendar javascript objects should not be
     *            created
     * @return the select html built
     */
    public static String getSelectHtml(PropertyDef p,
        Collection<String> values, Collection<String> displayValues,
        String currValue, boolean ms, String onChange, boolean createCalendarObject)
    {
        StringBuffer sb = new StringBuffer();

        String name = p.getId();
        String displayname = p.getDisplayName();

        if (onChange == null)
            onChange = "";

        String ifvalClass = "";
        String ifnameClass = "";
        if (App.getConfig().getViewApplyStyleCSS())
        {
            ifvalClass = " class='ifval'";
            ifnameClass = " class='ifname'";
        }

        // Write table header
        sb.append("<tr><td" + ifnameClass + ">" + displayname + ":&nbsp;");
        
        // Add a warning icon if the preset object is not available
        if (p.getMode() == PropertyMode.PRESET && p.getPropertyValue() instanceof UnavailableAnObject)
        {
        	sb.append("<img src='images/warn.gif' border='0' align='absbottom' title='This is being prompted for because the system " + 
        			((UnavailableAnObject) p.getPropertyValue()).getName() + " is not available'/>");
        }
        
        // Write the calendar clicker for a select
        if (p.getType() == PropertyDef.TIME_INTERVAL &&
    		p.getMode() != PropertyMode.PICK_LIST)
        {
            // The link calls the page-level cal1 on the "calRange@" field of form "inputs". cal1
            // is defined only by the script below, which is emitted when createCalendarObject is
            // true.
            sb.append("<a href=\"javascript:cal1.popup(document."
                + "forms['inputs'].elements['calRange@" + name + "'].value, '"
                + name + "');\">");
            sb.append("<img src='images/cal.gif' width='16' height='16' "
	            + "border='0' title='Date Range'/>");
            sb.append("</a>");
        }
        sb.append("</td></tr><tr>");

        // Write the select
        String width = "STYLE='width: 100%'";
        // expand select if it is a metric select
        if (name.toLowerCase().matches("metric.*"))
        {
            width = "STYLE='width: 150%'";
        }
        sb.append("<td" + ifvalClass + ">\n" +
        	"<select onChange=\"" + onChange + 
        	"\" onkeydown=\"typeAhead()\" " +
            width + (ms ? " multiple size=6 " : " ") +
	        "name=\"" + name + "\" id=\"" + name + "\">\n");

        List<String> curVals = new ArrayList<String>();
        // For type 14, currValue is a comma-separated list and each trimmed item is selected. For
        // example "a, b" selects a and b.
        if (p.getType() == PropertyDef.MULTISELECT
            && currValue != null)
        {
            StringTokenizer st = new StringTokenizer(currValue, ",");
            while (st.hasMoreElements())
            {
                curVals.add(st.nextElement().toString().trim());
            }
        }
        int cnt = 0;
        Iterator<String> valuesIt = displayValues.iterator();
        // Values and display values are walked in step. displayValues needs at least as many
        // entries as values, or next() throws NoSuchElementException.
        for (Iterator<String> it = values.iterator(); it.hasNext();)
        {
            // Write the select option
            String option = it.next();
            String selected = "";
            String display = valuesIt.next();

            // If the option is the current one, make it the selected one
            if (p.getType() == PropertyDef.MULTISELECT)
            {
                // For type 14, a null current value selects every option, and "<discover>" selects
                // the first option.
                if (currValue == null)
                {
                    selected = "SELECTED";
                }
                else if (curVals.contains(option.trim()))
                {
                    selected = "SELECTED";
                }
                else if (curVals.contains("<discover>") && cnt == 0)
                {
                    selected = "SELECTED";
                }
            }
            else
            {
                if ((currValue != null) && (currValue.equals(option.trim())))
                    selected = "SELECTED";
            }
            sb.append("<option value='" + StringUtils.toHtml(option) + "' "
                + selected + ">" + StringUtils.toHtml(display) + "</option>\n");
            cnt++;
        }

        sb.append ("</select></td></tr>");

        if (p.getType() == PropertyDef.TIME_INTERVAL
            && p.getMode() != PropertyMode.PICK_LIST
            && createCalendarObject)
        {
            // Each emitted script redefines cal1, so the last one on the page wins.
            sb.append("<script language='JavaScript'>\n");
            sb
               .append("  var cal1 = new calendar2(document."
                 + "forms['inputs'].elements['calRange@"
                   + name + "']);\n");
            sb.append("      cal1.year_scroll = true; cal1.time_comp = false;\n");
            sb.append("</script>\n");
        }

        return sb.toString();
    }

    public static String getDisplayedValue(String requestValue, PropertyDef p,
        Map<String, Object> sessionInputs)
    {
        // A non-empty request value is returned as it is. Non-prompt props are looked up in the
        // session by name, not by id. Prompt props fall back to their default, converted according
        // to type. An unhandled type only logs and returns requestValue.
        String ret = requestValue;
        if (requestValue == null || requestValue.length() == 0)
        {
            if (p.getMode() != PropertyMode.PROMPT)
            {
                // Get the display name from the session inputs
                Object o = sessionInputs.get(p.getName());
                ret = (o != null ? o.toString() : null);
            }
            else
            {
                Object defaultValue = p.getPropertyValue();
                if (p.getType() == PropertyDef.TIME_INTERVAL)
                    ret = ((IntervalDefinition) defaultValue).getId();
                else if (p.getType() == PropertyDef.METRIC)
                    ret = ((Metric) defaultValue).getPath();
                else if (p.getType() == PropertyDef.SYSTEM)
                    ret = ((AnObject) defaultValue).getName();
                else if (p.getType() == PropertyDef.GROUP)
                    ret = ((AnGroup) defaultValue).getName();
                else if (p.getType() == PropertyDef.STRING)
                    ret = ((String) defaultValue);
                else
                    logger
                        .warn("++++++++++ SHOULDN'T BE HERE in UIUtils: "
                            + p.getType());
            }
        }
        return ret;
    }

    public static String getPropertyDesc(PropertyDef pd,
    		ResourceBundle rb) {
    	return getPropertyDesc(pd, pd.getFunction().getName(), rb);
    }
    public static String getPropertyDesc(PropertyDef pd, String functionName,
    		ResourceBundle rb) {
        String ret = null;
		// Looks up "function.property" first, then the generic ".property". For example
		// "Chart.title" and then ".title". Returns null if neither key is in the bundle.
		String key = functionName + "." + pd.getName();
		try {
            ret = rb.getString(key);
		} catch (MissingResourceException mre) {
			// Generic description that works for all functions
			try {
				ret = rb.getString("." + pd.getName());
			} catch (MissingResourceException e) {
				// ok not found.
			}
		}
		return ret;
	}

	public static List<String> findUsesOf(PropEnum pe) {
		List<String> ret = new ArrayList<String>();
		List<String> path = new ArrayList<>();
		// Matches any element that has any attribute equal to "enum-type:" plus the enum name.
		// Only categories and views found this way are walked.
		String xpathExpr = String.format("//*[@*=\"%s%s\"]", "enum-type:", pe.getName());
		for (ViewCategory vc : App.getViews().findCatsAndViewsByXPath(xpathExpr, true)) {
			// path works as a stack, pushed before each level and popped after it, so entries come
			// out like "Cat / View / Func / Input.prop".
			path.add(vc.getName());
			for (ViewInfo v : vc.getViews()) {
				path.add(v.getName());
				for (Function f : v.getInputs())
					findUsesOf(pe, f, ret, path);
				path.remove(path.size()-1);
			}
			path.remove(path.size()-1);
		}
		return ret;
	}
	/**
	 * Adds to uses the path of every property of this function or its inputs
	 * that picks its values from the enum pe.
	 */
	static void findUsesOf(PropEnum pe, Function func, List<String> uses, List<String> path) {
		path.add(func.getName());
        for (PropertyDef pd : func.getProperties().values())
        {
        	// The enum must be the same instance, since == compares references.
        	if (pd.getMode() == PropertyMode.PICK_LIST && pd.getPropertyValue() == pe)
        		uses.add(pathToString(path) + "." + pd.getName());
        }
        for (Function f : func.getInputs())
        	findUsesOf(pe, f, uses, path);
		path.remove(path.size()-1);
	}
	
	private static String pathToString(List<String> pathItems) {
		StringBuilder ret = new StringBuilder();
        for (int i = 0; i < pathItems.size(); i++)
        {
        	if (i > 0)
        		ret.append(" / ");
        	ret.append(pathItems.get(i));
       }
		return ret.toString();
	}

    /**
     * Finds all objects of a particular type by recursing through every
     * function in the specified categories
     *
     * @param propType
     *            the type to find
     * @param categories
     *            the categories to search through
     * @param collectProps
     *            true if you want all props of type propType, else you get
     *            props' values
     * @return the list of objects of type propType
     */
    public static <T> Set<T> findObjects(int propType, Collection<ViewCategory> categories,
        boolean collectProps)
    {
        Set<T> instances = new HashSet<T>();

        for (ViewCategory vc : categories)
        {
            for (ViewInfo vi : vc.getViews())
            {
                findObjects(propType, vi, instances, collectProps);
            }
        }
        
		return instances;
    }

    /**
     * Gather all properties in the given view of the specified type.
     * @param vi ViewInfo
     * @param instances Set of PropertyDef or their propertyValues
     * @param collectProps true if we are collecting property defs (PropertyDef),
     * false if we are collecting the current set property values (Object),
     */
    public static <T> void findObjects(int propType, ViewInfo vi, Set<T> instances, boolean collectProps) {
        // Views from the viewstore are loaded before being searched and are left loaded
        // afterwards.
        if (vi.isFromViewstore() && !vi.isLoaded()) {
        	App.getViews().loadView(vi);
        }
        for (Iterator<Function> it2 = vi.getInputs().iterator(); it2
        .hasNext();)
        {
            findObjects(propType, it2.next(), instances, collectProps);
        }            	
  	}

    @SuppressWarnings("unchecked")
	private static void findObjects(int propType, Function func, Set uses,
        boolean collectProps)
    {
        for (PropertyDef pd : func.getProperties().values())
        {
            if (pd.getType() == propType)
            {
                Object v = pd.getPropertyValue();
                
                // Iterator objects named "$iterator" and iterator intervals are treated as having
                // no value and are skipped.
                if (v instanceof AnObject && ((AnObject) v).getName().equals("$iterator"))
                    v = null;
                else if (v instanceof IntervalDefinition && ((IntervalDefinition) v).isIterator())
                	v = null;
                
                if (v != null)
                {
                    if (collectProps)
                    {
                        uses.add(pd);
                    }
                    else
                    {
                        // Enum values are added one by one, so the set holds the choices rather
                        // than the enum itself. Duplicates collapse according to equals.
                        if ((v instanceof PropEnum))
                        {
                            PropEnum pe = (PropEnum) v;
                            uses.addAll(pe.getValues().values());
                        }
                        else
                        {
                            uses.add(v);
                        }
                    }
                }
            }
        }

        for (Function f : func.getInputs())
        {
        	findObjects(propType, f, uses, collectProps);
        }
    }
    

    /**
     * A handler interface for processing all properties through processAllProperties
     * @see #processAllProperties(Collection, UIUtils.PropertyHandler)
     *
     */
    public interface PropertyHandler {
    	/**
    	 * Process a property.  The parameters need to be considered read only.
    	 * @param vc ViewCategory context
    	 * @param v ViewInfo context
    	 * @param funcPath Function path, the function the property is associated with is the first one
    	 * @param p The property
    	 */
    	void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef p);
    }

    /**
     * For each property in each function, of each view in the specified set of categories call h.handle().
     * This is typically used to do some analysis on all of the properties.
     * @param categories Set of categories to process
     * @param h the handler
     */
    public static void processAllProperties (Collection<ViewCategory> categories, PropertyHandler h) {
        for (ViewCategory vc : categories)
            processViews (vc, vc.getViews(), h);
    }

    public static void processViews(ViewCategory vc, Collection<? extends ViewInfo> views, PropertyHandler h) {
        for (ViewInfo v : views) 
            processView (vc, v, h);   	
    }

    public static void processView (ViewCategory vc, ViewInfo v, PropertyHandler h) {
        if (v.isFromViewstore() && !v.isLoaded())
        	App.getViews().loadView(v);
        
        for (Function f : v.getInputs()) {
        	// Each top-level input gets its own mutable list because the recursion pushes and pops
        	// on it. singletonList on its own could not be changed.
        	processAllProperties (vc, v, new ArrayList<Function> (Collections.singletonList(f)), h);
        }    	
    }

    /**
     * Process all properties (from a view or a function input) by calling the handler with each property.
     * @param vc Current view category
     * @param v View to process
     * @param funcPath the currently active function path, must be a non-empty list; the active function is the first one
     * @param h The handler
     */
    private static void processAllProperties (ViewCategory vc, ViewInfo v,
    		List<Function> funcPath, PropertyHandler h) {

    	// The properties of the current function are handled before those of its inputs, depth
    	// first. The list is the same object throughout and changes after handle returns, so
    	// handlers must not keep it.
    	for (PropertyDef pd : funcPath.get(0).getProperties().values()) {
    		h.handle(vc, v, funcPath, pd);
       	}
        for (Function f : funcPath.get(0).getInputs()) {
        	funcPath.add(0, f);
        	processAllProperties(vc, v, funcPath, h);
        	funcPath.remove(0);
        }
	}
    
    private static List<ViewCategory> getMatchingCatsAndViews(SurveyorLibrary.LibraryType type, String path) {
    	if (type == null) {
        	// With no type given, either attribute matches by prefix, so path "a/b" also matches
        	// "a/bc".
        	String xpathExpr = String.format("//*[starts-with(@%s, \"%s\") or starts-with(@%s, \"%s\")]",
        			"library-script", path, "library-template", path);
        	return App.getViews().findCatsAndViewsByXPath(xpathExpr, true);
    	} else if (type == SurveyorLibrary.LibraryType.script) {
        	return App.getViews().findViews("library-script", path, true);
        } else if (type == SurveyorLibrary.LibraryType.template) {
        	return App.getViews().findViews("library-template", path, true);
        } else { 
        	throw new IllegalArgumentException("Unknown library type: " + type);
        }
    }
    
    /**
     * Find all views that refer to the library, either directly or indirectly.
     * @param type May be null, meaning any typeof library
     * @param path the path to the library being referenced
     * @return the matching views
     */
    public static Collection<ViewInfo> findReferencesInViews (SurveyorLibrary.LibraryType type, String path) {
    	return App.getViews().getViews(getMatchingCatsAndViews(type, path));
    }

    /**
     * Finds all views, properties pointing to the specified library or one of its children
     * identified by ViewInfo, property.
     * @param referent Referent library
     * @return Map where the first indexing value is the path of the referent library,
     * the second key is the view where it is used and the property gives intermediate
     * level references.  If the library is a node, all of its children are considered
     * for a match.
     */
    public static Map<String, Map<ViewInfo, Set<PropertyDef>>>
    	findReferencesInViews (final SurveyorLibrary referent) {
    	
    	List<ViewCategory> categories = getMatchingCatsAndViews(referent.getType(), referent.getPath());
    	
    	final Collection<SurveyorLibrary> leafLibs;
    	// A node is expanded to its leaf libraries. Only type 28 and 30 props whose value is one
    	// of those leaves are counted.
    	if (referent.isLeaf())
    		leafLibs = Collections.singleton(referent);
    	else {
    		leafLibs = new ArrayList<SurveyorLibrary>();
    		SurveyorLibrary.getLeafNodes(referent, null, leafLibs);
    	}
    	
    	// The map will be path -> view -> props
    	final Map<String, Map<ViewInfo, Set<PropertyDef>>> viewPropMaps =
    			new HashMap<String, Map<ViewInfo, Set<PropertyDef>>>(leafLibs.size());
    	
        processAllProperties (categories, new PropertyHandler() {
			@Override
			public void handle(ViewCategory vc, ViewInfo v, List<Function> funcPath, PropertyDef p) {
				if (p.getType() == PropertyDef.LIBRARY_SCRIPT ||
						p.getType() == PropertyDef.LIBRARY_TEMPLATE) {
					SurveyorLibrary pdLib = (SurveyorLibrary) p.getPropertyValue();
					if (pdLib == null || !leafLibs.contains(pdLib))
						return;
					
					String libPath = pdLib.getPath();
					// The inner maps are created on first use, so leaves with no references are
					// absent from the result.
					Map<ViewInfo, Set<PropertyDef>> viewPropMap = viewPropMaps.get(libPath);

					Set<PropertyDef> props;
					if (viewPropMap == null) {
						viewPropMap = new HashMap<ViewInfo, Set<PropertyDef>>();
						props = new HashSet<PropertyDef>();
						viewPropMap.put(v, props);
						viewPropMaps.put(libPath, viewPropMap);
					} else {
						props = viewPropMap.get(v);
						if (props == null) {
							props = new HashSet<PropertyDef>();
							viewPropMap.put(v, props);
						}
					}
					props.add(p);
				}
			}
		});
        
        return viewPropMaps;
    }


    
    /** 
     * Interface for processing each function for processAllFunctions(). 
     */
    public interface FunctionHandler {
    	/**
    	 * Process a function, where the currently active function is the first
    	 * function in the chain.
    	 * Note: the inputs of the function will be processed after this method returns.
    	 * @param owner zk Window that owns this transaction
    	 * @param vc ViewCategory holding the view
    	 * @param v ViewInfo of the view being processed
    	 * @param funcPath Function path.  The active function is the first one.  The list should be considered read-only.
    	 * @return true if the function has changed
    	 */
    	public boolean handle (Window owner, ViewCategory vc, ViewInfo v, List<Function> funcPath);
    }

    /**
     * Process all of the functions in the set of specified categories.
     * Releases the view lock if it is held by owner.
     * @param owner zk window that is the owner of the current transaction
     * @param categories Collection of categories to process
     * @param h The handler
     * @param msgs Container to put error messages in
     * @return true if anything changed
     */
    public static boolean processAllFunctions(Window owner, Collection<ViewCategory> categories, FunctionHandler h,
    		Collection<String> msgs) {
        boolean changedOverall = false;

    	for(ViewCategory vc : categories) {
            for(ViewInfo v : vc.getViews()) {
            	try {
					// Each view is loaded, saved only if a handler reported a change, and then
					// unloaded. An IllegalStateException is recorded in msgs and the loop moves on
					// to the next view. Any other exception propagates once the finally block has
					// run.
					App.getViews().loadView(v);
	            	boolean changed = false;
	                for (Function f : v.getInputs()) {
	                	// "|=" does not short-circuit, so every top-level input is processed even
	                	// after one reports a change.
	                	changed |= processAllFunctions (owner, vc, v, new ArrayList<Function> (Collections.singletonList(f)), h);
	                }
	
	                if (changed)
	                	App.getViews().updateView(v);
	            	
	                v.unload();
	                changedOverall |= changed;
            	} catch (IllegalStateException e) {
            		msgs.add(e.getMessage());
            	} finally {
                	// The lock is released only when owner holds it, so a lock held by another
                	// window is left alone.
                	WindowLock lock = App.getViews().getLock(v);
     				if (lock.isLockedByMe(owner))
     					lock.unlock();
            	}
            }
    	}
                    	
		return changedOverall;
	}
    /**
     * Process all of the functions.
     * @param owner Window owner of this transaction.
     * @param vc ViewCategory that owns this function.
     * @param v View containing the outermost function
     * @param funcPath The function path, the active function is the first one in the list.
     * @param h the handler to call with the function path
     * @return true is anything changed.
     */
	private static boolean processAllFunctions(Window owner, ViewCategory vc, ViewInfo v,
			List<Function> funcPath, FunctionHandler h) {
		boolean changed = h.handle(owner, vc, v, funcPath);

		for (Function f : funcPath.get(0).getInputs()) {
        	funcPath.add(0, f);
        	// The recursive call comes before "||" so every input is still visited after an
        	// earlier change. Written the other way round, it would short-circuit and skip the
        	// rest of the subtree.
        	changed = processAllFunctions (owner, vc, v, funcPath, h) || changed;
        	funcPath.remove(0);
        }
		
		return changed;
	}

    /**
     * returns the list of intervals sorted in the following order: stored
     * intervals (latest start first), the all data interval, then the
     * generated intervals (latest start first)
     * 
     * @return list of intervals in the above sort order
     */
    public static List<IntervalDefinition> getSortedIntervals()
    {
        // Orders by latest start first. When starts are equal, the earlier end comes first.
        // Intervals are built again on every comparison.
        Comparator<IntervalDefinition> comp = new Comparator<IntervalDefinition>() {
            public int compare(IntervalDefinition o1, IntervalDefinition o2)
            {
                Interval i1 = o1.buildInterval(null);
                Interval i2 = o2.buildInterval(null);
                if (i1.getStart().before(i2.getStart()))
                    return 1;
                else if (i1.getStart().after(i2.getStart()))
                    return -1;
                if (i1.getEnd().before(i2.getEnd()))
                    return -1;
                else if (i1.getEnd().after(i2.getEnd()))
                    return 1;
                return 0;
            }
        };
        List<IntervalDefinition> genList =
            new ArrayList<IntervalDefinition>(App.getIntervals()
                .getGeneratedIntervals().values());
        Collections.sort(genList, comp);
        List<IntervalDefinition> storedList =
            new ArrayList<IntervalDefinition>(App.getIntervals()
                .getStoredIntervals().values());
        Collections.sort(storedList, comp);
        // The all-data interval always sits between the stored and the generated intervals,
        // whatever its dates.
        storedList.add(App.getIntervals().getAllDataInterval());
        storedList.addAll(genList);
        return storedList;
    }
    
    /**
     * Format all of the parameters of the view including its instances and objects into a properly formatted parameter string.
     * @param view View to output parameters for
     * @param evalContext Map of parameter names to values
     * @return String containing the export parameters.
     */
    public static String getPublisherExportParams (FunctionContainer view, Map<String, ?> evalContext) {
    	return getPublisherExportParams(view, evalContext, Integer.MAX_VALUE);
    }
    
    /**
     * Format all of the parameters of the view including its instances and objects into a properly formatted parameter string.
     * @param view View to output parameters for
     * @param evalContext Map of parameter names to values
     * @param limit If the export gets above this length, the last parameter is dropped and the rest are skipped.
     * @return String containing the export parameters.
     */  
    public static String getPublisherExportParams (FunctionContainer view, Map<String, ?> evalContext, int limit) {
		// We need to get all the prompt required properties
        // Clone the prop defs so that we don't step on the recursion that produced the values
        List<PropertyDef> requiredProps = new ArrayList<PropertyDef>();
        // Copies are taken under the view's monitor so that the sorting and sharedWith links set
        // by getRequiredProps change only the copies. Each copy is given the original's function,
        // which the sort and the objects depth check read.
        synchronized(view) {
	        for (PropertyDef p : FunctionUtils.getRuntimeProps(view, new HashMap<String, Object> (evalContext)))
	        {
	            PropertyDef newProp = p.copy();
	            newProp.setFunction(p.getFunction());
	            requiredProps.add(newProp);
	        }
        }
        
        StringBuilder params = new StringBuilder ("");

        for (PropertyDef p : getRequiredProps(view, requiredProps))
        {
        	// Snapshot taken before this property is appended, so it can be rolled back if the
        	// limit is crossed.
        	String originalParams = params.toString();
            String id = p.getId();
            Object requiredValue = evalContext.get(id);
            // Book values are skipped entirely and never exported.
            if (requiredValue instanceof Book)
                continue;
            // found also stays false when the value converts to an empty string, so the debug
            // message covers that case too.
            boolean found = false;
            if (requiredValue != null)
            {
                // String arrays, such as multi-valued inputs, are joined by StringUtils.toString.
                // Any other value is converted according to the property's type.
                String convertedInput = requiredValue instanceof String [] ?
                		StringUtils.toString((String[]) requiredValue) :
                    	PropertyUtils.toString(id, p.getType(), requiredValue);
            	found = appendStringToParams(params, p, convertedInput);
            }
            if (requiredValue instanceof AnObject)
            {
                AnObject o = (AnObject) requiredValue;
                // Here the group filter is read from the object's own attribute. The map-based
                // overload reads it from the "group-filter@" key in evalContext instead.
                AnObject groupParent = (AnObject) o.getAttribute("group-filter");

                // If there is a group filter in place, put it in the
                // params too.
                if (groupParent != null)
                {
                	// Type 12 is used for the group filter, so appendStringToParams does not add
                	// summary params for it.
                	appendStringToParams(params,
                        new PropertyDef("group-filter@" + id,
                            PropertyDef.GROUP), groupParent.getName());
                }
            }
            
            // Deal with the length of the export string, if it gets too long bail coming in.
            if (params.length() > limit) {
            	params = new StringBuilder(originalParams);
            	break;
            }
            
            if (!found)
            {
                logger.debug("Couldn't find required prop " + id);
            }
        }
        String ret = params.toString();
        // Every param is written with a leading "&", and only that first one is removed. For
        // example "&a=1&b=2" becomes "a=1&b=2", and no params gives "".
        return ret.length() > 0 ? ret.substring(1) : "";		    	
    }
    
    /**
     * Builds a parameter string to be used with the publisher to get this view with the specified inputs.
     * This uses required properties and a set of runtime input properties set in the function
     * and prompted for or cached.
     * @param requiredProps Map of id to display names of the required properties
     * @param evalContext Map of values that defines the values of properties
     * @return String of view parameters
     */
    public static String getPublisherExportParams (Map<String,String> requiredProps, Map<String, ?> evalContext) {
    	return getPublisherExportParams(requiredProps, evalContext, Integer.MAX_VALUE);		
    }
    
    /**
     * Builds a parameter string to be used with the publisher to get this view with the specified inputs.
     * This uses required properties and a set of runtime input properties set in the function
     * and prompted for or cached.
     * @param requiredProps Map of id to display names of the required properties
     * @param evalContext Map of values that defines the values of properties
     * @param limit If the export gets above this length, the last parameter is dropped and the rest are skipped.
     * @return String of view parameters
     */
    public static String getPublisherExportParams (Map<String,String> requiredProps, Map<String, ?> evalContext, int limit) {
        StringBuilder params = new StringBuilder ("");
        for (PropertyDef p : getRequiredProps(requiredProps))
        {
        	String originalParams = params.toString();
            String id = p.getId();
            Object requiredValue = evalContext.get(id);
            if (requiredValue instanceof Book)
                continue;
            boolean found = false;
            if (requiredValue != null)
            {
                String convertedInput = requiredValue instanceof String [] ?
                		StringUtils.toString((String[]) requiredValue) :
                    	PropertyUtils.toString(id, p.getType(), requiredValue);
                		found = appendStringToParams(params, p, convertedInput);
            }
            if (requiredValue instanceof AnObject)
            {
                AnObject o = (AnObject) requiredValue;
                // If there is a group filter in place, put it in the params too.
                if (evalContext.get("group-filter@" + id) != null)
                {
                	appendStringToParams(params,
                        new PropertyDef("group-filter@" + id,
                            PropertyDef.GROUP), evalContext.get("group-filter@" + id).toString());
                }
            }
            // Deal with the length of the export string, if it gets too long bail coming in.
            if (params.length() > limit) {
            	params = new StringBuilder(originalParams);
            	break;
            }
            if (!found)
            {
                logger.debug("Couldn't find required prop " + id);
            }
        }
        String ret = params.toString();
        return ret.length() > 0 ? ret.substring(1) : "";
    }

    /**
     * Converts a map into an input string for the URL
     * @param paramsMap the map of parameter names to values
     * @return a string which contains all the parameter names and values (with the proper escaping)
     */
    public static String buildInputStringFromParams(Map<String, Object> paramsMap) {
		StringBuilder params = new StringBuilder ("");
		
		// Keys are written unencoded, and a null value throws NullPointerException from toString.
		// Param order follows the map's iteration order.
		for (String key : paramsMap.keySet()) {
			try
			{
			    params.append("&").append(key).append("=").append(
				URLEncoder.encode(
				paramsMap.get(key).toString(), "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				logger.error("The 'UTF-8' encoding should be found.", e);
			}
		}
		String ret = params.toString();
        return ret.length() > 0 ? ret.substring(1) : "";
	}
    
	/**
	 * Appends "&id=value" with the value URL-encoded and returns true. An empty value appends
	 * nothing and returns false. For types 6 and 15 it also appends the summ_check@ and summ_type@
	 * values that populateContext saved, and those are not encoded.
	 */
	private static boolean appendStringToParams(StringBuilder params,
			PropertyDef p, String convertedInput) {
		// If the input is empty string we don't need to supply it.
		if (StringUtils.isEmpty(convertedInput))
			return false;
		
    	String name = p.getId();

        try
		{
		     params.append("&").append(
			name).append("=").append(
		    	URLEncoder.encode(convertedInput, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this branch is not reached.
			logger.error("The 'UTF-8' encoding should be found.", e);
		}

    	if (p.getType() == PropertyDef.METRIC
    			|| p.getType() == PropertyDef.INSTANCE_METRIC)
    	 {
            String summCheckId = "summ_check@" + name;
            String summTypeId = "summ_type@" + name;

            // Save the current value
            Object currentSummCheck =
                p.getAttribute(SUMM_CHECK_CURRENT_VAL);
            if (currentSummCheck != null)
            {
                params.append("&").append(summCheckId).append(
                    "=").append(currentSummCheck);
            }

            Object currentSummType =
                p.getAttribute(SUMM_TYPE_CURRENT_VAL);
            if (currentSummType != null)
            {
                params.append("&").append(summTypeId).append(
                    "=").append(currentSummType);
            }
        }		

		return true;
	}

	/**
     * Add the values for all the properties in the requiredProps collection to the context to
     * be used in the evaluation.
     * @param paramMap A map of parameter names to values (typically from the servlet request)
     * @param evalContext Required values go here
     * @param requiredProps the required properties 
     * @param viewHasChanged If true, the summary values from paramMap are not applied.  
     * @return A new list with all of the values that were added removed from it.
     * @throws ParseException 
     * @throws NumberFormatException 
     */
    public static Collection<PropertyDef> populateContext(Map<String,String[]> paramMap, Map<Object, Object> evalContext,
    		Collection<PropertyDef> requiredProps, boolean viewHasChanged) throws NumberFormatException, ParseException {
    	// Returns a copy of requiredProps minus the props that received a value, and the input
    	// collection is not changed. A prop whose param is missing stays in the result.
    	Collection<PropertyDef> requiredCopy = new ArrayList<PropertyDef>(requiredProps);
        for(Iterator<PropertyDef> it = requiredProps.iterator();it.hasNext();) {
        	PropertyDef p = it.next();
            String name = p.getId();
            // Set the input value into the context

			// Get the group select if this is a comp sel or grouping sel
            if (p.getType() == PropertyDef.SYSTEM
               || p.getType() == PropertyDef.MULTIOBJECT)
            {
                String groupName = ServletUtils.getSingleValue (paramMap.get("group@" + p.getId()));

                // "_all_" clears the group attribute. Any other group name is also put into
                // evalContext as a key mapped to "_all_".
                if ("_all_".equals(groupName))
                {
                    // Of 'all' is selected, don't filter the endpoints
                    // based on any groups and put a null filter in.
                	p.setAttribute("group", null);
                }
                else if (groupName != null)
                {
                    // put the group in the input list by name, so that
                    // the intervals may store the group name.
                    evalContext.put(groupName, "_all_");
                	p.setAttribute("group" , App.getGroups().getGroupByName(groupName));
                }
			    // Recorded even when no group param was sent, in which case the value is null.
			    evalContext.put("group@" + p.getId(), groupName);
            }
            
	        // put it in the results map
            if (p.getType() == PropertyDef.MULTISELECT || p.getType() == PropertyDef.MULTIOBJECT) {
            	String [] propVals = paramMap.get(name);
            	// Types 14 and 16 count as supplied only when the param has at least one value,
            	// and then the whole array is stored.
            	if (propVals != null && propVals.length > 0) {
            		evalContext.put(name, propVals);
            		requiredCopy.remove(p);
            	}

            }
            else if (p.getType() == PropertyDef.METRIC || p.getType() == PropertyDef.INSTANCE_METRIC) {
            	String propVal = ServletUtils.getSingleValue (paramMap.get(name));
            	if (propVal != null) {
            		// A conversion failure throws NumberFormatException or ParseException, which
            		// ends the loop for all remaining props.
            		Object objval = PropertyUtils.toObject(name, p.getType(), propVal, true);
            		evalContext.put(name, objval);
            		requiredCopy.remove(p);
            	}
            	
                String summCheckId = "summ_check@" + name;
                String summTypeId = "summ_type@" + name;
                String summCheck = ServletUtils.getSingleValue (paramMap.get(summCheckId));
                String summType = ServletUtils.getSingleValue (paramMap.get(summTypeId));
                // Summary values are applied only when a summ_check param is present and the view
                // is unchanged, and summType may then be null. They are stored both in the context
                // and on the prop, where appendStringToParams reads them later.
                if (summCheck != null && !viewHasChanged) {
                    // Save the current values
                    evalContext.put(summCheckId, summCheck);
                    evalContext.put(summTypeId, summType);
                    
                    p.setAttribute(SUMM_CHECK_CURRENT_VAL, summCheck);
                    p.setAttribute(SUMM_TYPE_CURRENT_VAL, summType);
                }
            }

            else {
            	String propVal = ServletUtils.getSingleValue (paramMap.get(name));
            	if (propVal != null) {
            		Object objval = PropertyUtils.toObject(name, p.getType(), propVal, true);
            		evalContext.put(name, objval);
            		requiredCopy.remove(p);
            	}
            }
        }
        
        return requiredCopy;
    }
    
    /**
     * Determine whether proposedName collides with names found in existingNames.
     * If it does, create a unique name for it and return that name instead.
     * 
     * @param proposedName single name requested by the user as the target name
     * @param existingNames names to avoid
     * @param maxLength maximum length of the resulting name 
     * @return a similar name that is not found among existingNames
     */
    public static String getUniqueName(String proposedName,
    		Collection<String> existingNames, int maxLength)
    {
        // For example, with existing names "Report" and "Copy of Report", the proposal "Report"
        // becomes "Copy of Report (1)".
        if (existingNames.contains(proposedName))
        {
            // rename it to 'Copy of (previous name)'
            String copyOfPrefix = "Copy of ";
            // The prefix is added once and only if it fits. Otherwise numbering applies to the
            // name as given.
            if (!proposedName.startsWith(copyOfPrefix) &&
            		proposedName.length() + copyOfPrefix.length() <= maxLength)
                proposedName = copyOfPrefix + proposedName;
            if (!existingNames.contains(proposedName))
                return proposedName;
                
            String tempName = proposedName;
            int i = 1;
            
            while (existingNames.contains(tempName))
            {
            	String prefix = proposedName;
            	// Five characters are kept free for the " (n)" suffix, enough for numbers up to
            	// 99. For example maxLength 20 cuts the name to 15 characters. Truncation needs
            	// maxLength of at least 5, or substring throws.
            	if (prefix.length() + 5 > maxLength)
            		prefix = proposedName.substring(0, maxLength - 5);

                tempName = prefix + " (" + i + ")";
                i++;
            }
            proposedName = tempName;
        }
        return proposedName;
    }
    
    public static String getUniqueName(String proposedName,
    		Collection<String> existingNames) {
    	return getUniqueName(proposedName, existingNames, Integer.MAX_VALUE);
    }
    
    /**
     * Saves the specified chart (using the given dimensions) as a PNG file.
     *
     * @param chart  the chart (<code>null</code> not permitted).
     * @param width  the width.
     * @param height  the height.
     * @param info  carries back chart rendering info.
     *
     * @return the filename portion of the file saved.
     *
     * @throws IOException             if there is an I/O error.
     */
    public static String saveChartAsPNG(JFreeChart chart,
                                        int width, int height,
                                        int thumbWidth, int thumbHeight,
                                        ChartRenderingInfo info)
    	throws IOException {

        if (chart == null) {
            throw new IllegalArgumentException("Null 'chart' argument.");
        }
        
        if (logger.isDebugEnabled()) {
        	logger.debug("thread name: " + Thread.currentThread().getName());
        }
        BufferedImage image;
        // A thumbWidth of -1 renders at full size and fills info. Otherwise the chart is drawn at
        // width by height and scaled into a thumbWidth by thumbHeight image, and info is not
        // filled.
        if (thumbWidth == -1) {
	        image = chart.createBufferedImage(width, height,
	            BufferedImage.TYPE_INT_RGB, info);
        } else {
	        image = chart.createBufferedImage(thumbWidth, thumbHeight, width, height, null);
        }
        File tempFile = File.createTempFile(getChartFilePrefix(),
            ".png", new File(System.getProperty("java.io.tmpdir")));
        OutputStream out = new FileOutputStream(tempFile);
	    // encodeAsPNG is called with no alpha channel and compression level 0.
	    out.write(ChartUtilities.encodeAsPNG(image, false, 0));
	    out.close();
	    // The file stays in the temp directory, and only its name goes back to the caller.
	    return tempFile.getName();
    }    
	    
    /**
     * Saves the specified chart (using the given dimensions) as a JPEG file.
     *
     * @param chart  the chart (<code>null</code> not permitted).
     * @param width  the width.
     * @param height  the height.
     * @param info  carries back chart rendering info.
     *
     * @return the filename portion of the file saved.
     *
     * @throws IOException             if there is an I/O error.
     */
    public static String saveChartAsJPEG(JFreeChart chart,
                                         int width, int height,
                                         int thumbWidth, int thumbHeight,
                                         ChartRenderingInfo info)
    	throws IOException {

        if (chart == null) {
            throw new IllegalArgumentException("Null 'chart' argument.");
        }
        
        File tempFile = File.createTempFile(getChartFilePrefix(),
            ".jpeg", new File(System.getProperty("java.io.tmpdir")));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile));
        
        try {
            BufferedImage image;
            if (thumbWidth == -1) {
    	        image = chart.createBufferedImage(width, height,
    	            BufferedImage.TYPE_INT_RGB, info);
            } else {
    	        image = chart.createBufferedImage(thumbWidth, thumbHeight, width, height, null);
            }
	        // A quality of 1.0 is the highest JPEG quality.
	        EncoderUtil.writeBufferedImage(image, "jpeg", out, 1.0f);
        } finally {
	        out.close();

        }
        return tempFile.getName();
    }
    
    /**
     * The prefix follows the executing thread's name. For example a "view-exec-low-" thread gives
     * "public-publisher-". Every prefix starts with "public-".
     */
    private static String getChartFilePrefix() {
    	String threadName = Thread.currentThread().getName();
    	if (threadName.startsWith("view-exec-normal-"))
    		return INTERACTIVE_CHART_PREFIX;
    	else if (threadName.startsWith("view-exec-low-"))
    		return PUBLISHER_CHART_PREFIX;
    	return CHART_FILE_PREFIX;
    }

	public static String replacePropertyInViewsAndEnums(int type,
			Object origValue, Object newValue,
			Map<ViewInfo, Set<PropertyDef>> viewPropMap) {
        // A window that is never shown acts as the lock owner.
        Window fakeWindow = new Window();	// We need a window to get the lock but never display it.
        Set<ViewInfo> failedLockViews = new HashSet<ViewInfo>();
		
		// Replace in all views that use originalName in this type
		for (ViewInfo v: viewPropMap.keySet()) {
			WindowLock lock = App.getViews().getLock(v);
			// We were able to get the lock so we own the update.
			if (lock.tryLock(fakeWindow, ZKUtils.getUserName())) {
				for (PropertyDef pd : viewPropMap.get(v)) {
					// In preset or prompt mode
					if (pd.getMode() == PropertyMode.PRESET || pd.getMode() == PropertyMode.PROMPT) {
						// A null new value clears preset and prompt props rather than setting
						// null. In pick-list mode the value is replaced inside the view's own
						// enum.
						if (newValue != null)
							pd.setPropertyValue(newValue);
						else
							pd.moveToNoValueMode();
					}
				    // In picklist mode
                    else if (pd.getMode() == PropertyMode.PICK_LIST) {
                     	PropEnum pe = (PropEnum) pd.getPropertyValue();
                    	pe.replaceValue(origValue, newValue);
                    }
				}
        		// The view is saved and unlocked before the update event is sent, and the event is
        		// sent asynchronously.
        		App.getViews().updateView(v);
        		lock.unlock();
        		
	            ViewEvent ve = new ViewEvent (v,fakeWindow);
	            ve.setUpdate(true);
	            Events.throwEventAsynch (ve);
			} else
				// Failed to get the lock, note for later
				failedLockViews.add(v);
		}

		// Global enums are updated even when some views could not be locked.
		replaceValueInGlobalEnums (origValue, newValue);

		StringBuilder sb = null;
		for (ViewInfo v : failedLockViews) {
			if (sb == null)
				sb = new StringBuilder(v.getName());
			else
				sb.append(", ").append(v.getName());
		}
		return sb == null ? null : sb.toString();
	}

	/** Replace the specified value with the new one. */
	public static void replaceValueInGlobalEnums (Object origValue, Object newValue) {
    	// In all Global Enums
        for (PropEnum pe : new HashSet<PropEnum>(PropertyDef.getEnums())) {
        	if (pe.replaceValue(origValue, newValue)) {
        		App.getConfig().updateEnum(pe);
        	}
        }
	}
	
    /**
     * Saves the specified interactive chart as a PNG file.
     * 
     * @param options the chart options
     * @param imagePath directory to save the image in, or null for the temp directory
     * @return the filename portion of the file saved
     * @throws Exception
     */
    public static String saveIChartAsPNG(String options,
    		String imagePath) throws Exception {

    	if (options == null || options.length() <= 0) {
    		throw new Exception("Error creating chart-interactive image - no chart options");
    	}
    	    	
    	// Options containing "solidgauge" are rendered straight to PNG. All other charts go to SVG
    	// first and are then converted to PNG by a second run of the exporter.
    	boolean isSingleValue = options.contains("solidgauge");
    	
		// Save request chart options to temp file so they can be read
		// by the stateless phantomjs call.
    	String suffix = (isSingleValue ? ".png" : ".svg");
    	File tempFile;
    	// Files written to imagePath get the "image_export_" prefix, which is the name
    	// deleteExportFiles looks for. The options file always goes to the system temp directory.
    	if(imagePath != null)
			tempFile = File.createTempFile("image_export_" + getChartFilePrefix(), suffix,
				new File(imagePath));
    	else
			tempFile = File.createTempFile(getChartFilePrefix(), suffix,
				new File(System.getProperty("java.io.tmpdir")));

		File tempOptionsFile = File.createTempFile(getChartFilePrefix(), ".js",
				new File(System.getProperty("java.io.tmpdir")));

		BufferedWriter out = new BufferedWriter(new FileWriter(tempOptionsFile));
		out.write(options.toString());
		out.flush();
		out.close();

		// generate image with phantomjs
		File highchartsExportDir = new File(App.getAppHome(), "bin/highcharts-export");
		String highchartsExportDirPath = highchartsExportDir.getCanonicalPath();
		
		ProcessBuilder pb = new ProcessBuilder(
			highchartsExportDirPath + "/phantomjs" + 
					(System.getProperty("os.name").toLowerCase().contains("win") ? ".exe" : ""),
			highchartsExportDirPath + "/highcharts-convert.js", 
				"-infile", tempOptionsFile.getCanonicalPath(),
				"-outfile", tempFile.getCanonicalPath(), "-constr", "Chart");
		// Merging stderr into stdout lets one reader drain all of the process output. The
		// collected lines are logged only if the exit status is not zero.
		pb.redirectErrorStream(true);
		Process process = pb.start();

		// read stdout from process
		List<String> messages = new ArrayList<>();
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		int exitStatus = -1;
		try {
		    is = process.getInputStream();
		    isr = new InputStreamReader(is);
		    br = new BufferedReader(isr);
		    String line = null;
		    while ((line = br.readLine()) != null) {
				messages.add(line);
		    }
		} catch (IOException ie) {
		    logger.error(
			    "Error creating chart-interactive image " + ie);
		} finally {
		    try {
				if (br != null)
				    br.close();
				if (isr != null)
				    isr.close();
				if (is != null)
				    is.close();
		    } catch (IOException ioe) {
				logger.error(
					"Error creating chart-interactive image "
						+ ioe);
		    }
		}
		if (process != null) {
		    // Called only after the output has been read to the end.
		    exitStatus = process.waitFor();
		}

		// Any non-zero status, including -1 when waitFor was never reached, ends in an exception.
		// No image name is returned in that case.
		if (exitStatus != 0) {
		    for (String message : messages) {
				logger.error(message);
		    }
		    throw new Exception("Error creating chart-interactive image");
		}
		
		// if the chart is a svg image create a png from it
		if (!isSingleValue) {
			File svgFile = tempFile;
			String tempFileStr = tempFile.getName().replace(".svg", "");
	    	if(imagePath != null)
	    		tempFile = File.createTempFile(tempFileStr , ".png",
	    			  new File(imagePath));
	    	else
	    		tempFile = File.createTempFile(tempFileStr, ".png",
	    			  new File(System.getProperty("java.io.tmpdir")));
			// generate image with phantomjs
	
			pb = new ProcessBuilder(
				highchartsExportDirPath + "/phantomjs" + 
						(System.getProperty("os.name").toLowerCase().contains("win") ? ".exe" : ""),
				highchartsExportDirPath + "/highcharts-convert.js", 
					"-infile", svgFile.getCanonicalPath(),
					"-outfile", tempFile.getCanonicalPath(), "-constr", "Chart");
			pb.redirectErrorStream(true);
			process = pb.start();
	
			// read stdout from process
			messages = new ArrayList<>();
			is = null;
			isr = null;
			br = null;
			exitStatus = -1;
			try {
			    is = process.getInputStream();
			    isr = new InputStreamReader(is);
			    br = new BufferedReader(isr);
			    String line = null;
			    while ((line = br.readLine()) != null) {
					messages.add(line);
			    }
			} catch (IOException ie) {
			    logger.error(
				    "Error creating chart-interactive image " + ie);
			} finally {
			    try {
					if (br != null)
					    br.close();
					if (isr != null)
					    isr.close();
					if (is != null)
					    is.close();
			    } catch (IOException ioe) {
					logger.error(
						"Error creating chart-interactive image "
							+ ioe);
			    }
			}
			if (process != null) {
			    exitStatus = process.waitFor();
			}
	
			if (exitStatus != 0) {
			    for (String message : messages) {
					logger.error(message);
			    }
			    throw new Exception("Error creating chart-interactive image");
			}
		}

        // Only the file name is returned, and callers resolve it against imagePath or the temp
        // directory. In the SVG case this is the name of the PNG, not of the SVG.
        return tempFile.getName();
    }

    /**
     * Gets the HTML equivalent of the Java Color
     * @param color Color to convert to html string
     * @return html color string (ex. #000000)
     */
    public static String getHTMLColorString(Color color) {
    	
    	String r = Integer.toHexString(color.getRed());
    	String g = Integer.toHexString(color.getGreen());
    	String b = Integer.toHexString(color.getBlue());
    	
    	// Each channel is padded to two hex digits. For example Color(10, 255, 0) gives "#0aff00".
    	return "#" + 
    			(r.length() == 1 ? "0"+r : r) + 
    			(g.length() == 1 ? "0"+g : g) + 
    			(b.length() == 1 ? "0"+b : b);
    }

    /**
     * Gets the RGBA equivalent of the Java Color
     * @param color Color to convert to RGBA html string
     * @param alpha if -1 only rgb is returned
     * @return rgb or rgba html color string (ex. rgba(0, 0, 0, 0.5))
     */
    public static String getRGBAColorString(Color color, float alpha) {
    	
    	String r = Integer.toString(color.getRed());
    	String g = Integer.toString(color.getGreen());
    	String b = Integer.toString(color.getBlue());

    	// -1 is compared exactly, and any other alpha is printed as it is. For example 0.5 gives
    	// "rgba(0, 0, 0, 0.5)".
    	if(alpha == -1F) {
    		return "rgb(" + r + ", " + g + ", " + b + ")";
    	}
    	return "rgba(" + r + ", " + g + ", " + b + ", " + alpha + ")";
    }
    
    public static Html createExportHtml(Html originalHtml) throws Exception {
    	Html exportHtml = new Html(originalHtml);
    	String htmlBody = exportHtml.getBodySection();

    	// add resulting html body to response
    	exportHtml.setBodySection(createExportHtmlBody(htmlBody, null));

		return exportHtml;
    }

    // Replaces each interactive chart in the html body with an image of it.
    public static String createExportHtmlBody(String htmlBody, String imagePath) throws Exception {
		FileUtils.deleteTempFiles();

		// Each pass replaces the first marked chart block with an img tag, which removes its start
		// marker, so the loop ends once no start marker is left. A start marker with no end marker
		// after it makes the substring calls throw.
		while (htmlBody.contains("<!--ichart-start-->")) {
			String startHtml = htmlBody.substring(0, htmlBody.indexOf("<!--ichart-start-->"));
			// 17 is the length of "<!--ichart-end-->", so endHtml starts right after the end
			// marker. The marker itself is dropped from the output.
			String endHtml = htmlBody.substring(htmlBody.indexOf("<!--ichart-end-->") + 17);
	
			htmlBody = htmlBody.substring(htmlBody.indexOf("<!--ichart-start-->"), htmlBody.indexOf("<!--ichart-end-->"));
	
			htmlBody = htmlBody.substring(htmlBody.indexOf(".highcharts("));
			// 12 is the length of ".highcharts(", so the options run from just after the opening
			// parenthesis to the first ");" that follows.
			String chartOptions = htmlBody.substring(12, htmlBody.indexOf(");"));
			
			// The last div in the chart block is taken as the chart container. Its style is turned
			// into img attributes. For example style="width: 400px; height: 300px" becomes
			// width=400px height=300px.
			String divString = htmlBody.substring(htmlBody.lastIndexOf("<div"), htmlBody.lastIndexOf("</div>"));
			String styleString = divString.substring(divString.indexOf("style="));
			styleString = styleString.replace(": ", "=");
			styleString = styleString.replace(";", "");
			styleString = styleString.substring(styleString.indexOf("\"") + 1, styleString.lastIndexOf("\""));
	
			// Removes the "//" in front of height: and width: so those settings take effect in the
			// options passed to the exporter.
			chartOptions = chartOptions.replaceAll("//height:", "height:");
			chartOptions = chartOptions.replaceAll("//width:", "width:");
			// Fix the styles so they take a proper html format for the img tag, and change a couple of them that
			// don't work for an image.
			int borderIndex = styleString.lastIndexOf("border");
			if (borderIndex >= 0)
				styleString = " border='1' " + styleString.substring(styleString.indexOf("\"") + 1, borderIndex);
			String chartHtml = "";
			String imageUrl = "";
			// With an image path, the src is the bare file name, which resolves next to the
			// exported page. Otherwise the image is served through the DisplayChart servlet from
			// the temp directory.
			if(imagePath != null) {
				String imageName = UIUtils.saveIChartAsPNG(chartOptions, imagePath);
				imageUrl = imageName;
			} else {
				String imageName = UIUtils.saveIChartAsPNG(chartOptions, imagePath);
				imageUrl = "servlet/DisplayChart?filename=" + imageName;
			}
			chartHtml = "<img src='" + imageUrl + "' " + styleString + " />";
	
			htmlBody = startHtml + chartHtml + endHtml;
		}

		return htmlBody;
    }
    

	public static File createExportFile(File indexHtml) throws Exception {
		String content = FileUtils.loadFromFile(indexHtml);
		File parentDirectory = new File(indexHtml.getParent());

		content = UIUtils.createExportHtmlBody(content, parentDirectory.getCanonicalPath());
		// The name holds no random part, so it is the same for every export made from the same
		// kind of thread. For example a thread with no matching name gives "export_public-.html".
		File exportFile = new File(parentDirectory.getCanonicalPath(), 
				"export_" + UIUtils.getChartFilePrefix() + ".html");

		FileUtils.saveToFile(content, exportFile, Charset.defaultCharset().name());

		return exportFile;
	}
	
	/**
	 * Deletes the export page and every file beginning with "image_export_" in the same directory,
	 * including images from other exports stored there.
	 */
	public static void deleteExportFiles(File exportHtml) {
		exportHtml.delete();
		File[] files = exportHtml.getParentFile().listFiles();
					
		for(File file : files) {
			if(file.getName().startsWith("image_export_")) {
				file.delete();
			}
		}
	}
}
