package com.sl.surveyor.data.source;

import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * A PlatformsFile is a representation of a platforms XML file within a module.
 * This XML is a format that supports deep trees, under a node called <platforms>.
 * Objects of this class maintain pointers back to the various objects they create.
 * The main purpose of this class is to maintain the integrity of the parse tree,
 * so when a platform is altered or deleted, the pointers it exposes point to
 * correct and up-to-date objects that reside within this class.
 * When changes are made to any of the underlying trees and a change file is set,
 * the changes are appended to the change file instead of rewriting the main file.
 * @see ObjectType
 * @see Module
 **/
public class PlatformsFile {

	private static final Logger logger = 
		Logger.getLogger(PlatformsFile.class); 

	private static final String PLATFORM = "platform";
	
	private static final String PROP_NAME = "name";
	private static final String PROP_DESCRIPTION = "description";
	private static final String PROP_METRIC_SUPPORT = "metric-support";
	
	/**
	 * The Module that this PlatformsFile object relates to
	 */
	private Module module;
	
	/**
	 * The platforms XML file.
	 * Only one file relates to all ObjectTypes.
	 */
	private File mainFile;

	/**
	 * The change-log file holding the changes made to the platforms of all ObjectTypes.
	 * Only one file relates to all ObjectTypes.
	 */
	private File changeFile;
	
	/**
	 * Map containing one Composite Platform object per ObjectType.
	 * Map has keys of {@link java.lang.String} corresponding
	 * to the human-readable folder path of each ObjectType.
	 */
	Map<String, Platform> platformMap;

	private Document doc;
														  
	/**
	 * Kind of change per platform path, keyed by ObjectType path
	 */
	private Map<String, Map<String, MetricsFile.ChangeType>> changeMap = new HashMap<String, Map<String, MetricsFile.ChangeType>>();
	
	/**
	 * Let a new PlatformsFile be constructed from an XML file
	 * @param   f
	 *          the platforms XML file
	 * @throws JDOMException
	 *          If the file does not describe valid XML
	 * @throws IOException
	 *          If the file does not yield valid text characters
	 */
	public PlatformsFile(Module module, File f) throws JDOMException, IOException {
		this(module, f, null);
	}

	/**
	 * Let a new PlatformsFile be constructed from an XML file and its change file
	 * @param   mainFile
	 *          the platforms XML file
	 * @param   changeFile
	 *          the change file, or null
	 * @throws	JDOMException
	 *          If the file does not describe valid XML
	 * @throws	IOException
	 *          If the file does not yield valid text characters
	 */
	public PlatformsFile(Module module, File mainFile, File changeFile) throws JDOMException, IOException {
		this.module = module;
		this.mainFile = mainFile;
		this.changeFile = changeFile;

		init();
	}

	/**
	 * Obtain the Platforms for a given ObjectType.  Always use this method to get
	 * a handle to the Platforms data for the object.
	 * @param  type
	 * @return  The Platforms object bound to the given type
	 */
	public Platform getPlatforms(ObjectType type) {
		// bind platform to the ObjectType whose path matches type.getPath()
		Platform ret = platformMap.get(type.getPath());
		ret.setObjectType(type);
		return ret;
	}
	
