/*
 * Stores view categories and views in a database through MyBatis. Each database operation opens
 * its own SqlSession and closes it in a finally block. Lookups return DBViewCategory and
 * DBViewInfo rows: each view's required-properties string is parsed into a sorted map, and views
 * are linked to their categories in memory. A view body is kept as a "<functions>" XML string,
 * written by buildFunctionsXML and parsed back by buildFunctions through a ViewVisitor that
 * collects error messages. Searches build XPath text from checked attribute names and quoted
 * literals and pass it to the mapper. Apart from the factory, the only shared state is a
 * ConcurrentMap of WindowLocks keyed by view id.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.data.Metric;
import com.sl.surveyor.db.DBException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionContainer;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.report.ViewBody;
import com.sl.surveyor.ui.WindowLock;
import com.sl.surveyor.utils.FunctionUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 *
 * This class presents the various program views in a hierarchical fashion and
 * lets you find and retrieve views given an id or a path.
 * <p>
 * Class is thread safe.
 */
public class ViewStore {

    private static Logger logger = Logger.getLogger(ViewStore.class);

    private static final Pattern XML_NAME = Pattern.compile("[\\p{L}_:][\\p{L}\\p{N}_:.\\-]*");

    /**
     * Holds one WindowLock per view id. getLock creates them on demand, and deleteView and
     * deleteAllCategories remove them; the concurrent map lets racing callers agree on a single
     * lock.
     */
    private ConcurrentMap<Integer, WindowLock> locks;
    
    private SqlSessionFactory sqlSessionFactory;

    public ViewStore(SqlSessionFactory sqlSessionFactory) {
        this.sqlSessionFactory = sqlSessionFactory;
        locks = new ConcurrentHashMap<>();
    }

    /**
     * Looks up the category by name without its views, then the view by name within it. A found
     * view is added to that category object. Returns null if either the category or the view is
     * missing.
     */
    public ViewInfo getView(String categoryName, String viewName) {
        ViewCategory vc = getCategory(categoryName, false);
        if (vc == null) {
            return null;
        }
        ViewInfo vi = getView(vc, viewName);
        if (vi != null) {
            vc.add(vi);
        }
        return vi;
    }

