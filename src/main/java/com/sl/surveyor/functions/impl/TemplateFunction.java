/*
 * Renders an HTML fragment from a template text, exposing the evaluation context, computed date
 * ranges and the evaluated inputs as named template values. The constructor fixes the template
 * text once: the "template" property if set, else the contents of a file under the reports
 * directory, else "none"; it then presets the "template" property to that text. At evaluation, a
 * library template's code takes precedence. Context entries are copied under several key
 * spellings, interval definitions are built into intervals, and their earliest start and latest
 * end form "daterange", "start" and "end". Inputs become "input0", "input1" and so on, and an
 * evaluation failure replaces the whole template with an error message or an empty string.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.ReportDateRange;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.NoDataException;
import com.sl.surveyor.functions.NoMatchingDataException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.log.ValidationMessage;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TemplateFunction extends SimpleFunction {

	private static final Logger logger = Logger.getLogger(TemplateFunction.class);
	public static final String FILE = "file";
	public static final String TEMPLATE = "template";
	public static final String LIBRARY_TEMPLATE = "library-template";
	/**
	 * Warning text used by validateProperties when none of the three template sources is set.
	 */
	public static final String MUST_HAVE_ONE = "Must have a value for " + LIBRARY_TEMPLATE + ", " + TEMPLATE + ", or " + FILE;
	
	public TemplateFunction(List<Function> inputs, Map<String,PropertyDef> props, FunctionDef def){
		super(inputs, props, def);
		
		String result = (String)getPropertyValue(TEMPLATE);
		
		if (result == null)
		{
			String file = (String)getPropertyValue(FILE);
			if (file != null)
			{
				try
				{
					result = FileUtils.loadFromFile(resolveTemplateFile(file));
				}
				catch (FileNotFoundException fnf)
				{
					// resolveTemplateFile also throws FileNotFoundException for paths outside the
					// reports directory, so such paths get this message too.
					result = "Error: The file '" + file + "' could not be found.";
				}
				catch (Exception e)
				{
					logger.warn(e.getMessage());
					logger.debug("", e);
					result = "Error: Cannot read template file '" + file + "'. <br />" + e.getMessage();
				}
			}
		}
			
		
		if (result == null)
			result = "none";
		// Presetting the property makes the loaded text the value that getPropertyValue(TEMPLATE)
		// returns in evaluateEx.
		this.props.get(TEMPLATE).moveToMode(PropertyMode.PRESET, result);
	}
	
	private static File resolveTemplateFile(String file) throws IOException
	{
		// Both paths are made canonical, so ".." segments and links are resolved before the prefix
		// check; for example "../x.html" resolves outside base and is rejected.
		File base = new File(App.getReportsDir(), ".").getCanonicalFile();
		File target = new File(App.getReportsDir(), file).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()))
			throw new FileNotFoundException(file);
		return target;
	}
	
	public Data evaluateEx(Map evalContext) throws EvaluationException
	{
		SurveyorLibrary libraryReference = (SurveyorLibrary)getPropertyValue(LIBRARY_TEMPLATE);
		String templateText = libraryReference != null ? libraryReference.getCode() : (String)getPropertyValue(TEMPLATE);		
		
		Html html = new Html("", null, null, "", templateText);
		html.setWholePage(false);
				
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("url", StringUtils.buildLinkTool());
	
		List<IntervalDefinition> intervals = new ArrayList<IntervalDefinition>();
		
		Iterator it = evalContext.keySet().iterator();
		while (it.hasNext())
		{
			String ecentry = (String)it.next();
			Object entry = evalContext.get(ecentry);
			boolean intervalDefEntry = false;
			
			String key = ecentry.replaceAll("@", "_");

			// String arrays are joined into one trimmed, comma-separated string: {"a", " b "}
			// becomes "a, b".
			if (entry instanceof String[])
			{
				String t = "";
				int length = ((String[])entry).length;
				for (int i=0; i<length - 1; i++)
					t += ((String[])entry)[i].trim() + ", ";
				t += ((String[])entry)[length - 1].trim();
				entry = t;
			}
			else if (entry instanceof IntervalDefinition)
			{
				intervals.add((IntervalDefinition)entry);
				Interval ivl = ((IntervalDefinition)entry).buildInterval((Date)evalContext.get("baseDate"));
				p.put(key.replaceAll(" ", "_"), ivl);
				intervalDefEntry = true;
				// Setting entry to null skips the generic puts below, so the interval is stored
				// only under its underscored key.
				entry = null;
			}
			else if (entry instanceof AnObject && ((AnObject)entry).getType().getName().equals("group"))
			{
				String name = ((AnObject)entry).getName();
				
				// A group name such as "Sales - East" under context key "grp@2" yields "app@2" =
				// "Sales" and "appgroup@2" = "East"; names without a dash after the first
				// character add nothing extra.
				int dash = name.indexOf("-");
				if (dash > 0)
				{
					int at = ecentry.indexOf("@");
					String suffix = (at > 0 ? ecentry.substring(at) : "");
					p.put("app" + suffix, name.substring(0, dash).trim());
					p.put("appgroup" + suffix, name.substring(dash+1).trim());
				}
			}
			
			if (entry == null)
			{
				logger.debug("warning - ecentry is null.");
				continue;
			}	
			
			p.put(key, entry);
				
			p.put(key.replaceAll("[@\\- ]", "_"), entry);
		}
		
		p.put("now", new ReportDate());
		
		long sd = Long.MAX_VALUE;
		long ed = 0l;
		
		Date baseDate = (Date)evalContext.get("baseDate");
		
		// The earliest start and latest end over all interval definitions give the overall report
		// range.
		for (IntervalDefinition intvlDef : intervals)
		{
			Interval ivl = intvlDef.buildInterval(baseDate);
			
			long isd = ivl.getStart().getTime();
			long ied = ivl.getEnd().getTime();
			
			if (isd < sd)
				sd = isd;
			if (ied > ed)
				ed = ied;
		}
		
		// These values are set only when at least one interval was found.
		if (sd != Long.MAX_VALUE && ed != 0l)
		{
			Date ivlsd = new Date(sd);
			Date ivled = new Date(ed);
			p.put("daterange", new ReportDateRange(ivlsd, ivled));
			p.put("start", new ReportDate(ivlsd));
			p.put("end", new ReportDate(ivled));
		}
		
		String template = html.getBodySection();
		
		// Quote the arguments of .format(...) calls in the template.
		template = template.replaceAll(".format\\((.*?)\\)", ".format\\(\"$1\"\\)");

		boolean allowEmpty = (Boolean)getPropertyValue("allow-empty");
		int validinputs = 0;
		for (int i=0; i<inputs.size(); i++)
		{
			// Consider this the default case
			if (allowEmpty)
				p.put("input"+i, new Series("no-data"));
			
			try
			{				
				Function f = inputs.get(i);
				Data data = f.evaluate(evalContext, getViewLogger());
				
				if (allowEmpty)
					p.put("input"+i, data);
				else
				{					
					if (data != null && data.hasData()) // add this datum only if we have any data to use.
					{
						if (logger.isDebugEnabled())
						{
							logger.debug("----------------- input"+i+" is " +data.getName());
						}					
						p.put("input"+i, data);
						validinputs++;
					}
				}					
			}
			catch(Exception e)
			{
				// An interrupted evaluation is rethrown so cancellation is not turned into
				// template output.
				if (e instanceof EvaluationException && e.getCause() instanceof InterruptedException)
					throw ((EvaluationException)e);
				
				logger.warn(e.getMessage());
				logger.debug("", e);
				
				if ((e instanceof NoDataException || e instanceof NoMatchingDataException) && allowEmpty)
					continue;
				
				Boolean igErr = getPropBoolean("ignore-errors", evalContext);
				if (igErr != null && igErr){
					logger.debug("Ignore-error = true, report error suppressed");
					template = "";
				}
				else			
					template = "Error: retrieving data<br/><br/>Error Message was: " + e.getMessage();	
				
				// Counting the failed input keeps the "No data" check below from overwriting the
				// error text, and the break stops evaluating the remaining inputs.
				validinputs ++; // to by pass the error
				break;
			}
		}
		
		// Without allow-empty, output is replaced when every input returned nothing; a function
		// with no inputs still renders its template.
		if (inputs.size() > 0 && validinputs == 0 && !allowEmpty)
			template = "Error: No data returned from inputs.";
		
		p.put("logger", this.getViewLogger());
		p.put("config", App.getData());

		try{
			// Any failure while applying the template gives a short error block in place of the
			// body.
			html.setBodySection(StringUtils.applyTemplate(template, "template_function", p));
		}catch (Exception e){
			// if anything goes wrong with the above, we do our own thing.
			html.setBodySection("<pre>Error : " + e.getMessage() + " in template</pre>");
		}
		return html;
	}
	
	/**
	 * Input problems are not reported during validation; they surface during evaluateEx, where the
	 * error handling above deals with them.
	 */
	protected void validateInputs(Map<Function,Collection<ValidationMessage>> results, Deque<Function> ancestry){
		// avoids validating inputs until run-time errors.
	}
	
	/**
	 * A warning is added when no template source is set, and an error when the library template
	 * resolves to Unavailable.
	 */
	protected void validateProperties(Map<Function,Collection<ValidationMessage>> results, Deque<Function> ancestry){		
		super.validateProperties(results, ancestry);
		if (getPropertyValue(LIBRARY_TEMPLATE) == null && getPropertyValue(TEMPLATE) == null && getPropertyValue(FILE) == null)
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.WARN, TemplateFunction.MUST_HAVE_ONE, this));
		else if (getPropertyValue(LIBRARY_TEMPLATE) instanceof Unavailable)
			getOrCreateMessages(results).add(new ValidationMessage(EventMessage.Type.ERROR, "Library template unavailable", this, getProperties().get(LIBRARY_TEMPLATE)));
	}
	
	public String getName()
	{
		return "template";
	}
}