	/**
	 * Load the PlatformsFile data from disk 
	 * @throws JDOMException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private void init() throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		FileInputStream fis = new FileInputStream(mainFile);
		doc = builder.build(fis);
		fis.close();

		// Order matters: the change file is replayed onto the DOM before the Platform trees are
		// built, so the trees reflect main file plus changes.
		applyChanges();

		if (platformMap == null) {
			platformMap = new HashMap<String, Platform>();
			// note: each top level <platform> tag refers to an ObjectType, through an
			// attribute called "type" that holds the path of that ObjectType.
		
			for (Element e : (List<Element>)doc.getRootElement().getChildren("platform")) {
				String type = e.getAttributeValue("type");
				Platform root = new Platform("ROOT", null, module.getName());
				platformMap.put(type, root);
				Platform allPlatform = new Platform(e.getAttributeValue("name"), root, module.getName());
				for (Element p : (List<Element>)e.getChildren("platform")) {
					getPlatformTree(p, allPlatform);
				}
			}
		}
	}

	/**
	 * Let a <platform> tag be parsed to yield a Platform and all its children
	 * @param elem The XML element being parsed
	 * @param parent An existing Platform instance to which a new Platform
	 * will be added
	 * @return The new child Platform instance
	 */
	@SuppressWarnings("unchecked")
	private Platform getPlatformTree(Element elem, Platform parent) {
		// A missing name becomes an empty string. A missing description is stored as "" rather
		// than left unset.
		Platform platform = new Platform(elem.getAttributeValue("name", "").trim(), parent, parent.getModuleName());

		if (elem.getAttribute(PROP_DESCRIPTION) != null) 
			platform.setDescription(elem.getAttributeValue(PROP_DESCRIPTION));
		else
			platform.setDescription("");
		
		if (elem.getAttribute(PROP_METRIC_SUPPORT) != null) {
			
			String metricSupportStr = elem.getAttributeValue(PROP_METRIC_SUPPORT);
			
			// if no value met by property key, then don't add to MetricSupport
			if(!metricSupportStr.trim().isEmpty()) {
				String decodedStr = StringUtils.decodePath(metricSupportStr);
				String [] metricSupportSA = decodedStr.split("\t");
				List<String> metricSupport = new ArrayList<String>(Arrays.asList(metricSupportSA));
				platform.setMetricSupport(metricSupport);
			}
		}
		
		for (Element childElem : (List<Element>)elem.getChildren("platform")) {
			getPlatformTree(childElem, platform);
		}
		
		return platform;
	}
	
