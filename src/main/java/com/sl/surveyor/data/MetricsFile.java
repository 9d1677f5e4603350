/*
 * Loads a metric definition tree from an XML file and keeps three views of it in step: the JDOM
 * document, a map from object type to a ROOT Metric tree, and a change map of user created,
 * deleted and modified metric paths. Without a change file, each edit rewrites the XML file
 * through saveDom. With one, the base XML stays as it is and each edit appends a text command to
 * the change file. init replays those commands through applyChanges at the next load, before the
 * Metric trees are built. optimizeChanglist rewrites the change file as a fresh diff between the
 * base file and the current working model.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.utils.JDOMUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class MetricsFile {
	private static final Logger logger = Logger.getLogger(MetricsFile.class.getName());
	
	
	/**
	 * Attribute names read and written on metric elements; getMetricTree reads them, and
	 * updateMetric and toElement write them.
	 */
	private static final String PROP_TYPE = "type";
	private static final String PROP_NAME = "name";
	private static final String PROP_DESCRIPTION = "description";
	private static final String PROP_LABEL = "label";
	private static final String PROP_UNITS = "units";
	private static final String PROP_INTERVAL_DEPENDENT = "interval-dependent";
	private static final String PROP_CACHEABLE = "cacheable";
	private static final String PROP_METRIC_GROUP = "metric-group";
	/**
	 * Values of the type attribute, mapped to Data classes by the two static maps below.
	 */
	private static final String TYPE_SERIES = "series";
	private static final String TYPE_MULTISERIES = "multi-series";
	private static final String TYPE_TABLE = "table";
	private static final String TYPE_PROPERTIES = "properties";
		
	/**
	 * Base XML file; it is parsed on load and overwritten only when changeFile is null.
	 */
	private File metricFile;
	/**
	 * Change log of text commands; null means edits are saved straight into metricFile.
	 */
	private File changeFile;
	/**
	 * Object type path to a ROOT Metric whose children mirror the metric elements of the matching
	 * metrics element.
	 */
	Map<String,Metric> metrics;
	/**
	 * In-memory XML that each edit updates alongside the Metric tree, and that saveDom,
	 * outputMetrics and getMergedFile serialize.
	 */
	private Document doc;

	/**
	 * Data class to type string, used when writing type attributes; stringClasses is its inverse.
	 */
	private static final Map<Class<? extends Data>,String> classStrings = new HashMap<Class<? extends Data>,String>();
	static {
		classStrings.put(Series.class, TYPE_SERIES);
		classStrings.put(TableData.class,TYPE_TABLE);
		classStrings.put(SeriesArray.class, TYPE_MULTISERIES);
		classStrings.put(PropertyData.class, TYPE_PROPERTIES);
	}

	private static final Map<String,Class<? extends Data>> stringClasses;
	static {
		stringClasses = new HashMap<String,Class<? extends Data>>();
		stringClasses.put(TYPE_SERIES, Series.class);
		stringClasses.put(TYPE_TABLE, TableData.class);
		stringClasses.put(TYPE_MULTISERIES, SeriesArray.class);
		stringClasses.put(TYPE_PROPERTIES, PropertyData.class);
		// An empty type attribute maps to a null data type, so getMetricTree clears the type
		// instead of logging it as unknown.
		stringClasses.put("", null);
	}
	
	
	//Maps objectTypes to metrics which have been changed by the user, and the ChangeType
	private Map<String,Map<String, ChangeType>> changeMap = new HashMap<String,Map<String, ChangeType>>();
	
	/**
	 * Per-path states in changeMap. A create after a delete becomes MODIFIED, and a delete after a
	 * create removes the entry.
	 */
	public enum ChangeType{
		CREATED,
		DELETED,
		MODIFIED
	}
	
	/**
	 * Loads with no change file, so each edit rewrites mainFile. The diff and revert methods also
	 * use it to read the base file alone.
	 */
	public MetricsFile(File mainFile) throws JDOMException, IOException {
		this(mainFile, null, null);
	}
	
	/**
	 * When root is non-null, the ROOT trees are put into that caller's map in place, replacing
	 * entries with the same type key.
	 */
	public MetricsFile(File mainFile, File changeFile, Map<String,Metric> root) throws JDOMException, IOException{
		this.metricFile = mainFile;
		this.changeFile = changeFile;
		metrics = root;
		init();
	}
	
	/**
	 * Returns the ROOT metric for the type, or null when the type is not loaded.
	 */
	public Metric getMetrics(String objectType) {
		return metrics.get(objectType);
	}
	
	private void init() throws JDOMException, IOException {
		// External general and parameter entities are switched off, so the parser does not fetch
		// content named by DOCTYPE entity declarations.
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		FileInputStream fis = new FileInputStream(metricFile);
		
		doc = builder.build(fis);
		fis.close();
		
		// Changes are applied to the DOM before the Metric trees are built, so the trees show the
		// merged state.
		if(changeFile != null && changeFile.exists()) {
		    applyChanges();
		}	
		
		if(metrics == null) {
			metrics = new HashMap<String,Metric>();
		}
		// Every child of the root element is treated as a metrics element whose type attribute
		// keys the map.
		List<Element> children = doc.getRootElement().getChildren();
		for(Element typeElem:children) {
			String type = typeElem.getAttributeValue(PROP_TYPE);
			metrics.put(type, new Metric("ROOT"));
			for(Element e:(List<Element>) typeElem.getChildren()) {
				getMetricTree(e, metrics.get(type));
			}
		}
	}

	
	// Each change line reads: <objectType> <metricPath> <action> [args]
	private void applyChanges() throws IOException {
        // The outer catch only logs failures to open or read the file; any lines already applied
        // stay in the DOM.
        try {
            BufferedReader in = new BufferedReader(new FileReader(changeFile));
            int linecount=0;
            String line = in.readLine();

        	while(line != null) {
        		try {
	        		// Rewrites the text "vm_catalog /" to "vm_catalog" before the line is split,
	        		// which removes the space that would otherwise end a token there.
	        		line = line.replace("vm_catalog /", "vm_catalog");
	        		
	        		line = line.trim();
	        		
	        		// Blank lines are skipped. appendChange writes a newline before each command,
	        		// so the file starts with one blank line.
	        		if(line.length() == 0) {
	        			line = in.readLine();
	        			linecount++;
	        			continue;
	        		}
	        		
	        		String objTypePath=null,metricPath=null, action=null, actionArgs=null;
	        		String[] parts = line.split(" ");
	
	            	// A line with fewer than three space-separated tokens makes indexOf return -1,
	            	// substring throws, and the per-line catch logs and skips it.
	            	objTypePath = line.substring(0,line.indexOf(" "));
	            	line = line.substring(objTypePath.length()).trim();
	            	objTypePath = StringUtils.decodePath(objTypePath);
	            	
	            	// Example: "/host /cpu set units=ms" yields object type "/host", metric path
	            	// "/cpu", action "set" and args "units=ms".
	            	metricPath = line.substring(0,line.indexOf(" "));
	            	line = line.substring(metricPath.length()).trim();
	            	
	            	action = line;
	            	if(line.indexOf(" ") != -1) {
	            		action = line.substring(0,line.indexOf(" "));
	            		actionArgs = line.substring(action.length()).trim();
	            	}
	            	// Actions match case-insensitively. The three type actions work on metrics
	            	// elements found by their type attribute, and the metric path token is not
	            	// used.
	            	if(action.equalsIgnoreCase("add-type")) {
	            		Element newElem = new Element("metrics");
	            		newElem.setAttribute("type",objTypePath);
	            		doc.getRootElement().addContent(newElem);
	            	}
	            	else if(action.equalsIgnoreCase("remove-type")) {
	            		Element elemToRemove = JDOMUtils.findChild(doc.getRootElement(), "metrics", "type", objTypePath);
	            		if(elemToRemove!=null) {
	            			doc.getRootElement().removeContent(elemToRemove);
	            		}
	            	}
	            	else if(action.equalsIgnoreCase("rename-type")) {
	            		// rename-type carries the old type in its args and the new type in the
	            		// first token, so the element found by the old name is given the new one.
	            		String actionArg = StringUtils.decodePath(actionArgs);
	            		Element elemToRename = JDOMUtils.findChild(doc.getRootElement(), "metrics", "type", actionArg);
	            		if(elemToRename != null) {
	            			elemToRename.setAttribute("type", objTypePath);
	            		}
	            	}
	            	else {    		
		            	// Metric actions first resolve the target element; when the XPath finds
		            	// nothing, the line is silently ignored.
		            	String xPath = toXPath(objTypePath, StringUtils.decodePath(metricPath));
		            	
		            	JDOMXPath path = new JDOMXPath(xPath);
		            	Element elem = (Element)path.selectSingleNode(doc);
		            	
		            	if(elem!=null) { 
			            	if(action.equalsIgnoreCase("create")) {
			            		String newName = StringUtils.decodePath(actionArgs);
			            		boolean exist = false;
			            		// create skips names already present under the element, compared
			            		// case-insensitively.
			            		for(Element e:(List<Element>) elem.getChildren("metric")) {
			            			String existingMetricName = e.getAttributeValue("name");
			            			if(existingMetricName != null && existingMetricName.equalsIgnoreCase(newName)) {
			            				exist = true;
			            				break;
			            			}
			            		}
			            		
			            		if(exist==false) {
				            		Element newMetric = new Element("metric");
				            		newMetric.setAttribute("name",newName);
				            		elem.getChildren().add(newMetric);
			            		}
			            	}
			            	else if(action.equalsIgnoreCase("delete")) {
			            		String newName = StringUtils.decodePath(actionArgs);
								// delete removes the first child metric element whose name equals
								// the decoded args.
								JDOMXPath subPath = new JDOMXPath("metric[@name=\""+newName+"\"]");
								Element elemToDelete = (Element)subPath.selectSingleNode(elem);
								if(elemToDelete != null) {
									elemToDelete.detach();
								}
			            	}
			            	else if(action.equalsIgnoreCase("set")) {
			            		// The value is split at the first "=", so "label=a=b" sets label
			            		// to "a=b"; args without "=" throw and the line is skipped.
			            		String pname = actionArgs.substring(0,actionArgs.indexOf("="));
			            		String pvalue = actionArgs.substring(pname.length()+1);
			            		
								//Special-case for attr-values that are text-boxes
			            		if(pname.equals(PROP_DESCRIPTION) || pname.equals(PROP_METRIC_GROUP))
								{	
			            			elem.setAttribute(pname, StringUtils.decodeTextboxString(pvalue));
								}
								else if(pname.equals(PROP_NAME) || pname.equals(PROP_LABEL) || pname.equals(PROP_UNITS)) {
									elem.setAttribute(pname, StringUtils.decodePath(pvalue));
								}
								else {
									elem.setAttribute(pname, pvalue);
								}
			            	}
		 	            }
	            	}
        		}
        		catch(Exception e) {
        		    // linecount starts at 0, so it is the zero-based index of the failing line.
        		    logger.warn("Error applying change from " + changeFile.getAbsolutePath() + ";" + linecount + " : " + e.getMessage());
        		    logger.debug("",e);
        		}
            	
            	line = in.readLine();
            	linecount++;
            }
            
            in.close();
        }
        catch(Exception e) {
            logger.warn(e.getMessage());
            logger.debug("",e);
        }
    }
	
	private String toXPath(String objectType, String metricPath) {
		String ret = "";
		// "/" selects the metrics element of the type itself. Otherwise the first split segment,
		// empty for a leading slash, only seeds the type clause.
		if(metricPath.equals("/")) {
			ret = "/metrics/metrics[@type=\""+objectType+"\"]";
		}
		else {
			for(String m:metricPath.split("/")) {
				if(ret.length() == 0) {
					ret = "/metrics/metrics[@type=\""+objectType+"\"]";
				}
				else {
					ret += "/metric[@name=\""+m+"\"]";
				}
			}
		}
		return ret;
	}
	
	/**
	 * Builds a Metric for elem under parent, then recurses into its metric children, and returns
	 * the new node.
	 */
	public static Metric getMetricTree(Element elem, Metric parent) {
		// A missing name becomes the empty string; name and label are trimmed, while description
		// and metric group are kept as read.
		Metric metric = new Metric(elem.getAttributeValue(PROP_NAME,"").trim(),parent);
		
		String displayName = elem.getAttributeValue(PROP_LABEL);
		if(displayName!=null) {
		    metric.setDisplayName(displayName.trim());
		}
		String metricGroup = elem.getAttributeValue(PROP_METRIC_GROUP);
		if(metricGroup == null)
		    metricGroup = "";
		metric.setMetricGroup(metricGroup);
	
		String desc = elem.getAttributeValue(PROP_DESCRIPTION);
		if(desc == null)
		    desc = "";
		metric.setDescription(desc);
		
		// An unknown type string is logged and leaves the data type unset, while a known one,
		// including "", replaces it.
		if(elem.getAttribute(PROP_TYPE) != null) {
            String typeStr = elem.getAttributeValue(PROP_TYPE);
            if(!stringClasses.containsKey(typeStr)) {
                logger.warn("Unknown type specified for " + metric.getPath() + " : " + typeStr);
            }
            else {
                metric.setDataType(stringClasses.get(elem.getAttributeValue(PROP_TYPE)));
            }
		}
		
		String units = elem.getAttributeValue(PROP_UNITS);
		if(units == null) units = "";
		metric.setUnits(units);
	
		// A missing interval-dependent attribute parses to false, matching updateMetric, which
		// stores only "true" or removes it.
		metric.setIntervalDependent(Boolean.parseBoolean(elem.getAttributeValue(PROP_INTERVAL_DEPENDENT)));
	
		// cacheable is set only when the attribute is present; otherwise the Metric keeps its own
		// default.
		if(elem.getAttribute(PROP_CACHEABLE) != null) {
	        metric.setCacheable(Boolean.parseBoolean(elem.getAttributeValue(PROP_CACHEABLE)));
		}
		
		for(Element childElem:(List<Element>) elem.getChildren("metric")) {
		    getMetricTree(childElem, metric);		    		
		}
		
		return metric;
	}

	/**
	 * Removes m's counterpart in this file's tree and the DOM, then either logs a delete command
	 * and updates changeMap or saves the XML.
	 */
	public synchronized void deleteMetric(String objectType, Metric m) {
		m = checkExists(objectType,m);
		

		// The delete command names the parent path and the child name, which is what applyChanges'
		// delete branch expects.
		String command = StringUtils.encodePath(objectType) + " " + StringUtils.encodePath(m.getParent().getPath()) + " delete " + StringUtils.encodePath(m.getName());
		m.getParent().remove(m);
		
		try {
	    	// The DOM element is found from m's path after m has been removed from its parent.
	    	JDOMXPath path = new JDOMXPath(toXPath(objectType, m.getPath()));
	    	Element elem = (Element)path.selectSingleNode(doc);
	    	if(elem != null) {
	    		elem.detach();
	    	}  
		}
		catch(JaxenException e) {
		    logger.warn(e.getMessage());
		    logger.debug("",e);
		}
		
		if(changeFile != null) {
			appendChange(command);
			
			if(changeMap.containsKey(objectType)) {
				Map<String,ChangeType> innerMap = changeMap.get(objectType);
				
				// For a folder, the folder and every tracked descendant, matched by path equality
				// or a path + "/" prefix, are marked DELETED, and CREATED ones are dropped.
				if(m.isFolder()) {
					if(!innerMap.containsKey(m.getPath())) {
						innerMap.put(m.getPath(), ChangeType.DELETED);
					}
					// Iterates a copy of the key set because entries are removed inside the loop.
					for(String path2: new HashSet<String>(innerMap.keySet())) {
						if(path2.equals(m.getPath()) || path2.startsWith(m.getPath()+"/")) {
							if(innerMap.get(path2) == ChangeType.CREATED) {
								innerMap.remove(path2);
							}
							else {
								innerMap.put(path2, ChangeType.DELETED);
							}
						}
					}
				}
				else{
					// For a leaf, CREATED then deleted cancels out, and the type's entry goes when
					// its map empties; any other prior state becomes DELETED.
					if(innerMap.containsKey(m.getPath())) {
						if(innerMap.get(m.getPath()) == ChangeType.CREATED) {
							innerMap.remove(m.getPath());
							if(innerMap.isEmpty()) {
								changeMap.remove(objectType);
							}
						}
						else {
							innerMap.put(m.getPath(), ChangeType.DELETED);
						}
					}
					else {
						innerMap.put(m.getPath(), ChangeType.DELETED);
					}
				}
			}
			else {
				// The first change for this type starts a new inner map.
				Map<String,ChangeType> deletedMap = new HashMap<String,ChangeType>();
				deletedMap.put(m.getPath(), ChangeType.DELETED);
				changeMap.put(objectType, deletedMap);
			}
		}
		else {
			saveDom();
		}
	}
	
	/**
	 * Creates a child metric under parent's counterpart in this file, adds a bare metric element
	 * to the DOM, and returns the new Metric.
	 */
	public synchronized Metric createMetric(String objectType, Metric parent, String name) {
		name = name.trim();
		parent = checkExists(objectType,parent);
		// Duplicate names under the same parent are rejected here; the lookup is through the
		// tree's get, not the case-insensitive check used during replay.
		if(parent.get(name) != null) throw new IllegalArgumentException("Cannot create metric '" + name + "' : it's already exists");
		Metric ret = new Metric(name,parent);
		
		try {
			JDOMXPath xpath = new JDOMXPath(toXPath(objectType,parent.getPath()));
			Element parentElem= (Element)xpath.selectSingleNode(doc);
			// Only name, type, description, label and metric group are written; the caller sets
			// other fields later through updateMetric.
			parentElem.getChildren().add(toElement(ret, false));
		} 
		catch (JaxenException e) {
		    logger.warn(e.getMessage());
		    logger.debug("",e);
		}

		if(changeFile != null) {
			appendChange(StringUtils.encodePath(objectType) + " " + StringUtils.encodePath(parent.getPath()) +" create " + StringUtils.encodePath(name));

			
			// CREATED for a new path; a path marked DELETED becomes MODIFIED; any other existing
			// entry is removed.
			if(!changeMap.containsKey(objectType)) {
				Map<String,ChangeType> innerMap = new HashMap<String,ChangeType>();
				innerMap.put(ret.getPath(), ChangeType.CREATED);
				changeMap.put(objectType, innerMap);
			}
			else {
				Map<String,ChangeType> innerMap = changeMap.get(objectType);
				if(innerMap.containsKey(ret.getPath())) {
					if(innerMap.get(ret.getPath()) == ChangeType.DELETED)
						innerMap.put(ret.getPath(), ChangeType.MODIFIED);
					else {
						innerMap.remove(ret.getPath());
						if(innerMap.isEmpty()) {
							changeMap.remove(objectType);
						}
					}
				} else {
					innerMap.put(ret.getPath(), ChangeType.CREATED);
				}
			}
		}
		else {
			saveDom();
		}
		
		return ret;
	}

	/**
	 * Builds a single metric element from m's attributes; recurse must be false, and units,
	 * interval-dependent and cacheable are not written.
	 */
	Element toElement(Metric m, boolean recurse) {
		Element ret = new Element("metric");
		ret.setAttribute(PROP_NAME, m.getName());
		if(m.getDataType() != null) {
			ret.setAttribute(PROP_TYPE,classStrings.get(m.getDataType()));
		}
		if(m.getDescription()!=null) {
		    ret.setAttribute(PROP_DESCRIPTION, m.getDescription());
		}
		if(m.getDisplayName()!=null) {
		    ret.setAttribute(PROP_LABEL, m.getDisplayName());
		}
		if(m.getMetricGroup()!=null) {
		    ret.setAttribute(PROP_METRIC_GROUP, m.getMetricGroup());
		}
		
		if(recurse) {
			throw new UnsupportedOperationException("recurse not supported");
		}
		
		return ret;
	}
	

	/**
	 * Copies each differing field of newInfo onto m's counterpart and the DOM. Each field change
	 * also adds a set command, all appended in one write.
	 */
	public synchronized void updateMetric(String objectType, Metric m, Metric newInfo) {
		if(m.getParent() == null)
			throw new IllegalArgumentException("The root metric cannot be updated.");
		
		boolean modified = false;
		// checkExists runs after the root test, so the test sees the caller's metric, not the
		// resolved one.
		m = checkExists(objectType,m);
		
		List<String> changes = new ArrayList<String>();
	
		String path = m.getPath(); 
		String encodePath = StringUtils.encodePath(path);
		// Name goes first, and path and encodePath are recomputed, so later XPaths and commands
		// address the renamed element.
		if(!m.getName().equals(newInfo.getName())) {
			updateDom(toXPath(objectType, path), "name", newInfo.getName());
			changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + "name" +"=" + StringUtils.encodePath(newInfo.getName()));
			m.setName(newInfo.getName());
			path = m.getPath();
			encodePath = StringUtils.encodePath(path);
			
			modified = true;
		}
		
		if(!Utils.equals(m.getDataType(), newInfo.getDataType())) {
		    m.setDataType(newInfo.getDataType());
		    changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + "type" +"=" + classStrings.get(m.getDataType()));
		    updateDom(toXPath(objectType, path), PROP_TYPE, classStrings.get(newInfo.getDataType()));
		    
		    if(!modified)
		        modified = true;
		}
		
		// Descriptions are compared trimmed. A null new value removes the DOM attribute, stores ""
		// in the model and logs an empty encoded value.
		if(!Utils.equals(m.getDescription()!=null?m.getDescription().trim():m.getDescription(), newInfo.getDescription()!=null?newInfo.getDescription().trim():newInfo.getDescription())) {
			updateDom(toXPath(objectType,path),"description",newInfo.getDescription());
			
			if(newInfo.getDescription() == null) {
			    m.setDescription("");
				changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + "description" +"=" + StringUtils.encodeTextboxString(""));
			}
			else {
			    m.setDescription(newInfo.getDescription());
				changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + "description" +"=" + StringUtils.encodeTextboxString(newInfo.getDescription()));
			}
			if(!modified)
				modified = true;
		}
		
		if(!Utils.equals(m.getDisplayName(), newInfo.getDisplayName())) {
			updateDom(toXPath(objectType,path),"label",newInfo.getDisplayName());
			m.setDisplayName(newInfo.getDisplayName());
			
			changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + "label" +"=" + StringUtils.encodePath(newInfo.getDisplayName()));
			
			if(!modified)
				modified = true;
		}
			
		if(!Utils.equals(m.getUnits(), newInfo.getUnits())) {
			updateDom(toXPath(objectType,path),"units",newInfo.getUnits());
			m.setUnits(newInfo.getUnits());
			
			if(newInfo.getUnits() == null)
				changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + "units" +"=");
			else
			    changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + "units" +"=" + StringUtils.encodePath(newInfo.getUnits()));
			
			if(!modified)
				modified = true;
		}
		
		// The DOM keeps interval-dependent only as "true" or absent, while the command always
		// carries the boolean.
		if(m.isIntervalDependent() != newInfo.isIntervalDependent()) {
			if(newInfo.isIntervalDependent())
				updateDom(toXPath(objectType,path),"interval-dependent",true);
			else
				updateDom(toXPath(objectType,path),"interval-dependent",null);//Only value is 'true' or removed.
		
			m.setIntervalDependent(newInfo.isIntervalDependent());
			
			changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + "interval-dependent" +"=" + newInfo.isIntervalDependent());
			
			if(!modified)
				modified=true;
		}
		
		// The DOM keeps cacheable only as "false" or absent, the reverse of interval-dependent.
		if(m.isCacheable() != newInfo.isCacheable()) {
			if(newInfo.isCacheable())
				updateDom(toXPath(objectType, path),"cacheable",null);
			else
				updateDom(toXPath(objectType, path),"cacheable",false);
		
		    m.setCacheable(newInfo.isCacheable());
			changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + "cacheable" +"=" + newInfo.isCacheable());
			
			if(!modified)
				modified=true;
		}
		
		// Metric group follows the same trimmed compare and null-to-empty rule as description.
		if(!Utils.equals(m.getMetricGroup()!=null?m.getMetricGroup().trim():m.getMetricGroup(), newInfo.getMetricGroup()!=null?newInfo.getMetricGroup().trim():newInfo.getMetricGroup())) {
			updateDom(toXPath(objectType,path),PROP_METRIC_GROUP,newInfo.getMetricGroup());

			if(newInfo.getMetricGroup() == null) {
			    m.setMetricGroup("");
				changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + PROP_METRIC_GROUP + "=" + StringUtils.encodeTextboxString(""));
			}
			else {
				m.setMetricGroup(newInfo.getMetricGroup());
				changes.add(StringUtils.encodePath(objectType) + " " + encodePath + " set " + PROP_METRIC_GROUP + "=" + StringUtils.encodeTextboxString(newInfo.getMetricGroup()));
			}
			if(!modified)
				modified = true;
		}
		
		// With a change file, the collected commands go out even if empty. A path gains MODIFIED
		// only when it has no entry, so CREATED stays CREATED.
		if(changeFile != null) {
			appendChange(changes);
			if(modified) {

				
				if(!changeMap.containsKey(objectType)) {
					Map<String,ChangeType> innerMap = new HashMap<String,ChangeType>();
					innerMap.put(m.getPath(), ChangeType.MODIFIED);
					changeMap.put(objectType, innerMap);
				}
				else {
					Map<String,ChangeType> innerMap = changeMap.get(objectType);
					if(!innerMap.containsKey(m.getPath())) {
						innerMap.put(m.getPath(), ChangeType.MODIFIED);
						changeMap.put(objectType, innerMap);
					}
				}
			}
		}
		else {
			saveDom();
		}
	}

	/**
	 * Sets attrName on the single node the XPath selects, or removes it when value is null; value
	 * is stored through toString.
	 */
	private void updateDom(String xpath, String attrName, Object value) {
		try {
			JDOMXPath path = new JDOMXPath(xpath);
			Element elem = (Element)path.selectSingleNode(doc);
			if(value == null) {
				elem.removeAttribute(attrName);
			}
			else 
				elem.setAttribute(attrName, value.toString());
		} catch (JaxenException e) {
		    logger.warn(e.getMessage());
		    logger.debug("",e);
		}
	}

	/**
	 * Overwrites metricFile with the whole document, indented by two spaces and encoded in UTF-8.
	 */
	private synchronized void saveDom() {
		try {
			XMLOutputter out = new XMLOutputter("  ",true);
		    out.setEncoding("UTF-8");
			FileOutputStream fileOut = new FileOutputStream(metricFile);
			out.output(doc, fileOut);
			fileOut.close();
		}
		catch(IOException e) {
		    logger.warn(e.getMessage());
		    logger.debug("",e);
		}
	}

    /**
     * Maps a Metric from any tree onto this file's own node by path. This lets the diff and revert
     * code pass metrics from another MetricsFile.
     */
    private Metric checkExists(String type, Metric lookupM) {
        if(lookupM == null) {
    	    	throw new IllegalArgumentException("Error: non-existent metric");
        }
        
        // The type must be loaded; a null or unknown path throws IllegalArgumentException.
        Metric m = metrics.get(type).getByPath(lookupM.getPath());
        if(m == null) {
    	    	throw new IllegalArgumentException("Error: non-existent metric: "+lookupM.getPath());
        }
        return m;
    }

	private void appendChange(String command) {
		appendChange(Collections.singletonList(command));
	}
	
	/**
	 * Each command is prefixed with a newline, so a command never joins the last line already in
	 * the file; write failures are only logged.
	 */
	private void appendChange(List<String> commands) {
		if(changeFile != null) {
			try	{
				FileWriter fw = new FileWriter(changeFile,true);
				for(String command:commands)
					fw.write("\n" + command);
				fw.close();
			}
			catch(IOException e)
			{
			    logger.warn(e.getMessage());
			    logger.debug("",e);
			}
		}
	}

	/**
	 * Writes the current DOM to the caller's stream without closing it.
	 */
	public synchronized void outputMetrics(OutputStream out) {
	    try {
	        XMLOutputter xmlOut = new XMLOutputter("  ",true);
	        xmlOut.setEncoding("UTF-8");
	        xmlOut.output(doc, out);
	    } catch(IOException e) {
	        logger.warn(e.getMessage());
	        logger.debug("",e);
	    }
	}

	/**
	 * Builds a flat exchange element holding the full path and each field that is set;
	 * buildMetricFromElement reads it back.
	 */
	public static Element buildMetricElement(Metric m) { 
        Element metric = new Element("metric");
        if (m.getPath() != null) {
            // The first character of the path is dropped, so "/cpu/util" is written as "cpu/util".
            metric.setAttribute("path", m.getPath().substring(1));
        }
        if (m.getDisplayName() != null) {
            metric.setAttribute("label", m.getDisplayName());
        }
        if (m.getDataType() != null && m.getDataType().toString() != null) {
            metric.setAttribute("type",
                    classStrings.get(m.getDataType()));
        }
        if (m.getUnits() != null) {
            metric.setAttribute("unit", m.getUnits());
        }
        if (m.getDescription() != null) {
            metric.setAttribute("description", m.getDescription());
        }
        if (m.isIntervalDependent()) {
            metric.setAttribute("interval-dependent", "true");
        }
        // cacheable is written only as "false", so a missing attribute means true to the reader of
        // this element.
        if (!m.isCacheable()) {
            metric.setAttribute("cacheable", "false");
        }
        if (m.getMetricGroup() != null) {
            metric.setAttribute("metric-group", m.getMetricGroup());
        }
        return metric;
    }

	/**
	 * The path attribute must be present; the parent chain is rebuilt from it before the other
	 * fields are applied.
	 */
	public static Metric buildMetricFromElement(Element e) {
	    Metric metric = buildMetricFromPath(e.getAttributeValue("path"));
	    if(e.getAttribute("label") != null) {
	        metric.setDisplayName(e.getAttributeValue("label"));
	    }
	    if(e.getAttribute("unit") != null) {
            metric.setUnits(e.getAttributeValue("unit"));
        }
	    if(e.getAttribute("type") != null) {
	        metric.setDataType(stringClasses.get(e.getAttributeValue("type")));
	    }
	    if(e.getAttribute("description") != null) {
	        metric.setDescription(e.getAttributeValue("description"));
	    }
	    if(e.getAttribute("interval-dependent") != null) {
            // Only the exact string "true" counts as true for both boolean attributes.
            metric.setIntervalDependent("true".equals(e.getAttributeValue("interval-dependent")));
        }
	    if(e.getAttribute("cacheable") != null) {
            metric.setCacheable("true".equals(e.getAttributeValue("cacheable")));
        }
	    if(e.getAttribute("metric-group") != null) {
            metric.setMetricGroup(e.getAttributeValue("metric-group"));
        }
	    
	    return metric;
	}
	
	/**
	 * Builds a detached chain from a path with no leading slash. Example: "a/b" gives b, whose
	 * parent a has a parent named "root" built from the empty rest.
	 */
	public static Metric buildMetricFromPath(String path) {
	    if (path.length() == 0) {
	        return new Metric("root");
	    } else {
	        int nameStart = path.lastIndexOf("/");
	        String name = path;
	        String parent = "";
	        if(nameStart != -1) {
	            name = path.substring(nameStart+1);
	            parent = path.substring(0, nameStart);
	        }
	        Metric ret = new Metric(name);
	        ret.setParent(buildMetricFromPath(parent));
	        return ret;
	    }
	}
	
	/**
	 * Rebuilds the change file as the smallest diff found by replaying working state onto a fresh
	 * load of the base file, and keeps a ".orig" copy for recovery.
	 */
	public synchronized void optimizeChanglist() {
		File origChangFile = new File(changeFile.getAbsolutePath()+".orig");

		try {
			FileUtils.copyFile(changeFile, origChangFile);
			try {
				// origMF has no change file yet, so it reflects the base XML alone.
				MetricsFile origMF = new MetricsFile(metricFile);
				changeFile.delete();
				// Attaching the emptied change file makes origMF's create, update and delete calls
				// append new commands instead of saving the XML.
				origMF.changeFile = changeFile;

				for(String origObjPath:origMF.metrics.keySet()) {
					//Sync object types present in both files; drop those missing from working
					if(metrics.containsKey(origObjPath)) {
						Metric origMetrics = origMF.getMetrics(origObjPath);
						// First existing metrics are updated and missing ones deleted, then
						// metrics present only in the working tree are created.
						origMF.updateAndRemoveMetrics(origObjPath,origMetrics, getMetrics(origObjPath));
						origMF.addMetrics(origObjPath,getMetrics(origObjPath), origMetrics);
					}
					else {
						// The type is logged as removed without touching origMF's model; the
						// trailing word only fills the args slot.
						origMF.appendChange(StringUtils.encodePath(origObjPath) + " / remove-type metrics");
					}
				}

				//Handle metrics existing in working, but not in orig
				for(String objPath:new HashSet<String>(metrics.keySet())) {
					if(!origMF.metrics.containsKey(objPath)) {
						origMF.addObjectType(objPath);
						// A fresh ROOT replaces the tree addObjectType built, so addMetrics sees
						// no matches and creates every working child.
						origMF.metrics.put(objPath,new Metric("ROOT"));
						origMF.addMetrics(objPath,metrics.get(objPath), null);
					}
				}
				
				// This instance keeps its DOM and Metric trees and takes only the change map
				// rebuilt by the replay.
				changeMap = origMF.changeMap;
				if(origChangFile.exists())
					origChangFile.delete();
			}
			catch(Exception e) {
			    logger.warn(e.getMessage());
			    logger.debug("",e);
				try {
					// On any failure the backup is copied back over the partly written change
					// file, and a failed restore is logged as fatal.
					FileUtils.copyFile(origChangFile, changeFile);
					if(origChangFile.exists())
						origChangFile.delete();
				}
				catch(IOException ioe) {
				    logger.fatal("Could not restore orig change-file",ioe);
				}
			}
		}
		catch(IOException ioe) {
		    logger.warn("Could not optimize metrics file: " + origChangFile.getAbsolutePath() + " could not be written to");
		}
	}
	
	/**
	 * Walks the base tree depth-first, updating each non-root node from the working node of the
	 * same name and deleting base nodes absent from working.
	 */
	private synchronized void updateAndRemoveMetrics(String objectType, Metric origMetric, Metric workingMetric) {
		if(!origMetric.isRoot())
			updateMetric(objectType, origMetric, workingMetric);
		
		// Iterates a copy because deleteMetric removes children from origMetric.
		for(Metric origChild:new ArrayList<Metric>(origMetric.getChildren())) {
			
			Metric workingChild = workingMetric.get(origChild.getName());
			if(workingChild != null) {
				updateAndRemoveMetrics(objectType, origChild, workingChild);
			}
			else {
				deleteMetric(objectType, origChild);
			}
		}
	}
	
	/**
	 * Walks the working tree and creates each node absent in the base tree, then copies its fields
	 * through updateMetric.
	 */
	private synchronized void addMetrics(String objectType, Metric workingMetric, Metric origMetric) {
		for(Metric workingChild:workingMetric) {
			Metric origChild = null;
			if(origMetric != null) {
				origChild = origMetric.get(workingChild.getName());
			}
			
			if(origChild == null) {
				// workingChild's parent belongs to the working tree; createMetric resolves it by
				// path into this file's tree.
				Metric m = createMetric(objectType,workingChild.getParent(), workingChild.getName());
				updateMetric(objectType, m, workingChild);
			}
			// After a create, origChild stays null, so every descendant of a new node is created
			// too.
			addMetrics(objectType, workingChild, origChild);
		}
	}

	/**
	 * Only a MODIFIED metric is reverted: the base values are read from a fresh load of metricFile
	 * and applied through updateMetric, which logs them as set commands.
	 */
	public synchronized void revertMetric(String objectType, Metric m) {
		if(isUserModified(objectType,m))
		{
			try {
				MetricsFile origMF = new MetricsFile(metricFile);
				Metric origMetrics =origMF.getMetrics(objectType); 
				
				Metric origM = origMetrics.getByPath(m.getPath());
				
				updateMetric(objectType, m, origM);
				//Clear the change entry of the reverted metric
				if(changeMap.containsKey(objectType)) {
					Map<String,ChangeType> innerMap = changeMap.get(objectType);
					if(innerMap.containsKey(m.getPath())) {
						innerMap.remove(m.getPath());
						if(innerMap.isEmpty()) {
							changeMap.remove(objectType);
						}
					}
				}
			}
			catch(Exception e) {
			    logger.warn(e.getMessage());
			    logger.debug("",e);
			}
		}
		else
		{
		    // Metrics that are not MODIFIED, such as created or deleted ones, are only logged.
		    logger.info("Could not revert metrics: " + m.getName());
		}
	}
	
	public boolean isUserModified(String objectType, Metric m) {
		boolean ret = false;
		if(changeMap.containsKey(objectType)) {
			Map<String,ChangeType> innerMap = changeMap.get(objectType);
			if(innerMap.containsKey(m.getPath())) {
				if(innerMap.get(m.getPath()) == ChangeType.MODIFIED) {
					ret = true;
				}
			}
		}
		return ret;
	}

	public boolean isUserCreated(String objectType, Metric m) {
		boolean ret = false;
		if(changeMap.containsKey(objectType)) {
			Map<String,ChangeType> innerMap = changeMap.get(objectType);
			if(innerMap.containsKey(m.getPath())) {
				if(innerMap.get(m.getPath()) == ChangeType.CREATED) {
					ret = true;
				}
			}
		}
		return ret;
	}

	public boolean isUserDeleted(String objectType, Metric m) {
		boolean ret = false;
		if(changeMap.containsKey(objectType)) {
			Map<String,ChangeType> innerMap = changeMap.get(objectType);
			if(innerMap.containsKey(m.getPath())) {
				if(innerMap.get(m.getPath()) == ChangeType.DELETED) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same test as the Metric overload, keyed by a raw path string.
	 */
	public boolean isUserDeleted(String objectType, String metricPath) {
		boolean ret = false;
		if(changeMap.containsKey(objectType)) {
			Map<String,ChangeType> innerMap = changeMap.get(objectType);
			if(innerMap.containsKey(metricPath)) {
				if(innerMap.get(metricPath) == ChangeType.DELETED) {
					ret = true;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Collects DELETED paths that start with m's path as plain strings, which includes m's own
	 * path.
	 */
	public List<String> getUserDeletedMetrics(String objectType, Metric m) {
		List<String> ret = new ArrayList<String>();
		if(changeMap.containsKey(objectType)) {
			Map<String,ChangeType> innerMap = changeMap.get(objectType);
			for(String path:innerMap.keySet()) {
				if(path.startsWith(m.getPath())) {
					if(innerMap.get(path) == ChangeType.DELETED)
						ret.add(path);
				}
			}
		}
		
		return ret;
	}
	public List<String> getUserModifiedMetrics(String objectType, Metric m) {
		List<String> ret = new ArrayList<String>();
		if(changeMap.containsKey(objectType)) {
			Map<String,ChangeType> innerMap = changeMap.get(objectType);
			for(String path:innerMap.keySet()) {
				if(path.startsWith(m.getPath())) {
					if(innerMap.get(path) == ChangeType.MODIFIED)
						ret.add(path);
				}
			}
		}
		
		return ret;
	}
	public List<String> getUserCreatedMetrics(String objectType, Metric m) {
		List<String> ret = new ArrayList<String>();
		if(changeMap.containsKey(objectType)) {
			Map<String,ChangeType> innerMap = changeMap.get(objectType);
			for(String path:innerMap.keySet()) {
				if(path.startsWith(m.getPath())) {
					if(innerMap.get(path) == ChangeType.CREATED)
						ret.add(path);
				}
			}
		}
		
		return ret;
	}

	/**
	 * Re-creates a DELETED metric from the base file and returns it; it returns null when the path
	 * is not DELETED or the restore fails.
	 */
	public synchronized Metric revertUserDeletedMetric(String objectType, String path) {
		Metric createdM = null;
		if(isUserDeleted(objectType,path))
		{
			try {
				MetricsFile origMF = new MetricsFile(metricFile);
				Metric origMetrics =origMF.getMetrics(objectType); 
				
				Metric origM = origMetrics.getByPath(path);
				// The create turns DELETED into MODIFIED, and updateMetric copies the base fields
				// before the entry is dropped.
				createdM = createMetric(objectType, origM.getParent(), origM.getName());
				updateMetric(objectType, createdM, origM);
				if(changeMap.containsKey(objectType)) {
					Map<String,ChangeType> innerMap = changeMap.get(objectType);
					if(innerMap.containsKey(path)) {
						innerMap.remove(path);
						if(innerMap.isEmpty()) {
							changeMap.remove(objectType);
						}
					}
				}
			}
			catch(Exception e) {
			    logger.warn(e.getMessage());
			    logger.debug("",e);
			}
		}
		
		return createdM;
	}

	/**
	 * Returns the current DOM, base file plus applied changes and edits, as UTF-8 bytes.
	 */
	public byte[] getMergedFile() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		XMLOutputter out = new XMLOutputter("  ",true, "UTF-8");
		out.output(doc, bout);
		bout.close();
		
		return bout.toByteArray();
	}

	/**
	 * Renames the type and every subtype keyed under oldPath + "/". Example: "/a" to "/b" maps
	 * "/a/x" to "/b/x" but leaves "/ax" alone.
	 */
	public void renameObjectType(String oldPath, String newPath) {
		List<String> typesToRename = new ArrayList<String>();
		for(String key:metrics.keySet()) {
			if(key.equals(oldPath) || key.startsWith(oldPath + "/")) {
				typesToRename.add(key);
			}
		}
		
		for(String key:typesToRename) {
			String newName = newPath + key.substring(oldPath.length());
			Metric temp = metrics.remove(key);
			if(temp != null)
				metrics.put(newName, temp);
			
			Element e = JDOMUtils.findChild(doc.getRootElement(), "metrics", "type", key);
			if(e != null)
				e.setAttribute("type", newName);
			
			// The new name goes first and the old name in the args, the order applyChanges'
			// rename-type branch reads.
			if(changeFile != null)
				appendChange(StringUtils.encodePath(newName) +" / rename-type " + StringUtils.encodePath(key));
			
		}
		if(changeFile==null)
			saveDom();
	}
	
	/**
	 * Adds an empty type to the model and DOM, then saves or logs it.
	 */
	public synchronized void addObjectType(String type) {
		metrics.put(type, new Metric("ROOT"));
		Element elem = new Element("metrics");
		elem.setAttribute("type", type);
		doc.getRootElement().addContent(elem);
		
		if(changeFile == null) {
			saveDom();
		}
		else {
			appendChange(StringUtils.encodePath(type) + " / add-type metrics");
		}
		
		// Only a top-level type, with its one slash at index 0 such as "/host", gets a Config
		// folder holding a Properties metric of type table.
		if(type.lastIndexOf("/") == 0) {
			Metric configFolder = createMetric(type,metrics.get(type),"Config");
			Metric propertiesMetric = createMetric(type,configFolder,"Properties");
			Metric updateInfo = new Metric(propertiesMetric);
			updateInfo.setDataType(TableData.class);
			updateInfo.setDescription("A table of integrated properties discovered from all datasources");
			updateMetric(type,propertiesMetric, updateInfo);
		}
	}
	
	/**
	 * Removes the type and all its subtypes from the model and DOM, writing one remove-type
	 * command per removed key.
	 */
	public synchronized void removeObjectType(String type) {
		List<String> typesToRemove = new ArrayList<String>();
		for(String key:metrics.keySet()) {
			if(key.equals(type) || key.startsWith(type + "/")) {
				typesToRemove.add(key);
			}
		}
		
		for(String key:typesToRemove) {
			metrics.remove(key);
			Element e = JDOMUtils.findChild(doc.getRootElement(), "metrics", "type", key);
			if(e != null) 
				doc.getRootElement().removeContent(e);
			
			if(changeFile != null) 
				appendChange(StringUtils.encodePath(key) + " / remove-type metrics");
		}

		if(changeFile==null)
			saveDom();
	}

	public Map<String, ChangeType> getChangeMap(ObjectType objectType) {
		Map<String, ChangeType> changesForOT = new HashMap<String, ChangeType>();
		
		for(String ot:changeMap.keySet()) {
			// Type paths match case-insensitively, and all matching inner maps are merged into a
			// new map, so edits to the result do not touch changeMap.
			if(ot.equalsIgnoreCase(objectType.getPath())) {
				Map<String, ChangeType> metricMap = changeMap.get(ot);
				for(String m:metricMap.keySet()) {
					changesForOT.put(m, metricMap.get(m));
				}
			}
		}
		
		return changesForOT;
	}
}
