package com.sl.surveyor.servlets;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.ui.UIUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.PD4MLUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.SurveyorAPI;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zefer.pd4ml.PD4ML;

/**
 * The Class ServletUtils.
 */
public class ServletUtils {

  private static final Logger pdfLogger = LoggerFactory.getLogger("PDF");

  private static volatile String fqdn;

  /**
   * Convert to single value map.
   *
   * @param params {@link Map} of the parameter name/value pairs
   * @return {@link Map} of the parameter name/value pairs
   */
  public static Map<String, String> convertToSingleValueMap(Map<String, String[]> params) {
    // Keys whose value array is null or empty are dropped, and only the first value of each array
    // is kept.
    Map<String, String> singValMap = new HashMap<String, String>(params.size());
    for (Entry<String, String[]> entry : params.entrySet()) {
      if (entry.getValue() != null && entry.getValue().length > 0) {
        singValMap.put(entry.getKey(), entry.getValue()[0]);
      }
    }
    return singValMap;
  }

  /**
   * Convert query string to map.
   *
   * @param queryString the query string
   * @return the map
   */
  public static Map<String, Object> convertQueryStringToMap(String queryString) {
    String[] keyValStrs = queryString.split("&");
    Map<String, Object> vals = new LinkedHashMap<String, Object>(keyValStrs.length);
    try {
      for (String keyValStr : keyValStrs) {
        // A pair is kept only if it splits into exactly two parts, so "a" and "a=" are skipped,
        // and so is "a=b=c" because an '=' in the value is not encoded.
        String[] strings = keyValStr.split("=");
        if (strings.length == 2) {
          // For a repeated key the later value wins, but the key keeps the position of its first
          // occurrence.
          vals.put(URLDecoder.decode(strings[0], "UTF-8"), URLDecoder.decode(strings[1], "UTF-8"));
        }
      }
      return vals;
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported, so this only wraps the checked exception.
      throw new RuntimeException(e);
    }

  }

  /**
   * Gets the base URL string.
   *
   * @param req the req
   * @return the base URL string
   */
  public static String getBaseURLString(HttpServletRequest req) {
    StringBuffer requestURL = req.getRequestURL();
    int servletPathLength = req.getServletPath().length() - 1;
    return requestURL.substring(0, requestURL.length() - servletPathLength);
  }

  /**
   * Builds the PDF engine.
   *
   * @param outputHTML the output HTML
   * @return the PD 4 ML
   */
  public static PD4ML buildPDFEngine(Html outputHTML) {
    // These properties must be null, an Integer and Strings, or the casts fail; null falls back to
    // the configured defaults.
    return buildPDFEngine((Integer) outputHTML.getProperty("page-html-width"), (String) outputHTML.getProperty("page-size"),
        (String) outputHTML.getProperty("page-orientation"));
  }

  /**
   * Builds the PDF engine.
   *
   * @param userHtmlWidth the user html width
   * @param pageSize the page size
   * @param pageOrientation the page orientation
   * @return the PD 4 ML
   */
  private static PD4ML buildPDFEngine(Integer userHtmlWidth, String pageSize, String pageOrientation) {
    Config config = App.getConfig();
    int htmlWidth = userHtmlWidth != null ? userHtmlWidth : config.getPageHtmlWidthDefault();
    pageSize = pageSize != null ? pageSize : config.getPageSizeDefault();
    pageOrientation = pageOrientation != null ? pageOrientation : config.getPageOrientationDefault();
    Dimension pageSizeDim = PD4MLUtils.getPageSizeDimension(pageSize);
    PD4ML pd4ml = new PD4ML();
    if (pdfLogger.isTraceEnabled()) {
      pd4ml.enableDebugInfo();
    }
    Map<String, String> dynParams = new HashMap<String, String>();
    dynParams.put("pd4ml.cache.images.in.tmp.dir", "true");
    pd4ml.setDynamicParams(dynParams);

    if ("landscape".equals(pageOrientation)) {
      // In landscape mode default to the same scaling ratio as the portrait mode
      if (userHtmlWidth == null) {
        // Keeps the portrait ratio of HTML width to page width. For a default of 800 on a 595 x
        // 842 page this gives 800 / 595 * 842, about 1132. An explicit user width is never
        // rescaled.
        htmlWidth = Math.round(
            (float) htmlWidth / pageSizeDim.width * pageSizeDim.height);
      }
      // Swaps width and height; this must come after the scaling above, which reads the portrait
      // dimensions.
      pageSizeDim = pd4ml.changePageOrientation(pageSizeDim);
    }
    pd4ml.setPageSize(pageSizeDim);
    // Margins are 10 mm on every side.
    pd4ml.setPageInsetsMM(new Insets(10, 10, 10, 10));
    pd4ml.setHtmlWidth(htmlWidth);

    // Disable splitting images across pages
    pd4ml.enableImgSplit(false);
    pd4ml.enableSmartTableBreaks(true);
    pd4ml.generateOutlines(true);
    return pd4ml;
  }

  /**
   * Gets the request param map.
   *
   * @param request the request
   * @return the request param map
   */
  public static Map<String, String[]> getRequestParamMap(ServletRequest request) {
    Map<String, String[]> paramMap = new HashMap<String, String[]>();
    @SuppressWarnings("rawtypes")
    Enumeration paramNames = request.getParameterNames();
    while (paramNames.hasMoreElements()) {
      String paramName = (String) paramNames.nextElement();
      String[] paramValues = request.getParameterValues(paramName);
      if (paramValues != null) {
        paramMap.put(paramName, paramValues);
      }
    }
    return paramMap;
  }