	/**
	 * Make changes done by the end user to the XMLDocument
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	private void applyChanges() throws IOException {
		if (changeFile == null || !changeFile.exists()) {
			return;
		}

		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(changeFile));
			String line;
			int linecount = 0;
			// change file format, one change per line:
			// <type path> <platform path> <action> [<action arguments>]
			String typePath, platformPath, action="", actionArgs = null; int position; String xPath="";
			line = in.readLine();
			while (line != null) {
				try {
					line = line.trim();
					// Blank lines are skipped. appendChange writes a newline before every command,
					// so the file may begin with an empty line.
					if (line.length() != 0) {

						// Each line is split as "<type path> <platform path> <action> [args]". The
						// paths are encoded, so they hold no spaces. A line missing a separator
						// throws here; the catch below logs it with a zero-based line index and
						// the next line is still applied.
						position = line.indexOf(" ");
						typePath = line.substring(0, position);
						line = line.substring(typePath.length()).trim();
						typePath = StringUtils.decodePath(typePath);

						position = line.indexOf(" ");
						platformPath = line.substring(0, position);
						line = line.substring(platformPath.length()).trim();
						platformPath = StringUtils.decodePath(platformPath);

						action = line;
						actionArgs = null;

						if (line.indexOf(" ") != -1) {
							position = line.indexOf(" ");
							action = line.substring(0, position);
							actionArgs = line.substring(action.length()).trim();
						}

						if (action.equalsIgnoreCase("add-type")) {
							// our tree is structured like this:
							// <platforms>
							//   <platform type="..." name="all"> <platform x> <platform y> </platform>
							// ....

							Element newElem = new Element("platform");
							newElem.setAttribute("type", typePath);
							newElem.setAttribute("name", "all");
							doc.getRootElement().addContent(newElem);
						} else if (action.equalsIgnoreCase("remove-type")) {
							Element elemToRemove = JDOMUtils.findChild(doc.getRootElement(),
									"platform", "type", typePath);

							if (elemToRemove != null) {
								doc.getRootElement().removeContent(elemToRemove);
							}
						} else if (action.equalsIgnoreCase("rename-type")) {
							String actionArg = StringUtils.decodePath(actionArgs);
							Element elemToRename = JDOMUtils.findChild(doc.getRootElement(), "platform", "type", typePath);
							if (elemToRename != null) {
								elemToRename.setAttribute("type", actionArg);
							}
						} else {
							xPath = toXPath(typePath, platformPath);
							XPath xpath = new JDOMXPath(xPath);

							Element elem = (Element)xpath.selectSingleNode(doc);
							if (elem != null) {
								String actionArg = StringUtils.decodePath(actionArgs);

								if (action.equalsIgnoreCase("create")) {
									boolean exist = false;
									// Duplicate names are matched case-insensitively here, so
									// replaying "create" for an existing name adds nothing.
									for (Element e : (List<Element>)elem.getChildren(PLATFORM)) {
										String existingMetricName = e.getAttributeValue(PROP_NAME);
										if (existingMetricName != null && 
												existingMetricName.equalsIgnoreCase(actionArg)) {
											exist = true;
											break;
										}
									}
									if (!exist) {
										Element newPlatform = new Element(PLATFORM);
										newPlatform.setAttribute(PROP_NAME, actionArg);
										elem.getChildren().add(newPlatform);
									}
								} else if (action.equalsIgnoreCase("delete")) {
									// This XPath is relative to elem, so only a direct child of
									// the addressed platform is removed.
									Element elemToDelete = (Element) new JDOMXPath(PLATFORM + "[@name=" +
											toXPathLiteral(StringUtils.decodePath(actionArgs)) + "]").selectSingleNode(elem);
									if (elemToDelete != null)
										elemToDelete.detach();
								} else if (action.equalsIgnoreCase("set")) {
									// The argument is split at the first '=', so a value may
									// itself contain '='. A description is decoded as textbox
									// text; every other attribute is decoded as a path.
									String pname = actionArgs.substring(0, actionArgs.indexOf("="));
									String pvalue = actionArgs.substring(pname.length()+1);
									if (pname.equals(PROP_DESCRIPTION))
										elem.setAttribute(pname, StringUtils.decodeTextboxString(pvalue));
									else
										elem.setAttribute(pname, StringUtils.decodePath(pvalue));
								}
							}
						}
					}
				} catch (Exception e) {
					logger.warn("Error applying change from " + changeFile.getAbsolutePath() + ";" + linecount + 
									" : " + e.getMessage());
					logger.debug("",e);
				}

				line = in.readLine();
				linecount++;
			}
			in.close();
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("",e);
		}
	}

	/**
	 * Give me an XPath expression referring to the Platform with the given path.
	 * The first Platform below the root is also matched by the type attribute.
	 * @param typePath the path of the ObjectType
	 * @param platformPath path of the Platform
	 * @return XPATH expression
	 */
	private String toXPath(String typePath, String platformPath) {
		// The first path segment is empty, because paths start with "/", and becomes "/platforms".
		// The second segment must also match the type attribute. Example: type "T", path "/all/x"
		// gives /platforms/platform[@name="all" and @type="T"]/platform[@name="x"].
		String ret = "";
		int count = 0;
		for(String p : platformPath.split("/")) {
			if (ret.length() == 0)
				ret = "/platforms";
			else if (count == 1)
				// the only top level node requires that the typePath should match as well
				// this is the equivalent root node for the specific ObjectType being queried.
				ret = ret + "/platform[@name=" + toXPathLiteral(p) + " and @type=" + toXPathLiteral(typePath) + "]";
			else
				// this match don't need to be specific by ObjectType, as they are already children of
				// the parent Node <platform name="all" type="..."
				ret = ret + "/platform[@name=" + toXPathLiteral(p) + "]";
			
			count++;
		}

		return ret; 
	}

	/**
	 * Quote a value as an XPath string literal
	 * @param value the value to quote
	 * @return XPath expression yielding the value
	 */
	private static String toXPathLiteral(String value) {
		// Uses double quotes when the value has none, otherwise single quotes. When it has both,
		// it splits on double quotes with concat. Example: a"b'c becomes concat("a", '"', "b'c").
		if (value.indexOf('"') == -1)
			return "\"" + value + "\"";
		if (value.indexOf('\'') == -1)
			return "'" + value + "'";
		return "concat(\"" + value.replace("\"", "\", '\"', \"") + "\")";
	}