    public ViewInfo getView(ViewCategory vc, String viewName) {
        // The example carries only the category id and the name, so those two fields are the match
        // criteria; a null result passes through populateRequiredProps unchanged.
        DBViewInfo vi = new DBViewInfo();
        vi.setCategoryId(vc.getId());
        vi.setName(viewName);
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            return populateRequiredProps(mapper.selectViewByExample(vi));
        } finally {
            session.close();
        }
    }

    public ViewInfo getView(int id) {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            // Returns null when no row has this id.
            return populateRequiredProps(mapper.selectView(id));
        } finally {
            session.close();
        }
    }

    public ViewInfo getViewWithCategory(int id) {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            DBViewInfo view = populateRequiredProps(mapper.selectView(id));
            if (view != null) {
                // The category is read in the same session; if its row is missing, the view comes
                // back without a category attached.
                DBViewCategory category = mapper.selectCategory(view.getCategoryId());
                if (category != null) {
                    category.add(view);
                }
            }
            return view;
        } finally {
            session.close();
        }
    }
    
    public int countMatches(String xpathExpr) {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            // The expression is passed as given, so callers must build it themselves; the quoting
            // helpers are not applied here.
            return mapper.countMatches(xpathExpr);
        } finally {
            session.close();
        }
    }
    
    /**
     * Find all views containing the specified attribute.
     * @param attribName
     * @param withBody
     * @return list of categories and views containing the attribute
     */
    public List<ViewCategory> findViews(String attribName, boolean withBody) {
        return findCatsAndViewsByXPath(String.format("//*[@%s]", attributeName(attribName)), withBody);
    }

    /**
     * Find all views containing the specified attribute name/value pair.
     * @param attribName
     * @param value exact value to match
     * @param withBody
     * @return list of categories and views containing the attribute
     */
    public List<ViewCategory> findViews(String attribName, String value, boolean withBody) {
        return findCatsAndViewsByXPath(String.format("//*[@%s=%s]", attributeName(attribName), xpathLiteral(value)), withBody);
    }
    
    /**
     * Find all views containing the specified (XPath) attribute name/value
     * pair.  Optionally filter by the beginning of the value using prefix.
     * @param attribName
     * @param prefix
     * @param value
     * @param withBody
     * @return matching views
     */
    public List<? extends ViewInfo> findViewsContaining(String attribName, String prefix, String value, boolean withBody) {
        return findViewsByXPath(getContainingXPath(attribName, prefix, value), withBody);
    }

    /**
     * Uses the same XPath as findViewsContaining, but groups the matching views under their
     * categories.
     */
    public List<ViewCategory> findCatsAndViewsContaining(String attribName, String prefix, String value, boolean withBody) {
        return findCatsAndViewsByXPath(getContainingXPath(attribName, prefix, value), withBody);
    }
    
    private String getContainingXPath(String attribName, String prefix, String value) {
        String name = attributeName(attribName);
        String valueLiteral = xpathLiteral(value);
        return StringUtils.isEmpty(prefix) ? String.format("//*[contains(@%s, %s)]", name, valueLiteral) :
                String.format("//*[starts-with(@%s, %s) and contains(@%s, %s)]", name, xpathLiteral(prefix), name, valueLiteral);
    }

    private static String attributeName(String name) {
        if (name == null || !XML_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid attribute name: " + name);
        }
        return name;
    }

    /**
     * XPath 1.0 literals cannot escape quotes, so the delimiter is picked by content. Text without
     * '"' becomes "...". Text with '"' but no '\'' becomes '...'. Text containing both is split on
     * '"' and joined with concat, e.g. a"b'c gives concat("a", '"', "b'c").
     */
    private static String xpathLiteral(String s) {
        // A null value becomes the text "null" here.
        s = String.valueOf(s);
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        StringBuilder sb = new StringBuilder("concat(");
        // The -1 limit keeps trailing empty parts, so ab" splits to "ab" and "" and yields
        // concat("ab", '"', ""), keeping the final quote.
        String[] parts = s.split("\"", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(", '\"', ");
            }
            sb.append('"').append(parts[i]).append('"');
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * 
     * @param xpathExpr
     * @param withBody
     * @return list of categories and views matching the XPath expression
     */
    public List<ViewCategory> findCatsAndViewsByXPath(String xpathExpr, boolean withBody) {
        // Caches categories by id, so each is fetched once however many of its views match. The
        // result follows HashMap iteration order, which is unspecified.
        Map<Integer,ViewCategory> idToCategory = new HashMap<>();
        List<DBViewInfo> views = findViewsByXPath(xpathExpr, withBody);
        for(DBViewInfo view : views ) {
            Integer categoryId = view.getCategoryId();
            ViewCategory category = idToCategory.get(categoryId);
            if(category == null) {
                category = getCategory(categoryId, false);
                idToCategory.put(categoryId, category);
            }
            category.add(view);
        }
        return new ArrayList<ViewCategory>(idToCategory.values());
    }

    public List<DBViewInfo> findViewsByXPath(String xpathExpr, boolean withBody) {
        List<DBViewInfo> views = null;
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            // The body-less query returns metadata only; with a body, each view's XML is parsed
            // into a ViewBody while the session is still open.
            views = withBody ? mapper.findViewsWithBody(xpathExpr) : mapper.findViews(xpathExpr);
            for (DBViewInfo vi : views) {
                if (withBody) {
                    // Throws DBException as soon as one body fails to parse, and the views already
                    // handled are dropped.
                    buildViewBodyFromXML(vi, vi.getBody());
                }
                populateRequiredProps(vi);
            }
            return views;
        } finally {
            session.close();
        }
    }

    public Collection<ViewInfo> getViews(Collection<ViewCategory> categories) {
        // Collecting into a HashSet removes a view listed under several categories, as judged by
        // ViewInfo's equals; the order is lost.
        Collection<ViewInfo> views = new HashSet<ViewInfo>();
        for (ViewCategory category : categories) {
            for (ViewInfo view : category.getViews()) {
                views.add(view);
            }
        }
        return views;
    }

    public ViewCategory getCategory(int id, boolean getViews) {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            DBViewCategory category = mapper.selectCategory(id);
            // Views are attached only on request; they share this session, and each one's required
            // properties are parsed as it is added.
            if (category != null && getViews) {
                List<DBViewInfo> views = mapper.selectViewsInCategory(category.getId());
                for (DBViewInfo view : views) {
                    category.add(view);
                    populateRequiredProps(view);
                }
            }
            return category;
        } finally {
            session.close();
        }
    }

    public ViewCategory getCategory(String name, boolean getViews) {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            // Same as the id lookup above, but finds the category by its name; returns null when
            // none exists.
            DBViewCategory category = mapper.selectCategoryByName(name);
            if (category != null && getViews) {
                List<DBViewInfo> views = mapper.selectViewsInCategory(category.getId());
                for (DBViewInfo view : views) {
                    category.add(view);
                    populateRequiredProps(view);
                }
            }
            return category;
        } finally {
            session.close();
        }
    }

    public Collection<ViewCategory> getCategories() {
        Collection<ViewCategory> topLevelCategories = new HashSet<ViewCategory>();
        List<DBViewCategory> dbCategories = null;
        List<DBViewInfo> views = null;
        SqlSession session = sqlSessionFactory.openSession();
        try{
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            // Both lists are read in one session; all linking below is done in memory after the
            // session is closed.
            dbCategories = mapper.selectCategories();
            views = mapper.selectViews();
        } finally {
            session.close();
        }
        Map<Integer,ViewCategory> idToCategory = new HashMap<Integer, ViewCategory>(dbCategories.size());
        for (DBViewCategory category : dbCategories) {
            
            // map all categories by id
            idToCategory.put(category.getId(), category);
            
            // if this is a sub-category, add to its parent
            if (category.getParentId() != null) {
                // A parent is found only if it came earlier in the list from selectCategories. A
                // sub-category whose parent comes later is neither attached nor added as top
                // level.
                ViewCategory parentCat = idToCategory.get(category.getParentId());
                if (parentCat != null) {
                    category.setParent(parentCat);
                    parentCat.add(category);
                }
            }
            
            // is top level category
            else {
                topLevelCategories.add(category);
            }
        }
        
        // link views to categories
        for (DBViewInfo view : views) {
            // A view whose category id is unknown still gets its required properties parsed, but
            // is attached nowhere.
            ViewCategory category = idToCategory.get(view.getCategoryId());
            if (category != null) {
                category.add(view);
            }
            populateRequiredProps(view);
        }
        return topLevelCategories;
    }

    public void loadView(ViewInfo vi) {
        this.loadView(vi, true);
    }
    
    /**
     * Loads a body only once: a loaded view returns at once, and a view not read from the store is
     * skipped with a warning. The start time is taken only when debug logging is on, so elapsed
     * time is logged only then. If no body is stored, the view stays unloaded and is neither
     * validated nor has its original name cleared.
     */
    public void loadView(ViewInfo vi, boolean andValidate) {
        if (vi.isLoaded()) {
            return;
        }
        if (!vi.isFromViewstore()) {
            logger.warn("Can't load a view if it has no ID.");
            return;
        }
        long startMillis = 0;
        if (logger.isDebugEnabled()) {
            logger.debug("loading view: " + vi.getName());
            startMillis = System.currentTimeMillis();
        }
        
        SqlSession session = sqlSessionFactory.openSession();
        String xml = null;
        try {
            xml = session.getMapper(ViewMapper.class).selectViewBody(vi.getId());
        } finally {
            session.close();
        }
        if (xml != null) {
            buildViewBodyFromXML(vi, xml);
            
            // log how long it took to load
            if (logger.isDebugEnabled()) {
                long elapsedMillis = System.currentTimeMillis() - startMillis;
                logger.debug("Total time to load " + vi.getName() + " (in ms): " + elapsedMillis);
            }
            if (andValidate) {
                vi.validate();
            }
            vi.clearOriginalName();
        }
    }

    private void buildViewBodyFromXML(ViewInfo vi, String xml) {
        // A fresh adapter is used so messages from earlier loads do not count.
        ViewVisitor visitor = new ViewVisitorAdapter();
        List<Function> inputs = buildFunctions(xml, visitor);
        // Any recorded message, whatever its type, fails the load. A JDOM parse error is caught
        // this way, because buildFunctions records it and returns an empty list rather than null.
        if(visitor.getMessages().isEmpty() && inputs != null) {
            vi.setViewBody(new ViewBody(inputs));
        } else {
            throw new DBException("Unable to load view: " + vi.getName());
        }
    }

    public ViewCategory createCategory(String name) {
        // The category is inserted at once; the returned object is the same one passed to the
        // insert.
        ViewCategory viewCat = new ViewCategory(name, true);
        addCategory(viewCat);
        return viewCat;
    }

    public int addCategory(ViewCategory viewCat) {
        int insertCount = 0;
        // The auto-commit session makes the insert permanent as soon as it runs; the mapper's row
        // count is returned.
        SqlSession session = sqlSessionFactory.openSession(true);
        try {
            insertCount = session.getMapper(ViewMapper.class).insertCategory(viewCat);
        } finally {
            session.close();
        }
        return insertCount;
    }

    /**
     * Stops at the first category whose name already exists, throwing IllegalArgumentException;
     * categories imported before it stay in the database.
     */
    public Collection<ViewCategory> importCategories(Collection<ViewCategory> anViewCats) {
        Collection<ViewCategory> viewCats = new HashSet<ViewCategory>();
        for (ViewCategory vc : anViewCats) {
            viewCats.add(importCategory(vc));
        }
        return viewCats;
    }

    public ViewCategory importCategory(ViewCategory vc) {
        // Names must be unique, so the check runs before anything is written.
        if (getCategory(vc.getName(), false) != null) {
            throw new IllegalArgumentException("A category called '" + vc.getName() + "' already exists.");
        }
        addCategory(vc);
        // Each view is inserted in its own auto-commit session, so a failure partway leaves the
        // earlier views stored.
        for (ViewInfo vi : vc.getViews()) {
            addView(vi);
        }
        return vc;
    }

    public ViewInfo importView(ViewInfo viewToImport, ViewInfo viewToOverwrite, ViewCategory cat) {
        // With a target, the imported state is copied onto the existing view and saved under its
        // id. Otherwise the imported view is created as a new view in cat.
        if (viewToOverwrite != null) {
            viewToOverwrite.copyState(viewToImport, true);
            updateView(viewToOverwrite);
            return viewToOverwrite;
        } else {
            create(viewToImport, cat);
            return viewToImport;
        }
    }

    public void deleteCategory(ViewCategory vc) {
        // A category with no id has never been stored, so nothing is deleted.
        if(vc.getId() != null) {
            SqlSession session = sqlSessionFactory.openSession(true);
            try {
                session.getMapper(ViewMapper.class).deleteCategory(vc.getId());
            } finally {
                session.close();
            }
        }
    }

    public void deleteAllCategories() {
        SqlSession session = sqlSessionFactory.openSession(true);
        try {
            session.getMapper(ViewMapper.class).deleteAllCategories();
        } finally {
            session.close();
        }
        // Locks are cleared together with the views, so none outlives the rows it guarded.
        this.locks.clear();
    }

    public int updateCategory(ViewCategory vc) {
        int updateCount = 0;
        SqlSession session = sqlSessionFactory.openSession(true);
        try {
            // Returns the number of rows the mapper reports as updated.
            updateCount = session.getMapper(ViewMapper.class).updateCategory(vc);
        } finally {
            session.close();
        }
        return updateCount;
    }

    public void updateView(ViewInfo vi) {
        if (vi.getId() == null) {
            throw new IllegalArgumentException("Can't update a view without an ID.");
        }

        // A DBViewInfo without an in-memory category is first attached to the category named by
        // its categoryId.
        if (vi.getCategory() == null && vi instanceof DBViewInfo) {
            getCategory(((DBViewInfo) vi).getCategoryId(), false).add(vi);
        }
        // This session does not auto-commit, so the metadata update and the body write are
        // committed together by session.commit().
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            mapper.updateViewMetadata(vi);
            // Only a loaded view has a body in memory to write; otherwise the stored body is left
            // as it is.
            if (vi.isLoaded()) {
                persistViewBodyAndReqProps(vi, mapper);
            }
            session.commit();
        } finally {
            session.close();
        }
        // Runs only after a successful commit, since an exception skips it.
        vi.clearOriginalName();
    }

    /**
     * Recomputes the required properties from the view's functions and stores them on vi. It then
     * writes the body XML and the properties string for the view's id. It uses the caller's
     * mapper, so the writes share the caller's session. populateRequiredProps reads the string
     * back by splitting on ',' and then '='.
     */
    private void persistViewBodyAndReqProps(ViewInfo vi, ViewMapper mapper) {
        Map<String, String> requiredProps = FunctionUtils.buildRequiredProps(vi, new HashMap<String, Object>());
        vi.setRequiredProperties(requiredProps);
        DBViewInfo dbVI = new DBViewInfo();
        dbVI.setId(vi.getId());
        dbVI.setBody(buildFunctionsXML(vi));
        dbVI.setRequiredPropsStr(StringUtils.toString(requiredProps));
        mapper.setViewBodyAndReqProps(dbVI);
    }

    /*
     * simply sets the required properties on the ViewInfo instance based
     * on the required_props column
     */
    private DBViewInfo populateRequiredProps(DBViewInfo vi) {
        // For example "a=1,b=2" becomes {a=1, b=2}. An empty or null string gives an empty map. A
        // pair without '=' makes kAndV[1] throw ArrayIndexOutOfBoundsException.
        if (vi == null) {
            return null;
        }

        // use TreeMap instead of HashMap so the printing/reading contents is consistent and sorted
        Map<String, String> reqProps = new TreeMap<String, String>();
        if (!StringUtils.isEmpty((vi.getRequiredPropsStr()))) {
            String[] kvPairs = vi.getRequiredPropsStr().split(",");
            for (String kvPair : kvPairs) {
                String[] kAndV = kvPair.split("=");
                reqProps.put(kAndV[0], kAndV[1]);
            }
        }
        vi.setRequiredProperties(reqProps);
        return vi;
    }

    public void create(ViewInfo vi, ViewCategory inCat) {
        // The view is linked to the category in memory before the insert, and its original name is
        // cleared only after the insert succeeds.
        vi.setCategory(inCat);
        inCat.getLiveViews().add(vi);
        this.addView(vi);
        vi.clearOriginalName();
    }

    private int addView(ViewInfo vi) {
        int insertCount = 0;
        SqlSession session = sqlSessionFactory.openSession(true);
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            // The insert runs first, so the row exists before its body and properties are written
            // by id. Both run in one auto-commit session, so each statement commits on its own.
            insertCount = mapper.insertView(vi);
            persistViewBodyAndReqProps(vi, mapper);
        } finally {
            session.close();
        }
        return insertCount;
    }

    public int deleteView(ViewInfo vi) {
        // An unsaved view returns 0 and leaves both the database and the in-memory category
        // untouched.
        if(vi.getId() == null) {
            return 0;
        }
        SqlSession session = sqlSessionFactory.openSession(true);
        int result = 0;
        try {
            result = session.getMapper(ViewMapper.class).deleteView(vi.getId());
        } finally {
            session.close();
        }
        // After the delete, the view's lock is dropped and the view is removed from its category's
        // live views; this step needs vi.getCategory() to be non-null.
        this.locks.remove(vi.getId());
        vi.getCategory().getLiveViews().remove(vi);
        return result;
    }

    public WindowLock getLock(ViewInfo v) {
        // Reads first and only calls putIfAbsent on a miss. If another thread inserted first, its
        // lock is used and the new one is discarded, so every caller for an id shares one
        // instance.
        WindowLock lock = this.locks.get(v.getId());
        if (lock == null) {
            lock = new WindowLock();
            WindowLock previousValue = this.locks.putIfAbsent(v.getId(), lock);
            if(previousValue != null) {
                lock = previousValue;
            }
        }
        return lock;
    }
    
    public int getTotalViewCount() {
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            return mapper.getTotalViewCount();
        } finally {
            session.close();
        }
    }

    /**
     * Find all views that contain a reference to the origMetric and replace it
     * with the path built from newName.
     *
     * @param origMetric
     * @param newName
     */
    public void renameMetricInViews(Metric origMetric, String newName) {
        // For example, path "/cpu/load", parent "/cpu" and name "usage" give "/cpu/usage" (under
        // the root "/", "/usage"). For a folder both get a trailing '/', so only paths below it
        // match, not "/cpu/loadavg".
        String origPath = origMetric.getPath();
        String newPath = origMetric.getParent().getPath().replaceFirst("/$", "") + "/" + newName;
        if (origMetric.isFolder()) {
            origPath += '/';
            newPath += '/';
        }

        // Matches metric="/ then one leading segment, then origPath. For a non-folder, the closing
        // quote must follow at once, so /cpu/load does not match /cpu/loadavg. The pattern is not
        // anchored, so it also matches the tail of instance-metric="...".
        Pattern path = Pattern.compile("metric=\"/([^/]+)" + origPath + (origMetric.isFolder() ? "" : "(?=\")"));
        // $1 puts back the captured leading segment, e.g. metric="/host1/cpu/load" becomes
        // metric="/host1/cpu/usage".
        String replacement = "metric=\"/$1" + newPath;
        String origPathLiteral = xpathLiteral(origPath);
        // Fetches only views whose metric or instance-metric attribute contains the old path, so
        // the regex runs on fewer bodies.
        String xpathExpr = String.format("//*[contains(@%s, %s) or contains(@%s, %s)]", "metric", origPathLiteral, "instance-metric", origPathLiteral);
        SqlSession session = sqlSessionFactory.openSession();
        try {
            ViewMapper mapper = session.getMapper(ViewMapper.class);
            List<DBViewInfo> views = mapper.findViewsWithBody(xpathExpr);

            // Replace each occurrence.  update each view
            for (DBViewInfo vi : views) {
                // The body text is rewritten without being parsed, and the row is saved through
                // the same session.
                vi.setBody(path.matcher(vi.getBody()).replaceAll(replacement));
                mapper.setViewBodyAndReqProps(vi);
            }
            // One commit covers every rewritten view; if an exception occurs first, none are
            // committed.
            session.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Writes each input's XML, indented by two spaces, on its own line inside one <functions>
     * root; an empty container gives "<functions>\n</functions>". buildFunctions reads this format
     * back.
     */
    public static String buildFunctionsXML(FunctionContainer container) {
        StringBuilder sb = new StringBuilder("<functions>\n");
        for (Function input : container.getInputs()) {
            sb.append(input.toXml("  "));
            sb.append('\n');
        }
        sb.append("</functions>");
        return sb.toString();
    }

    public static List<Function> buildFunctions(String xml, ViewVisitor visitor) {
        ViewExportImport importer = new ViewExportImport();
        SAXBuilder builder = new SAXBuilder();
        // don't resolve external entities in stored view bodies
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try {
            xml = StringUtils.strReplace(xml, "<![CDATA", "\n<![CDATA");
            Document doc = builder.build(new StringReader(xml));
            Element root = doc.getRootElement();
            // The root's child elements go to ViewExportImport, which reports problems through the
            // same visitor.
            return importer.loadFunctions(root.getChildren(), visitor);
        } catch (JDOMException e) {
            String msg = "Could not load functions from XML.";
            logger.warn(msg, e);
            // The error is recorded on the visitor and an empty list is returned instead of the
            // exception being rethrown; callers must check the visitor's messages to detect
            // failure.
            visitor.addMessage(EventMessage.Type.ERROR, msg, e);
            return Collections.emptyList();
        }
    }
}
