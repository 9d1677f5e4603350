/*
 * Gives report scripts one object for reaching application data through the App singletons: it
 * resolves intervals, metrics, object types and objects, answers group queries, runs SQL or web
 * API queries against datasources, and sends email. Most overloads fill in defaults and pass down
 * to a single most specific overload. The defaults are the '/system' object type, the current time
 * as the reference date, an empty props map, and an interval whose start and end are both taken
 * from the current time. The class holds no state of its own, and each group query creates a new
 * GroupQueryUtils.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.WebApiDatasource;
import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.ui.ZKUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * API object allowing reports access to data, wrapping around the Surveyor Data class and applications objects. 
 */
public class SurveyorAPI {

	//----------------
	// Intervals
	//----------------

	public Interval getInterval(String intervalName) {
		return getInterval(intervalName, null);
	}

	public Interval getInterval(String intervalName, Date refDate) {
		// Finds the named definition among the application's intervals, then builds a concrete
		// interval around refDate.
		return App.getIntervals().findIntervalByName(intervalName).buildInterval(refDate);
	}

	//----------------
	// Metrics
	//----------------

	/**
	 * Gets a metric from the '/system' object type by metric path.
	 */
	public Metric getMetric(String metricPath) {
		return getMetric(metricPath, "/system");
	}

	/**
	 * Gets a metric by path for object type by path.
	 */
	public Metric getMetric(String metricPath, String objTypePath) {
		// The object type path is resolved first, and its metric set is then searched by metric
		// path, so both paths must resolve.
		return App.getData().getMetrics(getObjectType(objTypePath)).getByPath(metricPath);
	}

	/**
	 * Gets an object type by path.
	 */
	public ObjectType getObjectType(String objTypePath) {
		return App.getData().getObjectTypes().getByPath(objTypePath);
	}

	//----------------
	// Systems
	//----------------

	/**
	 * Gets a copy of a computer by name.
	 */
	public AnObject getComputer(String computerName) {
		// Unlike getObject and getTopLevel, this returns the result of copy() instead of the
		// looked-up instance.
		return App.getData().getComputer(computerName).copy();
	}

	public AnObject getObject(String name) {
		// Alias for getTopLevel, so the '/system' object type is used by default.
		return getTopLevel(name);
	}

	public AnObject getObject(String name, String objTypePath) {
		return getTopLevel(name, objTypePath);
	}

	//----------------
	// Top-level - Systems can be any top-level object, below allows for non-computer retrieval
	//----------------

	/**
	 * Gets a top-level object by name from the object type '/system'.
	 */
	public AnObject getTopLevel(String name) {
		return getTopLevel(name, "/system");
	}

	/**
	 * Gets a top-level object by name from the specified object type.
	 */
	public AnObject getTopLevel(String name, String objTypePath) {
		return App.getData().getObject(getObjectType(objTypePath), name);
	}

	//----------------
	// Groups
	//----------------

	public Set<String> getGroup(AnObject obj) {
		// Only the object's name is used for the group lookup.
		return getGroup(obj.getName());
	}

	public Set<String> getGroup(String objName) {
		return new GroupQueryUtils().getGroups(objName);
	}

	public Set<String> getGroups(String objName, String groupExpression) {
		// This form always treats the expression as a list (isList true).
		return new GroupQueryUtils().getGroups(objName, groupExpression, true);
	}

	public Set<String> getGroups(AnObject obj, String groupExpression) {
		return getGroups(obj.getName(), groupExpression);
	}

	public Set<String> getGroups(String objName, String groupExpression, boolean isList) {
		// Passes "," as the delimiter, so for example "a,b" is handled as the two entries "a" and
		// "b" when isList is true.
		return new GroupQueryUtils().getGroups(objName, groupExpression, isList, ",");
	}

	public boolean isSystemInGroup(String objName, String group) {
		return new GroupQueryUtils().isSystemInGroup(objName, group);
	}