	/**
	 * Remove a Platform
	 * @param type the ObjectType with this platform
	 * @param p the Platform object
	 * @throws JaxenException 
	 */
	public synchronized void deletePlatform(ObjectType type, Platform p) throws JaxenException {
		// Paths are resolved against this file's own tree, so a Platform taken from another tree
		// or an older load still acts on the current instance.
		p = checkExists(type, p); // get the live copy

		// Written as "<parent path> delete <name>" because replay finds the parent element first
		// and deletes the named child under it.
		String command = StringUtils.encodePath(p.getParent().getPath()) + " delete " +
		StringUtils.encodePath(p.getName());

		p.getParent().remove(p);

		Element elem = (Element)(new JDOMXPath(toXPath(type.getPath(), p.getPath())).selectSingleNode(doc));
		if (elem != null)
			elem.detach();

		if (changeFile != null) {
			appendChange(StringUtils.encodePath(type.getPath()) + " " + command);

			if(changeMap.containsKey(type.getPath())) {
				Map<String, MetricsFile.ChangeType> innerMap = changeMap.get(type.getPath());

				// A platform that was created and then deleted since the main file cancels out.
				// The entry is dropped, and so is the type's map once it is empty.
				if(innerMap.containsKey(p.getPath())) {
					if(innerMap.get(p.getPath()) == MetricsFile.ChangeType.CREATED) {
						innerMap.remove(p.getPath());

						if(innerMap.isEmpty())
							changeMap.remove(type.getPath());
					} else {
						innerMap.put(p.getPath(), MetricsFile.ChangeType.DELETED);
					}
				} else {
					innerMap.put(p.getPath(), MetricsFile.ChangeType.DELETED);
				}
			} else {
				Map<String, MetricsFile.ChangeType> deletedMap = new HashMap<String, MetricsFile.ChangeType>();
				deletedMap.put(p.getPath(), MetricsFile.ChangeType.DELETED);
				changeMap.put(type.getPath(), deletedMap);
			}
		} else {
			// The main file is rewritten only when no change file is in use. Otherwise the edit
			// exists only in the DOM and the change file.
			saveDom();
		}
	}

	/**
	 * Create a new Platform of the given name as a child of the given 
	 * parent
	 * @param type the ObjectType to which we are adding platforms 
	 * @param parent the new Platform's parent in the Platform tree
	 * @param name the name of the new platform
	 * @return The new Platform instance
	 * @throws Exception 
	 */
	public synchronized Platform createPlatform(ObjectType type, Platform parent, String name) throws Exception {

		// The root has no DOM element of its own, so new platforms must go under "all" or below
		// it.
		if (parent.isRoot()) {
			throw new Exception("Cannot create a new platform under / - use /all instead");
		}

		// Names are trimmed because getPlatformTree trims names when loading. Without this, the
		// duplicate check and later path lookups could miss.
		name = name.trim();

		parent = checkExists(type, parent); // get the live copy
		if (parent.get(name) != null)
			// i.e., already exists
			throw new IllegalArgumentException("Cannot create Platform '" + name + "': it already exists");

		Platform ret = new Platform(name, parent, module.getName());

		try {
			Element e1 = (Element)(new JDOMXPath(toXPath(type.getPath(), parent.getPath())).selectSingleNode(doc));
			// toElement writes only name and description. Metric support for a new platform has to
			// be set afterwards through updatePlatform.
			e1.getChildren().add(toElement(ret, false));
		} catch (JaxenException e) {
			logger.warn(e.getMessage());
			logger.debug("",e);
		}

		if (changeFile != null) {
			appendChange(StringUtils.encodePath(type.getPath()) + " " + StringUtils.encodePath(parent.getPath()) + 
					" create " + StringUtils.encodePath(name));
			if(!changeMap.containsKey(type.getPath())) {
				Map<String, MetricsFile.ChangeType> innerMap = new HashMap<String, MetricsFile.ChangeType>();
				innerMap.put(ret.getPath(), MetricsFile.ChangeType.CREATED);
				changeMap.put(type.getPath(), innerMap);
			} else {
				Map<String, MetricsFile.ChangeType> innerMap = changeMap.get(type.getPath());

				if(innerMap.containsKey(ret.getPath())) {
					// Deleting and then re-creating the same path counts as a modification of the
					// original platform.
					if(innerMap.get(ret.getPath()) == MetricsFile.ChangeType.DELETED) {
						innerMap.put(ret.getPath(), MetricsFile.ChangeType.MODIFIED);
					} else {
						innerMap.remove(ret.getPath());

						if(innerMap.isEmpty())
							changeMap.remove(type.getPath());
					}
				} else {
					innerMap.put(ret.getPath(), MetricsFile.ChangeType.CREATED);
				}
			}
		} else {
			saveDom();
		}

		return ret;
	}

