/*
 * Turns a map of request values into a run of a stored view, then wraps the resulting Html as a
 * full page. getOutputHTML finds the view by "viewId", loads it, converts each run-time property's
 * string value into an evaluation context, and fails with a list of any inputs still missing. It
 * then submits a batch job and waits for its Html. getOutputText takes that Html and either adds
 * stylesheet links to a page that is already complete or builds a new HTML 4.01 document around
 * its head and body sections.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.report.ViewExecution;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.PreviewWindow;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

/**
 * Contains Methods used by the Publisher. This class contains the logic for
 * interpreting parameters, executing views and getting the output. It
 * returns html that can subsequently be rendered.
 */
public class Publisher {
	private static final Logger logger = Logger
			.getLogger(Publisher.class);

	public static final int MAX_INPUT_LENGTH = 1024;
	public static final String INPUT_STRING_TOO_LONG = "The combined input string is too long.";
	public static final String DUPLICATE_INPUT_ERROR_MESSAGE = "Those inputs already exist for another "
			+ "destination and they should be unique. Ensure the inputs are unique or update the other instance.";

	/**
	 * valMap must hold "viewId" as an Integer and property values as Strings keyed by property id,
	 * or a cast fails. The map is also changed: any "summ_type@<id>" entry is removed from it. A
	 * null baseDate means the current time.
	 */
	public Html getOutputHTML(Map<String, Object> valMap, Date baseDate) {
		Integer viewId = (Integer) valMap.get("viewId");
		if (App.getConfig() == null) {
			throw new IllegalStateException(
					"Error: Surveyor has not been configured.");
		}

		// Get the ViewInfo object.
		ViewInfo view = App.getViews().getViewWithCategory(viewId);
		if (view == null) {
			throw new RuntimeException("Error: Surveyor view with ID " + viewId
					+ " cannot be found.");
		}

		App.getViews().loadView(view);

		// Keyed by property id, plus the fixed keys "chart-image-quality", "output-type-format",
		// "output-report-option", "summary-type" and "baseDate".
		Map<String, Object> evalContext = new HashMap<String, Object>();

		// Set a default image quality to the system default setting
		evalContext.put("chart-image-quality", App.getConfig()
				.getChartImageQuality().toString());

		// Set the output type and report or group option if specified by the
		// input parameters.
		if (valMap.containsKey("output-type-format")) {
			evalContext.put("output-type-format", valMap
					.get("output-type-format"));
		}

		if (valMap.containsKey("output-report-option")) {
			evalContext.put("output-report-option", valMap
					.get("output-report-option"));
		}

		// Setup initial input parameters at run-time.
		@SuppressWarnings("rawtypes")
		Collection<PropertyDef> requiredProps = FunctionUtils.getRuntimeProps(
				view, new HashMap());
		// Properties are struck off this copy rather than off requiredProps, so the loop below can
		// iterate requiredProps without a ConcurrentModificationException. Whatever is left
		// afterwards counts as missing input.
		Collection<PropertyDef> requiredCopy = new ArrayList<PropertyDef>(
				requiredProps);

		for (PropertyDef p : requiredProps) {
			String name = p.getId();
			// A value that is not a String throws ClassCastException here; a missing key leaves
			// the property unmet unless it is handled below.
			String propVal = (String) valMap.get(name);
			// Property types: 14 string set, 45 system, 12 group, 6 and 15 schedules.
			if (p.getType() == PropertyDef.MULTISELECT) {
				// For example "a,b" becomes {"a","b"}; a null value stores nothing and the
				// property stays missing.
				String[] propVals = propVal != null ? propVal.split(",") : null;
				if (propVals != null && propVals.length > 0) {
					evalContext.put(name, propVals);
					requiredCopy.remove(p);
				}
			} else if (p.getType() == PropertyDef.ANOBJECT) {
				// The property counts as supplied whenever a value string was given, even if
				// conversion returns null; in that case null is stored under its id.
				if (propVal != null) {
					AnObject system = (AnObject) PropertyUtils.toObject(name, p
							.getType(), propVal, true);
					if (system != null) {
						// The group is chosen in this order: an explicit "group-filter@<id>"
						// value, then the function's own "group" property, then the all-objects
						// group for the system's type.
						String groupName = (String) valMap.get("group-filter@"
								+ name);
						AnObject group = null;
						if (groupName != null)
							group = (AnObject) PropertyUtils.toObject("",
									PropertyDef.GROUP, groupName, true);
						else {
							PropertyDef groupPd = p.getFunction().getProperty(
									"group");
							if (groupPd != null)
								group = (AnObject) groupPd.getPropertyValue();
						}
						if (group == null)
							group = PreviewWindow.getAllObjectsGroup(system
									.getType());
						// Works on a copy so that setting the parent and group filter leaves the
						// object returned by toObject unchanged.
						system = system.copy();
						system.setParent(group);
						system.setAttribute("group-filter", group);
						evalContext.put(name, system);
					}
					requiredCopy.remove(p);
					evalContext.put(name, system);
				}
			} else if (p.getType() == PropertyDef.METRIC
					|| p.getType() == PropertyDef.INSTANCE_METRIC) {
				if (propVal != null) {
					Object objval = PropertyUtils.toObject(name, p.getType(),
							propVal, true);
					evalContext.put(name, objval);
					requiredCopy.remove(p);
				}
				// This runs even when the metric value itself is absent. The summary type is taken
				// out of valMap and stored under the shared "summary-type" key, and the first
				// pending property named "summary-type" (matched by name, not id) is struck off.
				String summTypeId = "summ_type@" + name;
				if (valMap.containsKey(summTypeId)) {
					String summType = (String) valMap.remove(summTypeId);
					if (summType != null) {
						evalContext.put("summary-type", summType);
						for (PropertyDef pd2 : requiredCopy) {
							if (pd2.getName().equals("summary-type")) {
								requiredCopy.remove(pd2);
								// The break is required: removing from requiredCopy and then
								// continuing the loop over it would throw
								// ConcurrentModificationException.
								break;
							}
						}
					}
				}
			} else {
				if (propVal != null) {
					Object objval = PropertyUtils.toObject(name, p.getType(),
							propVal, true);
					evalContext.put(name, objval);
					requiredCopy.remove(p);
				}
			}

		}

		// Hide create summary parameter if it is the only one left.
		if (requiredCopy.size() == 1) {
			PropertyDef pd = requiredCopy.iterator().next();
			if (pd.getName().equals("summary-type")) {
				evalContext.put("summary-type", "false");
				requiredCopy.clear();
			}
		}

		// Example message: "Error: missing inputs: start end", using property names rather than
		// ids.
		if (!requiredCopy.isEmpty()) {
			StringBuilder sb = new StringBuilder("Error: missing inputs:");
			for (PropertyDef pd : requiredCopy) {
				sb.append(" " + pd.getName());
			}
			throw new RuntimeException(sb.toString());
		}

		// Set the baseDate.
		if (baseDate != null) {
			evalContext.put("baseDate", baseDate);
		} else {
			evalContext.put("baseDate", new Date());
		}

		if (logger.isInfoEnabled()) {
			logger.info("Publisher Request: About to execute "
					+ view.toLogString() + " with inputs " + evalContext);
		}

		Html result = null;

		// The job is labelled "Publisher" and gets a fresh ViewLogger; getResults blocks until it
		// ends.
		ViewExecution viewExec = App.getViewExecutionManager().submitBatchJob(
				view, evalContext, "Publisher", new ViewLogger());

		// Each failure outcome is logged at info level and rethrown as a RuntimeException that
		// keeps the cause.
		try {
			result = viewExec.getResults();
		} catch (InterruptedException e) {
			String msg = "Publisher Request: " + view.getName() + " cancelled.";
			logger.info(msg);
			throw new RuntimeException(msg, e);
		} catch (CancellationException e) {
			String msg = "View cancelled";
			logger.info(msg);
			throw new RuntimeException(msg, e);
		} catch (ExecutionException e) {
			String msg = "Error during view execution: " + e.getMessage();
			logger.info(msg);
			throw new RuntimeException(msg, e);
		}

		// A finished run with null output is treated as an error, so callers never receive null.
		if (result == null) {
			String msg = "Publisher Request: " + view.getName()
					+ " completed successfully but produced no output.";
			logger.info(msg);
			throw new RuntimeException(msg);
		}

		logger.info("Publisher Request: " + view.getName()
				+ " completed successfully.");
		return result;
	}
	