	public boolean isSystemInGroupList(String objName, String groupExpression) {
		return new GroupQueryUtils().isSystemInGroupList(objName, groupExpression, ",");
	}

	//----------------
	// Datasources
	//----------------

	public Set<String> getOnlineDatasources() {
		return getDatasources(true);
	}

	public Set<String> getDatasources() {
		return getDatasources(false);
	}

	public Set<String> getDatasources(boolean onlineOnly) {
		Set<String> ret = new HashSet<String>();

		for (Datasource ds : App.getData().getDatasources().values()) {

			// With onlineOnly false every datasource name is included; with true only those whose
			// status is connected. For example, with A connected and B not, the results are {A}
			// and {A, B}. Because the result is a set, duplicate names collapse.
			if (!onlineOnly || (onlineOnly && ds.getStatus() == Datasource.Status.connected)) {
				ret.add(ds.getName());
			}
		}

		return ret;
	}

	public Datasource getDatasourceByName(String dataSourceName) {
		return App.getData().getDatasourceByName(dataSourceName);
	}

	//----------------
	// Module data
	//----------------

	public TableData getSqlDataByModule(String moduleName, String sql, IntervalDefinition relativeInterval, Date refTime) throws InterruptedException {
		// Resolves the relative interval against refTime into an absolute interval, then continues
		// through the absolute overload, which adds an empty props map.
		return getSqlDataByModule(moduleName, sql, relativeInterval.buildInterval(refTime));
	}

	public TableData getSqlDataByModule(String moduleName, String sql, IntervalDefinition relativeInterval, Date refTime,
			Map<String,Object> props) throws InterruptedException {
		return getSqlDataByModule(moduleName, sql, relativeInterval.buildInterval(refTime), props);
	}

	public TableData getSqlDataByModule(String moduleName, String sql, IntervalDefinition relativeInterval) throws InterruptedException {
		// The reference time is the moment of the call.
		return getSqlDataByModule(moduleName, sql, relativeInterval, new Date());
	}

	/*
	 * Getting SQL data from various modules combines the result table
	 */
	public TableData getSqlDataByModule(String moduleName, String sql, Interval absoluteInterval) throws InterruptedException {
		return getSqlDataByModule(moduleName, sql, absoluteInterval, new HashMap<String,Object>());
	}

	public TableData getSqlDataByModule(String moduleName, String sql) throws InterruptedException {
		// With no interval given, start and end are two Date objects made back to back, so the
		// interval spans the current moment.
		return getSqlDataByModule(moduleName, sql, new Interval("", "", new Date(), new Date()), new HashMap<String,Object>());
	}

	public TableData getSqlDataByModule(Map<String,Object> options) throws InterruptedException, Exception {

		// 'module' and 'query' are required and cause a plain Exception if missing. 'props',
		// 'interval' and 'base-date' are optional. A value of the wrong type fails with a
		// ClassCastException.
		String moduleName = (String) options.get("module");

		if (moduleName == null) {
			throw new Exception("'module' is a required property for the surveyor.getSqlDataByModule() method.");
		}

		String sql = (String) options.get("query");

		if (sql == null) {
			throw new Exception("'query' is a required property for the surveyor.getSqlDataByModule() method.");
		}

		Map<String,Object> props = (Map<String,Object>) options.get("props");

		if (props == null) {
			props = new HashMap<String,Object>();
		}

		Object intervalObj = options.get("interval");

		if (intervalObj == null) {
			intervalObj = new Interval("", "", new Date(), new Date());
		}

		// An IntervalDefinition is resolved against 'base-date', or against now if that is absent.
		// Any other value must be an Interval, or the cast below fails.
		if (intervalObj instanceof IntervalDefinition) {
			Date refTime = (Date) options.get("base-date");

			if (refTime == null) {
				refTime = new Date();
			}

			return getSqlDataByModule(moduleName, sql, (IntervalDefinition) intervalObj, refTime, props);
		}

		return getSqlDataByModule(moduleName, sql, (Interval) intervalObj, props);
	}