	static public Element toElement(Platform m, boolean recurse) {
		
		Element ret = new Element(PLATFORM);
		ret.setAttribute(PROP_NAME, m.getName());

		if (m.getDescription() != null) {
			ret.setAttribute(PROP_DESCRIPTION, m.getDescription());
		}
		
		if (recurse) {
			throw new UnsupportedOperationException("recurse not supported");
		}
		
		return ret;
	}
	
	/**
	 * Update a given platform node
	 * @param type the ObjectType that has this node
	 * @param p the Platform to be changed
	 * @param name the new name (if different) ; else use current
	 * @param description the new description (if different) ; else use current
	 * @param metricSupport 
	 */
	public synchronized void updatePlatform(ObjectType type, Platform p, String name, String description, List<String> metricSupport) {

		if (p.getParent() == null) {
			throw new IllegalArgumentException("The root Platform cannot be updated.");
		}

		boolean modified = false;
		
		// get the live copy of the platform
		p = checkExists(type, p);

		List<String> changes = new ArrayList<String>();

		// Order matters. updateDom and the "set name" line use the old path, before setName. The
		// later branches then use the new path, which matches the already renamed DOM node and the
		// order in which the change lines are replayed.
		if (!p.getName().equals(name)) {
			updateDom(toXPath(type.getPath(), p.getPath()), PROP_NAME, name);
			changes.add(StringUtils.encodePath(type.getPath()) + " " + StringUtils.encodePath(p.getPath())
					+ " set " + PROP_NAME + "=" + StringUtils.encodePath(name));
			p.setName(name);
			modified = true;
		}
		
		if (!Utils.equals(p.getDescription(),description)) {
			updateDom(toXPath(type.getPath(), p.getPath()), PROP_DESCRIPTION, description);
			changes.add(StringUtils.encodePath(type.getPath()) + " " + StringUtils.encodePath(p.getPath())
					+ " set " + PROP_DESCRIPTION + "=" +
					StringUtils.encodeTextboxString(description));
			p.setDescription(description);
			modified = true;
		}
		
		// Metric support is compared as one tab-joined string, so a reordered list counts as a
		// change. The stored value is encoded and is split on tabs again when loaded.
		String oldMetricSupport = StringUtils.toString(p.getMetricSupport(), "\t");
		String newMetricSupport = StringUtils.toString(metricSupport, "\t");
		
		if (!Utils.equals(oldMetricSupport, newMetricSupport)) {
			updateDom(toXPath(type.getPath(), p.getPath()), PROP_METRIC_SUPPORT, StringUtils.encodePath(newMetricSupport));
			changes.add(StringUtils.encodePath(type.getPath()) + " " + StringUtils.encodePath(p.getPath())
					+ " set " + PROP_METRIC_SUPPORT + "=" +
					StringUtils.encodePath(newMetricSupport));
			p.setMetricSupport(metricSupport);
			modified = true;
		}

		if (changeFile != null) {
			appendChange(changes);
			
			if(modified) {
				if(!changeMap.containsKey(type.getPath())) {
					Map<String, MetricsFile.ChangeType> modifiedMap = new HashMap<String, MetricsFile.ChangeType>();
					modifiedMap.put(p.getPath(), MetricsFile.ChangeType.MODIFIED);
					changeMap.put(type.getPath(), modifiedMap);
				} else {
					Map<String, MetricsFile.ChangeType> innerMap = changeMap.get(type.getPath());

					// An existing entry is kept, so a platform already marked CREATED stays
					// CREATED after later edits.
					if(!innerMap.containsKey(p.getPath())) {
						innerMap.put(p.getPath(), MetricsFile.ChangeType.MODIFIED);
						changeMap.put(type.getPath(), innerMap);
					}
				}
			}
		} else {
			saveDom();
		}
	}
	
