/*
 * Loads a tree of object types from an XML file whose root is a types element holding nested type
 * elements, and keeps local edits separate from that file. On construction the main file is
 * parsed, the change file's commands are replayed onto the DOM, and the result is turned into an
 * ObjectType tree under a root named after the module. Later create, delete and updateType calls
 * change both the ObjectType tree and the DOM. If there is a change file, each edit is appended to
 * it as a text command and recorded in changeMap; if not, the whole DOM is written back to the
 * main file.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.MetricsFile.ChangeType;
import com.sl.surveyor.data.ObjectType;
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
import java.util.Collections;
import java.util.HashMap;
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

public class TypesFile {
	private static final Logger logger = Logger.getLogger(TypesFile.class);
	private static final String ROOT_ELEM = "types", ELEM_NAME ="type", 
	PROP_NAME="name", PROP_DESCRIPTION="description", PROP_ICON="icon", PROP_PERSISTENT="persistent", 
	PROP_VISIBLE="visible";

	/**
	 * toElement leaves out the icon attribute when a type's icon equals this value.
	 */
	private static final String DEFAULT_ICON = "Network Drive 16 n p.png"; //must match used image file name
 
	private File mainFile, changeFile;
	ObjectType root;
	private Document doc;
	private Module module;

	/**
	 * Maps a type path to how it was changed through this instance; init does not fill it from the
	 * change file, and optimizeChanglist replaces it.
	 */
	private Map<String,ChangeType> changeMap = new HashMap<String,ChangeType>();

	/**
	 * A missing or null main file gives an empty types root, so changes and later edits still have
	 * a document to work on.
	 */
	public TypesFile(File mainFile, File changeFile, Module m) throws JDOMException, IOException {
		this.mainFile = mainFile;
		this.changeFile = changeFile;
		module = m;

		if (mainFile != null && mainFile.exists()) {
			SAXBuilder builder = new SAXBuilder();
			FileInputStream fis = new FileInputStream(mainFile);
			doc = builder.build(fis);
			fis.close();
		} else 	doc = new Document(new Element(ROOT_ELEM));
		init(); // now parse the document;
	}
	/**
	 * No files or module are set here, so applyChanges returns at once, the root is named ROOT,
	 * and any edit calls saveDom with a null main file.
	 */
	public TypesFile(Document typesDoc) throws IOException {
		doc = typesDoc;
		init();
	}

	public ObjectType getRoot() { return root; }

	private void init() throws IOException  {
		applyChanges(); // apply any local changes to the main doc
		// Must run after applyChanges so the tree reflects the change file's commands.
		root = new ObjectType((module != null) ? module.getName() : "ROOT", null, module);
		// Every child of the root element is read as a type, whatever its tag; below that level
		// getTree follows only type elements.
		for (Object obj: doc.getRootElement().getChildren()) 
			getTree((Element)obj, root);	
	}

	private ObjectType getTree(Element elem, ObjectType parent) {
		// A missing name attribute gives an empty name; a missing description becomes an empty
		// string, while icon, persistent and visible keep the ObjectType values when absent.
		ObjectType type = new ObjectType(elem.getAttributeValue(PROP_NAME,"").trim(), parent, module);
		if (elem.getAttribute(PROP_DESCRIPTION)!=null) 
			type.setDescription(elem.getAttributeValue(PROP_DESCRIPTION));
		else
			type.setDescription("");
		
		if (elem.getAttribute(PROP_ICON)!=null) 
			type.setIcon(elem.getAttributeValue(PROP_ICON));
		if (elem.getAttribute(PROP_PERSISTENT)!=null) 
			type.setPersistent(Boolean.valueOf(elem.getAttributeValue(PROP_PERSISTENT)));
		
		if (elem.getAttribute(PROP_VISIBLE)!=null) 
			type.setVisible(Boolean.valueOf(elem.getAttributeValue(PROP_VISIBLE)));
		
		for (Object obj: elem.getChildren(ELEM_NAME))
			getTree((Element)obj, type);
		return type;
	}

	/** Apply any changes recorded in the change file */
	private void applyChanges() throws IOException {
		// Each line has the form "<typePath> <action> [args]", for example "/a create b" or "/a
		// set visible=true"; blank lines are skipped.
		if ((changeFile == null) || (!changeFile.exists())) return;
		
		try {
			BufferedReader in = new BufferedReader(new FileReader(changeFile));
			int linecount = 0;
			String line = in.readLine();
			while (line != null) {
				try {
					line = line.trim();
					if (line.length()!=0) {
					// A non-blank line with no space throws here; the inner catch logs it and
					// moves on to the next line.
					String typePath = line.substring(0, line.indexOf(" "));
					line = line.substring(typePath.length()).trim();
					String action = line;
					String actionArgs = null;
					if (line.indexOf(" ")!=-1) {
						action = line.substring(0, line.indexOf(" "));
						actionArgs = line.substring(action.length()).trim();
					}

					// The decoded path is turned into an XPath, and a command whose parent element
					// is not found is silently ignored.
					String xPath = toXPath(StringUtils.decodePath(typePath));
					XPath xpath = new JDOMXPath(xPath);
					Element elem = (Element)xpath.selectSingleNode(doc);
					if (elem != null) {
						String newName = StringUtils.decodePath(actionArgs);
						if (action.equalsIgnoreCase("create")) {
							// verify that there is no elem with the same name
							boolean exist = false;
							// Names are compared ignoring case, so "create B" is skipped when a
							// child "b" already exists.
							for (Object obj: elem.getChildren(ELEM_NAME)) {
								String existingMetricName = ((Element)obj).getAttributeValue(PROP_NAME);
								if (existingMetricName != null && existingMetricName.equalsIgnoreCase(newName)) {
									exist = true;
									break;
								}
							}
							if (!exist) {
							Element newtype = new Element("type");
							newtype.setAttribute("name", newName);
							elem.getChildren().add(newtype); // create a new one
							}
						} else if (action.equalsIgnoreCase("delete")) {
							
							Element elemToDelete = (Element) new JDOMXPath(ELEM_NAME+"[@name=\""+StringUtils.decodePath(actionArgs)+"\"]").selectSingleNode(elem);
							if (elemToDelete != null) elemToDelete.detach();
						} else if (action.equalsIgnoreCase("set")) {
							// For "visible=true", pname is "visible" and pvalue "true"; only the
							// first equals sign splits, so a value may itself hold "=".
							String pname = actionArgs.substring(0, actionArgs.indexOf("="));
							String pvalue = actionArgs.substring(pname.length()+1);
							// remember that description may be on several lines. It's escaped accordingly.
							if (pname.equals(PROP_DESCRIPTION))
								elem.setAttribute(pname, StringUtils.decodeTextboxString(pvalue));
							else elem.setAttribute(pname, StringUtils.decodePath(pvalue));
						}
					}
					}
				} catch (Exception e) { 
					// linecount starts at 0 and grows after each line, so the logged number is the
					// zero-based index of the failing line.
					logger.warn("Error applying change from " + changeFile.getAbsolutePath() + ";" + linecount + " : " + e.getMessage());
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

	private String toXPath(String typePath) {
		String ret="";
		// For "/a/b", split gives "", "a" and "b": the empty first part yields "/types", then each
		// part adds a step, giving /types/type[@name="a"]/type[@name="b"].
		if (typePath.equals("/")) ret = "/"+ROOT_ELEM;
		else { 
			for (String p: typePath.split("/"))
				if (ret.length()==0) ret = "/"+ROOT_ELEM;
				else ret += "/"+ELEM_NAME+ "[@name=\"" + p + "\"]";
		}
		return ret;
	}

	/** Deletes a type */
	public synchronized void delete(ObjectType t) throws JaxenException {
		t = checkExists(t);

		// The command is built from the parent's path before the type is detached from it.
		String command = StringUtils.encodePath(t.getParent().getPath()) + " delete " + StringUtils.encodePath(t.getName());
		t.getParent().remove(t);

		XPath xpath = new JDOMXPath(toXPath(t.getPath()));
		Element elem = (Element) xpath.selectSingleNode(doc);
		if (elem !=null) elem.detach();
		
		if (changeFile != null) {
			appendChange(command);
			// A type created and then deleted in this session nets to no entry; any other delete
			// is recorded as DELETED.
			if (changeMap.containsKey(t.getPath()) && (changeMap.get(t.getPath()) == ChangeType.CREATED))
				changeMap.remove(t.getPath());
			else changeMap.put(t.getPath(), ChangeType.DELETED);
		} else saveDom();
	}

	/** Creates a type. Returns new type node */
	public synchronized ObjectType create(ObjectType parent, String name) {
		// checkExists resolves the parent by path in this instance's tree, so callers may pass a
		// node from another tree with the same path.
		name = name.trim();
		// verify that the name is unique in its parent
		parent = checkExists(parent);
		if (parent.get(name) != null)
			throw new IllegalArgumentException("Cannot create type '" + name + "' : it's already exists");

		ObjectType ret = new ObjectType(name, parent, module);

		try {
			XPath xpath = new JDOMXPath(toXPath(parent.getPath()));
			Element e = (Element)xpath.selectSingleNode(doc);
			// The new element carries only the new type's own attributes, with no children.
			e.getChildren().add(toElement(ret, false)); // add as a direct child
		} catch (JaxenException e) {
			logger.warn(e.getMessage());
			logger.debug("",e);
		}

		if (changeFile != null) {
			appendChange(StringUtils.encodePath(parent.getPath()) + " create " 
					+ StringUtils.encodePath(name));

			// No entry gives CREATED, a DELETED entry becomes MODIFIED, and a CREATED or MODIFIED
			// entry is removed.
			if (!changeMap.containsKey(ret.getPath())) 
				changeMap.put(ret.getPath(), ChangeType.CREATED);
			else {
				if (changeMap.get(ret.getPath()) == ChangeType.DELETED) 
					changeMap.put(ret.getPath(), ChangeType.MODIFIED);
				else changeMap.remove(ret.getPath());
			}
		} else saveDom();
		return ret;
	}

	Element toElement(ObjectType ot, boolean recurse) {
		Element ret = new Element(ELEM_NAME);
		ret.setAttribute(PROP_NAME, ot.getName());
		if (ot.getDescription()!=null) ret.setAttribute(PROP_DESCRIPTION,ot.getDescription());
		// getIcon must not return null here.
		if (!ot.getIcon().equals(DEFAULT_ICON)) ret.setAttribute(PROP_ICON,ot.getIcon());
		if (ot.isPersistent()) ret.setAttribute(PROP_PERSISTENT,"true");
		if (ot.isVisible()) ret.setAttribute(PROP_VISIBLE,"true");
		// The element is built first, but a true recurse always throws, so only single elements
		// can be produced.
		if (recurse) throw new UnsupportedOperationException("recurse not supported");
		return ret;
	}

	/** Edits a type */
	public synchronized void updateType(ObjectType type, String name, String description, boolean persistent, boolean visible, String icon) {
		if (type.getParent() == null)
			throw new IllegalArgumentException("The root type cannot be updated.");
		boolean nameChanged = false;
		type = checkExists(type);
		boolean modified = false;
		List<String> changes = new ArrayList<String>();

		String path = type.getPath();
		String encodePath = StringUtils.encodePath(path);
		// The name is handled first and encodePath is rebuilt after setName, so the later set
		// commands and DOM lookups address the renamed element.
		if (!type.getName().equals(name)) {
			updateDom(toXPath(type.getPath()), PROP_NAME, name);
			changes.add(encodePath + " set " + PROP_NAME + "=" + StringUtils.encodePath(name));
			type.setName(name);
			encodePath = StringUtils.encodePath(type.getPath());
			modified = true;
			nameChanged = true;
		}
		// Utils.equals is used here and for the icon, the two string values that may be null; a
		// null value makes updateDom remove the attribute.
		if (!Utils.equals(type.getDescription(), description)) {
			updateDom(toXPath(type.getPath()), PROP_DESCRIPTION, description);
			changes.add(encodePath + " set " + PROP_DESCRIPTION + "=" + StringUtils.encodeTextboxString(description));
			
			type.setDescription(description);
			if (!modified) modified = true;
		}
		if (type.isPersistent() != persistent) {
			updateDom(toXPath(type.getPath()), PROP_PERSISTENT, String.valueOf(persistent));
			changes.add(encodePath + " set " + PROP_PERSISTENT + "=" + String.valueOf(persistent));
			type.setPersistent(persistent);
			if (!modified) modified = true;
		}
		if (type.isVisible()!= visible) {
			updateDom(toXPath(type.getPath()), PROP_VISIBLE, String.valueOf(visible));
			changes.add(encodePath + " set " + PROP_VISIBLE + "=" + String.valueOf(visible));
			type.setVisible(visible);
			if (!modified) modified = true;
		}
		if (!Utils.equals(type.getIcon(), icon)) {
			updateDom(toXPath(type.getPath()), PROP_ICON, icon);
			changes.add(encodePath + " set " + PROP_ICON + "=" + StringUtils.encodePath(icon));
			type.setIcon(icon);
			if (!modified) modified = true;
		}
		if (changeFile != null) {
			appendChange(changes);
			// After a rename the new path is recorded as CREATED and the old path's entry dropped,
			// whatever it held before.
			if (nameChanged) { // remap old name to new
				changeMap.put(type.getPath(), ChangeType.CREATED);
				changeMap.remove(path);
			} else if (modified) {
				// An existing CREATED or DELETED entry is kept rather than downgraded to MODIFIED.
				if (!changeMap.containsKey(type.getPath()))
					changeMap.put(type.getPath(), ChangeType.MODIFIED);
			}
		} else saveDom();
	}

	private void updateDom(String xpath, String attrName, Object value) {
		try {
			XPath xp = new JDOMXPath(xpath);
			Element e = (Element) xp.selectSingleNode(doc);
			// A null value removes the attribute, so clearing a description or icon drops it from
			// the XML.
			if (value ==null) e.removeAttribute(attrName);
			else e.setAttribute(attrName, value.toString());
		} catch (JaxenException e1) {
			logger.warn(e1.getMessage());
			logger.debug("", e1);
		}
	}

	/** Write dom to disk */
	private synchronized void saveDom() {
		try {
			XMLOutputter out = new XMLOutputter("  ", true);
			out.setEncoding("UTF-8");
			FileOutputStream fw = new FileOutputStream(mainFile);
			out.output(doc,fw);
			fw.close();
			
		} catch (IOException e) {	
			logger.warn(e.getMessage());
			logger.debug("",e);
		}
	}

	private ObjectType checkExists(ObjectType p) {
		String path = (p != null) ? p.getPath() : null;
		// The lookup is by path, so the returned node belongs to this tree even when p came from
		// another one.
		if (p!=null) p = root.getByPath(path);
		if (p == null)
			throw new IllegalArgumentException("Error: non-existent type " + path);
		return p;
	}


	private void appendChange(String command) {
		appendChange(Collections.singletonList(command));
	}

	private void appendChange(List<String> commands) {
		if (changeFile != null) {
			try {
				FileWriter fw = new FileWriter(changeFile, true);
				for (String command: commands)
					fw.write("\n" + command);
				fw.close();
			} catch (IOException e) {
				logger.warn(e.getMessage()); // continue - keeps the client alive.
				logger.debug("", e);
			}
		}
	}

	/**
	 * Rewrites the change file as the shortest command list that turns the main file into the
	 * current tree. The change file must be set. It is first backed up to a ".orig" copy, then the
	 * main file is reloaded with no change file, the change file is deleted and handed to that
	 * copy, and the copy's own edit methods append fresh commands while being made to match this
	 * tree.
	 */
	public synchronized void optimizeChanglist() {
		File origChangFile = new File(changeFile.getAbsolutePath()+".orig");
		try {
			FileUtils.copyFile(changeFile,  origChangFile);
		} catch (IOException ioe) {
			logger.warn("Could not optimize query file: "+origChangFile.getAbsolutePath()+" could not be written to");
			return;
		}

		try {
			TypesFile origTypes = new TypesFile(mainFile, null, module);
			changeFile.delete();
			origTypes.changeFile = this.changeFile;

			synchronizeObjectTypes(origTypes);

			// The copy's changeMap now describes the rewritten file, so it replaces this one.
			changeMap = origTypes.changeMap;
			if (origChangFile.exists()) origChangFile.delete();
		} catch (Exception e) { // if exception, restore change file
			logger.warn(e.getMessage());
			logger.debug("", e);

			//reset state:
			try {
				// Restores the backup over whatever partial change file was written before the
				// failure.
				FileUtils.copyFile(origChangFile, changeFile);
				if (origChangFile.exists()) origChangFile.delete();
			} catch (IOException e2) {
				logger.fatal("Could not restore orig change-file", e2);
			}
		}
	}

	/** Update and delete original object types based on working changes */
	private void synchronizeObjectTypes(TypesFile origTypes) {
		ObjectType workingObjectTypes = getRoot();
		// Renames and deletions run before additions, so a type that is still missing is created
		// only after the tree has been pruned.
		origTypes.updateAndRemoveObjectTypes(origTypes.getRoot(), workingObjectTypes);
		origTypes.addObjType(workingObjectTypes, origTypes.getRoot());
	}

	private void updateAndRemoveObjectTypes(ObjectType origType, ObjectType workingType){
		if(!origType.isRoot())
			updateType(origType,workingType.getName(),workingType.getDescription(),
					workingType.isPersistent(),workingType.isVisible(),workingType.getIcon() );

		// The children are copied because delete removes them from origType while the loop runs.
		for (ObjectType origChild: new ArrayList<ObjectType>(origType.getChildren())) {
			ObjectType workingChild = workingType.get(origChild.getName());
			if(workingChild != null) updateAndRemoveObjectTypes(origChild, workingChild);	
			else{
				try {
					delete(origChild);
				} catch (JaxenException e) {
					logger.warn(e.getMessage());
					logger.debug("",e);
				}
			}
		}
	}

	private void addObjType(ObjectType workingType, ObjectType origType){
		for(ObjectType workingChild: workingType){

			ObjectType origChild = null;
			if(origType !=null) origChild = origType.get(workingChild.getName()); 
			if(origChild == null){
				// The working parent is passed on, and create resolves it by path in this tree.
				ObjectType o = create(workingChild.getParent(),workingChild.getName());	
				updateType(o,workingChild.getName(),workingChild.getDescription(),
						workingChild.isPersistent(),workingChild.isVisible(),
						workingChild.getIcon() );
			}

			// A null origChild means this whole branch is new, so every descendant is created.
			addObjType(workingChild, origChild);
		}
	}

	/**
	 * Only MODIFIED types are reverted: the main file is reloaded with no changes, its values for
	 * the same path are copied back through updateType, and the entry is cleared.
	 */
	public synchronized void revertType(ObjectType ot){

		if (changeMap.containsKey(ot.getPath())  
				&& changeMap.get(ot.getPath()) == ChangeType.MODIFIED) {

			try {
				TypesFile origTF = new TypesFile(mainFile, null, null);	

				ObjectType origTypes = origTF.getRoot();
				ObjectType origT = origTypes.getByPath(ot.getPath());

				updateType(ot, origT.getName(), origT.getDescription(), origT.isPersistent(),
						origT.isVisible(), origT.getIcon());

				changeMap.remove(ot.getPath());

			} catch (Exception e) {
				logger.warn(e.getMessage());
				logger.debug("",e);
			}
		}else
			logger.info("Could not revert metrics: " + ot.getName());
	}

	/**
	 * Each of the three isUser checks is true only when the type's path maps to that one change
	 * kind.
	 */
	public boolean isUserModified(ObjectType ot){
		if (changeMap.containsKey(ot.getPath())  
				&& changeMap.get(ot.getPath()) == ChangeType.MODIFIED) {
			return true;
		}
		return false;
	}

	public boolean isUserCreated(ObjectType ot){
		if (changeMap.containsKey(ot.getPath())  
				&& changeMap.get(ot.getPath()) == ChangeType.CREATED) {
			return true;
		}
		return false;
	}

	public boolean isUserDeleted(ObjectType ot){
		if (changeMap.containsKey(ot.getPath())  
				&& changeMap.get(ot.getPath()) == ChangeType.DELETED) {
			return true;
		}
		return false;
	}

	/**
	 * Serializes the in-memory document, which already includes the change-file commands and this
	 * session's edits, as UTF-8 with two-space indent.
	 */
	public byte[] getMergedFile() throws IOException {	
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		XMLOutputter out = new XMLOutputter("  ", true, "UTF-8");
		out.output(doc, bout);
		bout.close();
		return bout.toByteArray();
	}

	/**get changes recorded per metric type to update on tree*/
	public Map<String,ChangeType> getChangeMap(ObjectType ot){
		Map<String,ChangeType> changesForOT = new HashMap<String,ChangeType>();
		for(String path : changeMap.keySet()){
			// Matching is by string prefix, so "/a" matches itself, "/a/b" and also "/ab".
			if(path.startsWith(ot.getPath())){
				changesForOT.put(path, changeMap.get(path));
			}
		}
		return changesForOT;
	}
}
