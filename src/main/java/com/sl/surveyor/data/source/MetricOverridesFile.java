/*
 * Keeps a set of per-path overrides for metric display names and descriptions, backed by an XML
 * file of override elements under an overrides root. Loading parses that main file, replays an
 * optional change-list file of text commands onto the parsed DOM, and then builds the path-keyed
 * override map from the result. Every later edit updates the map and the DOM together. Without a
 * change file, each edit rewrites the main file; with one, edits append commands to the change
 * file, leave the main file untouched, and are tracked per path in a change-type map.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class MetricOverridesFile {
    private static final Logger logger = Logger.getLogger(MetricOverridesFile.class);

    private static final String PATH = "path";
    private static final String PROP_NAME = "name";
    private static final String PROP_DESCRIPTION = "description";

    /**
     * Main XML file; if it does not exist at load time the DOM stays null until the first
     * updateOverride creates an empty overrides root.
     */
    private File file;
    /**
     * Change-list file, or null; whether it is null decides on every edit whether the main file is
     * rewritten or a command is appended here.
     */
    private File changeFile;

    /**
     * Overrides keyed by exact metric path, kept in step with the override elements in doc.
     */
    private Map<String, MetricOverride> overrides = new ConcurrentHashMap<>();

    private Document doc;
    /**
     * Records what this instance did to each path (created, modified, deleted); it is only written
     * when a change file is set and is never filled from disk, so it reflects edits made through
     * this object only.
     */
    private Map<String, MetricsFile.ChangeType> changeMap = new HashMap<>();

    public MetricOverridesFile(File mainFile) throws JDOMException, IOException {
        this(mainFile, null);
    }

    public MetricOverridesFile(File mainFile, File changeFile) throws JDOMException, IOException {
        this.file = mainFile;
        this.changeFile = changeFile;

        init();
    }

    /**
     * Returns the live map, not a copy, so callers see later edits and changes they make affect
     * this object.
     */
    public Map<String, MetricOverride> getOverrides() {
        return overrides;
    }

    /**
     * The change file is replayed onto the DOM before the map is built, so the overrides reflect
     * the main file plus all recorded changes.
     */
    private void init() throws JDOMException, IOException {
        if (!file.exists()) {
            return;
        }

        SAXBuilder builder = new SAXBuilder();
        FileInputStream fis = new FileInputStream(file);
        doc = builder.build(fis);
        fis.close();

        applyChanges();

        for (Element elem : (List<Element>)doc.getRootElement().getChildren()) {
            MetricOverride mo = createMetricOverride(elem);

            overrides.put(mo.getPath(), mo);
        }
    }

    private MetricOverride createMetricOverride(Element elem) {
        MetricOverride ret = new MetricOverride(elem.getAttributeValue(PATH));
        ret.setDescription(elem.getAttributeValue(PROP_DESCRIPTION));
        ret.setDisplayName(elem.getAttributeValue(PROP_NAME));

        return ret;
    }

    /**
     * Each non-blank line has the form "<encodedPath> <action> [args]"; for example "p set
     * name=Foo" gives encodedPath "p", action "set" and args "name=Foo". A command whose target
     * element is not found is skipped.
     */
    private void applyChanges() throws IOException {
        if (changeFile == null || !changeFile.exists()) {
            return;
        }

        try {
            String encodedPath, action, actionArgs;
            String line;

            BufferedReader in = new BufferedReader(new FileReader(changeFile));

            // Blank lines must be skipped because appendChange starts every command with a
            // newline, which leaves an empty first line in the file.
            for (line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }

                encodedPath = line.substring(0, line.indexOf(" "));
                line = line.substring(encodedPath.length()).trim();
                action = line;
                actionArgs = null;
                if (line.indexOf(" ") != -1) {
                    action = line.substring(0, line.indexOf(" "));
                    actionArgs = line.substring(action.length()).trim();
                }

                // A path that decodes to empty or "/" selects the overrides root, which is how
                // create and delete commands, written with "/" as their target, reach the root.
                String xPath = toXPath(StringUtils.decodePath(encodedPath));
                JDOMXPath xPathObj = new JDOMXPath(xPath);
                Element elem = (Element)xPathObj.selectSingleNode(this.doc);
                if (elem == null) {
                    continue;
                }

                // Create adds a bare override element whose path comes from the decoded args; its
                // attributes arrive through later set lines.
                if (action.equalsIgnoreCase("create")) {
                    Element newMetric = new Element("override");
                    newMetric.setAttribute("path", StringUtils.decodePath(actionArgs));
                    elem.addContent(newMetric);

                } else if (action.equalsIgnoreCase("delete")) {
                    JDOMXPath cpath = new JDOMXPath("override[@path=\"" + StringUtils.decodePath(actionArgs) + "\"]");
                    Element elemToDelete = (Element)cpath.selectSingleNode(elem);
                    // the change list may delete a node that was never created; nothing to remove then
                    if (elemToDelete != null) {
                        elemToDelete.detach();
                    }
                } else if (action.equalsIgnoreCase("set")) {
                    // The value is everything after the first "=", so "description=a=b" gives the
                    // name "description" and the value "a=b".
                    String pname = actionArgs.substring(0, actionArgs.indexOf("="));
                    String pvalue = actionArgs.substring(pname.length() + 1);

                    // "<null>" is the marker that writers emit to clear an attribute instead of
                    // setting it.
                    if ("<null>".equals(pvalue)) {
                        elem.removeAttribute(pname);
                    } else if (pname.equals(PROP_DESCRIPTION)) {
                        elem.setAttribute(pname, StringUtils.decodeTextboxString(pvalue));
                    } else if (pname.equals(PATH) || pname.equals(PROP_NAME)) {
                        elem.setAttribute(pname, StringUtils.decodePath(pvalue));
                    } else {
                        elem.setAttribute(pname, pvalue);
                    }
                }
            }

            in.close();
        } catch(FileNotFoundException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        } catch(JaxenException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    private String toXPath(String metricPath) {
        String ret = "";
        if (metricPath.length() == 0 || metricPath.equals("/")) {
            ret = "/overrides";
        } else {
            ret = "/overrides/override[@path=\"" + metricPath + "\"]";
        }

        return ret;
    }

    private void updateDom(String xpath, String attrName, Object value) {
        try {
            JDOMXPath xPathObj = new JDOMXPath(xpath);
            Element e = (Element)xPathObj.selectSingleNode(this.doc);
            if (value == null) {
                e.removeAttribute(attrName);
            } else {
                e.setAttribute(attrName, value.toString());
            }
        } catch(JaxenException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    /**
     * Overwrites the main file with the whole DOM, indented by two spaces and encoded as UTF-8.
     */
    private synchronized void saveDom() {
        try {
            XMLOutputter out = new XMLOutputter("  ", true);
            out.setEncoding("UTF-8");
            FileOutputStream fw = new FileOutputStream(this.file);
            out.output(doc, fw);
            fw.close();
        } catch(IOException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    private synchronized void printDom(Document doc) {
        try {
            XMLOutputter out = new XMLOutputter("  ", true);
            out.setEncoding("UTF-8");
            out.output(doc, System.out);
        } catch(IOException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    private void appendChange(String command) {
        appendChange(Collections.singletonList(command));
    }

    /**
     * Commands are appended in list order, each preceded by a newline; with no change file the
     * call does nothing, so callers must save the DOM themselves in that mode.
     */
    private void appendChange(List<String> commands) {
        if (changeFile == null) {
            return;
        }

        try {
            FileWriter fw = new FileWriter(changeFile, true);
            for (String command : commands) {
                fw.write("\n" + command);
            }
            fw.close();
        } catch(IOException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    /**
     * Copies only the non-null override values onto matching nodes of the tree; overrides for
     * paths the tree lacks are ignored.
     */
    public void applyOverrides(Metric tree) {
        for (MetricOverride mo : overrides.values()) {
            Metric m = tree.getByPath(mo.getPath());
            if (m != null) {
                if (mo.getDescription() != null) {
                    m.setDescription(mo.getDescription());
                }
                if (mo.getDisplayName() != null) {
                    m.setDisplayName(mo.getDisplayName());
                }
            }
        }
    }

    /**
     * Compares the edited metric with the global one: if neither the display name nor the
     * description differs, any override for the path is removed; otherwise one is created if
     * needed and both attributes are rewritten.
     */
    public synchronized void updateOverride(Metric modMetric, Metric global) {
        String path = global.getPath();
        List<String> changes = new ArrayList<String>();

        // Lets the first override be added even when the main file did not exist at load time.
        if (doc == null) {
            doc = new Document(new Element("overrides"));
        }

        boolean displayNameOverriden = (modMetric.getDisplayName() != null) &&
                !Utils.equals(modMetric.getDisplayName(), global.getDisplayName());
        boolean descriptionOverriden = (modMetric.getDescription() != null) && 
                !Utils.equals(modMetric.getDescription(), global.getDescription());

        if (!displayNameOverriden && !descriptionOverriden) {

            overrides.remove(path);

            // Removal looks for an exact path match and stops at the first one; the break also
            // keeps the loop from going on after the child list has been changed.
            for (Element elem : (List<Element>)doc.getRootElement().getChildren()) {
                if (elem.getAttributeValue(PATH).equals(path)) {
                    doc.getRootElement().removeContent(elem);
                    changes.add("/ delete " + StringUtils.encodePath(path));

                    if (this.changeFile != null) {
                        if (this.changeMap.containsKey(path)) {
                            this.changeMap.remove(path);
                        }
                    }

                    break;
                }
            }
        } else {
            MetricOverride mo = overrides.get(path);
            Element moElem = getOverrideElem(path);
            String encodedPath = StringUtils.encodePath(path);

            // A new entry is recorded as CREATED only if the path has no entry yet, so an earlier
            // state for the path wins.
            if (mo == null) {
                mo = new MetricOverride(path);
                overrides.put(path, mo);

                moElem = new Element("override");
                moElem.setAttribute("path", path);

                doc.getRootElement().addContent(moElem);

                changes.add("/ create " + StringUtils.encodePath(path));

                if (changeFile != null) {
                    if (!changeMap.containsKey(path)) {
                        changeMap.put(path, MetricsFile.ChangeType.CREATED);
                    }
                }
            }

            boolean modified = false;
            // Both attributes are always written, with "<null>" for the one that is not
            // overridden, so that replaying the commands clears any stale value left by earlier
            // set lines.
            if (displayNameOverriden) {
                mo.setDisplayName(modMetric.getDisplayName());
                moElem.setAttribute("name", modMetric.getDisplayName());
                changes.add(encodedPath + " set " + PROP_NAME + "=" + StringUtils.encodePath(modMetric.getDisplayName()));
                modified = true;
            } else {
                mo.setDisplayName(null);
                moElem.removeAttribute(PROP_NAME);

                String change = encodedPath + " set " + PROP_NAME + "=" + "<null>";
                changes.add(change);
            }

            if (descriptionOverriden) {
                mo.setDescription(modMetric.getDescription());
                moElem.setAttribute("description", modMetric.getDescription());

                changes.add(encodedPath + " set " + PROP_DESCRIPTION + "=" + StringUtils.encodeTextboxString(modMetric.getDescription()));
                modified = true;
            } else {
                mo.setDescription(null);
                moElem.removeAttribute(PROP_DESCRIPTION);

                String change = encodedPath + " set " + PROP_DESCRIPTION + "=" + "<null>";
                changes.add(change);
            }

            // MODIFIED is recorded only if a property was actually overridden and the path has no
            // state yet, so a path first marked CREATED stays CREATED.
            if (changeFile != null) {
                if (modified && !changeMap.containsKey(path)) {
                    changeMap.put(path, MetricsFile.ChangeType.MODIFIED);
                }
            }
        }

        // Exactly one form of persistence happens per edit: a full file rewrite, or appended
        // commands.
        if (changeFile == null) {
            saveDom();
        } else {
            appendChange(changes);
        }
    }

    /**
     * Matches paths case-insensitively, unlike the exact-key lookups in the overrides map; returns
     * null if there is no match.
     */
    private Element getOverrideElem(String path) {
        for (Element elem : (List<Element>)doc.getRootElement().getChildren()) {
            if (elem.getAttributeValue(PATH).equalsIgnoreCase(path)) {
                return elem;
            }
        }

        return null;
    }

    /**
     * Removes the override from the map and the DOM, then either saves the file or appends a root
     * delete command.
     */
    public synchronized void deleteOverride(MetricOverride mo) {
        overrides.remove(mo.getPath());

        Element elem = getOverrideElem(mo.getPath());
        elem.getParent().removeContent(elem);

        if (changeFile == null) {
            saveDom();
        } else {
            appendChange("/ delete " + StringUtils.encodePath(mo.getPath()));

            // Deleting an override that was created in this session drops its entry entirely, so
            // it reads as never having existed; any other case is marked DELETED.
            if (changeMap.containsKey(mo.getPath()) && changeMap.get(mo.getPath()) == MetricsFile.ChangeType.CREATED) {
                changeMap.remove(mo.getPath());
            } else {
                changeMap.put(mo.getPath(), MetricsFile.ChangeType.DELETED);
            }
        }
    }

    /**
     * A path with no override is ignored.
     */
    public synchronized void deleteOverride(String path) {
        MetricOverride mo = overrides.get(path);
        if (mo != null) {
            deleteOverride(mo);
        }
    }

    /**
     * The new path is derived from a renamed copy of the metric, so the original metric is left
     * unchanged. For example, renaming "a/b" to "c" moves "a/b" to "a/c" and "a/b/x" to "a/c/x".
     */
    public synchronized void renameOverride(Metric m, String newName) {
        String origPath = m.getPath();
        Metric copy = new Metric(m);
        copy.setName(newName);
        String newPath = copy.getPath();

        // Iterates over a snapshot of the keys because renameMetricPath removes and re-adds
        // entries in the overrides map.
        for (String metricPath : new HashSet<String>(overrides.keySet())) {
            if (metricPath.equals(origPath)) {
                this.renameMetricPath(origPath, newPath);
                continue;
            } else if (metricPath.startsWith(origPath + "/")) {
                String trailing = metricPath.substring(origPath.length() + 1);
                String renamedPath = newPath + "/" + trailing;

                this.renameMetricPath(metricPath, renamedPath);
            }
        }
    }

    /**
     * Updates the DOM attribute and persists it, then re-keys the map entry under the new path.
     */
    private void renameMetricPath(String origPath, String newPath) {
        getOverrideElem(origPath).setAttribute("path", newPath);
        if (changeFile == null) {
            saveDom();
        } else {
            appendChange(StringUtils.encodePath(origPath) + " set path=" + StringUtils.encodePath(newPath));
        }
        MetricOverride mo = overrides.remove(origPath);
        mo.setPath(newPath);
        overrides.put(newPath, mo);
    }

    /**
     * Rewrites the change file as a minimal list that turns the bare main file into the current
     * state. A backup copy named with ".orig" is made first and restored if anything fails.
     */
    public synchronized void optimizeChanglist() {
        File origChangFile = new File(this.changeFile.getAbsolutePath() + ".orig");

        try {
            FileUtils.copyFile(this.changeFile, origChangFile);
            try {
                this.changeFile.delete();

                // Passing a null change file loads the main file alone, which gives the baseline
                // the current state is compared against.
                MetricOverridesFile origMetricOverridesFile = new MetricOverridesFile(this.file, null);

                this.changeFile.delete();
                origMetricOverridesFile.changeFile = this.changeFile;


                // Writes the difference between the baseline and this object's in-memory overrides
                // into the now-empty change file.
                this.synchronizeMetricOverrides(origMetricOverridesFile);

                if (origChangFile.exists()) {
                    origChangFile.delete();
                }
            } catch(Exception e) {
                logger.warn(e.getMessage());
                logger.debug("", e);

                // revert changes
                try {
                    // Restores the backup so the earlier change list is not lost; if this fails
                    // too, only a fatal log is left.
                    FileUtils.copyFile(origChangFile, this.changeFile);
                    if (origChangFile.exists()) {
                        origChangFile.delete();
                    }
                } catch(IOException e1) {
                    logger.fatal("Could not restore orig change-file", e1);
                    return;
                }
            }
        } catch(IOException ioe) {
            logger.warn("Could not optimize metric overrides file: " + origChangFile.getAbsolutePath() + " could not be written to");
            return;
        }
    }

    /**
     * Compares this object's overrides with the baseline. Paths only in the baseline get delete
     * commands; paths only here get a create followed by both properties; shared paths get set
     * lines only for properties that differ. A renamed override therefore shows up as a delete of
     * the old path and a create of the new one.
     */
    private synchronized void synchronizeMetricOverrides(MetricOverridesFile origMetricOverridesFile) {
        List<String> changes = new ArrayList<String>();
        
        Set<String> workingMetricOverrides = this.getOverrides().keySet();
        
        // The iteration works on a copy of the baseline's values.
        for (MetricOverride origMO : new ArrayList<MetricOverride>(origMetricOverridesFile.getOverrides().values())) {
            // if a metric override in the orig file isnt in the working set
            // then it must have been deleted
            if (!workingMetricOverrides.contains(origMO.getPath())) {
                changes.add("/ delete " + StringUtils.encodePath(origMO.getPath()));
            }
        }
        
        for (MetricOverride workingMO : this.getOverrides().values()) {
            String newPath = StringUtils.encodePath(workingMO.getPath());
        
            // if the orig metric overrides file doesnt contain a metricOverride in the working set 
            // then it must be new, so all its properties are written to the change list file
            if (!origMetricOverridesFile.getOverrides().keySet().contains(workingMO.getPath())) {
                changes.add("/ create " + StringUtils.encodePath(workingMO.getPath()));
                updateDisplayNameForChangeFile(changes, workingMO, newPath);
                updateDescriptionForChangeFile(changes, workingMO, newPath);
            } else {
                // it exists in the orig file, so only the properties that differ are written
                MetricOverride origSqlQuery = origMetricOverridesFile.getOverrides().get(workingMO.getPath());

                if (!equalsIncludeNull(workingMO.getDisplayName(), origSqlQuery.getDisplayName())) {
                    updateDisplayNameForChangeFile(changes, workingMO, newPath);
                }
                if (!equalsIncludeNull(workingMO.getDescription(), origSqlQuery.getDescription())) {
                    updateDescriptionForChangeFile(changes, workingMO, newPath);
                }
            }
        }
        
        // only write to the change list file if there is something to write
        if(!changes.isEmpty()) {
            appendChange(changes);
        }
    }

    /**
     * Writes the encoded description, or "<null>" to clear it, in the same format that
     * applyChanges decodes.
     */
    private void updateDescriptionForChangeFile(List<String> changes, MetricOverride workingMO, String newPath) {
        if (workingMO.getDescription() != null) {
            changes.add(newPath + " set " + PROP_DESCRIPTION + "=" + StringUtils.encodeTextboxString(workingMO.getDescription()));
        } else {
            changes.add(newPath + " set " + PROP_DESCRIPTION + "=" + "<null>");
        }
    }

    /**
     * Display names use path encoding, matching the decodePath call in applyChanges for the name
     * attribute.
     */
    private void updateDisplayNameForChangeFile(List<String> changes, MetricOverride workingMO, String newPath) {
        if (workingMO.getDisplayName() != null) {
            changes.add(newPath + " set " + PROP_NAME + "=" + StringUtils.encodePath(workingMO.getDisplayName()));
        } else {
            changes.add(newPath + " set " + PROP_NAME + "=" + "<null>");
        }
    }
    
    /**
     * Null-safe equality: two nulls are equal, null against a value is not, and otherwise equals
     * decides; for example (null, "x") gives false.
     */
    private boolean equalsIncludeNull(Object obj1, Object obj2) {
        if(obj1 == obj2) {
            return true;
        }
        if(obj1 == null && obj2 == null) {
            return true;
        }
        if(obj1 == null && obj2 != null) {
            return false;
        }
        if(obj1 != null && obj2 == null) {
            return false;
        }
        
        return obj1.equals(obj2);
    }
    
    /**
     * Only overrides that this instance created or modified are removed; paths marked DELETED or
     * with no entry are left alone.
     */
    public synchronized void revertMetricOverride(Metric m) {
        String path = m.getPath();
        if (!changeMap.containsKey(path)) {
            return;
        }
        if (changeMap.get(path) == MetricsFile.ChangeType.MODIFIED || changeMap.get(path) == MetricsFile.ChangeType.CREATED) {
            this.deleteOverride(path);
        }
    }

    /**
     * True only for paths marked CREATED or MODIFIED during this instance's lifetime.
     */
    public boolean isUserModified(Metric m) {
        if (!changeMap.containsKey(m.getPath())) {
            return false;
        }

        if (changeMap.get(m.getPath()) == MetricsFile.ChangeType.MODIFIED || changeMap.get(m.getPath()) == MetricsFile.ChangeType.CREATED) {
            return true;
        }

        return false;
    }

    /**
     * True only for paths marked CREATED during this instance's lifetime.
     */
    public boolean isUserCreated(Metric m) {
        if (!changeMap.containsKey(m.getPath())) {
            return false;
        }

        if (changeMap.get(m.getPath()) == MetricsFile.ChangeType.CREATED) {
            return true;
        }

        return false;
    }

    /**
     * Serializes the current DOM, meaning the main file with all replayed and in-session changes,
     * to UTF-8 bytes.
     */
    public byte[] getMergedFile()throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        XMLOutputter out = new XMLOutputter("  ", true, "UTF-8");
        out.output(doc, bout);
        bout.close();

        return bout.toByteArray();
    }
}