	synchronized void removeObjectType(ObjectType type) {
		// first identify the types to remove
		@SuppressWarnings("unchecked")
  	List<String> typesToRemove = new ArrayList();

		// Keys are collected first because removing from platformMap while iterating its key set
		// would throw ConcurrentModificationException.
		for (String key : platformMap.keySet()) {
			// The "/" suffix keeps sibling types that only share a prefix from matching. Example:
			// removing "/a" also removes "/a/b" but not "/ab".
			if (key.equals(type.getPath()) || key.startsWith(type.getPath() + "/")) {
				typesToRemove.add(key);
			}
		}

		for (String key : typesToRemove) {
			platformMap.remove(key);

			Element e = JDOMUtils.findChild(doc.getRootElement(), "platform", "type", key);
			if (e != null) {
				doc.getRootElement().removeContent(e);
			}
			if (changeFile != null) {
				// The "/" platform path and "platform" argument fill the fixed line format. Replay
				// only reads the type path and the action.
				appendChange(StringUtils.encodePath(key) + " / remove-type" + " platform");
			}
		}
		if (changeFile == null) {
			saveDom();
		}
	}
	
	synchronized void addObjectType(ObjectType type) {
		// remember the xml format...
		//<platforms>
		// <platform type="..." name="all"> <!-- this is for each object type -->
		//   <platform name="..."> ...
	
		Platform newRoot = new Platform("ROOT", null, module.getName());
		new Platform("all", newRoot, module.getName()); 
 		platformMap.put(type.getPath(), newRoot);
		
		Element elem = new Element(PLATFORM);
		elem.setAttribute("type", type.getPath());
		elem.setAttribute(PROP_NAME, "all");
		doc.getRootElement().addContent(elem);
		if (changeFile == null) {
			saveDom();
		} else {
			appendChange(StringUtils.encodePath(type.getPath()) + " / add-type" + " platform");
		}
	}
	
	public void renameObjectType(String oldName, ObjectType type) {
		// first identify the types to rename
		@SuppressWarnings("unchecked")
  	List<String> typesToRename = new ArrayList();

		for (String key : platformMap.keySet()) {
			if (key.equals(oldName) || key.startsWith(oldName + "/")) {
				typesToRename.add(key);
			}
		}

		for (String key : typesToRename) {
			// The key starts with oldName, so that prefix is swapped literally for the new path.
			String newName = type.getPath() + key.substring(oldName.length());
			Platform temp = platformMap.remove(key);
			if (temp != null) {
				platformMap.put(newName, temp);
			}
			
			Element e = JDOMUtils.findChild(doc.getRootElement(), "platform", "type", key);
			if (e != null) {
				e.setAttribute("type", newName);
			}
			
			if (changeFile != null) {
				appendChange(StringUtils.encodePath(key) + " / rename-type" + " " + 
						StringUtils.encodePath(newName));
			}
		}
		if (changeFile == null) {
			saveDom();
		}		
	}

	/**
	 * Update some setting on a non-root Node.
	 * @param xpath an XPATH expression that points at the node we're updating
	 * @param attrName the name of the attribute we're changing
	 * @param value the value to set
	 */
	private void updateDom(String xpath, String attrName, Object value) {
		try {
			XPath xPath = new JDOMXPath(xpath);
			Element e = (Element)xPath.selectSingleNode(doc);
			if (value == null) {
				e.removeAttribute(attrName);
			} else {
				e.setAttribute(attrName, value.toString());
			}
		} catch (JaxenException e1) {
			logger.warn(e1.getMessage());
			logger.debug("",e1);
		}
	}
		
	/**
	 * Overwrite the existing XML file to reflect the current state of the DOM tree.
	 */
	private synchronized void saveDom() {
		try {
			XMLOutputter out = new XMLOutputter("  ", true);
			out.setEncoding("UTF-8");
			FileOutputStream fw = new FileOutputStream(mainFile);
			out.output(doc, fw);
			fw.close();
		} catch (IOException e) {
			logger.warn(e.getMessage());
			logger.debug("",e);
		}
	}