	/**
	 * An explicit styleClass becomes "class='x' " with a trailing space; even "" gives "class=''
	 * ". A null styleClass falls back to the configured default class or to no class. output must
	 * not be null.
	 */
	public String getOutputText(String baseURL, String styleClass, String outputType, Html output) {
		if (null != styleClass) {
			styleClass = "class='" + styleClass + "' ";
		} else {
			styleClass = (App.getConfig().getViewApplyStyleCSS() ? "class='normal-lightbg-text' " : "");
		}
		
		String text = null;
		
		// With export "page", the body section already holds a whole document. The links are
		// inserted before every "</head>" occurrence, and since replaceAll treats its replacement
		// as a regex replacement, "$" or "\" in the link text is interpreted.
		if ("page".equals(output.getProperty("export"))) {
			text = output.getBodySection();

			//
			// Add the style sheet links to the head.
			//
			text = text.replaceAll("</head>", App.getStyleCSSLink() + "\n<link rel=\"stylesheet\" href=\"user.css\" type=\"text/css\"></link>\n</head>");

			// Only add a class on the body when a style class is set.
			if (!styleClass.isEmpty()) 
				text = text.replaceFirst("<body ", "<body " + styleClass);
		} else {
			String newLine = StringUtils.lineSeparator();
			StringBuilder sb = new StringBuilder(
					"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
			sb.append(newLine);
			sb.append("<html>");
			sb.append(newLine);
			sb.append("<head>");
			sb.append(newLine);
			// Add the base url to the output so that CSS and
			// images are relative to the server URL.
			if ("pdf".equals(outputType)) {
				sb.append("  <base href=\"");
				sb.append(baseURL);
				sb.append("\" />");
				sb.append(newLine);
			}
			 sb.append("  "
			 + App.getStyleCSSLink());
			 sb.append(newLine);
			 // Add the user.css.
			 sb.append("  <link rel=\"stylesheet\" href=\"user.css\" type=\"text/css\"></link>");
			 sb.append(newLine);
			sb.append(output.getHeadSection());
			sb.append(newLine);
			sb.append("</head>");
			sb.append(newLine);
			// Don't add a body class when producing PDF or when no style
			// class is set.
			if ("pdf".equals(outputType) || styleClass.isEmpty()) {
				sb.append("<body>");
			} else {
				sb.append("<body " + styleClass + ">");
			}
			sb.append(newLine);
			sb.append(output.getBodySection());
			sb.append(newLine);
			sb.append("</body>");
			sb.append(newLine);
			sb.append("</html>");
			sb.append(newLine);
			text = sb.toString();
		}
		
		return text;
	}
}