  /**
   * Gets the single value.
   *
   * @param values the values
   * @return the single value
   */
  public static String getSingleValue(String[] values) {
    return values == null || values.length == 0 ? null : values[0];
  }

  /**
   * Builds the eval context.
   *
   * @param container the container
   * @param inputStr the input str
   * @return the map
   */
  public static Map<String, Object> buildEvalContext(FunctionContainer container, String inputStr) {
    List<PropertyDef> runtimeProps = UIUtils.getRequiredProps(container, FunctionUtils.getRuntimeProps(container, new HashMap<>()));
    Map<String, Object> params = convertQueryStringToMap(inputStr);
    Map<String, Object> evalContext = new HashMap<String, Object>();
    for (PropertyDef pd : runtimeProps) {
      if (params.get(pd.getId()) != null) {
        // The map built from a query string holds only decoded Strings, so this cast holds.
        Object objval = PropertyUtils.toObject(pd.getName(), pd.getType(), (String) params.get(pd.getId()), true);
        evalContext.put(pd.getId(), objval);
      }
    }
    return evalContext;
  }

  /**
   * Builds the eval context.
   *
   * @param requiredProps the required props
   * @param inputStr the input str
   * @return the map
   */
  public static Map<String, Object> buildEvalContext(Map<String, String> requiredProps, String inputStr) {
    return buildEvalContext(requiredProps, convertQueryStringToMap(inputStr));
  }

  /**
   * Builds the eval context.
   *
   * @param requiredProps the required props
   * @param params the params
   * @return the map
   */
  public static Map<String, Object> buildEvalContext(Map<String, String> requiredProps, Map<String, ?> params) {
    Map<String, Object> evalContext = new HashMap<String, Object>();
    for (Entry<String, String> entry : requiredProps.entrySet()) {

      if (params.get(entry.getKey()) != null) {
        Object objval = null;
        
        Object value = params.get(entry.getKey());
        // The exact class is compared, so a subclass of JSONObject goes to the String branch
        // below.
        if (value.getClass().equals(JSONObject.class)) {
          if (entry.getKey().equals("interval")) {
            JSONObject jObject = (JSONObject) value;
            // Start and end must be Long epoch milliseconds; a missing or non-Long value throws
            // here.
            Date start = new Date(((Long) jObject.get("start")).longValue());
            Date end = new Date(((Long) jObject.get("end")).longValue());
            objval = new IntervalDefinition(null, "User Input", start, end, true);
          } else if (entry.getValue().equals("object")) {
            JSONObject jObject = (JSONObject) value;
            SurveyorAPI api = new SurveyorAPI();
            String name = (String) jObject.get("name");
            String type = (String) jObject.get("type");
            // Name and type together pick a specific object; otherwise the lookup uses the
            // declared property type only.
            if (null != name && null != type) {
              objval = api.getObject(name, type);
            } else {
              objval = api.getObject(entry.getValue());
            }
          }
        } else {
          objval = PropertyUtils.toObject(entry.getKey(), PropertyDef.getType(entry.getValue()), (String) params.get(entry.getKey()), true);
        }

        // the object may be modified (e.g. the parent changed) do not put the original object back in the context
        if ("object".equals(entry.getValue())) {
          AnObject sys = (AnObject) objval;
          // The filter must be a String value in the same params map, stored under "group-filter@"
          // plus the property key.
          String groupFilter = (String) params.get("group-filter@" + entry.getKey());
          AnObject group = null;
          if (groupFilter != null) {
            // 12 is the property type for an object group
            group = (AnObject) PropertyUtils.toObject(entry.getKey(), PropertyDef.GROUP, groupFilter, true);
          }
          if (group == null) {
            group = PreviewWindow.getAllObjectsGroup(sys.getType());
          }
          // The copy is re-parented so that the object returned by the lookup is left unchanged.
          sys = sys.copy();
          sys.setParent(group);
          objval = sys;
          // The group used is exposed to evaluation alongside the object.
          evalContext.put("group-filter@" + entry.getKey(), group);
        }
        // A JSONObject value that is neither an interval nor an object leaves objval null, and
        // null is still stored.
        evalContext.put(entry.getKey(), objval);
      }
    }
    
    for (Entry<String, ?> entry : params.entrySet()) {
      // Keys such as "metric1" are converted as metrics even when not listed in requiredProps.
      // They overwrite any value stored above under the same key; the bare "metric" key is left to
      // requiredProps.
      if (entry.getKey().startsWith("metric") && !entry.getKey().equals("metric")) {        
        Object objval = PropertyUtils.toObject(entry.getKey(), PropertyDef.getType("metric"), (String) params.get(entry.getKey()), true);
        evalContext.put(entry.getKey(), objval);
      }
    }
    
    return evalContext;
  }

  public static String applyHostTemplate(String template) throws UnknownHostException {
    Map<String, Object> params = new HashMap<String, Object>();
    InetAddress localHost = InetAddress.getLocalHost();
    String ip = localHost.getHostAddress();
    // The loopback address is replaced by an empty string so templates get no ip.
    params.put("ip", ip.equals("127.0.0.1") ? "" : ip);
    params.put("server", localHost.getHostName().toLowerCase());
    // The canonical name is looked up only once and cached in a volatile field. Threads racing
    // here may each compute it, which only repeats the lookup; ip and server are read on every
    // call.
    if (fqdn == null) {
      fqdn = localHost.getCanonicalHostName().toLowerCase();
    }
    params.put("fqdn", fqdn);
    return StringUtils.applyTemplate(template, "host", params, false);
  }
}
