/*
 * Loads an XML file of SQL queries into in-memory lists, one per untyped section and three per
 * object-type path (metrics, discoveries, filters), after replaying an optional append-only change
 * file onto the parsed document. Every edit method updates three things together: the list, the
 * JDOM element that queryMap ties to each query, and either the whole XML file (no change file) or
 * a batch of appended change lines that applyChanges can replay on the next load. A change map
 * records, per query key, whether the query was created, modified or deleted relative to the base
 * file. The optimize and revert methods build a second instance from the base file alone and diff
 * against it. Lookups pick the most recent supported query, where recency is the order of the
 * schema discovery queries.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricsFile.ChangeType;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public methods mix synchronized and unsynchronized entry points. The lists are
 * CopyOnWriteArrayLists, so loops over them walk a snapshot while other code adds or removes.
 */
public class SqlQueryFile {

    private static final Logger logger = LoggerFactory.getLogger(SqlQueryFile.class);

    /**
     * Attribute names read from query elements and written by the add methods; PROP_METRIC,
     * PROP_SCHEMA and PROP_PLATFORM also decide which predicates buildChangePath puts into a
     * change path.
     */
    private static final String PROP_PLATFORM = "platform";
    private static final String PROP_SCHEMA = "schema";
    /**
     * PROCESSOR and PROCESSORS name child elements of a query; CREATE through MOVE_UP,
     * ROW_PROCESSOR's sibling INSERT_AT and the literal add-type, remove-type and rename-type
     * words are the action tokens of change lines, matched case-insensitively by applyChanges.
     */
    private static final String PROCESSOR = "processor";
    private static final String PROCESSORS = "processors";
    private static final String CREATE = "create";
    private static final String CREATE_ENTRY = "create-entry";
    private static final String SET = "set";
    private static final String DELETE = "delete";
    private static final String CREATE_SET = "create-set";
    private static final String MOVE_DOWN = "move-down";
    private static final String MOVE_UP = "move-up";
    /**
     * Section element names; QueryType.toString returns these, so the same string both labels a
     * kind of query and finds its parent element with JDOMUtils.findChild.
     */
    private static final String TAG_METRICS = "metrics";
    private static final String TAG_INTERVALS = "intervals";
    private static final String TAG_SUMMARY_TYPES = "summary-types";
    private static final String TAG_PROPERTIES = "properties";
    private static final String TAG_PLATFORMS = "platforms";
    private static final String TAG_SCHEMAS = "schemas";
    private static final String TAG_DISCOVERIES = "discoveries";
    private static final String TAG_DATASOURCE_PROPS = "datasource-properties";
    private static final String TAG_FILTERS = "filters";
    private static final String PROP_DESCRIPTION = "description";
    private static final String PROP_METRIC = "metric";
    private static final String ROW_PROCESSOR = "row-processor";
    private static final String INSERT_AT = "insert-at";

    /**
     * Untyped query lists, created as CopyOnWriteArrayLists in loadQueries and registered in
     * queryLists, so getQueries(qt), getQueries(null, qt) and the named getters all hand out these
     * same live list objects.
     */
    private List<SqlQuery> schemaDiscoveryQueries, platformDiscoveryQueries, intervalDiscoveryQueries,
            platformPropertiesQueries, datasourcePropQueries, summaryTypeQueries;
    private PlatformsFile platformsFile;
    /**
     * Object-type path to a map of lowercased platform name to Platform; filled for every type in
     * the types tree, and read by getPlatform and getPlatformMap.
     */
    private Map<String, Map<String, Platform>> nameToPlatformMap;
    /**
     * The parsed query document with the change file already applied; every edit mutates it, and
     * save or getMergedFile serialize it.
     */
    private Document doc;
    /**
     * file is the base XML; changeFile, when set, receives appended change lines instead of
     * rewriting file, and is null for the reference copies built during revert.
     */
    private File file, changeFile;
    /**
     * Ties each query to the element it came from or was written to; update, move and remove
     * methods find the element here, so a query must be registered before those methods are called
     * with it.
     */
    private Map<SqlQuery, Element> queryMap = new ConcurrentHashMap<SqlQuery, Element>();
    /**
     * Change-map key (parent path;metric;platform;schema) to CREATED, MODIFIED or DELETED.
     * loadQueries leaves it empty; only edits made through this instance, and optimizeChanglist,
     * fill it.
     */
    private Map<String, ChangeType> changeMap = new HashMap<String, ChangeType>();
    /**
     * Holds lists only for SCHEMAS, PLATFORMS, INTERVALS, SUMMARY_TYPES, PROPERTIES and
     * DATASOURCE_PROPS; the typed kinds live in typeMaps.
     */
    private HashMap<QueryType, List<SqlQuery>> queryLists = new HashMap<QueryType, List<SqlQuery>>();
    /**
     * Object-type path to its DISCOVERIES, FILTERS and METRICS lists; addQuery and every typed
     * lookup index into this map first.
     */
    private HashMap<String, Map<QueryType, List<SqlQuery>>> typeMaps = new HashMap<String, Map<QueryType, List<SqlQuery>>>();
    private TypesFile typesFile;

    /**
     * Each constant's toString is its XML section name. matches decides when two queries are the
     * same entry, which the add methods use to refuse duplicates and the synchronize and revert
     * methods use to pair a working query with its base counterpart.
     */
    public static enum QueryType {
        METRICS {
            @Override
            public String toString() {
                return TAG_METRICS;
            }
        },
        INTERVALS {
            @Override
            public String toString() {
                return TAG_INTERVALS;
            }
        },
        PLATFORMS {
            @Override
            public String toString() {
                return TAG_PLATFORMS;
            }
        },
        SCHEMAS {
            @Override
            public String toString() {
                return TAG_SCHEMAS;
            }
        },
        SUMMARY_TYPES {
            @Override
            public String toString() {
                return TAG_SUMMARY_TYPES;
            }
        },
        PROPERTIES {
            @Override
            public String toString() {
                return TAG_PROPERTIES;
            }
        },
        DISCOVERIES {
            @Override
            public String toString() {
                return TAG_DISCOVERIES;
            }

            @Override
            public boolean matches(SqlQuery q1, SqlQuery q2) {
                // Discovery entries differ per platform, so a schema v2 discovery for "cpu" on
                // platform p1 and one for "cpu" on p2 are separate entries here, while the default
                // rule would treat them as duplicates.
                return equalsIncludeNull(q1.getSchema(), q2.getSchema())
                        && equalsIncludeNull(q1.getMetricPath(), q2.getMetricPath())
                        && equalsIncludeNull(q1.getPlatform(), q2.getPlatform());
            }
        },
        DATASOURCE_PROPS {
            @Override
            public String toString() {
                return TAG_DATASOURCE_PROPS;
            }
        },
        FILTERS {
            @Override
            public String toString() {
                return TAG_FILTERS;
            }

            @Override
            public boolean matches(SqlQuery q1, SqlQuery q2) {
                // Filters are keyed by metric path alone, so a second filter for the same metric
                // is a duplicate whatever its schema.
                return equalsIncludeNull(q1.getMetricPath(), q2.getMetricPath());
            }
        };
        /**
         * Default identity for the remaining kinds: same schema and same metric path, each
         * compared with null equal only to null, so an empty string and null count as different.
         */
        public boolean matches(SqlQuery q1, SqlQuery q2) {
            return equalsIncludeNull(q1.getSchema(), q2.getSchema())
                    && equalsIncludeNull(q1.getMetricPath(), q2.getMetricPath());
        }
    };

    /**
     * Opens the query file without a change file, so every later edit rewrites the whole XML file
     * through save.
     */
    public SqlQueryFile(File queryFile, PlatformsFile platformsFile, TypesFile typesFile) throws JDOMException,
            IOException {
        this(queryFile, platformsFile, typesFile, null);
    }

    /**
     * The platform map is filled from the types tree before the queries are loaded; loadQueries
     * itself only reads typesFile and the document.
     */
    public SqlQueryFile(File queryFile, PlatformsFile platformsFile, TypesFile typesFile, File changeFile)
            throws JDOMException, IOException {
        this.file = queryFile;
        this.platformsFile = platformsFile;
        this.typesFile = typesFile;
        this.changeFile = changeFile;
        this.nameToPlatformMap = new HashMap<String, Map<String, Platform>>();
        // Each type yielded by the root is registered together with all its descendants through
        // the recursion in populatePlatformMap.
        for (ObjectType t : typesFile.getRoot()) {
            populatePlatformMap(t);
        }
        loadQueries(queryFile);
    }

    /**
     * Puts a fresh map for the type path, replacing any earlier one, then recurses into child
     * types so each descendant gets its own map.
     */
    private void populatePlatformMap(ObjectType t) {
        HashMap<String, Platform> typeMap = new HashMap<String, Platform>();
        nameToPlatformMap.put(t.getPath(), typeMap);
        populatePlatformMap(typeMap, platformsFile.getPlatforms(t));
        for (ObjectType childType : t) {
            populatePlatformMap(childType);
        }
    }

    /**
     * Depth-first walk over the platform tree; the root node is not registered, names are
     * lowercased so getPlatform is case-insensitive, and a later platform with the same lowercased
     * name replaces an earlier one.
     */
    private void populatePlatformMap(Map<String, Platform> nameMap, Platform p) {
        if (!p.isRoot()) {
            nameMap.put(p.getName().toLowerCase(), p);
        }
        for (Platform child : p) {
            populatePlatformMap(nameMap, child);
        }
    }

    /**
     * Order matters: the document is parsed, the change file is replayed onto it, the legacy
     * section is rewritten, typed lists are created, and only then are query elements turned into
     * SqlQuery objects, so the lists always reflect base file plus changes.
     */
    private void loadQueries(File queryFile) throws JDOMException, IOException {
        // Both SAX features are switched off so entity references to outside resources are not
        // expanded while parsing.
        SAXBuilder builder = new SAXBuilder();
        //do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        FileInputStream fis = new FileInputStream(queryFile);
        doc = builder.build(fis);
        fis.close();
        // Changes are replayed on the DOM, not on the lists, which is why the lists are created
        // only afterwards.
        applyChanges();
        schemaDiscoveryQueries = new CopyOnWriteArrayList<SqlQuery>();
        platformDiscoveryQueries = new CopyOnWriteArrayList<SqlQuery>();
        intervalDiscoveryQueries = new CopyOnWriteArrayList<SqlQuery>();
        summaryTypeQueries = new CopyOnWriteArrayList<SqlQuery>();
        platformPropertiesQueries = new CopyOnWriteArrayList<SqlQuery>();
        datasourcePropQueries = new CopyOnWriteArrayList<SqlQuery>();
        Element root = doc.getRootElement();
        // A system-properties section is renamed in place to a discoveries section typed /system,
        // or dropped from the document when the types tree has no child named "system".
        if (root.getChild("system-properties") != null) {
            Element elem = root.getChild("system-properties");
            elem.setName(TAG_DISCOVERIES);
            if (typesFile.getRoot().get("system") != null) {
                elem.setAttribute("type", "/system");
            } else {
                elem.getParent().removeContent(elem);
            }
        }
        // addQuery looks up typeMaps by the section's type attribute, so the three lists for each
        // type path must exist before any typed section is processed.
        for (ObjectType type : typesFile.getRoot().getChildren()) {
            addTypeToQueryMap(type);
        }
        // getChild returns null for a missing section and processItems(Element) then does nothing;
        // within a section, list order equals document order, which recency ties, group moves and
        // getPropQueriesToExecute depend on.
        processItems(root.getChild(TAG_SCHEMAS));
        processItems(root.getChild(TAG_PLATFORMS));
        processItems(root.getChild(TAG_INTERVALS));
        processItems(root.getChild(TAG_SUMMARY_TYPES));
        processItems(root.getChild(TAG_PROPERTIES));
        processItems(root.getChild(TAG_DATASOURCE_PROPS));
        queryLists.put(QueryType.SCHEMAS, schemaDiscoveryQueries);
        queryLists.put(QueryType.PLATFORMS, platformDiscoveryQueries);
        queryLists.put(QueryType.INTERVALS, intervalDiscoveryQueries);
        queryLists.put(QueryType.SUMMARY_TYPES, summaryTypeQueries);
        queryLists.put(QueryType.PROPERTIES, platformPropertiesQueries);
        queryLists.put(QueryType.DATASOURCE_PROPS, datasourcePropQueries);
        // getChildren returns every section with that tag, so several metrics sections with
        // different type attributes are each processed into their own type's lists.
        processTypedItems(root.getChildren(TAG_DISCOVERIES));
        processTypedItems(root.getChildren(TAG_FILTERS));
        processTypedItems(root.getChildren(TAG_METRICS));
    }

    /**
     * A 'typed' tag in sql.xml without a type attribute is treated as belonging to the system type.
     */
    private void processTypedItems(List<Element> children) {
        // A section with no type attribute is filed under /system, so its queries land in
        // typeMaps.get("/system").
        for (Element elem : children) {
            String objectType = elem.getAttributeValue("type");
            if (objectType == null) {
                objectType = "/system";
            }
            if (objectType != null) {
                processItems(elem, objectType);
            }
        }
    }

    /**
     * Creates empty DISCOVERIES, FILTERS and METRICS lists for the type path and recurses so every
     * descendant type gets lists too.
     */
    private void addTypeToQueryMap(ObjectType type) {
        Map<QueryType, List<SqlQuery>> map = new HashMap<QueryType, List<SqlQuery>>();
        map.put(QueryType.DISCOVERIES, new CopyOnWriteArrayList<SqlQuery>());
        map.put(QueryType.FILTERS, new CopyOnWriteArrayList<SqlQuery>());
        map.put(QueryType.METRICS, new CopyOnWriteArrayList<SqlQuery>());
        typeMaps.put(type.getPath(), map);
        for (ObjectType child : type) {
            addTypeToQueryMap(child);
        }
    }

    /**
     * Entry for untyped sections: a null element means the section is absent; the object type
     * passed on is null because addQuery routes these by parent name alone.
     */
    private void processItems(Element parentElem) {
        if (parentElem == null) {
            return;
        }
        processItems(parentElem, null);
    }

    private void processItems(Element parentElem, String objectType) {
        // One pass per query element; a missing metric, schema or platform attribute becomes the
        // empty string, so loaded queries carry "" where queries made by the add methods can carry
        // null.
        for (Element elem : (List<Element>) parentElem.getChildren()) {
            String metricPath = elem.getAttributeValue(PROP_METRIC);
            String schema = elem.getAttributeValue(PROP_SCHEMA);
            // getTextTrim returns the element's text and CDATA content with surrounding whitespace
            // removed, so leading and trailing blank lines of the SQL are dropped.
            String sql = elem.getTextTrim();
            String platform = elem.getAttributeValue(PROP_PLATFORM);
            String description = elem.getAttributeValue(PROP_DESCRIPTION);
            String rowProcessor = null;

            if (platform == null) {
                platform = "";
            }

            if (metricPath == null) {
                metricPath = "";
            }

            if (schema == null) {
                schema = "";
            }
            // Column name, lowercased, to an ordered map of match pattern to replace pattern; two
            // layouts are read, processor elements wrapped in a processors element or placed
            // directly under the query.
            final Map<String, LinkedHashMap<Pattern, Pattern>> colProcessors = new HashMap<String, LinkedHashMap<Pattern, Pattern>>();
            if (elem.getChild(PROCESSORS) != null) {
                Element processorsElem = elem.getChild(PROCESSORS);
                for (Element processorElem : (List<Element>) processorsElem.getChildren(PROCESSOR)) {
                    // In the wrapped layout a processor without a column attribute is skipped.
                    if (processorElem.getAttributeValue("column") == null) {
                        continue;
                    }
                    String colName = processorElem.getAttributeValue("column").toLowerCase();
                    LinkedHashMap<Pattern, Pattern> columnMap = new LinkedHashMap<Pattern, Pattern>();
                    for (Element entryElem : (List<Element>) processorElem.getChildren("entry")) {
                        // LinkedHashMap keeps the entries in document order; a repeated match
                        // pattern string overwrites the earlier replace pattern only if the two
                        // Pattern keys are equal.
                        columnMap.put(SqlQuery.createPattern(entryElem.getAttributeValue("match")),
                                SqlQuery.createPattern(entryElem.getAttributeValue("replace")));
                    }
                    // A second processor for the same lowercased column replaces the first one's
                    // map.
                    colProcessors.put(colName, columnMap);
                }
            } else {
                for (Element processorElem : (List<Element>) elem.getChildren(PROCESSOR)) {
                    String colName = processorElem.getAttributeValue("column").toLowerCase();
                    LinkedHashMap<Pattern, Pattern> columnMap = new LinkedHashMap<Pattern, Pattern>();
                    for (Element entryElem : (List<Element>) processorElem.getChildren("entry")) {
                        columnMap.put(SqlQuery.createPattern(entryElem.getAttributeValue("match")),
                                SqlQuery.createPattern(entryElem.getAttributeValue("replace")));
                    }
                    colProcessors.put(colName, columnMap);
                }
            }
            Element rowProcElem = elem.getChild(ROW_PROCESSOR);
            if (rowProcElem != null) {
                rowProcessor = rowProcElem.getTextTrim();
            }
            // Metric and platform attributes may be comma lists, and one SqlQuery is added per
            // metric/platform pair, all sharing this element; metric="a,b" with platform="p1,p2"
            // yields four queries, while an empty attribute splits to one empty string and yields
            // one.
            addQuery(elem, metricPath.split(","), platform.split(","), sql, schema, description, colProcessors,
                    rowProcessor, objectType);
        }
    }