	/*
	 * Getting SQL data from various modules combines the result table
	 */
	public TableData getSqlDataByModule(String moduleName, String sql, Interval absoluteInterval, Map<String,Object> props) throws InterruptedException {
		// Starts from an empty table named "empty" that carries the interval. The table of every
		// matching datasource is added to it, so with no match the empty table is returned.
		TableData result = (TableData) new TableData("empty").setInterval(absoluteInterval);

		for (Datasource ds : App.getData().getDatasources().values()) {

			// The module name comparison ignores case, so "SQL" matches a module named "sql".
			// Datasources of the same module are all queried, one after another, in the map's
			// iteration order.
			if (ds.getModule().getName().equalsIgnoreCase(moduleName)){
				result.add((TableData) ds.getSqlData(sql, absoluteInterval, props));
			}
		}

		return result;
	}

	//----------------
	// Datasource data
	//----------------

	public TableData getSqlData(Map<String,Object> options) throws InterruptedException, Exception {
		// Same option handling as the module variant, except that 'datasource' replaces 'module'.
		String dsName = (String) options.get("datasource");

		if (dsName == null) {
			throw new Exception("'datasource' is a required property for the surveyor.getSqlData() method.");
		}

		String sql = (String) options.get("query");

		if (sql == null) {
			throw new Exception("'query' is a required property for the surveyor.getSqlData() method.");
		}

		Map<String,Object> props = (Map<String,Object>) options.get("props");

		if (props == null) {
			props = new HashMap<String,Object>();
		}

		Object intervalObj = options.get("interval");

		if (intervalObj == null) {
			intervalObj = new Interval("", "", new Date(), new Date());
		}

		if (intervalObj instanceof IntervalDefinition) {
			Date refTime = (Date) options.get("base-date");

			if (refTime == null) {
				refTime = new Date();
			}

			return getSqlData(dsName, sql, (IntervalDefinition) intervalObj, refTime, props);
		}

		return getSqlData(dsName, sql, (Interval) intervalObj, props);
	}

	public TableData getSqlData(String dsName, String sql) throws InterruptedException {
		return getSqlData(dsName, sql, new Interval("", "", new Date(), new Date()), new HashMap<String,Object>());
	}

	public TableData getSqlData(String dsName, String sql, IntervalDefinition relativeInterval) throws InterruptedException {
		// Uses the current time as reference and an empty props map.
		return getSqlData(dsName, sql, relativeInterval, new Date(), new HashMap<String,Object>());
	}

	public TableData getSqlData(String dsName, String sql, IntervalDefinition relativeInterval, Map<String,Object> props) throws InterruptedException {
		return getSqlData(dsName, sql, relativeInterval, new Date(), props);
	}

	public TableData getSqlData(String dsName, String sql, IntervalDefinition relativeInterval, Date refTime, Map<String,Object> props) throws InterruptedException {
		return getSqlData(dsName, sql, relativeInterval.buildInterval(refTime), props);
	}

	public TableData getSqlData(String dsName, String sql, Interval absoluteInterval, Map<String,Object> props) throws InterruptedException {

		for (Datasource ds : App.getData().getDatasources().values()) {

			// Only the first datasource whose name matches, ignoring case, is queried. If two
			// names differ only by case, the map's iteration order decides which one is used.
			if (ds.getName().equalsIgnoreCase(dsName)){
				return (TableData) ds.getSqlData(sql, absoluteInterval, props);
			}
		}

		//DataSource not found, create empty TableData
		return (TableData) new TableData("empty").setInterval(absoluteInterval);

	}

	//----------------
	// Web API data
	//----------------

	public TableData getWebApiData(String dsName, String relativeUrl) throws InterruptedException {
	    // Passes a null interval, which also ends up on the empty fallback table when no
	    // datasource matches.
	    return getWebApiData(dsName, relativeUrl, null, new HashMap<String, Object>());
	  }

	  public TableData getWebApiData(String dsName, String relativeUrl, Interval interval) throws InterruptedException {
	    return getWebApiData(dsName, relativeUrl, interval, new HashMap<String,Object>());
	  }