	/**
	 * Check if a given platform exists
	 * @param type
	 * @param p
	 * @return the "live" instance of platform p (to prevent stale object problems)
	 */
	private Platform checkExists(ObjectType type, Platform p) {
		if (p != null) {
			p = platformMap.get(type.getPath()).getByPath(p.getPath()); 
		}
		if (p == null)
			throw new IllegalArgumentException("Error: non-existent Platform");
		else
			return p;
	}

	/**
	 * Append the given String to the change file
	 * @param command
	 */
	private void appendChange(String command) {
		appendChange(Collections.singletonList(command));
	}

	private void appendChange(List<String> commands) {
		// Opens in append mode, so earlier changes are kept. A single call adds all its commands
		// in one write session.
		if (changeFile != null) {
			try {
				FileWriter fw = new FileWriter(changeFile, true);
				for (String command : commands) {
					fw.write("\n" + command);
				}
				fw.close();
			} catch (IOException e) {
				logger.warn(e.getMessage());
				logger.debug("",e);
			}
		}
	}

	public synchronized void optimizeChanglist() {
		// The current change file is copied to ".orig" first, so it can be restored if rebuilding
		// fails part way.
		File origChangFile = new File(changeFile.getAbsolutePath() + ".orig");
		try {
			FileUtils.copyFile(changeFile, origChangFile);
			try {
				// Loaded from the main file alone, so origPF holds the unchanged state to diff
				// against.
				PlatformsFile origPF = new PlatformsFile(module, mainFile);

				// start over with an empty change file
				changeFile.delete();
				// let origPF record its changes into the change file
				origPF.changeFile = changeFile;

				for (String origObjPath : origPF.platformMap.keySet()) {
					if (platformMap.containsKey(origObjPath)) {
						Platform origPlatforms = origPF.platformMap.get(origObjPath);

						ObjectType type = module.getObjectHierarchy().getByPath(origObjPath);

						// Updates and deletes go first, then additions. Children are matched by
						// name between the two trees.
						origPF.updateAndRemovePlatforms(type, origPlatforms,
								platformMap.get(origObjPath));
						origPF.addPlatforms(type, platformMap.get(origObjPath), origPlatforms);
					} else {
						// the current working object type has been removed
						origPF.appendChange(StringUtils.encodePath(origObjPath)+" / remove-type platform");
					}
				}

				// Iterates over a copy of the key set, so changes made to the maps during the loop
				// do not disturb it.
				for (String typePath : new HashSet<String>(platformMap.keySet())) {
					if (!origPF.platformMap.containsKey(typePath)) {
						// the current working object type has been added
						ObjectType type = module.getObjectHierarchy().getByPath(typePath);

						origPF.addObjectType(type);
						// Platforms of a new type are added under "all", because createPlatform
						// refuses the root as a parent.
						origPF.addPlatforms(type, platformMap.get(typePath).get("all"), null);
					}
				}
				// The change map recorded while rebuilding replaces the current one, so it matches
				// the rewritten change file.
				changeMap = origPF.changeMap;
				// success !
				if (origChangFile.exists()) {
					origChangFile.delete();
				}
			} catch (Exception e) {
				logger.warn(e.getMessage());
				logger.debug("",e);
				// something went wrong while rebuilding the change file
				// revert the change file
				try {
					FileUtils.copyFile(origChangFile, changeFile);
					if (origChangFile.exists()) {
						origChangFile.delete();
					}
				} catch (IOException e1) {
					logger.fatal("Could not restore orig change-file", e1);
				}
			}
		} catch (IOException ioe) {
			logger.warn("Could not optimize platforms file: " + origChangFile.getAbsolutePath()
							+ " could not be written to");
		}
	}

