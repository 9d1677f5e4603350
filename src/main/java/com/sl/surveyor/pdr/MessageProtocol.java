/*
 * Answers text requests that begin with a command prefix (version, types, objects, metrics, data
 * or a function expression) and returns a plain-text or XML reply string. handleProtocolMessage
 * picks the branch by prefix and reads further arguments from the following newline-separated
 * lines. Data results pass through createResponse, which wraps them with any ViewLogger messages.
 * createResponse calls createXMLFor, which recurses through arrays and calls copyAttributes on
 * every element. Every failure is turned into a reply starting with "ERROR: " instead of being
 * thrown to the caller.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.DataPoint;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.SurveyorAPI;

import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptEngine;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

public class MessageProtocol {

	private static final String GET_TYPES = "get-types:"; 
	private static final String GET_VERSION = "get-version:";
	private static final String GET_OBJECTS = "get-objects:";
	private static final String GET_METRICS = "get-metrics:";
	private static final String GET_DATA = "get-data:";
	private static final String FUNCTIONS = "functions:";
	
	/**
	 * Shared by every request handled by this instance; it resolves type, object and metric names
	 * for the get-metrics and get-data branches.
	 */
	SurveyorAPI surveyor = new SurveyorAPI();
	
	/**
	 * Arguments after the first line are read from fixed or keyed lines, so a request with too few
	 * lines raises an index exception, which the outer catch turns into an "ERROR: " reply.
	 */
	public String handleProtocolMessage(String messageText ) {

		DataLayer dl = App.getData();
		String responseText;
		
		try {
			if (messageText.startsWith(GET_VERSION)) {
				StringBuilder sb = new StringBuilder();
				String nl = "\n";

				sb.append("host=" + InetAddress.getLocalHost().getHostName().toLowerCase() + nl);
				
				sb.append("base_version=" + CurrentVersion.getId() + nl);
				sb.append("build_version=" + CurrentVersion.getBuildTag() + nl);
				responseText = sb.toString();
			}
			else if (messageText.startsWith(GET_TYPES)) {
				StringBuilder sb = new StringBuilder();
				for(ObjectType t : dl.getObjectTypes().getAllNodes()) {
					sb.append(t.getPath()).append("\n");
				}
				responseText = sb.toString();
			}
			else if (messageText.startsWith(GET_OBJECTS)) {
				StringBuilder sb = new StringBuilder();
	
				String []parts = messageText.split("\n");
				String condition = null;
				String type = null;
				
				for(int i = 1; i < parts.length; i++) {
					String line = parts[i];

					if (line.startsWith("type=")) {
						type = line.substring("type=".length());
					}
					else if (line.startsWith("condition=")) {
						condition = line.substring("condition=".length());
					}
				}
				
				if (type == null) {
					throw new Exception("get-objects: requires a type");
				}
	
				// The type is trimmed for lookup, but the error message shows it untrimmed.
				ObjectType ot = App.getData().getObjectTypes().getByPath(type.trim());
				if (ot == null) {
					throw new Exception("get-objects:: unknown type " + type);
				}
	
				// Without a condition every name ends with a newline, e.g. "a\nb\n"; the filtered
				// branch below joins with newlines and leaves no trailing one, e.g. "a\nb".
				if (condition == null) {
					for (String s : dl.getAllNames(ot)) {
						sb.append(s).append("\n");
					}
					responseText = sb.toString();
				}
				else {
					ScriptEngine engine = App.getJSEngine();
	
					// The property keys of the top-level objects are handed to the filter together
					// with the script engine, which evaluates the condition against each included
					// object.
					Set<String> propKeys = DataUtils.getPropKeys(dl.getTopLevelObjects(ot));
	
					Collection<AnObject> objs = DataUtils.getIncludedObjects(ot);
	
					objs = DataUtils.filterSystems(objs, condition, propKeys, engine); 
	
					for(AnObject o : objs) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(o.getName());
					}
					responseText = sb.toString();
				}
				
			}
			else if (messageText.startsWith(GET_METRICS)) {

				String [] parts = messageText.split("\n");
				// The second line must hold the type path, e.g. "get-metrics:\nhost/cpu".
				String typePath = parts[1].trim();

				ObjectType type = surveyor.getObjectType(typePath);
				if (type != null) {
					Metric metrics = dl.getMetrics(type);
		
					Document doc = new Document();
					Element meta = MetricsFile.buildMetricElement(metrics);
					doc.setRootElement(meta);
					
		
					// The root element already describes the type's metric, so only its children
					// are added, each recursively with its own subtree.
					for(Metric child : metrics) {
						addMetricToElem(child, meta);
					}
					
					XMLOutputter xo = new XMLOutputter(" ");
					xo.setEncoding("UTF-8");
		
					StringWriter sw = new StringWriter();
					try {
						xo.output(doc, sw);
					} catch (IOException e) {
						e.printStackTrace();
					}
					responseText = sw.toString();
				}
				else {
					responseText = "ERROR: Unknown type: " + typePath;
				}
			}
			else if (messageText.startsWith(GET_DATA)) {
				// Expected lines after the command: type, object name, metric name, start and end
				// in epoch milliseconds, e.g. "get-data:\nT\nsys1\nm\n1000\n2000".
				String [] parts = messageText.split("\n");
				String typeStr = parts[1];
				String systemStr = parts[2];
				String metricStr = parts[3];
				String startStr = parts[4];
				String endStr = parts[5];

				AnObject system = surveyor.getObject(systemStr, typeStr);
				Interval ivl = new Interval(new Date(Long.parseLong(startStr)), new Date(Long.parseLong(endStr)));

				Metric metric = surveyor.getMetric(metricStr, typeStr);

				try {
					Data data = surveyor.getData(system, metric, ivl);
				
					responseText = createResponse(data, null);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
					responseText = e.getMessage();
				}

			}			
			else if (messageText.startsWith(FUNCTIONS)) {
				// The text between the prefix and the first newline holds the options and the rest
				// is the expression, e.g. "functions:debug,sql\nexpr" gives options "debug,sql";
				// with no newline indexOf returns -1 and substring throws, ending in an "ERROR: "
				// reply.
				String options = messageText.substring(FUNCTIONS.length(), messageText.indexOf('\n'));
				String functionExpression = messageText.substring(messageText.indexOf('\n') + 1);
				
				try {
					ViewLogger vl = new ViewLogger();
					// Registered before the expression is parsed and evaluated; the finally block
					// removes it, even when evaluation fails.
					ViewLogger.set(vl);	 

					Function f = FunctionUtils.getOuterFunction(functionExpression);

					// Options are matched as substrings, so one options string can turn on several
					// categories and no separator is required.
					if (options.contains("debug")) {
						vl.setDebugEnabled(true);
					}
					
					if (options.contains("data")) {
						vl.setDataEnabled(true);
					}

					if (options.contains("timing")) {
						vl.setTimingEnabled(true);
					}

					if (options.contains("trace")) {
						vl.setTraceEnabled(true);
					}

					if (options.contains("function")) {
						vl.setFunctionEnabled(true);	
					}
	
					if (options.contains("sql")) {
						vl.setSqlEnabled(true);
					}
					Map<String, Object> context = new HashMap<String, Object>();
					context.put("user", "data_service");
					
					Data fd = f.evaluate(context, vl);
					
					responseText = createResponse(fd, vl);
				}
				catch (JDOMException e) {
					e.printStackTrace();
					responseText = "ERROR: JDOM: " + e.getMessage();
				}
				catch (EvaluationException e) {
					e.printStackTrace();
					responseText = "ERROR: EVALUATION: " + e.getMessage();
				} finally {
					ViewLogger.remove();
				}
				
			}
			else {
				responseText = "ERROR: Unknown request: " + messageText;
			}
		}
		catch (Exception e) {
			responseText = "ERROR: " + e.getMessage();
		}
		
		
		// return the text
		return responseText;
	}

	/**
	 * Adds the metric's element under parent with a "name" attribute set to the last segment of
	 * its "path", then recurses into its children so the whole tree is nested. Example: path
	 * "a/b/c" gives name "c"; a path with no slash keeps the whole value because lastIndexOf
	 * returns -1 and substring starts at 0.
	 */
	private void addMetricToElem(Metric metric, Element parent) {

		Element e = MetricsFile.buildMetricElement(metric);

		String name = e.getAttributeValue("path");
		
		name = name.substring(name.lastIndexOf('/') + 1);
		
		e.setAttribute("name", name);
		
		parent.addContent(e);

		for(Metric child : metric) {
			addMetricToElem(child, e);
		}
	}

	/**
	 * With a logger holding messages, the root is <response> holding <messages> (one <msg> per
	 * event with epoch-millisecond time, type and text) followed by <data> wrapping the result;
	 * otherwise the result element itself is the root. Any exception becomes an "ERROR: " string.
	 */
	private String createResponse(Data data, ViewLogger vl) {
		try {
			Document doc = new Document();
			Element dataElem = createXMLFor(data);
			
			List<EventMessage> msgs = null;
			if (vl != null) {
				msgs = vl.pollAll();
			}
			if ((msgs != null) && (!msgs.isEmpty())) {
				doc.setRootElement(new Element("response"));

				Element msgsElem = new Element("messages");
				doc.getRootElement().addContent(msgsElem);

				for(EventMessage msg : msgs) {
					Element msgElem = new Element("msg");
					msgElem.setAttribute("time", "" + msg.getTime().getTime());
					msgElem.setAttribute("type", msg.getType().toString());
					msgElem.setAttribute("text", msg.getMessage());
					msgsElem.addContent(msgElem);
				}
				
				Element dataParent = new Element("data");
				doc.getRootElement().addContent(dataParent);
				dataParent.addContent(dataElem);
				
			}
			else {
				doc.setRootElement(dataElem);
			}
			
			XMLOutputter xo = new XMLOutputter(" ");
			xo.setEncoding("UTF-8");

			StringWriter sw = new StringWriter();

			xo.output(doc, sw);

			return sw.toString();			
		}
		catch(Exception ex) {
			return "ERROR: " + ex.getMessage();
		}
	}
	
	/**
	 * Maps each data kind to an element named array, series, table, text or html; any other kind
	 * keeps the name "unknown" but still gets the common attributes. Arrays recurse, so nested
	 * items are built the same way.
	 */
	private Element createXMLFor(Data data) {
		
		Element elem = new Element("unknown");
		if (data instanceof Array) {
			elem.setName("array");
			
			if (data instanceof SeriesArray) {
				elem.setAttribute("data-type", "series-array");
			}
			else if (data instanceof TableArray) {
				elem.setAttribute("data-type", "table-array");
			}
			
			for(Data item : ((Array)data).getItems()) {
				elem.addContent(createXMLFor(item));
			}
		}
		else if (data instanceof Series) {
			elem.setName("series");
			
			StringBuilder sb = null;

			// Each point becomes "epochMillis,value" joined by newlines, e.g. two points give
			// "1000,1.5\n2000,2.0"; the builder is created on the first point so no leading
			// newline appears.
			for(Iterator<DataPoint> it = ((Series)data).iterator(); it.hasNext(); ) {
				DataPoint dp = it.next();
				
				String line = "" + dp.getDate().getTime() + "," + dp.getValue();
				if (sb == null) {
					sb = new StringBuilder(line);
				}
				else {
					sb.append("\n" + line);
				}
			}

			// An empty series still gets an empty CDATA section.
			if (sb == null) {
				sb = new StringBuilder();
			}
			
			CDATA cdata = new CDATA(sb.toString());
			elem.addContent(cdata);
			
		}
		else if (data instanceof TableData) {
			elem.setName("table");
			
			TableData table = (TableData)data;
			// Column metadata is written first so a reader can split the flat cell list below into
			// rows using the column count.
			for(int i = 0; i < table.getColumnCount(); i++) {
				Element colElem = new Element("col");
				colElem.setAttribute("name", table.getColumnName(i));
				colElem.setAttribute("type", table.getColumnClass(i).getSimpleName().toLowerCase());
				elem.addContent(colElem);
			}
			
			StringBuilder sb = new StringBuilder();
			
			// Cells are written row by row with one newline after each; a row shorter than the
			// column count is padded with "<null>". Example: two columns and rows ["x"] and ["y",
			// 3] give "x\n<null>\ny\n3\n".
			for(List row : table.getTableRows()) {
				for(int j = 0; j < table.getColumnCount(); j++) {
					
					Object val = j < row.size() ? row.get(j) : null;

					if (val == null) {
						sb.append("<null>");
					}
					else if (val instanceof String) {
						// Newlines inside strings are escaped as a backslash and "n" so they
						// cannot be taken for cell separators.
						sb.append(val.toString().replace("\n", "\\n"));
					}
					else if (val instanceof java.util.Date) {
						sb.append(((java.util.Date) val).getTime());
					}
					else {
						sb.append(val.toString());
					}
					sb.append("\n");
				}
			}
			
			CDATA cells = new CDATA(sb.toString());
			elem.addContent(cells);
	
		}
		else if (data instanceof Text) {
			elem.setName("text");
			Text txt = (Text) data;
			
			CDATA cd = new CDATA(txt.getText());
			elem.addContent(cd);
		}
		else if (data instanceof Html) {
			elem.setName("html");
			Html h = (Html)data;
			CDATA cd = new CDATA(h.getBodySection());
			elem.addContent(cd);
		}
		
		copyAttributes(data, elem);
		
		return elem;
	}
	
	/**
	 * "name" is always set; "metric", "object" and "request" only when present, with "request"
	 * written as "startMillis,endMillis".
	 */
	private void copyAttributes(Data data, Element root) {
		root.setAttribute("name", data.getName());
		
		Metric m = data.getMetric();
		AnObject o = data.getObject();
		
		if(m != null) {
			root.setAttribute("metric", PropertyUtils.toString("", PropertyDef.METRIC, m));
		}
		if (o != null) {
			root.setAttribute("object", PropertyUtils.toString("", PropertyDef.ANOBJECT, data.getObject()));
		}
		if (data.getInterval() != null) {
			root.setAttribute("request", "" + data.getInterval().getStart().getTime() + "," + data.getInterval().getEnd().getTime());
		}
	}
}
