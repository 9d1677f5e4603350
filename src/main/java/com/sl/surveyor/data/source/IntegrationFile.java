/*
 * Keeps a set of integration scripts, each identified by a type and a name, as an XML document
 * whose "integrations" root holds "script" elements with the script text as content. Loading reads
 * the main XML file if it exists, replays each line of an optional change file onto that document,
 * and then builds the in-memory script list from the root's children. The update, create, delete
 * and renameObjectType methods change both the document and the list. With a change file they
 * append a command line and record a per-key ChangeType in changeMap; without one they rewrite the
 * main file. optimizeChanglist rebuilds the change file as the net difference between the main
 * file and the current script list.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.MetricsFile.ChangeType;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.FileUtils;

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
import org.jaxen.jdom.JDOMXPath;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class IntegrationFile
{
    private static final Logger logger = Logger.getLogger(IntegrationFile.class);

    private static final String ROOT_ELEM = "integrations";
    private static final String ELEM_NAME = "script";
    private static final String PROP_TYPE = "type";
    private static final String PROP_NAME = "name";
    private static final String PROP_INTEGRATION_TYPE = "integration-type";

    private static final String SET = "set";
    private static final String DELETE = "delete";
    private static final String CREATE = "create";

    private File mainFile;
    private File changeFile;
    private Document doc;
    private Module module;

    /**
     * Keyed by "type;name" and filled only by the editing methods, not by replaying the change
     * file, so a freshly loaded instance starts with an empty map.
     */
    private Map<String, ChangeType> changeMap = new HashMap<String, ChangeType>();

    /**
     * Mirrors the document's script elements after init; every editing method changes both this
     * list and the document so the two stay in step.
     */
    List<IntegrationScript> scripts = new ArrayList<IntegrationScript>();

    public class IntegrationScript {
        String name;
        String type;
        String script;
        
        public IntegrationScript(String name, String type, String script)
        {
            this.name = name;
            this.type = type;
            this.script = script;
        }
    }

    public IntegrationFile(File mainFile, File changeFile, Module m) throws JDOMException, IOException
    {
        this.mainFile = mainFile;
        this.changeFile = changeFile;
        this.module = m;
        init();
    }

    private void init() throws JDOMException, IOException
    {
        // A null or missing main file gives an empty root, so every script then comes from CREATE
        // lines in the change file.
        if (mainFile != null && mainFile.exists()) {
            SAXBuilder builder = new SAXBuilder();
            FileInputStream fis = new FileInputStream(mainFile);
            doc = builder.build(fis);
            fis.close();
        } else {
            doc = new Document(new Element(ROOT_ELEM));
        }

        scripts = new ArrayList<IntegrationScript>();
        // Changes are replayed before the children are read, so the list reflects the merged
        // document rather than the main file alone.
        applyChanges();
        // getChildren() returns every child element of the root whatever its name; the script text
        // is trimmed.
        for (Element elem: (List<Element>) doc.getRootElement().getChildren()) {
            IntegrationScript script = new IntegrationScript(elem.getAttributeValue(PROP_NAME), elem.getAttributeValue(PROP_TYPE), elem.getTextTrim());
            scripts.add(script);
        }
    }

    public synchronized List<String> getScriptNames(String type)
    {
        List<String> ret = new ArrayList<String>();
        for (IntegrationScript s: scripts) {
            if (s.type.equals(type)) {
                ret.add(s.name);
            }
        }
        return ret;
    }

    public synchronized String getScript(String type, String name)
    {
        // Returns null when no script in the list has both this type and this name.
        return findScript(type, name) != null ? findScript(type, name).script : null;
    }
    
    public synchronized IntegrationScript findScript(String type, String name)
    {
         // Linear scan in list order, so the first entry with equal type and name wins.
         for (IntegrationScript s: scripts) {
                if (s.type.equals(type) && s.name.equals(name)) {
                    return s;
                }
            }
         return null;
    }
    
    /**
     * Same match as above but over a caller-supplied list; updateAndRemoveScripts uses it to look
     * up entries in another instance's working list.
     */
    public synchronized IntegrationScript findScript(String type, String name, List<IntegrationScript> scripts)
    {
        for (IntegrationScript s: scripts) {
            if (s.type.equals(type) && s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Each line has the form "<encoded path> <action> [args]". The path is decoded and turned into
     * an XPath by toXPath, and a line whose path selects no element is skipped. An exception on
     * one line is logged with that line's index and the loop moves on, so one bad line does not
     * stop later ones.
     */
    private void applyChanges() throws IOException
    {
        if (changeFile == null || !changeFile.exists()) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(changeFile));
            int linecount = 0;
            String line = in.readLine();
            while (line != null) {
                try {
                    // Dropping the space before "/" after vm_catalog keeps the first-space split
                    // below from cutting the path token at that point.
                    line = line.replace("vm_catalog /", "vm_catalog");
                    line = line.trim();
                    if (line.length() != 0) {
                        // The path is everything before the first space; a line with no space
                        // makes indexOf return -1, the substring call throws, and the per-line
                        // catch logs it.
                        String typePath = line.substring(0, line.indexOf(" "));
                        line = line.substring(typePath.length()).trim();
                        String action = line;
                        String actionArgs = null;
                        // Example: "P rename-type X" gives typePath "P", action "rename-type" and
                        // actionArgs "X"; a line with only a path and an action leaves actionArgs
                        // null.
                        if (line.indexOf(" ") != -1) {
                            action =  line.substring(0, line.indexOf(" "));
                            actionArgs =  line.substring(action.length()).trim();
                        }

                        String xPath = toXPath(StringUtils.decodePath(typePath));
                        Element elem = (Element) new JDOMXPath(xPath).selectSingleNode(doc);
                        
                        // changes for missing nodes are ignored
                        if (elem != null) {
                            // The path matches the first script of the old type, and every script
                            // of that type is given the new type.
                            if(action.equalsIgnoreCase("rename-type")) {
                                String actionArg = StringUtils.decodePath(actionArgs);
                                setTypeOfScriptElements(elem.getAttributeValue(PROP_TYPE), actionArg);
                            }
                            else if(!action.equalsIgnoreCase(SET)){
                                //This is for the CREATE/DELETE Action
                                String[] ArgSplits = StringUtils.decodePath(actionArgs).split(";");
                                // CREATE and DELETE args decode to "type;name". The lines written
                                // by create and delete use the path "/", so elem is the root while
                                // the lookup below searches the whole document.
                                String type = "";
                                String name = "";
                                if(ArgSplits.length>0)
                                {
                                    type = ArgSplits[0];
                                    name = ArgSplits[1];
                                }
                                Element found = null;
                                found = (Element) new JDOMXPath("//script[@type='"+ type +"' and @name='" + name +"']").selectSingleNode(doc);
                                // Both actions are idempotent: CREATE adds only when no matching
                                // script exists, and DELETE removes only when one is found.
                                if (action.equalsIgnoreCase(CREATE)) {
                                     if (found == null) {
                                        Element newScript = new Element(ELEM_NAME);
                                        newScript.setAttribute(PROP_TYPE, type);
                                        newScript.setAttribute(PROP_NAME, name);
                                        newScript.setAttribute(PROP_INTEGRATION_TYPE,"object");

                                        // The new script is appended under the selected element,
                                        // which is the root for lines written by create.
                                        elem.getChildren().add(newScript);
                                     }
                                } else  if (action.equalsIgnoreCase(DELETE)) {
                                     if (found != null) {
                                        found.detach();
                                     }
                                }
                            }//If Not of Rename type only then Set
                            else if (action.equalsIgnoreCase(SET)) {
                                // Args look like "CDATA=<encoded text>". Splitting at the first
                                // '=' lets the value itself contain '='; any property name other
                                // than CDATA is read but not applied.
                                String pname = actionArgs.substring(0, actionArgs.indexOf("="));
                                String pvalue = actionArgs.substring(pname.length() + 1);

                                if (pname.equals("CDATA"))
                                {
                                    // Clears all content so the text is replaced rather than
                                    // appended.
                                    while(!elem.getContent().isEmpty())
                                    {
                                        elem.getContent().remove(0);
                                    }
                                    elem.addContent(new CDATA(StringUtils.decodeTextboxString(pvalue)));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Error applying change from " + changeFile.getAbsolutePath() + ";" + linecount + " : " + e.getMessage());
                    logger.debug("", e);
                }
                line = in.readLine();
                // linecount starts at 0 and is incremented after the next read, so warnings report
                // the zero-based index of the failing line.
                linecount++;
            }
            in.close();
        } catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    private String toXPath(String typePath)
    {
        String ret = "";
        if (typePath.equals("/")) {
            ret = "/" + ROOT_ELEM;
        } else {
            String[] ArgSplits = typePath.split(";");
            if(ArgSplits.length>0) {
               ret = "/" + ROOT_ELEM + "/" + ELEM_NAME + "[@type=\"" + ArgSplits[0] + "\""
                     + (ArgSplits.length > 1 ? " and @name=\"" + ArgSplits[1] + "\"" : "") + " ]";
            }
            else ret = "/" + ROOT_ELEM;
        }
        return ret;
    }

    /**
     * Writes the text into the document as a single CDATA section and into the list. It throws
     * IllegalArgumentException when the list lacks the script, after any matching element has
     * already been changed.
     */
    public synchronized void update(String type, String name, String script) throws Exception
    {
        Element elem = (Element) new JDOMXPath("//script[@type='"+ type +"' and @name='" + name +"']").selectSingleNode(doc);
        if (elem != null) {
            // Clearing the child elements alone would leave text and CDATA nodes, so the remaining
            // content is removed one node at a time.
            elem.getChildren().clear();
            while(!elem.getContent().isEmpty())
            {
                elem.getContent().remove(0);
            }
            elem.addContent(new CDATA(script));
        }
        IntegrationScript i = findScript(type, name);
        if (i == null) {
            throw new IllegalArgumentException("could not find script " + name);
        }
        i.script = script;

        if (changeFile != null) {
            List<String> changes = new ArrayList<String>();

            String encodedSql = StringUtils.encodeTextboxString(script);
            String key = type+";"+name;
            changes.add(StringUtils.encodePath(key) + " " + SET + " CDATA=" + encodedSql);
            appendChange(changes);
            // Only a key with no recorded state becomes MODIFIED, so a script created in this
            // session stays CREATED after its text is set.
            if (!changeMap.containsKey(key)) {
                changeMap.put(key, ChangeType.MODIFIED);
            }
        } else {
            saveDom();
        }
    }

    /**
     * Adds a script element with integration-type "object" under the root if none matches, and a
     * list entry with empty text if none exists. Only a new list entry is logged or saved.
     */
    public synchronized void create(String type, String name) throws JaxenException
    {
        Element found = (Element) new JDOMXPath("//script[@type='"+ type +"' and @name='" + name +"']").selectSingleNode(doc);
        if (found == null){
           Element elem = new Element(ELEM_NAME);
           elem.setAttribute(PROP_TYPE, type);
           elem.setAttribute(PROP_NAME, name);
           elem.setAttribute(PROP_INTEGRATION_TYPE,"object");

           doc.getRootElement().addContent(elem);
        }
        IntegrationScript i = findScript(type, name);
        if (i == null) {
            scripts.add(new IntegrationScript(name, type, ""));
            if (changeFile != null) {
                String key = type + ";"+ name;
                // The path "/" makes replay select the root and insert the new element there.
                appendChange(StringUtils.encodePath("/") + " " + CREATE + " " + StringUtils.encodePath(key));
                // State transitions: no entry becomes CREATED, DELETED becomes MODIFIED because
                // the script existed before, and any other state is dropped.
                if (!changeMap.containsKey(key)) {
                    changeMap.put(key, ChangeType.CREATED);
                } else if (changeMap.get(key) == ChangeType.DELETED) {
                    changeMap.put(key, ChangeType.MODIFIED);
                } else {
                    changeMap.remove(key);
                }
            } else {
                saveDom();
            }
        }
    }

    /**
     * Removes the element and the list entry; the change is logged or saved only when the list
     * held the script.
     */
    public synchronized void delete(String type, String name) throws Exception
    {
        Element elem = (Element) new JDOMXPath("//script[@type='"+ type +"' and @name='" + name +"']").selectSingleNode(doc);
        if (elem != null) {
            elem.getParent().removeContent(elem);
        }

        IntegrationScript i = findScript(type, name);
        if (i != null) {
            scripts.remove(findScript(type, name));
            if (changeFile != null) {
                String key = type+";"+name;
                String command = StringUtils.encodePath("/") + " " + DELETE + " " + StringUtils.encodePath(key);
                appendChange(command);

                // A script created and then deleted in the same session nets to no change, so its
                // key is dropped; any other prior state becomes DELETED.
                if (changeMap.containsKey(key) && changeMap.get(key) == ChangeType.CREATED) {
                    changeMap.remove(key);
                } else {
                    changeMap.put(key, ChangeType.DELETED);
                }
            } else {
                saveDom();
            }
        }
    }

    /**
     * A null value removes the attribute, and any other value is stored as its toString().
     */
    private void updateDom(String xpath, String attrName, Object value)
    {
        try {
            Element e = (Element) new JDOMXPath(xpath).selectSingleNode(doc);
            if (value == null) {
                e.removeAttribute(attrName);
            } else {
                e.setAttribute(attrName, value.toString());
            }
        } catch (JaxenException e1) {
            logger.warn(e1.getMessage());
            logger.debug("", e1);
        }
    }

    /**
     * Rewrites the whole main file as UTF-8 with two-space indentation; IO errors are logged
     * rather than thrown.
     */
    private synchronized void saveDom()
    {
        try {
        	XMLOutputter out = new XMLOutputter("  ", true);
        	out.setEncoding("UTF-8");    	
            FileOutputStream fw = new FileOutputStream(mainFile);
            out.output(doc, fw);
            fw.close();
        } catch (IOException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    private void appendChange(String command)
    {
        appendChange(Collections.singletonList(command));
    }

    /**
     * The file is opened in append mode on each call, and each command is preceded by a newline,
     * so the file can begin with a blank line, which applyChanges skips.
     */
    private void appendChange(List<String> commands)
    {
        if (changeFile != null) {
            try {
                FileWriter fw = new FileWriter(changeFile, true);
                for (String command : commands) {
                    fw.write("\n" + command);
                }
                fw.close();
            } catch (IOException e) {
                logger.warn(e.getMessage());
                logger.debug("", e);
            }
        }
    }

    /**
     * Requires a change file. It backs that file up to ".orig", loads a fresh instance from the
     * main file alone, deletes the change file and points the fresh instance at it. Replaying the
     * difference against this instance's scripts then appends only the commands needed. On
     * failure, the backup is copied back.
     */
    public synchronized void optimizeChanglist()
    {
        File origChangFile = new File(changeFile.getAbsolutePath() + ".orig");
        if (changeFile.exists()) {
            try {
                FileUtils.copyFile(changeFile, origChangFile);
                try {
                    IntegrationFile integrations = new IntegrationFile(mainFile, null, module);
                    // Deleting before synchronization makes the fresh instance's appends start a
                    // new file instead of adding to the old commands.
                    changeFile.delete();
                    integrations.changeFile = changeFile;
                    List<IntegrationScript> workingScripts = this.scripts;
                    synchronizeObjectTypes(integrations, workingScripts);
                    // The adopted map holds only net differences from the main file; for example,
                    // a script edited several times yields a single MODIFIED entry.
                    this.changeMap = integrations.changeMap;

                    if(origChangFile.exists()) {
                        origChangFile.delete();
                    }
                } catch (Exception e) {
                    logger.warn(e.getMessage());
                    logger.debug("", e);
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
                logger.warn("Could not optimize query file: " + origChangFile.getAbsolutePath() + " could not be written to");
            }
        }
    }
    
    private void synchronizeObjectTypes(IntegrationFile orig, List<IntegrationScript> workingScripts) throws Exception
    {
        // dont worry about changing IS type with new OT path because the stale ones will be deleted
        orig.updateAndRemoveScripts(orig, workingScripts);
        orig.addScripts(orig, workingScripts);
    }

    private void updateAndRemoveScripts(IntegrationFile orig, List<IntegrationScript> workingScripts) throws Exception
    {
        // Iterates over a copy because delete removes entries from orig.scripts during the loop.
        for (IntegrationScript s: new ArrayList<IntegrationScript>(orig.scripts)) {
            IntegrationScript i = findScript(s.type, s.name, workingScripts);
            if (i == null) {
                delete(s.type, s.name);
            } else {
                if (!i.script.equals(s.script)) {
                    // Only scripts whose text differs from the working copy produce a SET line.
                    update(s.type, s.name, i.script);
                }
            }
        }
    }

    private void addScripts(IntegrationFile orig, List<IntegrationScript> workingScripts) throws Exception
    {
        for (IntegrationScript s: new ArrayList<IntegrationScript>(workingScripts)) {
            IntegrationScript i = orig.findScript(s.type, s.name);
            if (i == null) {
                // create followed by update writes a CREATE line and then a SET line. The key
                // stays CREATED because update keeps any existing state.
                create(s.type, s.name);
                update(s.type, s.name, s.script);
            }
        }
    }
    
    /** Gives every script element of oldType, matched without regard to case, the type newType. */
    private void setTypeOfScriptElements(String oldType, String newType) {
        for (Element e : (List<Element>) doc.getRootElement().getChildren(ELEM_NAME)) {
            if (oldType.equalsIgnoreCase(e.getAttributeValue(PROP_TYPE))) {
                e.setAttribute(PROP_TYPE, newType);
            }
        }
    }

    /**
     * Retypes list entries and document elements whose type matches oldTypePath, ignoring case.
     * changeMap keys are left under the old type.
     */
    public synchronized void renameObjectType(String oldTypePath,ObjectType type) {
        for(IntegrationScript is : scripts) {
            if(is.type.equalsIgnoreCase(oldTypePath)) {
                is.type = type.getPath();
            }
        }
        
        setTypeOfScriptElements(oldTypePath, type.getPath());

        if(changeFile!=null) {
            // On replay, toXPath turns this path into a type-only match that selects the first
            // script of the old type, and every script of that type is then retyped.
            appendChange(StringUtils.encodePath(oldTypePath)+" rename-type "+StringUtils.encodePath(type.getPath()));

        }
        
        if (changeFile == null) {
            saveDom();
        }
    }

    /**
     * Only a key marked MODIFIED can be reverted. With no main file the script is deleted;
     * otherwise its text is reset to the main file's version. If the main file lacks the script,
     * nothing changes.
     */
    public synchronized void revert(String type, String name)
    {
        String key = type+";"+name;
        if (!changeMap.containsKey(key) || changeMap.get(key) != ChangeType.MODIFIED) {
            logger.info("Could not revert script: " + name);
            return;
        }

        try {
            if (!mainFile.exists()) {
                delete(type, name);
                changeMap.remove(key);
            } else {
                // Passing no change file loads the main file's text without this session's edits.
                IntegrationFile origIF = new IntegrationFile(mainFile, null, null);
                IntegrationScript i = origIF.findScript(type, name);
                if (i != null) {
                    update(type, name, i.script);
                    // update keeps the existing MODIFIED state, so the key has to be removed here
                    // to clear it.
                    changeMap.remove(key);
                }
            }
        } catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    public boolean isUserModified(String type, String name)
    {
        String key = type+";"+name;
        // The key has the same "type;name" form that the editing methods store.
        return ((changeMap.containsKey(key) && changeMap.get(key) == ChangeType.MODIFIED) ? true : false);
    }

    public boolean isUserCreated(String type, String name)
    {
        String key = type+";"+name;
    	return ((changeMap.containsKey(key) && changeMap.get(key) == ChangeType.CREATED) ? true : false);
    }

    public boolean isUserDeleted(String type, String name)
    {
        String key = type+";"+name;
        return ((changeMap.containsKey(key) && changeMap.get(key) == ChangeType.DELETED) ? true : false);
    }

    /**
     * Serializes the in-memory merged document, not the main file on disk, as UTF-8 with two-space
     * indentation.
     */
    public byte[] getMergedFile()  throws IOException
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        XMLOutputter out = new XMLOutputter("  ", true, "UTF-8");
        out.output(doc, bout);
        bout.close();
        return bout.toByteArray();
    }

    private synchronized void printDom(Document doc)
    {
        try {
            XMLOutputter out = new XMLOutputter("  ", true);
            out.setEncoding("UTF-8");
            out.output(doc, System.out);
        } catch (IOException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    public Map<String, ChangeType> getChangeMap(ObjectType ot) {
        Map<String, ChangeType> changesForOT = new HashMap<String, ChangeType>();
        for(String path: changeMap.keySet()) {
            // Plain prefix match on "type;name" keys, so a path "a/b" also picks up keys whose
            // type is "a/bc".
            if(path.startsWith(ot.getPath())) {
                changesForOT.put(path,changeMap.get(path));
            }
        }
        return changesForOT;
    }
}