	private synchronized void updateAndRemovePlatforms(ObjectType type, Platform origPlatform,
			Platform workingPlatform) {
		// The root is skipped because updatePlatform rejects a Platform without a parent.
		if (!origPlatform.isRoot()) {
			updatePlatform(type, origPlatform, workingPlatform.getName(), workingPlatform
					.getDescription(), workingPlatform.getMetricSupport());
		}

		// Iterates over a copy because deletePlatform removes children from origPlatform during
		// the loop.
		for (Platform origChild : new ArrayList<Platform>(origPlatform.getChildren())) {
			Platform workingChild = workingPlatform.get(origChild.getName());
			if (workingChild != null) {
				updateAndRemovePlatforms(type, origChild, workingChild);
			} else {
				// the origChild was deleted from the working object type
				try {
					deletePlatform(type, origChild);
				} catch (JaxenException e) {
					logger.warn(e.getMessage());
					logger.debug("",e);
				}
			}
		}
	}

	private synchronized void addPlatforms(ObjectType type, Platform workingPlatform,
			Platform origPlatform) throws Exception {
		for (Platform workingChild : workingPlatform) {
			Platform origChild = null;
			if (origPlatform != null) {
				origChild = origPlatform.get(workingChild.getName());
			}
			if (origChild == null) {
				// workingChild was added
				Platform p = createPlatform(type, workingChild.getParent(), workingChild.getName());
				updatePlatform(type, p, workingChild.getName(), workingChild.getDescription(), 
						workingChild.getMetricSupport());
			}
			// For a new subtree origChild is null, so every descendant below it is also created.
			addPlatforms(type, workingChild, origChild);
		}
	}

	/**
	 * Revert a specific platform back to the version in the main file
	 * @param type
	 * @param p The platform to be reverted
	 */
	public synchronized void revertPlatform(ObjectType type, Platform p) {
		// Only platforms marked MODIFIED are reverted. Created or deleted ones are left as they
		// are.
		if(isUserModified(type, p)) {
			try {
				PlatformsFile origPF = new PlatformsFile(module, mainFile);
				Platform origPlatforms = origPF.getPlatforms(type);

				Platform origM = origPlatforms.getByPath(p.getPath());

				// updatePlatform does not add an entry here, because one already exists. The entry
				// is removed right after, so the platform no longer reads as modified.
				updatePlatform(type, p, origM.getName(), origM.getDescription(), origM.getMetricSupport());

				if(changeMap.containsKey(type.getPath())) {
					Map<String, MetricsFile.ChangeType> innerMap = changeMap.get(type.getPath());

					if(innerMap.containsKey(p.getPath())) {
						innerMap.remove(p.getPath());

						if(innerMap.isEmpty())
							changeMap.remove(type.getPath());
					}
				}
			} catch (Exception e) {
				logger.warn(e.getMessage());
				logger.debug("",e);
			}
		}
	}

	public boolean isUserModified(ObjectType type, Platform p) {
		if(changeMap.containsKey(type.getPath())) {
			Map<String, MetricsFile.ChangeType> innerMap = changeMap.get(type.getPath());
			if(innerMap.containsKey(p.getPath())) {
				if(innerMap.get(p.getPath()) == MetricsFile.ChangeType.MODIFIED) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isUserCreated(ObjectType type, Platform p) {
		if(changeMap.containsKey(type.getPath())) {
			Map<String, MetricsFile.ChangeType> innerMap = changeMap.get(type.getPath());
			if(innerMap.containsKey(p.getPath())) {
				if(innerMap.get(p.getPath()) == MetricsFile.ChangeType.CREATED) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Serializes the in-memory DOM, including replayed and pending changes, without touching
	 * mainFile.
	 */
	public byte[] getMergedFile() throws IOException{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
 		XMLOutputter out = new XMLOutputter("  ", true, "UTF-8");
 		out.output(doc, bout);
 		bout.close();
 		return bout.toByteArray();
	}
	
	public Map<String, MetricsFile.ChangeType> getChangeMap(ObjectType objectType) {
		Map<String, MetricsFile.ChangeType> changesForOT = new HashMap<String, MetricsFile.ChangeType>();

		for(String ot : changeMap.keySet()) {
			// Type paths are matched case-insensitively. The result is a new map, so callers can
			// change it without affecting changeMap.
			if(ot.equalsIgnoreCase(objectType.getPath())) {
				Map<String, MetricsFile.ChangeType> metricMap = changeMap.get(ot);
				
				for(String m : metricMap.keySet()) {
					changesForOT.put(m, metricMap.get(m));
				}
			}
		}
		return changesForOT;
	}
}