    /**
     * Apply any changes, which are stored in an append-only file. Each line holds an encoded path, an action
     * to perform at that path and optional arguments for the action, separated by spaces:
     * PATH ACTION ACTIONARGS
     */
    private void applyChanges() throws IOException {
        if (changeFile == null || !changeFile.exists()) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(changeFile));
            int linecount = 0;
            String line = in.readLine();
            while (line != null) {
                try {
                    // The path ends at the first space, so the text "vm_catalog /" is joined to
                    // "vm_catalog" before splitting, keeping that sequence inside the path token.
                    line = line.replace("vm_catalog /", "vm_catalog");
                    line = line.trim();
                    if (line.length() != 0) {
                        // A non-blank line with no space makes indexOf return -1 and substring
                        // throw; the catch below logs it and the next line is still applied.
                        String sqlPath = line.substring(0, line.indexOf(" "));
                        line = line.substring(sqlPath.length()).trim();
                        String decodedPath = StringUtils.decodePath(sqlPath);
                        String action = line;
                        String actionArgs = null;
                        // The action is the token after the path; anything after it is the
                        // argument string, trimmed, or null when the action stands alone.
                        if (line.indexOf(" ") != -1) {
                            action = line.substring(0, line.indexOf(" "));
                            actionArgs = line.substring(action.length()).trim();
                        }
                        // add-type appends empty metrics, discoveries and filters sections
                        // carrying the decoded type path; the argument (addObjectType writes
                        // "all") is not read.
                        if (action.equalsIgnoreCase("add-type")) {
                            Element newElem = new Element(TAG_METRICS);
                            newElem.setAttribute("type", decodedPath);
                            doc.getRootElement().addContent(newElem);
                            newElem = new Element(TAG_DISCOVERIES);
                            newElem.setAttribute("type", decodedPath);
                            doc.getRootElement().addContent(newElem);
                            newElem = new Element(TAG_FILTERS);
                            newElem.setAttribute("type", decodedPath);
                            doc.getRootElement().addContent(newElem);
                        } else if (action.equalsIgnoreCase("remove-type")) {
                            Element elemToRemove = JDOMUtils.findChild(doc.getRootElement(), TAG_METRICS, "type",
                                    decodedPath);
                            if (elemToRemove != null) {
                                doc.getRootElement().removeContent(elemToRemove);
                            }
                            elemToRemove = JDOMUtils.findChild(doc.getRootElement(), TAG_DISCOVERIES, "type",
                                    decodedPath);
                            if (elemToRemove != null) {
                                doc.getRootElement().removeContent(elemToRemove);
                            }
                            elemToRemove = JDOMUtils.findChild(doc.getRootElement(), TAG_FILTERS, "type", decodedPath);
                            if (elemToRemove != null) {
                                doc.getRootElement().removeContent(elemToRemove);
                            }
                        } else if (action.equalsIgnoreCase("rename-type")) {
                            String actionArg = StringUtils.decodePath(actionArgs);
                            Element elemToRename = JDOMUtils.findChild(doc.getRootElement(), TAG_METRICS, "type",
                                    actionArg);
                            if (elemToRename != null) {
                                elemToRename.setAttribute("type", decodedPath);
                            }
                            elemToRename = JDOMUtils.findChild(doc.getRootElement(), TAG_DISCOVERIES, "type",
                                    actionArg);
                            if (elemToRename != null) {
                                elemToRename.setAttribute("type", decodedPath);
                            }
                            elemToRename = JDOMUtils.findChild(doc.getRootElement(), TAG_FILTERS, "type", actionArg);
                            if (elemToRename != null) {
                                elemToRename.setAttribute("type", decodedPath);
                            }
                        } else {
                            // Any other action addresses one element by XPath below the root,
                            // which must be named queries; e.g. "/platforms/query[ not(@metric)
                            // and @platform='p1' and not(@schema) ]" is evaluated as
                            // "/queries/platforms/query[...]".
                            String xPath = "/queries" + decodedPath;
                            Element elem = (Element) new JDOMXPath(xPath).selectSingleNode(doc);
                            if (elem == null) {
                                // A path that selects nothing aborts only this line through the
                                // per-line catch, so later lines that depend on this element fail
                                // the same way.
                                throw new Exception("Element not found: " + xPath);
                            }
                            // create-set appends a new query element whose metric, platform and
                            // schema come from the encoded "metric;platform;schema" arguments; the
                            // next lines written with it (set CDATA and so on) find it again
                            // through those attributes.
                            if (action.equalsIgnoreCase(CREATE_SET)) {
                                //create new query based on template, with metric; platform; schema
                                Element newMetricSql = new Element("query");
                                setAllAttributes(actionArgs, newMetricSql);
                                elem.getChildren().add(newMetricSql);
                            } else if (action.equalsIgnoreCase(CREATE)) {
                                // create appends an empty child named by the argument, e.g.
                                // processors, processor or row-processor, for later set or
                                // create-entry lines to fill.
                                Element newChild = new Element(actionArgs);
                                elem.getChildren().add(newChild);
                            } else if (action.equalsIgnoreCase(CREATE_ENTRY)) {
                                Element newEntry = new Element("entry");
                                setEntryAttributes(actionArgs, newEntry);
                                elem.getChildren().add(newEntry);
                            } else if (action.equalsIgnoreCase(DELETE)) {
                                // delete detaches the selected element, with its SQL, processors
                                // and row processor, from its parent.
                                elem.detach();
                            } else if (action.equalsIgnoreCase(SET)) {
                                //the arguments are a single name=value pair
                                setSingleAttribute(actionArgs, elem);
                            } else if (action.equalsIgnoreCase(MOVE_UP)) {
                                // move-up and move-down shift the element one place among its
                                // parent's element children; at the first position the index
                                // becomes -1, the add throws and the catch logs the line.
                                Element parent = elem.getParent();
                                int elemPos = parent.getChildren().indexOf(elem);
                                parent.removeContent(elem);
                                parent.getChildren().add(elemPos - 1, elem);
                            } else if (action.equalsIgnoreCase(MOVE_DOWN)) {
                                Element parent = elem.getParent();
                                int elemPos = parent.getChildren().indexOf(elem);
                                parent.removeContent(elem);
                                parent.getChildren().add(elemPos + 1, elem);
                            } else if (action.equalsIgnoreCase(INSERT_AT)) {
                                Element parent = elem.getParent();
                                int elemPos = Integer.parseInt(actionArgs);
                                parent.removeContent(elem);
                                parent.getChildren().add(elemPos, elem);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Error applying change from " + changeFile.getAbsolutePath() + ";" + linecount + " : "
                            + e.getMessage());
                    logger.debug("", e);
                }
                // linecount advances after the next read, so the logged count is the zero-based
                // index of the failing line.
                line = in.readLine(); //Get the next line for processing
                linecount++;
            }
            in.close();
        } catch (FileNotFoundException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    /**
     * The argument string is split at its first '=', so "description=a=b" sets description to
     * "a=b"; CDATA and description values are decoded with decodeTextboxString, metric values with
     * decodePath, and any other name is set as written.
     */
    private void setSingleAttribute(String actionArgs, Element elem) {
        String pname = actionArgs.substring(0, actionArgs.indexOf("="));
        String pvalue = actionArgs.substring(pname.length() + 1);
        String value = StringUtils.decodeTextboxString(pvalue);

        // The pseudo-name CDATA sets the SQL text: the first CDATA section is replaced, or one is
        // added if none exists. An empty value or the text null leaves the element unchanged; for
        // description it removes the attribute, as updateSqlDesc does.
        if (pname.equals("CDATA")) {
            if (value.isEmpty() || value.equals("null")) {
                //noop
            } else {
                boolean set = false;
                for (Object o : (elem.getContent())) {
                    if (o instanceof CDATA) {
                        ((CDATA) o).setText(value);
                        set = true;
                        break;
                    }
                }
                if (!set) {
                    elem.addContent(new CDATA(value));
                }
            }
        } else if (pname.equals(PROP_DESCRIPTION)) {
            if (value.isEmpty() || value.equals("null")) {
                elem.removeAttribute(pname);
            } else {
                elem.setAttribute(pname, value);
            }
        } else if (pname.equals(PROP_METRIC)) {
            String decodePath = StringUtils.decodePath(pvalue);
            elem.setAttribute(pname, decodePath);
        } else {
            elem.setAttribute(pname, pvalue);
        }
    }

    /**
     * The full edit command comes through bundled together as its own string, which needs to be unpacked inside here.
     * @param actionArgs - [metric];[platform];[schema]
     * @param elem - the query element to fill in
     */
    private void setAllAttributes(String actionArgs, Element elem) {
        // String.split drops trailing empty fields, so "cpu;;" yields one element and only metric
        // is set; empty fields are skipped, leaving that attribute absent, which matches not(@...)
        // in later change paths.
        String[] ArgSplits = actionArgs.split(";");
        try {
            if (ArgSplits.length > 0 && ArgSplits[0] != null && ArgSplits[0].length() > 0)
                elem.setAttribute("metric", StringUtils.decodePath(ArgSplits[0]));
            if (ArgSplits.length > 1 && ArgSplits[1] != null && ArgSplits[1].length() > 0)
                elem.setAttribute("platform", StringUtils.decodePath(ArgSplits[1]));
            if (ArgSplits.length > 2 && ArgSplits[2] != null && ArgSplits[2].length() > 0)
                elem.setAttribute("schema", StringUtils.decodePath(ArgSplits[2]));
        } catch (Exception e) {
            //Fall back to decoding the whole argument string when the parts could not be decoded one by one
            if (e instanceof IndexOutOfBoundsException) {
                ArgSplits = StringUtils.decodePath(actionArgs).split(";");
            }
            if (ArgSplits[0] != null && ArgSplits[0].length() > 0)
                elem.setAttribute("metric", ArgSplits[0]);
            if (ArgSplits[1] != null && ArgSplits[1].length() > 0)
                elem.setAttribute("platform", ArgSplits[1]);
            if (ArgSplits.length > 2 && ArgSplits[2] != null && ArgSplits[2].length() > 0)
                elem.setAttribute("schema", ArgSplits[2]);
        }
    }

    /**
     * Fill in the attributes of the entry, which are: match, replace
     * @param actionArgs - these are the arguments for the new element to take, as string, with splits of
     * 	[match];[replace]
     * @param elem - the Element created for the entry tag to change
     */
    private void setEntryAttributes(String actionArgs, Element elem) {
        // Takes "match;replace" with no decoding, in the form the processor-writing methods emit:
        // the two patterns' strings joined by one ';'.
        String[] ArgSplits = actionArgs.split(";");
        if (ArgSplits[0] != null)
            elem.setAttribute("match", ArgSplits[0]);
        if (ArgSplits[1] != null)
            elem.setAttribute("replace", ArgSplits[1]);
    }

    /**
     * Supports the addition of several queries, given a multivalue metric and/or
     * platform string.
     * 
     * @param elem
     * @param metrics
     * @param platforms
     * @param sql
     * @param schema
     * @param desc
     * @param processors
     */
    void addQuery(Element elem, String[] metrics, String[] platforms, String sql, String schema, String desc,
            Map<String, LinkedHashMap<Pattern, Pattern>> processors, String rowProcessor, String objectType) {
        // Cross product of the split metric and platform lists; every resulting query is mapped to
        // the same element.
        for (int i = 0; i < metrics.length; i++) {
            String metric = metrics[i];
            for (int j = 0; j < platforms.length; j++) {
                String platform = platforms[j];
                addQuery(elem, metric, platform, sql, schema, desc, processors, rowProcessor, objectType);
            }
        }
    }

    void addQuery(Element element, String metric, String platform, String sql, String schema, String desc,
            Map<String, LinkedHashMap<Pattern, Pattern>> processors, String rowProcessor, String objectType) {
        // The query's kind comes from its parent element's name, compared case-insensitively;
        // typed kinds also need objectType to be a key of typeMaps, and a parent name matching no
        // section leaves the query only in queryMap.
        String parentElemName = element.getParent().getName();
        // Metric and platform are trimmed so a comma list written as "a, b" gives "a" and "b";
        // schema is kept as read.
        SqlQuery query = new SqlQuery(platform.trim(), metric.trim(), sql, schema, desc, processors, rowProcessor);
        if (parentElemName.equalsIgnoreCase(TAG_SCHEMAS)) {
            schemaDiscoveryQueries.add(query);
        } else if (parentElemName.equalsIgnoreCase(TAG_PLATFORMS)) {
            platformDiscoveryQueries.add(query);
        } else if (parentElemName.equalsIgnoreCase(TAG_INTERVALS)) {
            intervalDiscoveryQueries.add(query);
        } else if (parentElemName.equalsIgnoreCase(TAG_SUMMARY_TYPES)) {
            summaryTypeQueries.add(query);
        } else if (parentElemName.equalsIgnoreCase(TAG_PROPERTIES)) {
            platformPropertiesQueries.add(query);
        } else if (parentElemName.equalsIgnoreCase(TAG_DATASOURCE_PROPS)) {
            datasourcePropQueries.add(query);
        } else if (parentElemName.equalsIgnoreCase(TAG_METRICS)) {
            typeMaps.get(objectType).get(QueryType.METRICS).add(query);
        } else if (parentElemName.equalsIgnoreCase(TAG_DISCOVERIES)) {
            typeMaps.get(objectType).get(QueryType.DISCOVERIES).add(query);
        } else if (parentElemName.equalsIgnoreCase(TAG_FILTERS)) {
            typeMaps.get(objectType).get(QueryType.FILTERS).add(query);
        }
        queryMap.put(query, element);
    }

    /**
     * The named getters return the live lists, so callers see later edits and can mutate them
     * directly.
     */
    public List<SqlQuery> getSchemaDiscoveryQueries() {
        return schemaDiscoveryQueries;
    }

    public List<SqlQuery> getIntervalDiscoveryQueries() {
        return this.intervalDiscoveryQueries;
    }

    public List<SqlQuery> getSummaryTypesQueries() {
        return this.summaryTypeQueries;
    }

    /**
     * This is to be used if the queryType = SCHEMAS, PLATFORMS, INTERVALS, SUMMARY_TYPES, PROPERTIES or DATASOURCE_PROPS
     * Otherwise, choose between METRICS, DISCOVERIES or FILTERS with getQueries(ot, qt)
     * @param qt
     * @return
     */
    public List<SqlQuery> getQueries(QueryType qt) {
        // queryLists holds no list for METRICS, DISCOVERIES or FILTERS, so for those values
        // Collections.unmodifiableList receives null and throws NullPointerException.
        return Collections.unmodifiableList(queryLists.get(qt));
    }

    /**
     * Returns the typed queries (METRICS, DISCOVERIES, FILTERS) of the given object type, or the untyped
     * queries of the given kind when objectType is null.
     * @param objectType - namespace and its type path
     * @param qt - tells the method which set of queries to use
     * @return - the backing list of queries, or an empty list if there is none
     */
    public List<SqlQuery> getQueries(String objectType, QueryType qt) {
        // Returns the live backing list, which moveUp, insertAt, addQuery and the remove methods
        // mutate in place; for an unknown type path the fresh empty list is not stored, so
        // anything added to it is lost.
        List<SqlQuery> ret = null;
        if (objectType != null) {
            Map<QueryType, List<SqlQuery>> typeMap = this.typeMaps.get(objectType);
            if (null != typeMap)
                ret = typeMap.get(qt);
        } else {
            ret = queryLists.get(qt);
        }
        if (null == ret) {
            ret = new ArrayList<SqlQuery>();
        }
        return ret;
    }

    /**
     * Distinct schemas in the order of the schema discovery queries; isSupported, isMoreRecentThan
     * and getNamedPropComparator read an earlier index as a newer schema, so moving a schema query
     * changes which queries win.
     */
    public List<String> getSchemaNames() {
        List<String> ret = new ArrayList<String>();
        for (SqlQuery q : schemaDiscoveryQueries) {
            if (!ret.contains(q.getSchema())) {
                ret.add(q.getSchema());
            }
        }
        return ret;
    }

    /**
     * Returns a set of all the platforms in the queries file. This does not
     * provide any hierarchy, just a list.
     * 
     * @return
     */
    public List<String> getPlatforms() {
        // Distinct platform names in the order of the platform discovery queries, duplicates
        // across schemas kept once.
        List<String> ret = new ArrayList<String>();
        for (SqlQuery q : platformDiscoveryQueries) {
            if (!ret.contains(q.getPlatform())) {
                ret.add(q.getPlatform());
            }
        }
        return ret;
    }

    /**
     * Stored metric paths carry no leading slash, so "/cpu/usage" is matched as "cpu/usage";
     * matching is case-insensitive and drops queries whose schema is newer than the data source's
     * before platform resolution.
     */
    public SqlQuery getMetricQuery(String objectType, Platform p, String metricPath, String datasourceSchema) {
        if (metricPath == null) {
            return null;
        }

        if (metricPath.startsWith("/")) {
            metricPath = metricPath.substring(1);
        }
        List<SqlQuery> supportedQueries = new ArrayList<SqlQuery>();
        for (SqlQuery q : getQueries(objectType, QueryType.METRICS)) {
            if (q.getMetricPath().equalsIgnoreCase(metricPath) && isSupported(q, datasourceSchema)) {
                supportedQueries.add(q);
            }
        }
        return getMetricQuery(p, supportedQueries);
    }

    /**
     * A winner with blank SQL means the metric is explicitly not collected for that platform, and
     * the caller gets null.
     */
    private SqlQuery getMetricQuery(Platform p, List<SqlQuery> supportedQueries) {
        SqlQuery ret = getMostSubclassedQuery(p, supportedQueries);
        if (ret != null) {
            if (ret.getSql().trim().length() == 0) {
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Walks from p up its parents; at each level queries named for that platform compete on
     * recency with the current winner, so a parent's newer-schema query beats a child's older one
     * (schemas [v2,v1]: child "c" has v1, parent "p" has v2, result is p's v2 query).
     */
    SqlQuery getMostSubclassedQuery(Platform p, List<SqlQuery> supportedQueries) {
        SqlQuery ret = null;
        Platform platform = p;
        while (platform != null) {
            for (SqlQuery q : supportedQueries) {
                if (q.getPlatform().equalsIgnoreCase(platform.getName())) {
                    if (ret == null || isMoreRecentThan(q, ret)) {
                        // A blank-SQL match is kept as a placeholder carrying only its schema, so
                        // it still wins or loses on recency but yields no SQL.
                        if (q.getSql() == null || q.getSql().trim().length() == 0) {
                            //Set to an empty query so future queries can be compared against it.
                            ret = new SqlQuery("", "", "", q.getSchema(), "", null, null);
                        } else {
                            ret = q;
                        }
                    }
                }
            }
            // Without metric support the walk continues to the parent; a null parent ends the loop
            // and the current winner is returned.
            if (platform.getMetricSupport().isEmpty()) {
                platform = platform.getParent();
            } else {
                // A platform with a metric-support list ends the parent walk: a non-blank winner
                // found so far is returned; otherwise each listed name is resolved in the /system
                // platform map and tried in list order, and the first platform that yields SQL
                // wins, else null.
                if (ret != null && ret.getSql().length() > 0) {
                    break;
                }
                for (String ancestor : platform.getMetricSupport()) {
                    Platform ancPlatform = getPlatform(ancestor);
                    if (ancPlatform != null) {
                        SqlQuery q2 = getMetricQuery(ancPlatform, supportedQueries);
                        if (q2 != null)
                            return q2;
                    }
                }
                return null;
            }
        }
        return ret;
    }

    /**
     * Returns whether the specified query can be executed on the specified
     * schema.
     * 
     * @param q
     * @param datasourceSchema
     * @return
     */
    private boolean isSupported(SqlQuery q, String datasourceSchema) {
        if (q.getSchema() == null) {
            return true;
        }
        //We have a set of schemas and assume they are ordered "newer to older" so a query for newer schemas won't
        //work on earlier schemas.
        List<String> schemas = getSchemaNames();
        // A query schema missing from the list gives -1, which passes only when the data-source
        // schema is missing too; the schema list is rebuilt on every call.
        int querySchemaIndex = schemas.indexOf(q.getSchema());
        int dsSchemaIndex = schemas.indexOf(datasourceSchema);
        return dsSchemaIndex <= querySchemaIndex;
    }

    /**
     * Returns the filter queries of the given object type.
     * 
     * @param objectType
     * @return
     */
    public List<SqlQuery> getFilters(String objectType) {
        // typeMaps.get returns null for an unknown type path, and the chained get then throws
        // NullPointerException.
        return Collections.unmodifiableList(this.typeMaps.get(objectType).get(QueryType.FILTERS));
    }

    /**
     * Returns the discovery queries of the system object type.
     * 
     * @return
     */
    public List<SqlQuery> getSystemPropQueries() {
        // Needs a /system entry in typeMaps, which loadQueries creates only if the types tree
        // contains that path.
        return Collections.unmodifiableList(this.typeMaps.get("/system").get(QueryType.DISCOVERIES));
    }

    /**
     * Get the datasource prop queries to execute, optionally keeping the empty
     * querys.
     * 
     * @param datasourceSchema
     * @param keepEmptyQuery
     * @return
     */
    public List<SqlQuery> getDatasourcePropQueriesToExecute(String datasourceSchema, boolean keepEmptyQuery) {
        // Passes a null object type, so the untyped DATASOURCE_PROPS list is used.
        return this.getPropQueriesToExecute(QueryType.DATASOURCE_PROPS, datasourceSchema, null, keepEmptyQuery);
    }

    /**
     * Get the datasource prop queries to execute, TAKING OUT the empty querys.
     * 
     * @param datasourceSchema
     * @return
     */
    public List<SqlQuery> getDatasourcePropQueriesToExecute(String datasourceSchema) {
        return this.getDatasourcePropQueriesToExecute(datasourceSchema, false);
    }

    /**
     * Returns the discovery queries to execute for the given type, one per property name.
     * 
     * @return
     */
    public List<SqlQuery> getDiscoveryQueriesToExecute(String objectType, String datasourceSchema, boolean keepEmptyQuery) {
        // Discovery queries are read from the typed lists of objectType; each property name yields
        // at most one query.
        return this.getPropQueriesToExecute(QueryType.DISCOVERIES, datasourceSchema, objectType, keepEmptyQuery);
    }

    public List<SqlQuery> getDiscoveryQueriesToExecute(String objectType, String datasourceSchema) {
        return this.getDiscoveryQueriesToExecute(objectType, datasourceSchema, false);
    }

    /**
     * Utility method that does the grunt work of querying the xml file and
     * returing the queries to execute.
     * 
     * @param type
     * @param datasourceSchema
     * @param keepEmptyQuery
     * @return
     */
    private List<SqlQuery> getPropQueriesToExecute(QueryType type, String datasourceSchema, String objectType,
            boolean keepEmptyQuery) {
        // Groups the supported queries by metric path in first-seen order; each group is sorted
        // newest schema first and only its head is returned.
        Map<String, List<SqlQuery>> nameToQueryMap = new LinkedHashMap<String, List<SqlQuery>>();
        for (SqlQuery q : getQueries(objectType, type)) {
            if (isSupported(q, datasourceSchema)) {
                List<SqlQuery> namedQueries = nameToQueryMap.get(q.getMetricPath());
                if (namedQueries == null) {
                    namedQueries = new ArrayList<SqlQuery>();
                    nameToQueryMap.put(q.getMetricPath(), namedQueries);
                }
                namedQueries.add(q);
            }
        }
        List<SqlQuery> ret = new ArrayList<SqlQuery>();
        for (String namedQuery : nameToQueryMap.keySet()) {
            List<SqlQuery> namedQueries = nameToQueryMap.get(namedQuery);
            // Within a group the head is the newest supported schema; queries without a schema
            // sort last, so they act as the fallback.
            Collections.sort(namedQueries, getNamedPropComparator());
            if (namedQueries.size() > 0) {
                String sql = namedQueries.get(0).getSql();
                // A head with blank SQL is dropped unless keepEmptyQuery is set, so a newer blank
                // query hides older non-empty ones for the same name; null SQL is always dropped.
                if (null != sql && (sql.trim().length() > 0 || keepEmptyQuery)) {
                    ret.add(namedQueries.get(0));
                }
            }
        }
        return ret;

    }

    /**
     * Used for sorting named properties, so that the queries to collect named prop values
     * are ordered with the most recent query first.
     * 
     * @return
     */
    public Comparator<SqlQuery> getNamedPropComparator() {
        // The schema order is captured once, when the comparator is created; later schema moves do
        // not affect it.
        final List<String> allSchemas = getSchemaNames();
        return new Comparator<SqlQuery>() {
            @Override
            public int compare(SqlQuery o1, SqlQuery o2) {
                // Sorts by metric path first, then by schema position; a schema missing from the
                // list has index -1 and sorts ahead of listed schemas.
                int descComp = o1.getMetricPath().compareTo(o2.getMetricPath());
                if (descComp != 0) {
                    return descComp;
                }
                if (o1.getSchema() == null && o2.getSchema() == null)
                    return 0;
                if (o1.getSchema() == null)
                    return 1;
                if (o2.getSchema() == null)
                    return -1;
                int i1 = allSchemas.indexOf(o1.getSchema());
                int i2 = allSchemas.indexOf(o2.getSchema());
                return i1 - i2;
            }
        };
    }

    public List<SqlQuery> getMetricQueries(String objectType, String metricPath) {
        List<SqlQuery> ret = new ArrayList<SqlQuery>();
        // A null path returns null rather than an empty list; matching strips one leading slash,
        // ignores case and does not filter by schema.
        if (metricPath == null) {
            return null;
        }
        if (metricPath.startsWith("/")) {
            metricPath = metricPath.substring(1);
        }
        for (SqlQuery q : getQueries(objectType, QueryType.METRICS)) {
            if (q.getMetricPath().equalsIgnoreCase(metricPath)) {
                ret.add(q);
            }
        }
        return ret;
    }

    List<SqlQuery> getMetricQueries(String objectType) {
        // Returns the live METRICS list of the type; an unknown type path throws
        // NullPointerException.
        return this.typeMaps.get(objectType).get(QueryType.METRICS);
    }

    /**
     * Returns the most recent supported query per platform.
     * 
     * @param datasourceSchema
     * @return
     */
    public synchronized List<SqlQuery> getSystemDiscoveryQueries(String datasourceSchema) {
        // Keeps, per platform name, the most recent supported query; the result order follows
        // HashMap iteration and is unspecified.
        Map<String, SqlQuery> queries = new HashMap<String, SqlQuery>();
        for (SqlQuery q : platformDiscoveryQueries) {
            if (isSupported(q, datasourceSchema)) {
                SqlQuery existingQuery = queries.get(q.getPlatform());
                if (existingQuery == null) {
                    queries.put(q.getPlatform(), q);
                } else {
                    if (isMoreRecentThan(q, existingQuery)) {
                        queries.put(q.getPlatform(), q);
                    }
                }
            }
        }
        return new ArrayList<SqlQuery>(queries.values());
    }

    /**
     * Returns whether the first query is more recent than the second. We assume
     * the list of schemas is ordered from newest to oldest.
     * 
     * @param q
     * @param existingQuery
     * @return
     */
    private boolean isMoreRecentThan(SqlQuery q, SqlQuery existingQuery) {

        // A query without schema gets 999, older than any listed schema; a schema missing from the
        // list gets -1, newer than all. Ties return false, so callers keep the query they met
        // first (schemas [v2,v1]: v2 index 0 beats v1 index 1).
        int existingIndex = 999;
        if (existingQuery.getSchema() != null) {
            existingIndex = this.getSchemaNames().indexOf(existingQuery.getSchema());
        }
        int queryIndex = 999;
        if (q.getSchema() != null) {
            queryIndex = this.getSchemaNames().indexOf(q.getSchema());
        }
        return queryIndex < existingIndex;
    }

    /**
     * Retrieves the most recent, compatible summary types query
     * 
     * @param datasourceSchema
     * @return
     */
    public synchronized SqlQuery getSummaryTypesQuery(String datasourceSchema) {
        // Most recent supported query; among equally recent ones the first in list order is kept.
        SqlQuery ret = null;
        for (SqlQuery q : summaryTypeQueries) {
            if (isSupported(q, datasourceSchema)) {
                if (ret == null) {
                    ret = q;
                } else {
                    if (isMoreRecentThan(q, ret)) {
                        ret = q;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Live list of every platform discovery query, unfiltered by schema.
     */
    public List<SqlQuery> getSystemDiscoveryQueries() {
        return platformDiscoveryQueries;
    }

    public List<SqlQuery> getPropertyDiscoveryQueries() {
        return platformPropertiesQueries;
    }

    /**
     * Same selection as getSummaryTypesQuery, over the interval discovery queries.
     */
    public synchronized SqlQuery getIntervalDiscoveryQuery(String datasourceSchema) {
        SqlQuery ret = null;
        for (SqlQuery q : intervalDiscoveryQueries) {
            if (isSupported(q, datasourceSchema)) {
                if (ret == null) {
                    ret = q;
                } else {
                    if (isMoreRecentThan(q, ret)) {
                        ret = q;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Unlike getMostSubclassedQuery, candidates from the platform and all its ancestors compete
     * together; the nearest platform wins a tie because its queries are seen first, and a null
     * platform returns null.
     */
    SqlQuery getPropertyDiscoveryQuery(Platform platform, String datasourceSchema) {
        SqlQuery ret = null;
        for (Platform p = platform; p != null; p = p.getParent()) {
            for (SqlQuery q : platformPropertiesQueries) {
                if (isSupported(q, datasourceSchema) && p.getName().equalsIgnoreCase(q.getPlatform())) {
                    if (ret == null) {
                        ret = q;
                    } else {
                        if (isMoreRecentThan(q, ret)) {
                            ret = q;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns the platform with the given name.
     * 
     * @param platformName
     * @return
     */
    public Platform getPlatform(String objectType, String platformName) {
        // Names are lowercased to match the keys built by populatePlatformMap and createPlatform;
        // an unknown type path yields an empty map and so null.
        return getPlatformMap(objectType).get(platformName.toLowerCase());
    }

    public Platform getPlatform(String platformName) {
        return getPlatform("/system", platformName);
    }

    /**
     * Exact, case-sensitive platform name match, unlike the case-insensitive lookups elsewhere.
     */
    public synchronized SqlQuery getSystemDiscoveryQueries(Platform p, String datasourceSchema) {
        SqlQuery ret = null;
        for (SqlQuery q : platformDiscoveryQueries) {
            if (Utils.equals(p.getName(), q.getPlatform()) && isSupported(q, datasourceSchema)) {
                if (ret == null) {
                    ret = q;
                } else {
                    if (isMoreRecentThan(q, ret)) {
                        ret = q;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Add a schema discovery query to the list and the underlying sql.xml file.
     * 
     * @param schema
     * @param discoveryQuery
     */
    public synchronized SqlQuery addSchema(String schema, String discoveryQuery) {
        //Make sure it doesn't exist
        for (SqlQuery q : getSchemaDiscoveryQueries()) {
            // Duplicate check ignores case; the new query is appended last, so its schema becomes
            // the oldest in getSchemaNames order until it is moved.
            if (schema.equalsIgnoreCase(q.getSchema())) {
                throw new IllegalArgumentException("Cannot add schema - it already exists.");
            }
        }
        // Constructor arguments are platform, metric, sql, schema, description, processors, row
        // processor; the schema query has neither platform nor metric.
        SqlQuery q = new SqlQuery(null, null, discoveryQuery, schema, null, null, null);
        // The generic addQuery looks up the schemas section through JDOMUtils.findChild with a
        // null type and writes the element and change lines.
        return addQuery(q, QueryType.SCHEMAS, -1, null);
    }

    public synchronized SqlQuery addPlatformDiscoveryQuery(String schema, Platform p, String sql,
            Map<String, LinkedHashMap<Pattern, Pattern>> colProcs, String description) {
        if (p == null) {
            throw new IllegalArgumentException("Cannot add systemDiscovery query for a null platform.");
        }
        //Make sure it doesn't exist
        for (SqlQuery q : getSystemDiscoveryQueries()) {
            // Duplicate check on exact schema and platform name; null matches only null.
            if (Utils.equals(schema, q.getSchema()) && Utils.equals(p.getName(), q.getPlatform())) {
                throw new IllegalArgumentException("Cannot add entry - it already exists.");
            }
        }
        SqlQuery q = new SqlQuery(p.getName(), null, sql, schema, null, null, null);
        platformDiscoveryQueries.add(q);

        //Build the XML tag
        Element platforms = doc.getRootElement().getChild(TAG_PLATFORMS);
        Element elem = new Element("query");
        elem.setAttribute(PROP_PLATFORM, p.getName());

        if (schema != null)
            elem.setAttribute(PROP_SCHEMA, schema);
        elem.addContent(new CDATA(sql));
        platforms.addContent(elem);
        queryMap.put(q, elem);

        // Without a change file the XML is rewritten; otherwise create-set goes at the parent
        // path, followed by set CDATA at the new element's attribute path, in that order, because
        // replay must create the element before the second line can find it.
        if (changeFile == null) {
            save();
        } else {
            //create the new query
            List<String> changes = new ArrayList<String>();
            String parentPath = getParentXpath(elem);
            changes.add(StringUtils.encodePath("/" + parentPath) + " " + CREATE_SET + " " + buildChangeDirective(q));
            //populate CDATA
            String encodedSql = StringUtils.encodeTextboxString(sql);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " CDATA=" + encodedSql);
            appendChange(changes);
            // Recorded as CREATED; the updateProcessors and updateSqlDesc calls below only add
            // MODIFIED when the key is absent, so the record stays CREATED.
            addQueryToChangeMap(q, elem);
        }

        // Processors and description are applied after the element exists and is mapped, each
        // writing its own change lines.
        if (colProcs != null && !colProcs.isEmpty())
            this.updateProcessors(q, colProcs);

        if (description != null && description.trim().length() > 0) {
            this.updateSqlDesc(q, description);
        }

        return q;
    }

    public synchronized SqlQuery addPlatformPropertyQuery(String schema, Platform p, String sql,
            Map<String, LinkedHashMap<Pattern, Pattern>> colProcs, String description) {
        if (p == null) {
            throw new IllegalArgumentException("Cannot add systemDiscovery query for a null platform.");
        }
        //Make sure it doesn't exist
        for (SqlQuery q : platformPropertiesQueries) {
            if (Utils.equals(schema, q.getSchema()) && Utils.equals(p.getName(), q.getPlatform())) {
                throw new IllegalArgumentException("Cannot add entry - it already exists.");
            }
        }
        SqlQuery q = new SqlQuery(p.getName(), null, sql, schema, null, null, null);
        platformPropertiesQueries.add(q);

        // Same sequence as addPlatformDiscoveryQuery, writing into the properties section and the
        // platformPropertiesQueries list.
        Element platforms = doc.getRootElement().getChild(TAG_PROPERTIES);
        Element elem = new Element("query");
        elem.setAttribute(PROP_PLATFORM, p.getName());

        if (schema != null)
            elem.setAttribute(PROP_SCHEMA, schema);
        elem.addContent(new CDATA(sql));
        platforms.addContent(elem);
        queryMap.put(q, elem);

        if (changeFile == null) {
            save();
        } else {
            List<String> changes = new ArrayList<String>();
            String parentPath = getParentXpath(elem);
            changes.add(StringUtils.encodePath("/" + parentPath) + " " + CREATE_SET + " " + buildChangeDirective(q));
            //populate CDATA
            String encodedSql = StringUtils.encodeTextboxString(sql);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " CDATA=" + encodedSql);
            appendChange(changes);
            addQueryToChangeMap(q, elem);
        }

        if (colProcs != null && !colProcs.isEmpty())
            this.updateProcessors(q, colProcs);

        if (description != null && description.trim().length() > 0) {
            this.updateSqlDesc(q, description);
        }

        return q;
    }

    private String getParentXpath(Element elem) {
        String parentPath = elem.getParent().getName();
        // Because QueryType.toString equals the section name, keys built from the element here
        // match keys that buildChangeMapKey builds from a QueryType and object type.
        if (elem.getParent().getAttribute("type") != null) {
            parentPath += "[@type=\"" + elem.getParent().getAttributeValue("type") + "\"]";
        }
        return parentPath;
    }

    public synchronized SqlQuery addIntervalDiscoveryQuery(String schema, String ivlDiscoveryQuery,
            Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {
        //Make sure it doesn't exist
        for (SqlQuery q : intervalDiscoveryQueries) {
            // Intervals are unique per schema; a null schema counts as its own value.
            if (Utils.equals(schema, q.getSchema())) {
                throw new IllegalArgumentException("Cannot add entry - it already exists.");
            }
        }
        SqlQuery q = new SqlQuery(null, null, ivlDiscoveryQuery, schema, null, null, null);
        intervalDiscoveryQueries.add(q);

        Element intervalsElem = doc.getRootElement().getChild(TAG_INTERVALS);
        Element elem = new Element("query");

        if (schema != null)
            elem.setAttribute(PROP_SCHEMA, schema);
        elem.addContent(new CDATA(ivlDiscoveryQuery));
        intervalsElem.addContent(elem);
        queryMap.put(q, elem);

        if (changeFile == null) {
            save();
        } else {
            List<String> changes = new ArrayList<String>();
            //create the new query
            changes.add(StringUtils.encodePath("/" + elem.getParent().getName()) + " " + CREATE_SET + " "
                    + buildChangeDirective(q));
            //populate CDATA
            String encodedSql = StringUtils.encodeTextboxString(ivlDiscoveryQuery);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " CDATA=" + encodedSql);
            appendChange(changes);
            addQueryToChangeMap(q, elem);
        }

        if (colProcs != null && !colProcs.isEmpty())
            this.updateProcessors(q, colProcs);

        return q;
    }

    /**
     * Adds a discovery query to the end of the relevant list if no query shares its name.
     * Otherwise adds the discovery query just below the last query that shares the same name.
     * 
     * @param name
     * @param platform
     * @param schema
     * @param sql
     * @param colProcs
     * @param queryType
     * @param objectType
     * @return
     */
    public synchronized SqlQuery addDiscoveryQuery(String name, String platform, String schema, String sql,
            Map<String, LinkedHashMap<Pattern, Pattern>> colProcs, String rowProcessor, QueryType queryType,
            String objectType) {
        // Inserts after the last query with the same name to keep same-name queries contiguous:
        // names [a,a,b] and a new "a" give position 1 and insertion at 2, making [a,a,a,b]; with
        // no match position stays -1 and the query is appended.
        int position = -1;
        SqlQuery q = new SqlQuery(platform, name, sql, schema, null, colProcs, rowProcessor);

        List<SqlQuery> queries = getQueries(objectType, queryType);
        for (int i = 0; i < queries.size(); i++) {
            // Compares the name against each existing query's getQueryName.
            if (name.equals(queries.get(i).getQueryName())) {
                position = i;
            }
        }
        return addQuery(q, queryType, position, objectType);
    }

    /**
     * Adds a discovery query to the end of the relevant list if pos is -1, or adds a discovery query right below
     * the position otherwise.
     * 
     * @param q
     * @param qt
     * @param pos
     * @param type
     * @return
     */
    private synchronized SqlQuery addQuery(SqlQuery q, QueryType qt, int pos, String type) {
        //Make sure the discovery query doesn't alredy exist
        List<SqlQuery> queries = getQueries(type, qt);
        for (SqlQuery existingQuery : queries) {
            // Duplicate test uses the kind's matches rule, so e.g. a second filter for one metric
            // is refused whatever its schema.
            if (qt.matches(q, existingQuery))
                throw new IllegalArgumentException("Cannot add " + qt + " - it already exists.");
        }
        if (pos == -1)
            queries.add(q);
        else
            queries.add(pos + 1, q);

        //Create new query element
        Element parentElem = JDOMUtils.findChild(doc.getRootElement(), qt.toString(), "type", type);
        Element elem = new Element("query");
        if (q.getSchema() != null) {
            elem.setAttribute(PROP_SCHEMA, q.getSchema());
        }
        if (q.getMetricPath() != null) {
            elem.setAttribute(PROP_METRIC, q.getMetricPath());
        }
        if (q.getDescription() != null && q.getDescription().length() > 0) {
            elem.setAttribute(PROP_DESCRIPTION, q.getDescription());
        }

        if (q.getPlatform() != null) {
            elem.setAttribute(PROP_PLATFORM, q.getPlatform());
        }
        if (q.getSql() != null) {
            elem.addContent(new CDATA(q.getSql()));
        }

        //add at proper location
        if (pos == -1)
            parentElem.getChildren().add(elem);
        else
            parentElem.getChildren().add(pos + 1, elem);

        // Processor lines are collected separately and appended after the create-set and set
        // lines, so replay creates the query before addressing its processors element.
        List<String> changes = new ArrayList<String>(), processorChanges = new ArrayList<String>();

        //first create processors element if need be
        Map<String, LinkedHashMap<Pattern, Pattern>> procs = q.getProcessors();
        if (procs != null && !procs.isEmpty()) {
            Element processors = new Element(PROCESSORS);
            // Per column: create the processors element, create a processor, set its column
            // through the plain .../processors/processor path, then add each entry addressed by
            // its column value.
            processorChanges.add(StringUtils.encodePath(buildChangePath(q, processorChanges, elem)) + " " + CREATE + " "
                    + PROCESSORS);
            for (Entry<String, LinkedHashMap<Pattern, Pattern>> p : procs.entrySet()) {
                Element processor = new Element(PROCESSOR);
                processor.setAttribute("column", p.getKey());

                processorChanges.add(StringUtils.encodePath(buildChangePath(q, processorChanges, elem) + "/"
                        + PROCESSORS)
                        + " "
                        + CREATE + " " + PROCESSOR);
                processorChanges.add(StringUtils.encodePath(buildChangePath(q, processorChanges, elem) + "/"
                        + PROCESSORS + "/" + PROCESSOR)
                        + " " + SET + " column=" + p.getKey());

                for (Entry<Pattern, Pattern> e : p.getValue().entrySet()) {
                    Element entry = new Element("entry");
                    entry.setAttribute("match", e.getKey().toString());
                    entry.setAttribute("replace", e.getValue().toString());

                    processorChanges.add(StringUtils.encodePath(buildChangePath(q, processorChanges, elem)
                            + "/processors/processor[ @column='" + p.getKey() + "' ]")
                            + " " + CREATE_ENTRY + " " + e.getKey().toString() + ";" + e.getValue().toString());
                    processor.addContent(entry);
                }
                processors.addContent(processor);
            }
            elem.addContent(processors);
        }

        if (q.getRowProcessor() != null) {
            Element rowProcessor = new Element(ROW_PROCESSOR);
            rowProcessor.addContent(new CDATA(q.getRowProcessor()));
            elem.addContent(rowProcessor);
        }

        queryMap.put(q, elem);

        // Every line for this query goes out in one appendChange call, in the order collected.
        if (changeFile == null) {
            save();
        } else {
            changes.add(StringUtils.encodePath("/" + getParentXpath(elem)) + " " + CREATE_SET + " "
                    + buildChangeDirective(q));
            if (q.getSql() != null) {
                //populate SQL
                String encodedSql = StringUtils.encodeTextboxString(q.getSql());
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " CDATA="
                        + encodedSql);
            }
            //and description if it exists
            if (q.getDescription() != null) {
                String encodedDescStr = StringUtils.encodeTextboxString(q.getDescription());
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " "
                        + PROP_DESCRIPTION + "=" + encodedDescStr);
            }

            //put in processors if they exist
            if (q.getProcessors() != null && !q.getProcessors().isEmpty() && !processorChanges.isEmpty()) {
                changes.addAll(processorChanges);
            }

            //now do row processors
            if (q.getRowProcessor() != null) {
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + CREATE + " "
                        + ROW_PROCESSOR);
                String encodedRowProcessor = StringUtils.encodeTextboxString(q.getRowProcessor());
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + "/" + ROW_PROCESSOR + " "
                        + SET + " CDATA=" + encodedRowProcessor);
            }

            //if we're inserting, take care of insertation
            if (pos != -1)
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + INSERT_AT + " "
                        + (pos + 1));

            appendChange(changes); //all changes added to the appropriate mapping above, append them to the file all at once
            addQueryToChangeMap(q, elem);
        }
        return q;
    }

    public synchronized SqlQuery addFilter(String metric, String dsCondition, String systemCondition, String objectType) {
        // Stored filter metrics have no leading slash; dsCondition becomes the SQL and
        // systemCondition the description argument of the constructor.
        if (metric.startsWith("/")) {
            metric = metric.substring(1);
        }
        SqlQuery q = new SqlQuery(null, metric, dsCondition, null, systemCondition, null, null);

        // A missing type entry is created on the fly, with an ArrayList for FILTERS.
        if (this.typeMaps.get(objectType) == null) {
            this.typeMaps.put(objectType, new ConcurrentHashMap<SqlQueryFile.QueryType, List<SqlQuery>>());
        }
        if (this.typeMaps.get(objectType).get(QueryType.FILTERS) == null) {
            this.typeMaps.get(objectType).put(QueryType.FILTERS, new ArrayList<SqlQuery>());
        }
        List<SqlQuery> filterQueries = this.typeMaps.get(objectType).get(QueryType.FILTERS);
        //Make sure it doesn't exist
        for (SqlQuery existingQuery : filterQueries) {
            // Filters are identified by metric path alone, so one filter per metric and type.
            if (QueryType.FILTERS.matches(existingQuery, q)) {
                throw new IllegalArgumentException("Cannot add entry - it already exists.");
            }
        }

        filterQueries.add(q);
        Element parentElem = JDOMUtils.findChild(doc.getRootElement(), "filters", "type", objectType);
        Element elem = new Element("query");

        //fill in the new query element
        if (q.getMetricPath() != null) {
            elem.setAttribute(PROP_METRIC, q.getMetricPath());
            // The description attribute is filled from getObjectCondition, and only when the query
            // has a metric path.
            if (q.getObjectCondition() != null && !q.getObjectCondition().isEmpty()) {
                elem.setAttribute(PROP_DESCRIPTION, q.getObjectCondition());
            }
        }
        elem.addContent(new CDATA(q.getSql()));
        parentElem.addContent(elem);

        queryMap.put(q, elem);

        if (changeFile == null) {
            save();
        } else {
            List<String> changes = new ArrayList<String>();
            changes.add(StringUtils.encodePath("/" + getParentXpath(elem)) + " " + CREATE_SET + " "
                    + buildChangeDirective(q));
            //populate SQL
            String encodedSql = StringUtils.encodeTextboxString(q.getSql());
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " CDATA="
                    + encodedSql);
            //and description
            String encodedDescStr = StringUtils.encodeTextboxString(q.getDescription());
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " "
                    + PROP_DESCRIPTION + "=" + encodedDescStr);
            appendChange(changes);
            addQueryToChangeMap(q, elem);
        }
        return q;
    }

    public synchronized SqlQuery addSummaryTypeQuery(String schema, String sql,
            Map<String, LinkedHashMap<Pattern, Pattern>> colProcs) {
        //Make sure it doesn't exist
        for (SqlQuery q : summaryTypeQueries) {
            if (Utils.equals(schema, q.getSchema())) {
                throw new IllegalArgumentException("Cannot add entry - it already exists.");
            }
        }
        SqlQuery q = new SqlQuery(null, null, sql, schema, null, null, null);
        summaryTypeQueries.add(q);

        Element intervalsElem = doc.getRootElement().getChild(TAG_SUMMARY_TYPES);
        Element elem = new Element("query");
        if (schema != null)
            elem.setAttribute(PROP_SCHEMA, schema);
        elem.addContent(new CDATA(sql));
        intervalsElem.addContent(elem);
        queryMap.put(q, elem);

        if (changeFile == null) {
            save();
        } else {
            List<String> changes = new ArrayList<String>();
            //create the new query
            changes.add(StringUtils.encodePath("/" + getParentXpath(elem)) + " " + CREATE_SET + " "
                    + buildChangeDirective(q));
            //populate CDATA
            String encodedSql = StringUtils.encodeTextboxString(sql);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " CDATA="
                    + encodedSql);
            appendChange(changes);
            addQueryToChangeMap(q, elem);
        }

        if (colProcs != null && !colProcs.isEmpty())
            this.updateProcessors(q, colProcs);

        return q;
    }

    /**
     * Do an operation to the change map, either adding it in or removing it, based
     * on the contents of the given SQL query and its element.
     * 
     * @param q
     * @param elem
     */
    private void addQueryToChangeMap(SqlQuery q, Element elem) {
        // No record yet gives CREATED; a query re-added after deletion gives MODIFIED; an existing
        // CREATED or MODIFIED record is removed.
        if (!changeMap.containsKey(buildChangeMapKey(q, elem))) {
            changeMap.put(buildChangeMapKey(q, elem), ChangeType.CREATED);
        } else if (changeMap.get(buildChangeMapKey(q, elem)) == ChangeType.DELETED) {
            changeMap.put(buildChangeMapKey(q, elem), ChangeType.MODIFIED); //re-added after a delete
        } else {
            changeMap.remove(buildChangeMapKey(q, elem));
        }
    }

    /**
     * @param qt - Tells the method how to find the correct list, schema, platform, discovery, or filter
     * @param q - the specific query to move up
     * @param objectType - namespace and its type path
     * @return - true if move successful, false if move unsuccessful
     */
    public synchronized boolean moveUp(QueryType qt, SqlQuery q, String objectType) {
        boolean ret = false;
        List<SqlQuery> queries = getQueries(objectType, qt);
        // A query not in the list has index -1 and, like the first query, is not moved; the method
        // then returns false.
        int pos = queries.indexOf(q);
        if (pos > 0) {
            ret = true;
            queries.remove(q);
            queries.add(pos - 1, q);

            Element elem = queryMap.get(q);
            Element parent = elem.getParent();
            // The element moves one place among its parent's element children independently of the
            // list, relying on the two orders matching.
            int elemPos = parent.getChildren().indexOf(elem);
            parent.removeContent(elem);
            parent.getChildren().add(elemPos - 1, elem);

            if (changeFile == null) {
                save();
            } else {
                //queue up command then save
                List<String> changes = new ArrayList<String>();
                // The move-up line addresses the element by its attributes, so replay moves
                // whichever element the path selects.
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + MOVE_UP);
                appendChange(changes);
            }
        }
        return ret;
    }

    /**
     * @param qt - Tells the method how to find the correct list, schema, platform, discovery, or filter
     * @param q - the specific query to move up
     * @param ot - namespace and its type path
     * @return - true if move successful, false if move unsuccessful
     */
    public synchronized boolean moveGroupUp(QueryType qt, SqlQuery q, String ot) {

        boolean ret = false;
        List<SqlQuery> queries = getQueries(ot, qt);
        // A group is the run of adjacent queries with the same metric path; the first group cannot
        // move up.
        NamedGroup thisGroup = getGroupOf(q, queries);
        if (thisGroup.startIndex == 0) {
            return false;
        }

        NamedGroup previousGroup = getGroupOf(queries.get(thisGroup.startIndex - 1), queries);

        //to preserve the order within the group, we start from the top of the group and 
        //keep shuffling up.
        for (int i = thisGroup.startIndex; i < thisGroup.startIndex + thisGroup.size; i++) {
            SqlQuery q2 = queries.get(i);
            for (int j = 0; j < previousGroup.size; j++) {
                moveUp(qt, q2, ot);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Move a whole discovery group down (e.g. metric1 and metric2 discoveries go below metric 3 discovery)
     * 
     * @param qt - Tells the method how to find the correct list, schema, platform, discovery, or filter
     * @param q - the specific query to move up
     * @param ot - namespace and its type path
     * @return - true if move successful, false if move unsuccessful
     */
    public synchronized boolean moveGroupDown(QueryType qt, SqlQuery q, String ot) {
        boolean ret = false;
        List<SqlQuery> queries = getQueries(ot, qt);
        NamedGroup thisGroup = getGroupOf(q, queries);
        // A group that already ends the list cannot move down.
        if (thisGroup.startIndex + thisGroup.size == queries.size()) {
            return false;
        }

        NamedGroup nextGroup = getGroupOf(queries.get(thisGroup.startIndex + thisGroup.size), queries);

        // Members are copied first and moved bottom-first, each by the next group's size:
        // [x1,x2,y] gives [x1,y,x2], then [y,x1,x2].
        SqlQuery[] groupItems = thisGroup.getGroup(queries);

        //to preserve the order within the group, we start from the bottom of the group and 
        //keep shuffling down.
        for (int i = 0; i < groupItems.length; i++) {
            SqlQuery q2 = groupItems[groupItems.length - i - 1];
            for (int j = 0; j < nextGroup.size; j++) {
                moveDown(qt, q2, ot);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Given a (query+qt) within a sub-group of queries with the same name, rename all queries with the same name to newName
     * 
     * @param type - namespace and its type path
     * @param qt - tells what type of query
     * @param query - one of the queries with the sub-group's name
     * @param newName - new name for all the sub-group's queries
     */
    public synchronized void renameGroup(String type, QueryType qt, SqlQuery query, String newName) {
        List<SqlQuery> queries = getQueries(type, qt);

        //make sure this group name doesn't exist
        for (SqlQuery q : queries) {
            // The name check is exact and spans the whole list, including the group being renamed.
            if (q.getMetricPath().equals(newName)) {
                throw new IllegalArgumentException("The name '" + newName + "' is already in use");
            }
        }

        // Each member is renamed through updateMetric, which writes a set metric= line per query.
        for (SqlQuery q : getGroupOf(query, queries).getGroup(queries)) {
            updateMetric(q, newName);
        }
    }

    class NamedGroup {
        /**
         * startIndex and size describe a slice of the list the group was computed from, valid only
         * until that list changes.
         */
        int startIndex, size;

        public NamedGroup(int startIndex, int size) {
            super();
            this.startIndex = startIndex;
            this.size = size;
        }

        SqlQuery[] getGroup(List<SqlQuery> queries) {
            SqlQuery[] ret = new SqlQuery[size];
            for (int i = 0; i < size; i++) {
                ret[i] = queries.get(startIndex + i);
            }
            return ret;
        }

    }

    /**
     * q must be in the list; the scan widens both ways while neighbours share its metric path,
     * compared with null equal only to null.
     */
    private NamedGroup getGroupOf(SqlQuery q, List<SqlQuery> queries) {
        int startIndex = queries.indexOf(q);
        int endIndex = startIndex;
        while (startIndex > 0 && equalsIncludeNull(queries.get(startIndex - 1).getMetricPath(), q.getMetricPath())) {
            startIndex--;
        }
        while (endIndex < queries.size() - 1 && equalsIncludeNull(queries.get(endIndex + 1).getMetricPath(), q.getMetricPath())) {
            endIndex++;
        }
        return new NamedGroup(startIndex, endIndex - startIndex + 1);
    }

    public synchronized void moveDown(QueryType qt, SqlQuery q, String objectType) {
        List<SqlQuery> queries = getQueries(objectType, qt);

        int pos = queries.indexOf(q);
        // The last query is not moved; q must be in the list.
        if (pos < queries.size() - 1) {
            queries.remove(q);
            queries.add(pos + 1, q);

            Element elem = queryMap.get(q);
            Element parent = elem.getParent();
            int elemPos = parent.getChildren().indexOf(elem);
            parent.removeContent(elem);
            parent.getChildren().add(elemPos + 1, elem);

            if (changeFile == null) {
                save();
            } else {
                //queue up command then save
                List<String> changes = new ArrayList<String>();
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + MOVE_DOWN);
                appendChange(changes);
            }
        }
    }

    public synchronized void deleteSchema(SqlQuery q) {
        if (q.getSchema() == null) {
            throw new IllegalArgumentException("Cannot delete a null schema.");
        }
        //The deletion applies to the queries of all types
        List<String> changes = new ArrayList<String>();
        // Each QueryType is visited, so queries of that schema disappear from every untyped list
        // and from every type's typed lists, with one batch of delete lines.
        for (QueryType qt : QueryType.values()) {
            removeSchemaReferences(qt, q.getSchema(), changes);
        }
        if (changeFile == null) {
            save();
        } else {
            appendChange(changes);
        }

    }

    /**
     * Remove the specified platform discovery query
     * 
     * @param q
     */
    public void removePlatformDiscoveryQuery(SqlQuery q) {
        removeQuery(q, platformDiscoveryQueries);
    }

    /**
     * Remove the specified platform property query
     * 
     * @param q
     */
    public void removePlatformPropertiesQuery(SqlQuery q) {
        removeQuery(q, platformPropertiesQueries);
    }

    /**
     * Remove the specified interval discovery query
     * 
     * @param q
     */
    public void removeIntervalDiscoveryQuery(SqlQuery q) {
        removeQuery(q, intervalDiscoveryQueries);
    }

    /**
     * Remove the specified summary types discovery query
     * 
     * @param q
     */
    public void removeSummaryTypesQuery(SqlQuery q) {
        removeQuery(q, summaryTypeQueries);
    }

    public void removeMetricQuery(String objectType, SqlQuery q) {
        removeQuery(q, this.typeMaps.get(objectType).get(QueryType.METRICS));
    }

    public synchronized void removeQuery(SqlQuery q, QueryType qt) {
        removeQuery(q, this.queryLists.get(qt));
    }

    public synchronized void removeQuery(String objectType, SqlQuery q, QueryType qt) {
        if (objectType == null) {
            removeQuery(q, queryLists.get(qt));
        } else {
            removeQuery(q, this.typeMaps.get(objectType).get(qt));
        }
    }

    /**
     * Remove the specified query
     * 
     * @param q
     */
    private synchronized void removeQuery(SqlQuery q, Collection<SqlQuery> from) {
        // The change path and key are built while the element still has its parent, because
        // getParentXpath reads it; the element is detached only afterwards.
        from.remove(q);
        Element elem = queryMap.remove(q);
        List<String> changes = new ArrayList<String>();
        changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + DELETE);

        if (changeFile != null) {
            // Deleting a query that this session created leaves no record at all, since the base
            // file never had it; otherwise it is marked DELETED.
            if (changeMap.containsKey(buildChangeMapKey(q, elem))
                    && changeMap.get(buildChangeMapKey(q, elem)) == ChangeType.CREATED) {
                changeMap.remove(buildChangeMapKey(q, elem));
            } else {
                changeMap.put(buildChangeMapKey(q, elem), ChangeType.DELETED);
            }
        }
        elem.getParent().removeContent(elem);

        if (changeFile == null) {
            save();
        } else {
            appendChange(changes);
        }
    }

    /**
     * Update the SQL for the specified query,
     * 
     * @param q
     * @param sql
     */
    public synchronized void updateSql(SqlQuery q, String sql) {
        // Returns early when the trimmed SQL is unchanged; when the query has no SQL yet, no
        // comparison is made.
        String currentSql = "";
        if (q.getSql() != null) {
            currentSql = q.getSql().trim();
            if (sql != null && currentSql.equals(sql.trim())) {
                return;
            }
        }
        Element elem = queryMap.get(q);
        boolean found = false;
        // The first CDATA section is replaced, or one is added; other text content of the element
        // is left as it is.
        for (Object o : (elem.getContent())) {
            if (o instanceof CDATA) {
                ((CDATA) o).setText(sql);
                found = true;
                break;
            }
        }
        if (!found) {
            elem.addContent(new CDATA(sql));
        }
        q.setSql(sql);
        if (changeFile == null) {
            save();
        } else {
            List<String> changes = new ArrayList<String>();
            String encodedSql = StringUtils.encodeTextboxString(sql);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " CDATA="
                    + encodedSql);
            appendChange(changes);
            // Only an absent key becomes MODIFIED, so a query created or deleted in this session
            // keeps that record.
            if (!changeMap.containsKey(buildChangeMapKey(q, elem))) {
                changeMap.put(buildChangeMapKey(q, elem), ChangeType.MODIFIED);
            }
        }

    }

    /**
     * Save the Document to disk
     */
    private synchronized void save() {
        try {
            // Pretty-prints with two-space indent and overwrites the base file; write failures are
            // logged, not thrown, so callers are not told.
            XMLOutputter out = new XMLOutputter("  ", true);
            out.setEncoding("UTF-8");
            FileOutputStream fw = new FileOutputStream(file);
            out.output(doc, fw);
            fw.close();
        } catch (IOException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    /**
     * Delete references to the specified platform from the SQL and files
     * 
     * @param p
     */
    public synchronized void deletePlatformReferences(String objectType, Platform p) {
        List<String> changes = new ArrayList<String>();
        // Platform and property queries exist only for the system type; for every type its metric
        // and discovery queries naming p, compared case-insensitively, are removed, and filters
        // are left alone.
        if (objectType.equals(ObjectType.SYSTEM.getPath())) {
            removePlatformReferences(QueryType.PLATFORMS, p, changes, null);
            removePlatformReferences(QueryType.PROPERTIES, p, changes, null);
        }
        removePlatformReferences(QueryType.METRICS, p, changes, objectType);
        removePlatformReferences(QueryType.DISCOVERIES, p, changes, objectType);

        // The lowercased name leaves the type's platform map, so getPlatform no longer finds it;
        // an unknown type path throws NullPointerException here.
        this.nameToPlatformMap.get(objectType).remove(p.getName().toLowerCase());

        if (changeFile == null) {
            save();
        } else {
            appendChange(changes);
        }
    }

    private void removePlatformReferences(QueryType qt, Platform p, List<String> changes, String objectType) {
        List<SqlQuery> queries = this.getQueries(objectType, qt);
        // The lists built in loadQueries and addObjectType are CopyOnWriteArrayLists whose
        // iterators walk a snapshot, which is what lets the loop remove from the list it is
        // iterating.
        for (SqlQuery q : queries) {
            if (p.getName().equalsIgnoreCase(q.getPlatform())) {
                removeReferencesFromChangeMap(qt, q, objectType);
                queries.remove(q);
                Element elem = queryMap.remove(q);
                // As in removeQuery, the change path is built before the element is detached from
                // its parent.
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + DELETE);
                elem.getParent().removeContent(elem);
            }
        }
    }

    /**
     * Removes all instances of the given schema from the sql.xml, across the entire object type hierarchy
     * 
     * @param schema
     * @param changes
     */
    private void removeSchemaReferences(QueryType qt, String schema, List<String> changes) {
        List<SqlQuery> queries = null;
        // Typed kinds are scanned for every type path in typeMaps; untyped kinds through their
        // single list.
        if (qt == QueryType.DISCOVERIES || qt == QueryType.METRICS || qt == QueryType.FILTERS) {
            for (String type : this.typeMaps.keySet()) {
                queries = getQueries(type, qt);
                removeSchemaQueries(qt, schema, changes, queries);
            }
        } else {
            queries = getQueries(null, qt);
            removeSchemaQueries(qt, schema, changes, queries);
        }
    }

    /**
     * actually do the removal of schema references from the given list
     * 
     * @param qt
     * @param schema
     * @param changes
     * @param queries
     */
    private void removeSchemaQueries(QueryType qt, String schema, List<String> changes, List<SqlQuery> queries) {
        for (SqlQuery q : queries) {
            if (schema.equalsIgnoreCase(q.getSchema())) {
                removeReferencesFromChangeMap(qt, q, null);
                queries.remove(q);
                Element elem = queryMap.remove(q);
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + DELETE);
                elem.getParent().removeContent(elem);
            }
        }
    }

    private void removeReferencesFromChangeMap(QueryType type, SqlQuery q, String objectType) {
        if (changeFile != null) {
            // No record gives DELETED; any existing record (CREATED or MODIFIED) is dropped.
            if (!changeMap.containsKey(buildChangeMapKey(q, type, objectType))) {
                changeMap.put(buildChangeMapKey(q, type, objectType), ChangeType.DELETED);
            } else {
                changeMap.remove(buildChangeMapKey(q, type, objectType));
            }
        }
    }

    /**
     * Create a new platform and add it to the underlying XML file.
     * 
     * @param parent
     * @param name
     * @return
     */
    public synchronized Platform createPlatform(ObjectType type, Platform parent, String name) throws Exception {
        // The type path must already have a platform map, or the put throws NullPointerException.
        Platform ret = platformsFile.createPlatform(type, parent, name);
        nameToPlatformMap.get(type.getPath()).put(name.toLowerCase(), ret);
        return ret;
    }

    /**
     * Delete the specified platform and all of its children. Also remove
     * references from the SQL.
     * 
     * @param p
     */
    public synchronized void deletePlatform(ObjectType type, Platform p) throws JaxenException {
        platformsFile.deletePlatform(type, p);
        // The platform file is changed first, then the queries naming the platform are removed and
        // persisted.
        deletePlatformReferences(type.getPath(), p);
    }

    /**
     * Updates the specified platform
     * 
     * @param p
     * @param name
     * @param description
     * @param metricSupport
     */
    public synchronized void updatePlatform(ObjectType type, Platform p, String name, String description,
            List<String> metricSupport) throws JaxenException {
        p.getName();
        platformsFile.updatePlatform(type, p, name, description, metricSupport);
    }

    public Collection<String> getAllPlatformNames(String objectType) {
        // Sorted copy of the lowercased names, so callers cannot change the map through it.
        return new TreeSet<String>(getPlatformMap(objectType).keySet());
    }

    /**
     * Updates the description of a specified query
     * 
     * @param q
     * @param desc
     */
    public void updateSqlDesc(SqlQuery q, String desc) {
        String currentDesc = "";
        if (q.getDescription() != null) {
            currentDesc = q.getDescription().trim();
            // A trimmed-equal description is a no-op; a blank one removes the attribute and writes
            // set description= with an empty value, which replay also reads as removal.
            if (desc != null && currentDesc.equals(desc.trim())) {
                return;
            }
        }
        Element elem = queryMap.get(q);
        String descStr = "";
        if (desc == null || desc.trim().length() == 0) {
            elem.removeAttribute(PROP_DESCRIPTION);
        } else {
            elem.setAttribute(PROP_DESCRIPTION, desc);
            descStr = desc;
        }
        q.setDescription(desc);
        if (changeFile == null) {
            save();
        } else {
            List<String> changes = new ArrayList<String>();
            String encodedDescStr = StringUtils.encodeTextboxString(descStr);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " "
                    + PROP_DESCRIPTION + "=" + encodedDescStr);
            appendChange(changes);
            // As in updateSql, only an absent key becomes MODIFIED.
            if (!changeMap.containsKey(buildChangeMapKey(q, elem))) {
                changeMap.put(buildChangeMapKey(q, elem), ChangeType.MODIFIED);
            }
        }

    }

    public synchronized SqlQuery addMetricQuery(String objectType, Metric m, String schema, String platform, String sql,
            Map<String, LinkedHashMap<Pattern, Pattern>> procs, String rowProcessor) {
        if (m == null) {
            throw new IllegalArgumentException("Can't add metric query for a null metric");
        }
        //Make sure it doesn't already exist.
        for (SqlQuery q : this.getMetricQueries(objectType, m.getPath())) {
            if (Utils.equals(schema, q.getSchema()) && Utils.equals(platform, q.getPlatform())) {
                throw new IllegalArgumentException("Can't add metric query- that entry already exists.");
            }
        }

        List<String> changes = new ArrayList<String>();
        // The metric's path must start with '/', which is stripped to match the stored form.
        String metricStr = m.getPath().substring(1); //remove leading slash
        SqlQuery q = new SqlQuery(platform, metricStr, sql, schema, null, procs, rowProcessor);
        this.typeMaps.get(objectType).get(QueryType.METRICS).add(q);
        Element parent = JDOMUtils.findChild(doc.getRootElement(), "metrics", "type", objectType);
        Element elem = new Element("query");
        if (schema != null) {
            elem.setAttribute(PROP_SCHEMA, schema);
        }
        if (platform != null) {

            elem.setAttribute(PROP_PLATFORM, platform);
        }
        elem.setAttribute(PROP_METRIC, metricStr);
        if (sql != null) {
            elem.addContent(new CDATA(sql));
        }
        parent.addContent(elem);

        // Change lines are collected in replay order (create-set, SQL, processors, row processor)
        // but only written when a change file is set.
        String parentPath = getParentXpath(elem);
        changes.add(StringUtils.encodePath("/" + parentPath) + " " + CREATE_SET + " " + buildChangeDirective(q));

        if (sql != null) {
            //Encode the SQL
            String encodedSql = StringUtils.encodeTextboxString(sql);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " CDATA="
                    + encodedSql);
        }

        //Encode and add processors
        if (procs != null && !procs.isEmpty()) {
            Element processors = new Element(PROCESSORS);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + CREATE + " " + PROCESSORS);

            for (Entry<String, LinkedHashMap<Pattern, Pattern>> p : procs.entrySet()) {
                Element processor = new Element(PROCESSOR);
                processor.setAttribute("column", p.getKey());

                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem) + "/" + PROCESSORS) + " " + CREATE
                        + " " + PROCESSOR);
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem) + "/" + PROCESSORS + "/"
                        + PROCESSOR)
                        + " "
                        + SET
                        + " column=" + p.getKey());

                for (Entry<Pattern, Pattern> e : p.getValue().entrySet()) {
                    Element entry = new Element("entry");
                    entry.setAttribute("match", e.getKey().toString());
                    entry.setAttribute("replace", e.getValue().toString());

                    changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)
                            + "/processors/processor[ @column='" + p.getKey() + "' ]")
                            + " "
                            + CREATE_ENTRY + " " + e.getKey().toString() + ";" + e.getValue().toString());
                    processor.addContent(entry);
                }
                processors.addContent(processor);
            }
            elem.addContent(processors);
        }

        //Encode and add row processor
        if (rowProcessor != null) {
            Element rp = new Element(ROW_PROCESSOR);
            rp.addContent(new CDATA(rowProcessor));
            elem.addContent(rp);

            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + CREATE + " " + ROW_PROCESSOR);
            String encodedRowProcessor = StringUtils.encodeTextboxString(rowProcessor);
            // The path is encoded before "/row-processor" is appended, and replay decodes that
            // whole token as the path.
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + "/" + ROW_PROCESSOR + " " + SET
                    + " CDATA=" + encodedRowProcessor);
        }
        //Update the in-memory model of the document
        queryMap.put(q, elem);
        if (changeFile == null) {
            save();
        } else {
            appendChange(changes);
            addQueryToChangeMap(q, elem);
        }
        return q;
    }

    public synchronized SqlQuery addMetricQuery(String objectType, Metric m, SqlQuery q) {
        // Copies fields from q into a new query; the description is not carried over.
        return addMetricQuery(objectType, m, q.getSchema(), q.getPlatform(), q.getSql(), q.getProcessors(),
                q.getRowProcessor());
    }

    private String buildChangePath(SqlQuery q, List<String> changes, Element elem) {

        // Presence of each attribute comes from the element, its value from the query. E.g. metric
        // "cpu", platform "p1", no schema under metrics typed /system gives
        // /metrics[@type="/system"]/query[ @metric='cpu' and @platform='p1' and not(@schema) ].
        String metricAttValue = "", platformAttVal = "", schemaAttValue = "";
        String metricAtt = "not(@metric) ", platformAtt = "not(@platform) ", schemaAtt = "not(@schema) ";

        // An attribute with an empty value is treated like a missing one and becomes a not(...)
        // test.
        if (elem.getAttribute(PROP_METRIC) != null && elem.getAttribute(PROP_METRIC).getValue().length() > 0) {
            metricAttValue = q.getMetricPath();
            metricAtt = "@metric='" + metricAttValue + "' ";
        }
        if (elem.getAttribute(PROP_PLATFORM) != null && elem.getAttribute(PROP_PLATFORM).getValue().length() > 0) {
            platformAttVal = q.getPlatform();
            platformAtt = "@platform='" + platformAttVal + "' ";
        }
        if (elem.getAttribute(PROP_SCHEMA) != null && elem.getAttribute(PROP_SCHEMA).getValue().length() > 0) {
            schemaAttValue = q.getSchema();
            schemaAtt = "@schema='" + schemaAttValue + "' ";
        }

        return "/" + getParentXpath(elem) + "/query[ " + metricAtt + "and " + platformAtt + "and " + schemaAtt
                + "]";
    }

    //This will build the object key for the changeMap
    private String buildChangeMapKey(SqlQuery q, Element elem) {

        // Key form parent;metric;platform;schema with empty parts where the element lacks the
        // attribute, e.g. platforms;;p1;v2. String.split drops trailing empty parts, which is why
        // readers check for four parts before using the schema.
        String metricAttValue = "", platformAttVal = "", schemaAttValue = "";
        if (elem.getAttribute(PROP_METRIC) != null && elem.getAttribute(PROP_METRIC).getValue().length() > 0) {
            metricAttValue = q.getMetricPath();
        }
        if (elem.getAttribute(PROP_PLATFORM) != null && elem.getAttribute(PROP_PLATFORM).getValue().length() > 0) {
            platformAttVal = q.getPlatform();
        }
        if (elem.getAttribute(PROP_SCHEMA) != null && elem.getAttribute(PROP_SCHEMA).getValue().length() > 0) {
            schemaAttValue = q.getSchema();
        }

        return getParentXpath(elem) + ";" + metricAttValue + ";" + platformAttVal + ";" + schemaAttValue;
    }

    //This will build the object path for the changeMap
    private String buildChangeMapKey(SqlQuery q, QueryType type, String objectType) {

        // Same key form built from query fields alone, with null fields as empty strings; it
        // matches the element-based key when the element's attributes mirror those fields.
        String metricAttValue = "", platformAttVal = "", schemaAttValue = "";
        if (q.getMetricPath() != null) {
            metricAttValue = q.getMetricPath();
        }
        if (q.getPlatform() != null) {
            platformAttVal = q.getPlatform();
        }
        if (q.getSchema() != null) {
            schemaAttValue = q.getSchema();
        }

        String parentPath = type + "";
        if (objectType != null) {
            parentPath += "[@type=\"" + objectType + "\"]";
        }
        return parentPath + ";" + metricAttValue + ";" + platformAttVal + ";" + schemaAttValue;
    }

    //This builds the directive for the CREATE_SET op
    //<metric>;<platform>;<schema>
    private String buildChangeDirective(SqlQuery q) {

        // Each field is path-encoded and the three are joined with ';' in the
        // metric;platform;schema order that setAllAttributes reads back; e.g. metric cpu and
        // platform p1 give "cpu;p1;" after encoding.
        String metricAttValue = "", platformAttVal = "", schemaAttValue = "";
        if (q.getMetricPath() != null) {
            metricAttValue = StringUtils.encodePath(q.getMetricPath());
        }
        if (q.getPlatform() != null) {
            platformAttVal = StringUtils.encodePath(q.getPlatform());
        }
        if (q.getSchema() != null) {
            schemaAttValue = StringUtils.encodePath(q.getSchema());
        }

        return metricAttValue + ";" + platformAttVal + ";" + schemaAttValue;
    }

    /**
     * Removes the specified summary type query.
     * 
     * @param schema
     */
    public void removeSummaryTypeQuery(String schema) {
        // Removes only the first summary-types query with that schema, compared null-safely.
        for (SqlQuery q : summaryTypeQueries) {
            if (Utils.equals(q.getSchema(), schema)) {
                removeSummaryTypesQuery(q);
                break;
            }
        }
    }

    /**
     * Returns whether this model supports any metrics within the specified
     * folder.
     * 
     * @param objectType
     * @param metricFolderPath
     * @return
     */
    public boolean supportsAny(String objectType, String metricFolderPath) {
        // A plain string prefix test on the stored metric paths after stripping the folder's
        // leading slash.
        if (metricFolderPath.startsWith("/")) {
            metricFolderPath = metricFolderPath.substring(1);
        }
        for (SqlQuery q : this.typeMaps.get(objectType).get(QueryType.METRICS)) {
            if (q.getMetricPath().startsWith(metricFolderPath)) {
                return true;
            }
        }
        return false;
    }

    Element getElement(String xPath) throws JaxenException {
        // Evaluates the XPath against the whole document, so paths start at the queries root.
        return (Element) new JDOMXPath(xPath).selectSingleNode(doc);
    }

    /**
     * Writes the given document to standard output with the same formatting as save.
     */
    private synchronized void printDom(Document doc) {
        try {
            XMLOutputter out = new XMLOutputter("  ", true);
            out.setEncoding("UTF-8");
            out.output(doc, System.out);
        } catch (IOException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    private void appendChange(List<String> commands) {
        if (changeFile != null) {
            try {
                // Each command is preceded by a newline, so the file never ends with one and its
                // first line may be blank; applyChanges skips blank lines.
                FileWriter fw = new FileWriter(changeFile, true); //Open for append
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

    private void appendChange(String command) {
        appendChange(Collections.singletonList(command));
    }

    /**
     * Builds a detached query element from q; unlike the add methods it places processors before
     * the SQL and skips an empty SQL string.
     */
    public static Element buildQueryElement(SqlQuery q) {
        Element elem = new Element("query");

        if (q.getSchema() != null) {
            elem.setAttribute(PROP_SCHEMA, q.getSchema());
        }
        if (q.getPlatform() != null) {
            elem.setAttribute(PROP_PLATFORM, q.getPlatform());
        }
        if (q.getMetricPath() != null) {
            elem.setAttribute(PROP_METRIC, q.getMetricPath());
        }
        if (q.getDescription() != null) {
            elem.setAttribute(PROP_DESCRIPTION, q.getDescription());
        }

        Map<String, LinkedHashMap<Pattern, Pattern>> processorsMap = new HashMap<String, LinkedHashMap<Pattern, Pattern>>();
        if (q.getProcessors() != null && !q.getProcessors().isEmpty()) {
            processorsMap = q.getProcessors();

            Element processors = new Element(PROCESSORS);
            for (Entry<String, LinkedHashMap<Pattern, Pattern>> p : processorsMap.entrySet()) {
                Element processor = new Element(PROCESSOR);

                processor.setAttribute("column", p.getKey());
                for (Entry<Pattern, Pattern> m : p.getValue().entrySet()) {
                    Element entry = new Element("entry");
                    entry.setAttribute("match", m.getKey().toString());
                    entry.setAttribute("replace", m.getValue().toString());
                    processor.addContent(entry);
                }
                processors.addContent(processor);
            }
            elem.addContent(processors);
        }

        if (q.getSql() != null && !q.getSql().isEmpty()) {
            elem.addContent(new CDATA(q.getSql()));
        }

        if (q.getRowProcessor() != null) {
            Element rowProcessor = new Element(ROW_PROCESSOR);
            rowProcessor.addContent(new CDATA(q.getRowProcessor()));
            elem.addContent(rowProcessor);
        }
        return elem;
    }

    public static SqlQuery buildQueryFromElement(Element queryElem) {

        // A query with no processors element gets null processors rather than an empty map;
        // patterns here are compiled with Pattern.compile.
        Map<String, LinkedHashMap<Pattern, Pattern>> processorsMap = new HashMap<String, LinkedHashMap<Pattern, Pattern>>();
        //Reconstruct the processors from the element
        if (queryElem.getChild(PROCESSORS) == null) {
            processorsMap = null;
        } else {
            List<Element> colProcessors = queryElem.getChild(PROCESSORS).getChildren(PROCESSOR);
            for (Element p : colProcessors) {
                String column = p.getAttributeValue("column");
                List<Element> entries = p.getChildren("entry");
                LinkedHashMap<Pattern, Pattern> ss = new LinkedHashMap<Pattern, Pattern>();
                for (Element e : entries) {
                    ss.put(Pattern.compile(e.getAttributeValue("match")), Pattern.compile(e.getAttributeValue("replace")));
                }
                processorsMap.put(column, ss);
            }
        }

        String sql = null;
        // Only CDATA sections count, joined when there are several; blank sections and the text
        // "null" are skipped, and plain text outside CDATA is ignored.
        for (Object o : (queryElem.getContent())) {
            if ((o instanceof CDATA)) {
                CDATA c = (CDATA) o;
                //concatenate the non-empty CDATA sections
                if (c != null && !c.getTextTrim().isEmpty() && !c.getText().equals("null")) {
                    if (sql == null) {
                        sql = c.getText();
                    } else {
                        sql += c.getText();
                    }
                }
            }
        }
        if (sql == null) {
            sql = "";
        }

        String rowProcessor = null;
        if (queryElem.getChild(ROW_PROCESSOR) != null) {
            rowProcessor = queryElem.getChild(ROW_PROCESSOR).getTextTrim();
        }

        // Missing attributes come through as null, not as the empty strings processItems uses.
        return new SqlQuery(queryElem.getAttributeValue(PROP_PLATFORM),
                queryElem.getAttributeValue(PROP_METRIC), sql, queryElem.getAttributeValue(PROP_SCHEMA),
                queryElem.getAttributeValue(PROP_DESCRIPTION), processorsMap, rowProcessor);
    }

    public void updateRowProcessor(SqlQuery q, String rowProcessor) {

        String currentRowProcessor = "";
        // A trimmed-equal row processor is a no-op; when the query has none yet no comparison is
        // made.
        if (q.getRowProcessor() != null) {
            currentRowProcessor = q.getRowProcessor().trim();
            if (rowProcessor != null && currentRowProcessor.equals(rowProcessor.trim())) {
                return;
            }
        }

        q.setRowProcesssor(rowProcessor);
        List<String> changes = new ArrayList<String>();
        Element elem = queryMap.get(q);
        // A null row processor deletes the element; otherwise any old element is deleted and a new
        // one created and filled, each step with its own change line for replay.
        if (q.getRowProcessor() == null) {
            Element rowProcElem = elem.getChild(ROW_PROCESSOR);
            if (rowProcElem != null) {
                elem.removeChild(ROW_PROCESSOR);
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem) + "/" + ROW_PROCESSOR) + " "
                        + DELETE);
            }
        } else {
            Element rowProcElem = elem.getChild(ROW_PROCESSOR);
            if (rowProcElem != null) {
                elem.removeContent(rowProcElem);
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem) + "/" + ROW_PROCESSOR) + " "
                        + DELETE);
            }
            rowProcElem = new Element(ROW_PROCESSOR);
            elem.addContent(rowProcElem);
            rowProcElem.addContent(new CDATA(q.getRowProcessor()));

            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + CREATE + " " + ROW_PROCESSOR);
            //populate value
            String encodedRowProcessor = StringUtils.encodeTextboxString(rowProcessor);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + "/" + ROW_PROCESSOR + " " + SET
                    + " CDATA=" + encodedRowProcessor);
        }

        if (changeFile == null) {
            save();
        } else {
            appendChange(changes);
            if (!changeMap.containsKey(buildChangeMapKey(q, elem))) {
                changeMap.put(buildChangeMapKey(q, elem), ChangeType.MODIFIED);
            }
        }

    }

    /**
     * mappings must not be null. Existing processors are cleared in whichever layout they use: the
     * processors element with one delete line, or bare processor children with one delete line per
     * column.
     */
    public synchronized void updateProcessors(SqlQuery q, Map<String, LinkedHashMap<Pattern, Pattern>> mappings) {

        List<String> changes = new ArrayList<String>();
        Element elem = queryMap.get(q);
        if (elem.getChild(PROCESSORS) != null) {
            elem.removeChild(PROCESSORS);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem) + "/" + PROCESSORS) + " " + DELETE);
        } else if (elem.getChildren(PROCESSOR) != null && elem.getChildren(PROCESSOR).size() > 0) {
            for (Element procElem : (List<Element>) elem.getChildren(PROCESSOR)) {
                String path;
                if (procElem.getAttribute("column") == null) {
                    path = "/processor[not(@column)]";
                } else {
                    path = "/processor[ @column='" + procElem.getAttribute("column") + "' ]";
                }
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem) + path) + " " + DELETE);
            }
            elem.removeChildren(PROCESSOR);
        }

        // An empty map leaves the query with no processors; otherwise the lines and elements are
        // built as in addQuery.
        if (!mappings.isEmpty()) {
            Element processors = new Element(PROCESSORS);
            changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + CREATE + " " + PROCESSORS);
            for (Entry<String, LinkedHashMap<Pattern, Pattern>> p : mappings.entrySet()) {
                Element processor = new Element(PROCESSOR);
                processor.setAttribute("column", p.getKey());

                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem) + "/" + PROCESSORS) + " " + CREATE
                        + " " + PROCESSOR);
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem) + "/" + PROCESSORS + "/"
                        + PROCESSOR)
                        + " "
                        + SET
                        + " column=" + p.getKey());
                for (Entry<Pattern, Pattern> m : p.getValue().entrySet()) {
                    Element entry = new Element("entry");
                    entry.setAttribute("match", m.getKey().toString());
                    entry.setAttribute("replace", m.getValue().toString());
                    changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)
                            + "/processors/processor[ @column='" + p.getKey() + "' ]")
                            + " "
                            + CREATE_ENTRY + " " + m.getKey().toString() + ";" + m.getValue().toString());
                    processor.addContent(entry);
                }
                processors.addContent(processor);
            }
            elem.addContent(processors);
        }
        q.setProcessors(mappings);
        if (changeFile == null) {
            save();
        } else {
            appendChange(changes);
            if (!changeMap.containsKey(buildChangeMapKey(q, elem))) {
                changeMap.put(buildChangeMapKey(q, elem), ChangeType.MODIFIED);
            }
        }
    }

    public synchronized void renameMetric(String objectType, Metric m, String newName) {
        String origPath = m.getPath().substring(1);
        // Metric and filter queries whose path equals the old path, or lies beneath it, get the
        // new name.
        for (SqlQuery q : this.typeMaps.get(objectType).get(QueryType.METRICS)) {
            renameMatchingMetricPath(m, newName, origPath, q);
        }
        for (SqlQuery q : this.getQueries(objectType, QueryType.FILTERS)) {
            renameMatchingMetricPath(m, newName, origPath, q);
        }
    }

    private void renameMatchingMetricPath(Metric metricBeingRenamed, String newName, String origPath, SqlQuery q) {
        if (q.getMetricPath() != null) {
            // Exact match: "/a/b" renamed "c" has parent "/a", giving "/a/" + "c" minus the slash,
            // "a/c"; under parent "/" it gives "c".
            if (q.getMetricPath().equals(origPath)) {
                //If path exactly matches, just rename it
                String parentPath = metricBeingRenamed.getParent().getPath();
                parentPath = "/".equals(parentPath) ? parentPath : parentPath + "/";
                String newPath = (parentPath + newName).substring(1);
                updateMetric(q, newPath);
            } else if (q.getMetricPath().startsWith(origPath + "/")) {
                //If path is subpath of it, need to just rename subpath, not full path
                Metric tempMetric = new Metric(newName);
                tempMetric.setParent(metricBeingRenamed.getParent());
                String leading = tempMetric.getPath().substring(1);
                String trailing = q.getMetricPath().substring(origPath.length() + 1);
                updateMetric(q, leading + "/" + trailing);
            }
        }
    }

    private void updateMetric(SqlQuery q, String newPath) {
        Element elem = queryMap.get(q);
        List<String> changes = new ArrayList<String>();
        String encodedPath = StringUtils.encodePath(newPath);
        // The change path is built before the metric attribute changes, because it must select the
        // element by its old metric value.
        changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + SET + " " + PROP_METRIC + "="
                + encodedPath);
        if (newPath != null) {
            elem.setAttribute(PROP_METRIC, newPath);
        } else {
            elem.removeAttribute(PROP_METRIC);
        }
        q.setMetricPath(newPath);
        if (changeFile == null) {
            save();
        } else {
            appendChange(changes);
        }
    }

    /**
     * Returns the platforms that have a query for the given metric path. Platforms whose query
     * is empty are returned prefixed with "NOT ".
     * 
     * @param objectType - namespace and its type path (so we only need to look in the right subset of queries)
     * @param metricPath - check the metric path
     * @return
     */
    public Collection<String> getPlatforms(String objectType, String metricPath) {
        // The first character is stripped without checking it is a slash; a query with empty SQL
        // is listed as "NOT " plus its platform.
        metricPath = metricPath.substring(1); //strip leading slash
        Set<String> ret = new HashSet<String>();
        for (SqlQuery q : this.typeMaps.get(objectType).get(QueryType.METRICS)) {
            if (q.getMetricPath().equals(metricPath)) {
                if (q.getSql().isEmpty()) {
                    ret.add("NOT " + q.getPlatform());
                } else {
                    ret.add(q.getPlatform());
                }
            }
        }
        return ret;
    }

    public synchronized void optimizeChanglist(Module module) {
        // Backs up the change file, rebuilds a base-only copy, deletes the change file and lets
        // the copy's own edits append a minimal change list that turns the base into the current
        // state.
        File origChangFile = new File(changeFile.getAbsolutePath() + ".orig");
        //start the process by creating a back-up of the file
        try {
            FileUtils.copyFile(changeFile, origChangFile);

            try { //pick up the types file, platforms file, then reload SQL file without the change file
                File typesFile = new File(module.dir, "object-types.xml");
                TypesFile origTypes = new TypesFile(typesFile, null, module);
                File platformsFile = new File(module.dir, "platforms.xml");
                PlatformsFile origPlatforms = new PlatformsFile(module, platformsFile, null);
                SqlQueryFile origSQF = new SqlQueryFile(file, origPlatforms, origTypes); //the version without any changes applied
                changeFile.delete();
                // Setting the copy's change file after construction means its loading replayed
                // nothing but its edits now append lines.
                origSQF.changeFile = changeFile;
                this.optimizeQueries(origSQF);
                // The copy's map records created, modified and deleted queries relative to the
                // base, so it replaces this instance's map.
                this.changeMap = origSQF.changeMap; //take over the change map built while writing the optimized change list
                if (origChangFile.exists()) {
                    origChangFile.delete(); //delete orig file again
                }
            } catch (Exception e) {
                logger.warn(e.getMessage());
                logger.debug("", e);
                // On any failure the backup is copied back so the original change list survives,
                // then removed.
                try {
                    FileUtils.copyFile(origChangFile, changeFile);
                    if (origChangFile.exists()) {
                        origChangFile.delete(); //try to restore the state of the app we started with; clean up to match
                    }
                } catch (IOException e1) {
                    logger.error("Could not restore orig change-file", e1);
                }
            }
        } catch (IOException ioe) {
            logger.warn("Could not optimize query file: {} could not be written to", origChangFile.getAbsolutePath());
        }
    }

    /**
     * Have the original build a new change list based on working version
     * 
     * @param origSQF
     */
    private synchronized void optimizeQueries(SqlQueryFile origSQF) {
        // Schemas go first: deleteSchema removes queries of dropped schemas in every kind, and the
        // schema order decides which later queries are supported.
        synchronizeSchemas(origSQF);
        synchronizeIntervals(origSQF);
        synchronizeSummaryTypes(origSQF);
        synchronize(null, QueryType.DATASOURCE_PROPS, origSQF);
        synchronizePlatformQueries261(origSQF);
        synchronizePropertiesQueries261(origSQF);

        for (String origObjPath : origSQF.typeMaps.keySet()) {
            if (!this.typeMaps.containsKey(origObjPath)) {
                // A type missing from the working state is dropped with a remove-type line; its
                // lists stay in the copy's typeMaps.
                origSQF.appendChange(StringUtils.encodePath(origObjPath) + " remove-type all");
            } else {
                synchronize(origObjPath, QueryType.DISCOVERIES, origSQF);
                synchronize(origObjPath, QueryType.FILTERS, origSQF);
                synchronizeMetrics(origObjPath, origSQF);
            }
        }

        // The copy switches to this instance's platform file only after platform and property
        // queries are synchronized.
        origSQF.platformsFile = this.platformsFile; //Since we're done removing platforms in the last call, we can do this

        // New types are added in sorted path order, so "/a" comes before "/a/b" and a parent's
        // sections exist before its children's.
        for (String objPath : new TreeSet<String>(this.typeMaps.keySet())) {
            if (!origSQF.typeMaps.containsKey(objPath)) {
                ObjectType type = this.typesFile.getRoot().getByPath(objPath);
                origSQF.addObjectType(type);

                //add types and then do synchronize to fill in any values
                List<SqlQuery> workingMetrics = this.getQueries(type.getPath(), QueryType.METRICS); //we want to recreate these
                if (!workingMetrics.isEmpty()) {
                    for (SqlQuery workingQuery : workingMetrics) {
                        SqlQuery sq = null;
                        sq = origSQF.addMetricQuery(type.getPath(), this.toMetric(workingQuery.getMetricPath().split("/")),
                                workingQuery.getSchema(), workingQuery.getPlatform(), workingQuery.getSql(),
                                workingQuery.getProcessors(), workingQuery.getRowProcessor());
                        if (sq != null && workingQuery.getDescription() != null
                                && (workingQuery.getDescription().trim().length() > 0)) {
                            origSQF.updateSqlDesc(sq, workingQuery.getDescription());
                        }
                    }
                }

                List<SqlQuery> workingDiscoveries = this.getQueries(type.getPath(), QueryType.DISCOVERIES);
                for (SqlQuery workingQuery : workingDiscoveries) {
                    SqlQuery wq = workingQuery;
                    //Call the original add query function, leaving out the processors. the processors then need the optimize query call
                    SqlQuery newQ = new SqlQuery(wq.getPlatform(), wq.getMetricPath(), wq.getSql(), wq.getSchema(),
                            wq.getDescription(), null, wq.getRowProcessor());
                    // The query is added without processors, then updateProcessors writes them;
                    // the row processor is already set on newQ, so updateRowProcessor finds it
                    // equal and returns.
                    origSQF.addQuery(newQ, QueryType.DISCOVERIES, -1, type.getPath());

                    //Now update processors and row processors normally
                    if (wq.getProcessors() != null && !wq.getProcessors().isEmpty())
                        origSQF.updateProcessors(newQ, wq.getProcessors());
                    if (wq.getRowProcessor() != null && wq.getRowProcessor().length() > 0) {
                        origSQF.updateRowProcessor(newQ, wq.getRowProcessor());
                    }
                }

                List<SqlQuery> workingFilters = this.getQueries(type.getPath(), QueryType.FILTERS); //we want to recreate these
                for (SqlQuery workingQuery : workingFilters) {
                    SqlQuery wq = workingQuery;
                    //Call the original add query function, leaving out the processors. the processors then need the optimize query call
                    SqlQuery newQ = new SqlQuery(wq.getPlatform(), wq.getMetricPath(), wq.getSql(), wq.getSchema(),
                            wq.getDescription(), null, wq.getRowProcessor());
                    origSQF.addQuery(newQ, QueryType.FILTERS, -1, type.getPath());

                    //Now update processors and row processors normally
                    if (wq.getProcessors() != null && !wq.getProcessors().isEmpty())
                        origSQF.updateProcessors(newQ, wq.getProcessors());
                    if (wq.getRowProcessor() != null && wq.getRowProcessor().length() > 0) {
                        origSQF.updateRowProcessor(newQ, wq.getRowProcessor());
                    }
                }
            }
        }
    }

    private synchronized void synchronizeSchemas(SqlQueryFile origSQF) {
        List<String> workingSchemas = this.getSchemaNames();
        // A copy is iterated because deleteSchema removes from the list.
        for (SqlQuery origQuery : new ArrayList<SqlQuery>(origSQF.getSchemaDiscoveryQueries())) {
            if (!workingSchemas.contains(origQuery.getSchema())) {
                origSQF.deleteSchema(origQuery);
            }
        }

        for (SqlQuery workingQuery : this.getSchemaDiscoveryQueries()) {
            if (!origSQF.getSchemaNames().contains(workingQuery.getSchema())) {
                SqlQuery sq = null;
                sq = origSQF.addSchema(workingQuery.getSchema(), workingQuery.getSql());
                if (sq != null && workingQuery.getDescription() != null
                        && (workingQuery.getDescription().trim().length() > 0)) {
                    origSQF.updateSqlDesc(sq, workingQuery.getDescription());
                }
                if (sq != null && workingQuery.getProcessors() != null && !workingQuery.getProcessors().isEmpty()) {
                    origSQF.updateProcessors(sq, workingQuery.getProcessors());
                }
            } else {
                SqlQuery origSqlQuery = origSQF.getSchemaQuery(workingQuery.getSchema());
                this.compareAndUpdateSqlDesc(origSQF, workingQuery, origSqlQuery);
                this.compareAndUpdateSql(origSQF, workingQuery, origSqlQuery);
                this.compareAndUpdateProcessors(origSQF, workingQuery, origSqlQuery);
            }
        }
        // Schemas added above are appended last, so the final pass restores the working order.
        orderSchemaEntries(origSQF);
    }

    /**
     * Order the (remaining) schema queries according to working version
     * 
     * @param origSQF
     */
    private void orderSchemaEntries(SqlQueryFile origSQF) {
        // Each schema is moved up by the gap between its working index and its index in the copy:
        // working [v3,v2,v1] against [v2,v1,v3] moves v3 up twice. Going top-down, only upward
        // moves are needed.
        List<String> workingSchemas = this.getSchemaNames();
        for (int index = 0; index < workingSchemas.size(); index++) {
            String schema = workingSchemas.get(index);
            int opos = origSQF.getSchemaNames().indexOf(schema);
            if (index < opos) {
                for (int j = 0; j < opos - index; j++) {
                    origSQF.moveUp(QueryType.SCHEMAS, origSQF.getSchemaQuery(schema), null);
                }
            }

        }
    }

    private void orderPropsEntries(QueryType qt, SqlQueryFile origSQF, String objectType) {
        List<SqlQuery> workingLists = this.getQueries(objectType, qt);
        List<SqlQuery> origLists = origSQF.getQueries(objectType, qt);
        //order from top to bottom
        for (int index = 0; index < workingLists.size(); index++) {
            SqlQuery workingSq = workingLists.get(index);
            for (int i = 0; i < origLists.size(); i++) {
                SqlQuery origSq = origLists.get(i);
                // Entries are paired by metric path and schema; an entry below its working index
                // is inserted there, and the first pairing ends the search.
                if (equalsIncludeNull(workingSq.getMetricPath(), origSq.getMetricPath())
                        && equalsIncludeNull(workingSq.getSchema(), origSq.getSchema())) {
                    if (index < i) {
                        origSQF.insertAt(qt, origSq, objectType, index);
                    }
                    break; //found it, break
                }
            }
        }
    }

    private synchronized void synchronizePlatformQueries261(SqlQueryFile origSQF) {
        ObjectType type = ObjectType.SYSTEM; //for maintainability
        // Pairing uses exact platform name and schema; copy queries without a working counterpart
        // are removed first.
        for (SqlQuery origQuery : new ArrayList<SqlQuery>(origSQF.getSystemDiscoveryQueries())) {
            SqlQuery workingSql = this.getPlatformQuery(origQuery.getPlatform(), origQuery.getSchema());
            if (workingSql == null) {
                origSQF.removePlatformDiscoveryQuery(origQuery);
            }
        }

        for (SqlQuery workingQuery : this.getSystemDiscoveryQueries()) {
            SqlQuery origSqlQuery = origSQF.getPlatformQuery(workingQuery.getPlatform(), workingQuery.getSchema());
            if (origSqlQuery == null) {
                // The platform object for a new query is looked up in this instance's /system
                // platform map.
                origSQF.addPlatformDiscoveryQuery(workingQuery.getSchema(),
                        getPlatform(type.getPath(), workingQuery.getPlatform()), workingQuery.getSql(),
                        workingQuery.getProcessors(), workingQuery.getDescription());
            } else {
                this.compareAndUpdateSqlDesc(origSQF, workingQuery, origSqlQuery);
                this.compareAndUpdateSql(origSQF, workingQuery, origSqlQuery);
                this.compareAndUpdateProcessors(origSQF, workingQuery, origSqlQuery);
            }
        }
    }

    /**
     * Get the query that relates to this schema, returns null if there isn't one
     * 
     * @param schema
     * @return
     */
    SqlQuery getSchemaQuery(String schema) {
        for (SqlQuery q : this.schemaDiscoveryQueries) {
            // Exact schema match; the first hit is returned.
            if (q.getSchema().equals(schema))
                return q;
        }
        return null;
    }

    /**
     * Get the query that related to this platform, returns null if there isn't one
     * 
     * @param platform
     * @param schema
     * @return
     */
    SqlQuery getPlatformQuery(String platform, String schema) {
        for (SqlQuery q : this.platformDiscoveryQueries) {
            // Exact, case-sensitive platform match plus null-safe schema match; the first hit is
            // returned.
            if (q.getPlatform().equals(platform) && equalsIncludeNull(q.getSchema(), schema))
                return q;
        }
        return null;
    }

    private synchronized void synchronizeIntervals(SqlQueryFile origSQF) {
        // Intervals are paired by schema and metric path: unmatched copy entries are removed,
        // unmatched working ones added, paired ones brought to the working description, SQL and
        // processors.
        List<SqlQuery> workingIntervals = this.getIntervalDiscoveryQueries();
        for (SqlQuery origQuery : new ArrayList<SqlQuery>(origSQF.getIntervalDiscoveryQueries())) {
            boolean found = false;
            for (SqlQuery wq : workingIntervals) {
                if (equalsIncludeNull(origQuery.getSchema(), wq.getSchema())
                        && equalsIncludeNull(origQuery.getMetricPath(), wq.getMetricPath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                origSQF.removeIntervalDiscoveryQuery(origQuery);
            }
        }
        for (SqlQuery workingQuery : workingIntervals) {
            boolean found = false;
            for (SqlQuery origSqlQuery : new ArrayList<SqlQuery>(origSQF.getIntervalDiscoveryQueries())) {
                if (equalsIncludeNull(workingQuery.getSchema(), origSqlQuery.getSchema())
                        && equalsIncludeNull(workingQuery.getMetricPath(), origSqlQuery.getMetricPath())) {
                    found = true;
                    this.compareAndUpdateSqlDesc(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateSql(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateProcessors(origSQF, workingQuery, origSqlQuery);
                    break;
                }
            }
            if (!found) {
                SqlQuery sq = null;
                sq = origSQF.addIntervalDiscoveryQuery(workingQuery.getSchema(), workingQuery.getSql(),
                        workingQuery.getProcessors());
                if (sq != null && workingQuery.getDescription() != null
                        && (workingQuery.getDescription().trim().length() > 0)) {
                    origSQF.updateSqlDesc(sq, workingQuery.getDescription());
                }
            }
        }
    }

    private synchronized void synchronizeSummaryTypes(SqlQueryFile origSQF) {
        // Same pairing and steps as synchronizeIntervals, for summary-types queries.
        List<SqlQuery> workingSummTypes = this.getSummaryTypesQueries();
        for (SqlQuery origQuery : new ArrayList<SqlQuery>(origSQF.getSummaryTypesQueries())) {
            boolean found = false;
            for (SqlQuery wq : workingSummTypes) {
                if (equalsIncludeNull(origQuery.getSchema(), wq.getSchema())
                        && equalsIncludeNull(origQuery.getMetricPath(), wq.getMetricPath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                origSQF.removeSummaryTypesQuery(origQuery);
            }
        }

        for (SqlQuery workingQuery : workingSummTypes) {
            boolean found = false;
            for (SqlQuery origSqlQuery : new ArrayList<SqlQuery>(origSQF.getSummaryTypesQueries())) {
                if (equalsIncludeNull(workingQuery.getSchema(), origSqlQuery.getSchema())
                        && equalsIncludeNull(workingQuery.getMetricPath(), origSqlQuery.getMetricPath())) {
                    found = true;
                    this.compareAndUpdateSqlDesc(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateSql(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateProcessors(origSQF, workingQuery, origSqlQuery);
                    break;
                }
            }
            if (!found) {
                SqlQuery sq = null;
                sq = origSQF.addSummaryTypeQuery(workingQuery.getSchema(), workingQuery.getSql(),
                        workingQuery.getProcessors());
                if (sq != null && workingQuery.getDescription() != null
                        && (workingQuery.getDescription().trim().length() > 0)) {
                    origSQF.updateSqlDesc(sq, workingQuery.getDescription());
                }
            }
        }
    }

    private synchronized void synchronizePropertiesQueries261(SqlQueryFile origSQF) {
        ObjectType type = ObjectType.SYSTEM; //for maintainability
        // Property queries are paired by schema, platform and metric path.
        List<SqlQuery> workingProperties = this.getPropertyDiscoveryQueries();
        for (SqlQuery origQuery : new ArrayList<SqlQuery>(origSQF.getPropertyDiscoveryQueries())) {
            boolean found = false;
            for (SqlQuery wq : workingProperties) {
                if (equalsIncludeNull(origQuery.getSchema(), wq.getSchema())
                        && equalsIncludeNull(origQuery.getPlatform(), wq.getPlatform())
                        && equalsIncludeNull(origQuery.getMetricPath(), wq.getMetricPath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                origSQF.removePlatformPropertiesQuery(origQuery);
            }
        }

        for (SqlQuery workingQuery : workingProperties) {
            boolean found = false;
            for (SqlQuery origSqlQuery : new ArrayList<SqlQuery>(origSQF.getPropertyDiscoveryQueries())) {
                if (equalsIncludeNull(workingQuery.getSchema(), origSqlQuery.getSchema())
                        && equalsIncludeNull(workingQuery.getPlatform(), origSqlQuery.getPlatform())
                        && equalsIncludeNull(workingQuery.getMetricPath(), origSqlQuery.getMetricPath())) {
                    found = true;
                    this.compareAndUpdateSqlDesc(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateSql(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateProcessors(origSQF, workingQuery, origSqlQuery);
                    break;
                }
            }
            if (!found) {
                origSQF.addPlatformPropertyQuery(workingQuery.getSchema(),
                        this.getPlatform(type.getPath(), workingQuery.getPlatform()), workingQuery.getSql(),
                        workingQuery.getProcessors(), workingQuery.getDescription());
            }
        }
    }

    /**
     * This is the optimize work horse, which operates on a single type of object in the sql.xml file.
     * The synchronization of datasource properties, filters, and discoveries happens here.
     * 
     * @param objectType - namespace and its type path
     * @param qt - the type of queries for this method to call on
     * @param origSQF - the original working copy of the query file
     */
    private synchronized void synchronize(String objectType, QueryType qt, SqlQueryFile origSQF) {
        // Generic diff using the kind's matches rule: remove unpaired copy queries, update paired
        // ones field by field, and append missing working queries.
        List<SqlQuery> workingSet = this.getQueries(objectType, qt);
        for (SqlQuery origQuery : new ArrayList<SqlQuery>(origSQF.getQueries(objectType, qt))) {
            boolean found = false;
            for (SqlQuery wq : workingSet) {
                if (qt.matches(origQuery, wq)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                origSQF.removeQuery(objectType, origQuery, qt);
            }
        }
        for (SqlQuery workingQuery : workingSet) {
            boolean found = false;
            for (SqlQuery origSqlQuery : new ArrayList<SqlQuery>(origSQF.getQueries(objectType, qt))) {
                if (qt.matches(workingQuery, origSqlQuery)) {
                    found = true;
                    this.compareAndUpdateSqlDesc(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateSql(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateProcessors(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateRowProcessors(origSQF, workingQuery, origSqlQuery);
                    break;
                }
            }
            if (!found) {
                SqlQuery wq = workingQuery;
                SqlQuery newQ = new SqlQuery(wq.getPlatform(), wq.getMetricPath(), wq.getSql(), wq.getSchema(),
                        wq.getDescription(), wq.getProcessors(), wq.getRowProcessor());
                origSQF.addQuery(newQ, qt, -1, objectType);
            }
        }
        // Only discoveries and datasource properties are reordered to the working order.
        if (qt == QueryType.DISCOVERIES || qt == QueryType.DATASOURCE_PROPS) //only need to order discovery queries
            orderPropsEntries(qt, origSQF, objectType);
    }

    /**
     * Equalize the metrics and their queries from/to original and working sql files
     * 
     * Metric queries are identified by schema, platform and metric path
     * 
     * @param objectType - namespace and its type path 
     * @param origSQF - the working-copy version of sql.xml
     */
    private synchronized void synchronizeMetrics(String objectType, SqlQueryFile origSQF) {
        // Metric queries are paired by schema, platform and metric path, compared null-safely.
        List<SqlQuery> workingMetrics = this.typeMaps.get(objectType).get(QueryType.METRICS);
        for (SqlQuery origQuery : new ArrayList<SqlQuery>(origSQF.getMetricQueries(objectType))) {
            boolean found = false;
            for (SqlQuery wq : workingMetrics) {
                if (equalsIncludeNull(origQuery.getSchema(), wq.getSchema())
                        && equalsIncludeNull(origQuery.getPlatform(), wq.getPlatform())
                        && equalsIncludeNull(origQuery.getMetricPath(), wq.getMetricPath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                origSQF.removeMetricQuery(objectType, origQuery);
            }
        }

        for (SqlQuery workingQuery : workingMetrics) {
            boolean found = false;
            for (SqlQuery origSqlQuery : new ArrayList<SqlQuery>(origSQF.getMetricQueries(objectType))) {
                if (equalsIncludeNull(workingQuery.getSchema(), origSqlQuery.getSchema())
                        && equalsIncludeNull(workingQuery.getPlatform(), origSqlQuery.getPlatform())
                        && equalsIncludeNull(workingQuery.getMetricPath(), origSqlQuery.getMetricPath())) {
                    found = true;
                    this.compareAndUpdateSqlDesc(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateSql(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateProcessors(origSQF, workingQuery, origSqlQuery);
                    this.compareAndUpdateRowProcessors(origSQF, workingQuery, origSqlQuery);
                    break;
                }
            }
            if (!found) {
                SqlQuery sq = origSQF.addMetricQuery(objectType,
                        this.toMetric(workingQuery.getMetricPath().split("/")), workingQuery.getSchema(),
                        workingQuery.getPlatform(), workingQuery.getSql(), workingQuery.getProcessors(),
                        workingQuery.getRowProcessor());
                if (sq != null && workingQuery.getDescription() != null
                        && (workingQuery.getDescription().trim().length() > 0)) {
                    origSQF.updateSqlDesc(sq, workingQuery.getDescription());
                }
            }
        }
    }

    /**
     * Construct a metric object from an array of metric path
     * 
     * @param paths
     * @return metric object
     */
    private Metric toMetric(String[] paths) {
        // Turns ["a","b"] into metric b whose parent is metric a, whose parent is a metric named
        // ROOT.
        Metric ret = null;
        if (paths.length == 1) {
            ret = new Metric(paths[paths.length - 1], new Metric("ROOT"));
        } else {
            ret = new Metric(paths[paths.length - 1],
                    this.toMetric(Arrays.copyOfRange(paths, 0, paths.length - 1)));
        }

        return ret;
    }

    private void compareAndUpdateProcessors(SqlQueryFile origSQF, SqlQuery workingQuery, SqlQuery origSqlQuery) {
        // Three cases: working has processors and the copy differs or has none, so they are
        // written; working has none but the copy does, so the copy is cleared; otherwise nothing.
        if (workingQuery.getProcessors() != null && !workingQuery.getProcessors().isEmpty()) {
            if (origSqlQuery.getProcessors() != null && !origSqlQuery.getProcessors().isEmpty()) {
                if (!isSameProcessors(workingQuery.getProcessors(), origSqlQuery.getProcessors())) {
                    origSQF.updateProcessors(origSqlQuery, workingQuery.getProcessors());
                }
            } else {
                origSQF.updateProcessors(origSqlQuery, workingQuery.getProcessors()); //Adds processors to original (had none)
            }
        } else {
            if (origSqlQuery.getProcessors() != null && !origSqlQuery.getProcessors().isEmpty()) {
                origSQF.updateProcessors(origSqlQuery, workingQuery.getProcessors()); //Clears the original's processors (working query had none)
            }
        }
    }

    private void compareAndUpdateRowProcessors(SqlQueryFile origSQF, SqlQuery workingQuery, SqlQuery origSqlQuery) {
        // Row processors are compared trimmed; a missing or empty one on either side counts as
        // none.
        if (workingQuery.getRowProcessor() != null && workingQuery.getRowProcessor().length() > 0) {
            if (origSqlQuery.getRowProcessor() != null && origSqlQuery.getRowProcessor().length() != 0) {
                String workingRowProcessor = workingQuery.getRowProcessor();
                String origRowProcessor = origSqlQuery.getRowProcessor();
                if (workingRowProcessor != null)
                    workingRowProcessor = workingRowProcessor.trim();
                if (origRowProcessor != null)
                    origRowProcessor = origRowProcessor.trim();
                if (!equalsIncludeNull(workingRowProcessor, origRowProcessor)) {
                    origSQF.updateRowProcessor(origSqlQuery, workingQuery.getRowProcessor());
                }
            } else {
                origSQF.updateRowProcessor(origSqlQuery, workingQuery.getRowProcessor()); //Add row processor to original (had none)
            }
        } else {
            if (origSqlQuery.getRowProcessor() != null && origSqlQuery.getRowProcessor().length() > 0) {
                origSQF.updateRowProcessor(origSqlQuery, workingQuery.getRowProcessor()); //Clears row processor in original (working had none)
            }
        }
    }

    /**
     * Compare the SQL between two queries, and apply the working queries SQL to the orig SQL if different
     * 
     * @param origSQF
     * @param workingQuery
     * @param origSqlQuery
     */
    private void compareAndUpdateSql(SqlQueryFile origSQF, SqlQuery workingQuery, SqlQuery origSqlQuery) {
        // Both sides are compared trimmed, and the trimmed working SQL is written.
        String sql1 = workingQuery.getSql();
        String sql2 = origSqlQuery.getSql();
        if (sql1 != null) {
            sql1 = sql1.trim();
        }
        if (sql2 != null) {
            sql2 = sql2.trim();
        }
        if (!equalsIncludeNull(sql1, sql2)) {
            origSQF.updateSql(origSqlQuery, sql1);

        }
    }

    /**
     * Compare the description between the two queries
     * 
     * @param origSQF
     * @param workingQuery
     * @param origSqlQuery
     */
    private void compareAndUpdateSqlDesc(SqlQueryFile origSQF, SqlQuery workingQuery, SqlQuery origSqlQuery) {
        // Descriptions are compared exactly, but updateSqlDesc itself returns early when the
        // trimmed values match.
        if (!equalsIncludeNull(workingQuery.getDescription(), origSqlQuery.getDescription())) {
            origSQF.updateSqlDesc(origSqlQuery, workingQuery.getDescription());
        }
    }

    /**
     * Check if two sets of named processors are the same
     * 
     * @param working
     * @param original
     * @return true if they are the same processors, false if they are different
     */
    private boolean isSameProcessors(Map<String, LinkedHashMap<Pattern, Pattern>> working,
            Map<String, LinkedHashMap<Pattern, Pattern>> original) {
        //check whether the original has columns the working set lacks
        for (Entry<String, LinkedHashMap<Pattern, Pattern>> o : original.entrySet()) {
            if (!working.containsKey(o.getKey())) {
                return false;
            }
        }

        for (Entry<String, LinkedHashMap<Pattern, Pattern>> w : working.entrySet()) {
            if (!original.containsKey(w.getKey())) {
                return false;
            }
            Map<String, String> workingMap = new HashMap<String, String>();
            Map<String, String> origMap = new HashMap<String, String>();
            for (Entry<Pattern, Pattern> wm : w.getValue().entrySet()) {
                workingMap.put(wm.getKey().toString(), wm.getValue().toString());
            }
            for (Entry<Pattern, Pattern> om : original.get(w.getKey()).entrySet()) {
                origMap.put(om.getKey().toString(), om.getValue().toString());
            }
            for (Entry<String, String> ws : workingMap.entrySet()) {
                if (!origMap.containsKey(ws.getKey())) {
                    return false;
                } else {
                    if (!ws.getValue().equals(origMap.get(ws.getKey()))) {
                        return false;
                    }
                }
            }
            for (Entry<String, String> os : origMap.entrySet()) {
                if (!workingMap.containsKey(os.getKey())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Null equals only null; otherwise Object.equals decides, so "" and null are different.
     */
    private static boolean equalsIncludeNull(Object obj1, Object obj2) {
        if (obj1 == obj2)
            return true;
        if (obj1 == null && obj2 == null)
            return true;
        if ((obj1 == null && obj2 != null) || (obj1 != null && obj2 == null))
            return false;
        return obj1.equals(obj2);
    }

    /**
     * Returns whether the query has been modified by the user.
     * 
     * @param q 
     * @param type 
     * @param objectType - namespace and its type path
     * @return true if the query has been user modified, false if it has not
     */
    public boolean isUserModified(SqlQuery q, QueryType type, String objectType) {
        // A MODIFIED record counts, and for filters any record at all counts.
        String path = buildChangeMapKey(q, type, objectType);
        if (changeMap.containsKey(path) && changeMap.get(path) == ChangeType.MODIFIED) {
            return true;
        }
        if (type == QueryType.FILTERS && changeMap.containsKey(path)) {
            return true; //We interpret all filter changes as modifications
        }
        return false;
    }

    /**
     * Return whether the query has been deleted by the user
     * @param q 
     * @param type
     * @param objectType - namespace and its type path 
     * @return true if the SQL query was removed by the user, false otherwise
     */
    public boolean isUserdeleted(SqlQuery q, QueryType type, String objectType) {
        String path = buildChangeMapKey(q, type, objectType);
        if (changeMap.containsKey(path) && changeMap.get(path) == ChangeType.DELETED) {
            return true;
        }
        return false;
    }

    /**
     * Return whether the query has been created by the user (not in original sql.xml file)
     * 
     * @param q
     * @param type
     * @param objectType - namespace and its type path
     * @return true if the user created the SQL query, false if it came from the original sql.xml file
     */
    public boolean isUserCreated(SqlQuery q, QueryType type, String objectType) {
        String path = buildChangeMapKey(q, type, objectType);
        if (changeMap.containsKey(path) && changeMap.get(path) == ChangeType.CREATED) {
            return true;
        }
        return false;
    }

    public boolean isUserModified(String objectType, Metric m) {
        // Any record of any kind whose parent is this type's metrics section and whose metric part
        // equals the metric's path without its leading slash.
        for (String path : changeMap.keySet()) {
            String[] queryMapPath = path.split(";");
            if (queryMapPath[0].equalsIgnoreCase("metrics[@type=\"" + objectType + "\"]")
                    && queryMapPath[1].equals(m.getPath().substring(1))) {
                //if metric paths match, mark it as modified
                return true;
            }
        }
        return false;
    }

    public boolean isUserModifiedFilter(String objectType, Metric m) {
        for (String path : changeMap.keySet()) {
            String[] queryMapPath = path.split(";");
            // Same test on the filters section, guarding against keys that split to a single part.
            if (queryMapPath.length > 1
                    && queryMapPath[0].equalsIgnoreCase("filters[@type=\"" + objectType + "\"]")
                    && queryMapPath[1].equals(m.getPath().substring(1))) {
                //if metric paths match, mark it as modified
                return true;
            }
        }
        return false;
    }

    public boolean isUserDeleted(ObjectType objectType, Metric m) {
        for (String path : changeMap.keySet()) {
            String[] queryMapPath = path.split(";");
            // Builds the parent from the ObjectType's string form and accepts only DELETED
            // records.
            if (queryMapPath[0].equalsIgnoreCase("metrics[@type=\"" + objectType + "\"]")
                    && queryMapPath[1].equals(m.getPath().substring(1))) {
                if (changeMap.get(path) == ChangeType.DELETED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if a platform is user modified
     * 
     * @param objectType - namespace and its type path
     * @param p
     * @return true if the platform was user modified, false if it was not
     */
    public boolean isUserModified(ObjectType objectType, Platform p) {
        // Matches platform and property records whose platform part equals the name exactly.
        for (String path : changeMap.keySet()) {
            String[] queryMapPath = path.split(";");
            if (queryMapPath[0].equalsIgnoreCase("platforms")
                    && queryMapPath[2].equals(p.getName())) {
                return true;
            } else if (queryMapPath[0].equalsIgnoreCase("properties")
                    && queryMapPath[2].equals(p.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a discovery has been user modified
     * 
     * @param objectType - namespace and its type path
     * @param p
     * @return true if the discovery has been user modified, false if not
     */
    public boolean isUserModifiedDiscovery(ObjectType objectType, Platform p) {
        for (String path : changeMap.keySet()) {
            String[] queryMapPath = path.split(";");
            if (queryMapPath[0].equalsIgnoreCase("discoveries[@type=\"" + objectType + "\"]")
                    && queryMapPath[2].equals(p.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a property has been user modified
     * 
     * @param objectType - namespace and its type path
     * @param p
     * @return true if the query has been user modified, false if not
     */
    public boolean isUserModifiedProperties(ObjectType objectType, Platform p) {
        for (String path : changeMap.keySet()) {
            String[] queryMapPath = path.split(";");
            if (queryMapPath[0].equalsIgnoreCase("properties")
                    && queryMapPath[2].equals(p.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Revert a single metric, single discovery, and single filter 
     * 
     * @param objectType - namespace and its type path
     * @param q
     * @param type
     */
    public synchronized void revertQuery(String objectType, SqlQuery q, QueryType type) {
        // Only MODIFIED records, or any filter record, are reverted; a base-only copy is loaded to
        // find the original.
        String mapKey = buildChangeMapKey(q, type, objectType);

        if (changeMap.containsKey(mapKey)
                && (changeMap.get(mapKey) == ChangeType.MODIFIED || type.equals(QueryType.FILTERS))) {
            //Only revert modified items and filters
            try {
                SqlQueryFile origSQF = new SqlQueryFile(this.file, platformsFile, typesFile, null);
                SqlQuery origQuery = null;
                if (type.equals(QueryType.METRICS)) {
                    for (SqlQuery origQ : origSQF.getMetricQueries(objectType, q.getMetricPath())) {
                        if (equalsIncludeNull(q.getPlatform(), origQ.getPlatform())
                                && equalsIncludeNull(q.getSchema(), origQ.getSchema())) {
                            origQuery = origQ;
                            break;
                        }
                    }
                } else if (type.equals(QueryType.SCHEMAS)) {
                    origQuery = origSQF.getSchemaQuery(q.getSchema());
                } else if (type.equals(QueryType.PLATFORMS)) {
                    origQuery = origSQF.getPlatformQuery(q.getPlatform(), q.getSchema());
                } else if (type.equals(QueryType.PROPERTIES)) {
                    origQuery = origSQF.getPropertyDiscoveryQuery(this.getPlatform(objectType, q.getPlatform()),
                            q.getSchema());
                } else if (type.equals(QueryType.INTERVALS)) {
                    origQuery = origSQF.getIntervalDiscoveryQuery(q.getSchema());
                } else if (type.equals(QueryType.SUMMARY_TYPES)) {
                    origQuery = origSQF.getSummaryTypesQuery(q.getSchema());
                } else {
                    // Kinds without a dedicated lookup are paired by their matches rule.
                    for (SqlQuery q2 : origSQF.getQueries(objectType, type)) {
                        if (type.matches(q2, q)) {
                            origQuery = q2;
                            break;
                        }
                    }
                }

                // No original means the query was added by the user, so reverting removes it.
                if (origQuery == null) {
                    //If original was null, then it was actually created by the user
                    removeQuery(objectType, q, type);
                } else {
                    if (type.equals(QueryType.FILTERS)) {
                        //A filter may have been removed, in which case it is re-added instead of updated
                        SqlQuery currentQuery = null;
                        // The filter may be gone from the current lists, in which case the
                        // original is added back through addFilter.
                        for (SqlQuery q3 : getQueries(objectType, type)) {
                            if (type.matches(q3, q)) {
                                currentQuery = q3;
                                break;
                            }
                        }
                        if (currentQuery == null) {
                            //Readd it
                            this.addFilter(origQuery.getMetricPath(), origQuery.getSql(), origQuery.getDescription(),
                                    objectType);
                        } else {
                            if (!equalsIncludeNull(q.getDescription(), origQuery.getDescription())) {
                                updateSqlDesc(q, origQuery.getDescription());
                            }
                            if (!equalsIncludeNull(q.getSql(), origQuery.getSql())) {
                                updateSql(q, origQuery.getSql());
                            }
                        }
                    } else {
                        if (!equalsIncludeNull(q.getDescription(), origQuery.getDescription())) {
                            updateSqlDesc(q, origQuery.getDescription());
                        }
                        if (!equalsIncludeNull(q.getSql(), origQuery.getSql())) {
                            updateSql(q, origQuery.getSql());
                        }
                        updateProcessors(q, origQuery.getProcessors());
                        if (!equalsIncludeNull(q.getRowProcessor(), origQuery.getRowProcessor())) {
                            updateRowProcessor(q, origQuery.getRowProcessor());
                        }
                    }
                }
                // The record is dropped last; during the updates the key is still present, so they
                // do not add a MODIFIED record of their own.
                changeMap.remove(mapKey);
            } catch (Exception e) {
                logger.warn(e.getMessage());
                logger.debug("", e);
            }
        } else {
            logger.warn("Could not revert query: {}", q.getMetricPath());
        }
    }

    /**
     * Revert all metric queries relating to a given metric
     * 
     * @param objectType - namespace and its type path
     * @param m
     */
    public synchronized void revertAllMetricQueries(String objectType, Metric m, List<SqlQuery> userCreatedQueries) {
        try {
            SqlQueryFile origSQF = new SqlQueryFile(this.file, platformsFile, typesFile, null);
            SqlQuery origQuery = null;
            // A copy of the map is iterated because the loop removes records.
            for (Entry<String, ChangeType> cm : new HashMap<String, ChangeType>(changeMap).entrySet()) { //map to new HashMap to avoid changeMap concurrent mod exception
                String path = cm.getKey();
                String[] queryMapPath = path.split(";");
                if (queryMapPath[0].equalsIgnoreCase("metrics[@type=\"" + objectType + "\"]")
                        && queryMapPath[1].equals(m.getPath().substring(1))) {
                    String schema = null;
                    // Trailing empty parts vanish in split, so a schema is present only when the
                    // key has four parts, e.g. ...;cpu;p1; gives three parts and no schema.
                    if (queryMapPath.length == 4 && queryMapPath[3].length() > 0) {
                        schema = queryMapPath[3];
                    }
                    SqlQuery q = null;
                    for (SqlQuery currentQ : this.getMetricQueries(objectType, queryMapPath[1])) {
                        if (equalsIncludeNull(queryMapPath[2], currentQ.getPlatform())
                                && equalsIncludeNull(schema, currentQ.getSchema())) {
                            q = currentQ;
                            break;
                        }
                    }
                    if (cm.getValue() == ChangeType.MODIFIED) {
                        for (SqlQuery origQ : origSQF.getMetricQueries(objectType, q.getMetricPath())) {
                            if (equalsIncludeNull(q.getPlatform(), origQ.getPlatform())
                                    && equalsIncludeNull(q.getSchema(), origQ.getSchema())) {
                                origQuery = origQ;
                                break;
                            }
                        }
                        if (!equalsIncludeNull(q.getDescription(), origQuery.getDescription())) {
                            updateSqlDesc(q, origQuery.getDescription());
                        }
                        if (!equalsIncludeNull(q.getSql(), origQuery.getSql())) {
                            updateSql(q, origQuery.getSql());
                        }
                        updateProcessors(q, origQuery.getProcessors());
                        updateRowProcessor(q, origQuery.getRowProcessor());
                        changeMap.remove(path);
                    } else if (cm.getValue() == ChangeType.CREATED) {
                        // A created record is reverted only when the caller lists a user-created
                        // query with the same platform and schema.
                        for (SqlQuery sq : userCreatedQueries) {
                            if (equalsIncludeNull(q.getPlatform(), sq.getPlatform())
                                    && equalsIncludeNull(q.getSchema(), sq.getSchema())) {
                                //If the query was user created, delete the new SQL so we're back to how the sql.xml file was
                                //before the user ever went in to it

                                this.removeMetricQuery(objectType, q);
                                changeMap.remove(path);
                                break;
                            }
                        }
                    } else if (cm.getValue() == ChangeType.DELETED) {
                        // A deleted query is restored from the base copy through addMetricQuery,
                        // which writes new change lines.
                        for (SqlQuery origQ : origSQF.getMetricQueries(objectType, queryMapPath[1])) {
                            if (equalsIncludeNull(queryMapPath[2], origQ.getPlatform())
                                    && equalsIncludeNull(schema, origQ.getSchema())) {
                                origQuery = origQ;
                                break;
                            }
                        }
                        if (origQuery != null) {
                            this.addMetricQuery(objectType, m, origQuery);
                            changeMap.remove(path);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    /**
     * Revert all platform queries for the system object type
     * 
     * @param p
     */
    public synchronized void revertAllPlatformQueries(Platform p) {
        try {
            SqlQueryFile origSQF = new SqlQueryFile(this.file, platformsFile, typesFile, null);
            SqlQuery origQuery = null;
            for (Entry<String, ChangeType> cm : new HashMap<String, ChangeType>(changeMap).entrySet()) { //map to new HashMap to avoid changeMap concurrent mod exception
                String path = cm.getKey();
                String[] queryMapPath = path.split(";");
                String schema = null;

                if (queryMapPath.length == 4 && queryMapPath[3].length() > 0) {
                    schema = queryMapPath[3];
                }
                SqlQuery q = null;
                // Records are read by platform name in the third part; modified queries get base
                // fields back, created ones are removed, deleted ones re-added from the base copy.
                if (queryMapPath[0].equalsIgnoreCase("platforms") && queryMapPath[2].equals(p.getName())) {
                    q = this.getPlatformQuery(p.getName(), schema);
                    if (cm.getValue() == ChangeType.MODIFIED) {
                        origQuery = origSQF.getPlatformQuery(p.getName(), schema);
                        if (!equalsIncludeNull(q.getDescription(), origQuery.getDescription())) {
                            updateSqlDesc(q, origQuery.getDescription());
                        }
                        if (!equalsIncludeNull(q.getSql(), origQuery.getSql())) {
                            updateSql(q, origQuery.getSql());
                        }
                        updateProcessors(q, origQuery.getProcessors());
                    } else if (cm.getValue() == ChangeType.CREATED) {
                        this.removePlatformDiscoveryQuery(q);
                    } else if (cm.getValue() == ChangeType.DELETED) {
                        origQuery = origSQF.getPlatformQuery(p.getName(), schema);
                        addPlatformDiscoveryQuery(schema, p, origQuery.getSql(), origQuery.getProcessors(),
                                origQuery.getDescription());
                    }
                    changeMap.remove(path);
                } else if (queryMapPath[0].equalsIgnoreCase("properties") && queryMapPath[2].equals(p.getName())) {
                    q = this.getPropertyDiscoveryQuery(p, schema);
                    if (cm.getValue() == ChangeType.MODIFIED) {
                        origQuery = origSQF.getPropertyDiscoveryQuery(p, schema);
                        if (!equalsIncludeNull(q.getDescription(), origQuery.getDescription())) {
                            updateSqlDesc(q, origQuery.getDescription());
                        }
                        if (!equalsIncludeNull(q.getSql(), origQuery.getSql())) {
                            updateSql(q, origQuery.getSql());
                        }
                        updateProcessors(q, origQuery.getProcessors());
                    } else if (cm.getValue() == ChangeType.CREATED) {
                        this.removePlatformPropertiesQuery(q);
                    } else if (cm.getValue() == ChangeType.DELETED) {
                        origQuery = origSQF.getPropertyDiscoveryQuery(p, schema);
                        addPlatformPropertyQuery(schema, p, origQuery.getSql(), origQuery.getProcessors(),
                                origQuery.getDescription());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    public Map<String, Platform> getPlatformMap(String objectType) {
        // Unknown types give an empty map; known ones an unmodifiable view of the live map.
        Map<String, Platform> ret = this.nameToPlatformMap.get(objectType);
        if (ret == null) {
            ret = Collections.emptyMap();
        } else {
            ret = Collections.unmodifiableMap(ret);
        }
        return ret;
    }

    public byte[] getMergedFile() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Serializes the in-memory document, including applied and unsaved changes, without
        // touching the file.
        org.jdom.output.XMLOutputter out = new org.jdom.output.XMLOutputter("  ", true, "UTF-8");
        out.output(doc, bout);
        bout.close();
        return bout.toByteArray();
    }

    /**
     * Adds a new object type to the queries map and file-input
     * 
     * @param type
     */
    public synchronized void addObjectType(ObjectType type) {
        // Replaces any existing lists and platform map for the path, adds three empty sections to
        // the document, and records add-type all, the form applyChanges reads.
        populatePlatformMap(type);
        HashMap<QueryType, List<SqlQuery>> typeLists = new HashMap<QueryType, List<SqlQuery>>();
        typeLists.put(QueryType.DISCOVERIES, new CopyOnWriteArrayList<SqlQuery>());
        typeLists.put(QueryType.METRICS, new CopyOnWriteArrayList<SqlQuery>());
        typeLists.put(QueryType.FILTERS, new CopyOnWriteArrayList<SqlQuery>());

        //Do operation to queries hierarchy
        this.typeMaps.put(type.getPath(), typeLists);

        Element elem = new Element(TAG_METRICS);
        elem.setAttribute("type", type.getPath());
        doc.getRootElement().addContent(elem);

        Element elemDiscovery = new Element(TAG_DISCOVERIES);
        elemDiscovery.setAttribute("type", type.getPath());
        doc.getRootElement().addContent(elemDiscovery);

        Element elemFilter = new Element(TAG_FILTERS);
        elemFilter.setAttribute("type", type.getPath());
        doc.getRootElement().addContent(elemFilter);

        if (changeFile == null) {
            save();
        } else {
            List<String> changes = new ArrayList<String>();
            //record the new type
            changes.add(StringUtils.encodePath(type.getPath()) + " add-type all");
            appendChange(changes);
        }
    }

    /**
     * Updates the XML to relfect a type being renamed via the change file.
     * <br/>
     * Also renames the namespaces underneath it
     * 
     * @param oldPath
     * @param renamedType
     */
    public void renamedObjectType(String oldPath, ObjectType renamedType) {
        // Writes NEWPATH rename-type OLDPATH for the type and for each subtype. The subtype keys
        // are copied first because updateTypeMapsAndDOM changes typeMaps during the loop.
        updateTypeMapsAndDOM(oldPath, renamedType.getPath());

        if (changeFile != null) {
            List<String> changes = new ArrayList<String>();
            changes.add(StringUtils.encodePath(renamedType.getPath()) + " rename-type "
                    + StringUtils.encodePath(oldPath));
            appendChange(changes); //Save the rename
        }

        //Rename the sub-types underneath the renamed type as well
        for (String t : new HashSet<String>(typeMaps.keySet())) {
            if (t.startsWith(oldPath + "/")) {
                String newPath = renamedType.getPath() + t.substring(oldPath.length());
                this.updateTypeMapsAndDOM(t, newPath);
                if (changeFile != null) {
                    List<String> changes = new ArrayList<String>();
                    changes.add(StringUtils.encodePath(newPath) + " rename-type "
                            + StringUtils.encodePath(t)); //Also record the rename of the sub-type
                    appendChange(changes);
                }
            }
        }

        if (changeFile == null) {
            save(); //Without a change file, we need to write out the change right away
        } //Otherwise, we'll have written it already
    }

    /**
     * Updates both query/platform maps and the DOM backing the Sql.xml
     * 
     * @param oldType
     * @param newType
     */
    private void updateTypeMapsAndDOM(String oldType, String newType) {
        // Lists and platform map move to the new key and the three sections get the new type
        // attribute; the queries themselves are unchanged.
        Map<QueryType, List<SqlQuery>> map = typeMaps.remove(oldType);
        typeMaps.put(newType, map);

        Map<String, Platform> platforms = nameToPlatformMap.remove(oldType);
        nameToPlatformMap.put(newType, platforms);

        Element e = JDOMUtils.findChild(doc.getRootElement(), TAG_METRICS, "type", oldType);
        if (e != null) {
            e.setAttribute("type", newType);
        }

        e = JDOMUtils.findChild(doc.getRootElement(), TAG_DISCOVERIES, "type", oldType);
        if (e != null) {
            e.setAttribute("type", newType);
        }

        e = JDOMUtils.findChild(doc.getRootElement(), TAG_FILTERS, "type", oldType);
        if (e != null) {
            e.setAttribute("type", newType);
        }
    }

    /**
     * Deletes an object type and its namespace sub-types from the queries map and file-input
     * 
     * @param deletedTypePath
     */
    public void deleteObjectType(String deletedTypePath) throws JaxenException {
        // Removes the type and every path below it (prefix plus '/'), writing one remove-type all
        // line each when a change file is set.
        removeFromTypeMapAndDom(deletedTypePath);
        if (this.changeFile != null) {
            List<String> changes = new ArrayList<String>();
            changes.add(StringUtils.encodePath(deletedTypePath) + " remove-type all");
            appendChange(changes);
        }

        for (String t : new HashSet<String>(this.typeMaps.keySet())) {
            if (t.startsWith(deletedTypePath + "/")) { //sub-types of the deleted type are removed as well
                this.removeFromTypeMapAndDom(t); //take care of removing old children
                if (this.changeFile != null) {
                    List<String> changes = new ArrayList<String>();
                    changes.add(StringUtils.encodePath(t) + " remove-type all");
                    appendChange(changes);
                }
            }
        }

        if (changeFile == null) {
            save(); //Without a change file, we need to write out the change right away
        }
    }

    private void removeFromTypeMapAndDom(String typePath) {
        // Removes the type's lists and its three sections; the platform map entry for the path is
        // kept.
        this.typeMaps.remove(typePath);
        Element e = JDOMUtils.findChild(doc.getRootElement(), TAG_METRICS, "type", typePath);
        if (e != null)
            doc.getRootElement().removeContent(e);
        e = JDOMUtils.findChild(doc.getRootElement(), TAG_DISCOVERIES, "type", typePath);
        if (e != null)
            doc.getRootElement().removeContent(e);
        e = JDOMUtils.findChild(doc.getRootElement(), TAG_FILTERS, "type", typePath);
        if (e != null)
            doc.getRootElement().removeContent(e);
    }

    /**
     * insertAt inserts a pre-created discovery query at a specific location in the queue list.
     * 
     * @param qt - Tells the method how to find the correct list, schema, platform, discovery, or filter
     * @param q - query to add to the list
     * @param objectType - namespace and its type path
     * @param pos - position to move within position list
     * @return - true if move successful, false if not (pos is 0 or less)
     */
    public synchronized boolean insertAt(QueryType qt, SqlQuery q, String objectType, int pos) {
        boolean ret = false;
        List<SqlQuery> queries = getQueries(objectType, qt);
        // A target of 0 or less leaves the list alone and returns false.
        if (pos > 0) {
            ret = true;
            queries.remove(q);
            queries.add(pos, q);

            Element elem = queryMap.get(q);
            Element parent = elem.getParent();
            parent.removeContent(elem);
            // getChildren is the live list of element children, so the element lands at the same
            // index as in the query list.
            parent.getChildren().add(pos, elem);

            if (changeFile == null) {
                save();
            } else {
                //queue up command then save
                List<String> changes = new ArrayList<String>();
                changes.add(StringUtils.encodePath(buildChangePath(q, changes, elem)) + " " + INSERT_AT + " " + pos);
                appendChange(changes);
            }
        }

        return ret;
    }

    /**
     * Reads the change file like applyChanges and returns one readable line per change, decoding
     * the path and, for rename-type and create-set, the arguments; null without a change file.
     */
    public StringBuilder printChanges() throws IOException {
        if (changeFile == null || !changeFile.exists()) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new FileReader(changeFile));
            int linecount = 0;
            String line = in.readLine();
            while (line != null) {
                try {
                    line = line.replace("vm_catalog /", "vm_catalog");
                    line = line.trim();
                    if (line.length() != 0) {
                        String sqlPath = line.substring(0, line.indexOf(" "));
                        line = line.substring(sqlPath.length()).trim();
                        String decodedPath = StringUtils.decodePath(sqlPath);
                        s.append(decodedPath + " ");
                        String action = line;
                        String actionArgs = null;
                        if (line.indexOf(" ") != -1) {
                            action = line.substring(0, line.indexOf(" "));
                            actionArgs = line.substring(action.length()).trim();
                        }
                        s.append(action);
                        if (actionArgs != null) {
                            if (action.equalsIgnoreCase("rename-type")
                                    || action.equalsIgnoreCase(CREATE_SET)) {
                                s.append(" " + StringUtils.decodePath(actionArgs));
                            } else {
                                s.append(" " + actionArgs);
                            }
                        }
                        s.append(System.getProperty("line.separator"));
                    }
                } catch (Exception e) {
                    logger.warn("Error printing change from " + changeFile.getAbsolutePath() + ";" + linecount
                            + " : " + e.getMessage());
                    logger.debug("", e);
                }
                line = in.readLine(); //Get the next line for processing
                linecount++;
            }
            in.close();
        } catch (FileNotFoundException e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
        return s;
    }

    /**
     * Retrieves all changes from the change map whose parent path is typed with the given object type.
     * 
     * @param ot
     * @return
     */
    public Map<String, ChangeType> getChangeMap(ObjectType ot) {
        Map<String, ChangeType> changesForOT = new HashMap<String, ChangeType>();
        for (String path : changeMap.keySet()) {
            String[] queryMapPath = path.split(";");
            // The quoted type predicate closes with "], so the type /a does not match keys typed
            // /a/b; a copy is returned.
            if (queryMapPath[0].contains("[@type=\"" + ot.getPath() + "\"]")) {
                changesForOT.put(path, changeMap.get(path));
            }
        }
        return changesForOT;
    }
}