	  public TableData getWebApiData(String dsName, String relativeUrl, Interval interval, Map<String,Object> props)
	      throws InterruptedException {

	    for (Datasource ds : App.getData().getDatasources().values()) {

	      // Uses the same first case-insensitive name match as getSqlData, and the result is cast
	      // to TableData.
	      if (ds.getName().equalsIgnoreCase(dsName)) {
	        return (TableData) ds.getWebApiData(relativeUrl, interval, props);
	      }

	    }

	    return (TableData) new TableData("empty").setInterval(interval);

	  }

	  public Logger getWebApiLogger() {
	    // Lets scripts write to the same log category that WebApiDatasource uses.
	    return Logger.getLogger(WebApiDatasource.class);
	  }

	//----------------
	// Miscellaneous
	//----------------

	public String getUserName() {
		return ZKUtils.getUserName();
	}

	public Data getData(String objName, String metricPath, String intervalName) throws InterruptedException {
		// Every lookup uses defaults: the object and the metric come from '/system', and the
		// interval is built with a null reference date.
		return getData(getTopLevel(objName), getMetric(metricPath), getInterval(intervalName));
	}

	public Data getData(AnObject obj, Metric metric, IntervalDefinition relativeInterv) throws InterruptedException {
		return getData(obj, metric, relativeInterv, null);
	}

	public Data getData(AnObject obj, Metric metric, IntervalDefinition relativeInterv, Date refTime) throws InterruptedException {
		return getData(obj, metric, relativeInterv.buildInterval(refTime));
	}

	/**
	 * Gets data for the specified parameters, looking up the metric by path.
	 */
	public Data getData(AnObject obj, String metricPath, Interval absoluteInterv) throws InterruptedException {

		return getData(obj, getMetric(metricPath), absoluteInterv);
	}

	public Data getData(AnObject obj, Metric metric, Interval absoluteInterv) throws InterruptedException {
				// An empty raw HashMap is passed as the options for the data request.
				return App.getData().getData(obj, absoluteInterv, metric, new HashMap());
	}

	public File getAppDir() {
		return getApplicationDirectory();
	}

	public File getApplicationDirectory() {
		return App.getAppHome();
	}

	public boolean isSurveyor() {
		return App.isSurveyor();
	}
	
	public void submitEmail(String subjectLine, String emailText, String addresses, String logCategory, String logName) throws Exception {
		
		// Addresses are separated by semicolons without trimming, so "a;b" gives "a" and "b", but
		// "a; b" gives "a" and " b".
		String[] addressesArray = addresses.split(";");
		
		// Recipients come from the split array, while the SMTP server is taken from the
		// application configuration.
		MimeMessage mimeMessage = EmailUtils.buildMimeMessage(App.getConfig().getSmtpServer(true), Arrays.asList(addressesArray));
		mimeMessage.setSubject(subjectLine);

		Html htmlText = new Html(subjectLine);
		// The plain text is wrapped in an Html item titled with the subject, then rendered as HTML
		// by the publisher.
		htmlText.setText(emailText);

		emailText = App.getPublisher().getOutputText("", null, "html", htmlText);

		try {
			// If embedding the CSS throws an IOException, the rendered HTML is sent without
			// embedded CSS.
			emailText = StringUtils.embedCSSIntoHtml(emailText);
		} catch (IOException e) {
		}

		Multipart multipart = new MimeMultipart("related");

		BodyPart messageBodyPart = new MimeBodyPart();
		// The single HTML body part is declared as windows-1252, not UTF-8.
		messageBodyPart.setContent(emailText, "text/html; charset=windows-1252");

		multipart.addBodyPart(messageBodyPart);

		mimeMessage.setContent(multipart);

		mimeMessage.setSentDate(new Date());
		// The emailer also receives the original semicolon-separated address string and the log
		// category and name.
		App.getEmailer().submit(mimeMessage, addresses, logCategory, logName);
	}

}
