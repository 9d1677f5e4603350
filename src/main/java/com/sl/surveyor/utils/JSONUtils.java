/*
 * Converts the application's data model (data items, data sources, platforms, object types,
 * metrics, intervals, objects and data points) into json-simple JSONObjects and JSONArrays, and
 * parses such JSON back into model objects. On the writing side, createJsonFor(Data) tags each
 * item with a "data-type" string and hands it to a table, series or array writer. It then appends
 * the name, metric path, object and interval through copyAttributesToJson. On the reading side,
 * toData switches on "data-type" and builds the body, then readAttributesFromJSON resolves the
 * metric, interval and object against a DataLayer. Platform, object type and metric trees are
 * written and read recursively through a "children" array. The class keeps no state of its own
 * besides its logger.
 */
package com.sl.surveyor.utils;

import com.google.common.collect.SetMultimap;
import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Array;
import com.sl.surveyor.data.CategoryData;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.DataPoint;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.PropertyData;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.data.UnavailableMetric;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.SqlDatasource;
import com.sl.surveyor.datastorage.AppDatabaseDatasource;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.pdr.AppProxy;
import com.sl.surveyor.pdr.AppProxyImpl;

import groovy.lang.GString;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JSONUtils {
    private static final Logger logger = Logger.getLogger( JSONUtils.class.getName() );

    /**
     * Private so the class is used only through its static methods.
     */
    private JSONUtils(){

    }

    /**
     * Pretty-prints a JSON string by adding a line break after each opening bracket and each
     * comma, and before each closing bracket. Each nesting level is indented by three spaces, and
     * any whitespace already in the input is kept. For {"a":[1,2]} the output lines are "{", then
     * "a":[ at one level, then 1, and 2 at two levels, then ] at one level, and finally } at no
     * indentation.
     */
    public static String formatJsonStr(String uglyStr) {
        String newLine = System.getProperty("line.separator");

        int indent = 0;
        char[] chars = uglyStr.toCharArray();
        StringBuilder sb = new StringBuilder();
        // Flipped at every double quote, so brackets and commas inside string values are copied
        // without line breaks or indentation changes.
        boolean inQuote = false;
        for (char c : chars) {
            if (c == '"') {
                inQuote = !inQuote;
                sb.append(c);
                continue;
            }

            if ((c == '[' || c == '{') ) {
                sb.append(c);
                if (!inQuote) {
                    sb.append(newLine);
                    indent++;
                    writeIndentation(sb, indent);
                }
                continue;
            }

            if (c == ',') {
                sb.append(c);
                if (!inQuote) {
                    sb.append(newLine);
                    writeIndentation(sb, indent);
                }
                continue;
            }

            // The line break and reduced indentation are written before the closing bracket
            // itself, so the bracket lines up with the line that opened its block.
            if ((c == ']' || c == '}') ) {
                if (!inQuote) {
                    sb.append(newLine);
                    indent--;
                    writeIndentation(sb, indent);
                }
                sb.append(c);
                continue;
            }

            sb.append(c);

        }

        return sb.toString();
    }


    /**
     * Appends three spaces per level; a level of zero or less appends nothing.
     */
    private static void writeIndentation(StringBuilder sb, int indent) {
        for (int i = 0; i < indent; i++) {
            sb.append("   ");
        }
    }
    /**
     * Copy the "standard" properties of a data item in to a {@link JSONObject}
     *
     * @param data
     * @param jo
     */
    public static void copyAttributesToJson(Data data, JSONObject jo) {
        // Writes the name, the metric path object with units when they are non-empty, the object,
        // and the interval. createJsonFor(Data) calls this last, so this "name" replaces the one
        // it wrote first, with the same value.
        jo.put("name", data.getName());
        Metric m = data.getMetric();
        if (m != null) {
            jo.put("metric", createJsonForMetricPath(m));


            if (!StringUtils.isEmpty(m.getUnits())) {
                jo.put("units", m.getUnits());
            }
        }
        AnObject object = data.getObject();
        if (object != null) {
            jo.put("object-type", object.getType().getPath());
            // Instance objects are written only by name under "instance". All other objects get a
            // {type,name} object under "object", which is the only object form
            // readAttributesFromJSON reads back through toAnObject.
            if (object.getType().isInstance()) {
                jo.put("instance", object.getName());
            } else {
                jo.put("object", createJsonFor(object));
            }

        }
        if (data.getInterval() != null) {
            JSONObject ivl = new JSONObject();
            // Bounds are stored as epoch milliseconds, the Long form toInterval accepts. Both
            // start and end must be non-null here.
            ivl.put("start", data.getInterval().getStart().getTime());
            ivl.put("end", data.getInterval().getEnd().getTime());

            jo.put("interval", ivl);
        }

    }

    /**
     * Create a JSONObject from the eponynmous Map<String, Set<AnObject>>.
     * Each key maps to an array of the names of the objects in its Set<>.
     *
     * @param metricSupport
     * @return
     */
    public static JSONObject createJsonFor(Map<String, Set<AnObject>> metricSupport) {
        // Example: "cpu" mapped to objects hostA and hostB becomes {"cpu":["hostA","hostB"]}, with
        // names in the set's iteration order. An empty set gives an empty array.
        JSONObject ret = new JSONObject();
        for (Map.Entry<String, Set<AnObject>> e : metricSupport.entrySet()) {
            JSONArray arr = new JSONArray();
            ret.put(e.getKey(), arr);
            for (AnObject o : e.getValue()) {
                arr.add(o.getName());
            }
        }

        return ret;
    }

    /**
     * Array is tested first, so anything that is an Array takes that branch even if it also
     * matches a later type. Data of any type not listed here gets no "data-type" at all, only the
     * common attributes.
     */
    public static JSONObject createJsonFor(Data data) {
        JSONObject ret = new JSONObject();

        ret.put("name", data.getName());
        if (data instanceof Array) {
            createJsonForArray((Array) data, ret);

        } else if (data instanceof Series) {
            createJsonForSeries((Series) data, ret);
        } else if (data instanceof TableData) {
            createJsonForTable((TableData) data, ret);
        } else if (data instanceof Html) {
            ret.put("data-type", "html");
            Html h = (Html) data;
            ret.put("head", h.getHeadSection());
            ret.put("body", h.getBodySection());
        } else if( data instanceof Text ) {
            ret.put("data-type", "text");
            Text txt = (Text) data;
            ret.put("text", txt.getText());
        }

        copyAttributesToJson(data, ret);

        return ret;
    }

    public static JSONObject createJsonFor(final Datasource ds) {

        // This same empty object is what a null data source gets back.
        JSONObject dsObject = new JSONObject();

        if (ds == null) {
            Log.warn("The DataSource passed in was null. Returning empty JSONObject.");
            return dsObject;
        }

        dsObject.put("name", ds.getName());
        // The module is written as its toString(), or as JSON null when it is absent.
        dsObject.put("module", ds.getModule() == null ? null : ds.getModule().toString());
        // Status is an enum. Convert enum value to the Enum's name.
        JSONUtils.createJsonFor(dsObject, "status", ds.getStatus());

        final Interval ivl = ds.getInterval();

        // A missing interval is written as an empty string, and a missing start or end as -1, so
        // readers of this JSON must handle both shapes.
        if (ivl == null) {
            dsObject.put("interval", "");
        } else {
            final JSONObject intervalObject = new JSONObject();
            intervalObject.put("start",  ivl.getStart() == null ? -1 : ivl.getStart().getTime());
            intervalObject.put("end",    ivl.getEnd() == null ? -1 : ivl.getEnd().getTime());
            dsObject.put("interval", intervalObject);
        }

        // Only SQL data sources carry a schema; every other source, and a SQL source whose schema
        // is null, is written with "".
        String schema = "";  // By default, DataSource has no schema.
        if (ds instanceof SqlDatasource) {
            schema = ((SqlDatasource) ds).getSchema();
        }
        if (schema == null) {
            schema = "";
        }

        dsObject.put("schema", schema);

        final Map<ObjectType, Collection<AnObject>> allObjectMap = ds.getAllObjects();
        if (allObjectMap == null || allObjectMap.isEmpty()) {
            dsObject.put("numObjects", 0);
        } else {
            // Sums the object counts over all types, skipping null or empty collections. For three
            // types holding 2 objects, null and 1 object, numObjects is 3.
            int objectCount = 0;
            for (Collection<AnObject> objCollection : allObjectMap.values()) {
                if( objCollection == null || objCollection.isEmpty() ) {
                    continue;
                }
                objectCount += objCollection.size();
            }
            dsObject.put("numObjects", objectCount);
        }

        return dsObject;
    }

    /**
     * Handle {@code Enum} instances.
     *
     * @param jsonObject WHere to store the value
     * @param name The key to which the value will be saved.
     * @param enumInstance Instance of the Enum containing value to save. A null is stored as null.
     */
    public static void createJsonFor(final JSONObject jsonObject , final String name, final Enum<?> enumInstance)  {
        // Rejects a null target or an empty key. The enum is stored as its declared constant
        // name(), not its toString(), and a null enum is stored as JSON null.
        if (jsonObject == null) {
            throw new IllegalArgumentException("The JSONObject cannot be null.");
        }
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("The 'name' cannot be null.");
        }
        if (enumInstance == null) {
            jsonObject.put(name, null);
        } else {
            jsonObject.put(name, enumInstance.name());
        }
    }

    /**
     * Writes "cols" as {name,type} objects and "rows" as arrays with one cell per column, which is
     * the shape toTable reads back.
     */
    private static void createJsonForTable(TableData table, JSONObject ret) {
        ret.put("data-type", "table");

        JSONArray cols = new JSONArray();
        JSONArray rows = new JSONArray();

        ret.put("cols", cols);
        ret.put("rows", rows);

        for (int i = 0; i < table.getColumnCount(); i++) {
            JSONObject col = new JSONObject();
            col.put("name", table.getColumnName(i));
            // Any Collection column is typed "collection". Other columns use the lower-cased
            // simple class name, e.g. Date gives "date" and Long gives "long", which are the names
            // toTable maps back to classes.
            if (Collection.class.isAssignableFrom(table.getColumnClass(i))) {
                col.put("type", "collection");

            } else {
                col.put("type", table.getColumnClass(i).getSimpleName().toLowerCase());
            }
            cols.add(col);
        }

        for (List<Object> row : table.getTableRows()) {
            JSONArray jsonRow = new JSONArray();

            for (int j = 0; j < table.getColumnCount(); j++) {
                // Short rows are padded with null, so with three columns a row of two values gets
                // a null third cell. Values beyond the column count are not written.
                Object val = j < row.size() ? row.get(j) : null;

                // The JSON writer escapes line breaks itself, so the text is passed on unchanged.
                if ((val instanceof String) || (val instanceof GString)) val = val.toString();
                else if (val instanceof Date) val = ((Date) val).getTime();
                else if (val instanceof Platform) val = ((Platform) val).getPath();
                else if (val instanceof Collection) {
                    // Collection cells become JSON arrays. Each element is cast to String, so such
                    // collections must hold only strings.
                    JSONArray jsArray = new JSONArray();
                    for (String s : (Collection<String>) val) {
                        jsArray.add(s);
                    }

                    val = jsArray;
                }
                jsonRow.add(val);
            }
            rows.add(jsonRow);
        }
    }

    /**
     * Each point is written as a [millis, value] array through createJsonFor(DataPoint); toData
     * reads this array form back for "series".
     */
    private static void createJsonForSeries(Series series, JSONObject ret) {
        ret.put("data-type", "series");
        JSONArray items = new JSONArray();
        ret.put("items", items);

        Iterator<DataPoint> it = series.iterator();
        while (it.hasNext()) {
            items.add(createJsonFor(it.next()));
        }

    }

    /**
     * "array" is the default tag, replaced by "series-array" or "table-array" for those
     * subclasses. Each item goes through the full createJsonFor(Data), so nested items carry their
     * own tags and attributes.
     */
    private static void createJsonForArray(Array array, JSONObject ret) {
        ret.put("data-type", "array");


        if (array instanceof SeriesArray) {
            ret.put("data-type", "series-array");

        } else if (array instanceof TableArray) {
            ret.put("data-type", "table-array");
        }

        JSONArray items = new JSONArray();

        for (Data item : array.getItems()) {
            items.add(createJsonFor(item));
        }

        ret.put("items", items);
    }

    /**
     * Writes the platform tree depth first. "children" is left out for leaves, and "description"
     * is left out when it is blank.
     */
    public static JSONObject createJsonFor(Platform p) {
        JSONObject ret = new JSONObject();
        ret.put("name", p.getName());
        addIfSet("description", p.getDescription(), ret);


        if (!p.getChildren().isEmpty()) {
            JSONArray children = new JSONArray();
            ret.put("children", children);

            for (Platform child : p.getChildren()) {
                children.add(createJsonFor(child));
            }
        }


        return ret;
    }

    /**
     * Uses the same tree layout as platforms, plus flags and icon. toObjectType reads back name,
     * description, icon, visible, discoverable and children.
     */
    public static JSONObject createJsonFor(ObjectType ot) {
        JSONObject ret = new JSONObject();
        ret.put("name", ot.getName());
        addIfSet("description", ot.getDescription(), ret);

        ret.put("discoverable", ot.isDiscoverable());
        ret.put("visible", ot.isVisible());

        ret.put("persistent", ot.isPersistent());
        ret.put("icon", ot.getIcon());

        if (!ot.getChildren().isEmpty()) {
            JSONArray children = new JSONArray();
            ret.put("children", children);

            for (ObjectType child : ot.getChildren()) {
                children.add(createJsonFor(child));
            }
        }


        return ret;
    }

    /**
     * Requires an interval with non-null start and end; both are written as epoch milliseconds.
     */
    public static JSONObject createJsonFor(Interval intvl) {
        JSONObject ret = new JSONObject();
        ret.put("start", intvl.getStart().getTime());

        ret.put("end", intvl.getEnd().getTime());

        return ret;
    }

    /**
     * Writes the {type path, name} shape that toAnObject expects.
     */
    public static JSONObject createJsonFor(AnObject o) {
        JSONObject ret = new JSONObject();
        ret.put("type", o.getType().getPath());
        ret.put("name", o.getName());

        return ret;

    }
    /**
     * "type" is left out for a metric without an object type, while toMetric(Object, String,
     * DataLayer) needs both "type" and "path" to resolve this form. "data-type" is the simple
     * class name of the metric's data type.
     */
    public static JSONObject createJsonForMetricPath(Metric m) {
        JSONObject ret = new JSONObject();
        if(m.getObjectType() != null) {
            ret.put("type", m.getObjectType().getPath());

        }

        ret.put("path", m.getPath());


        if (m.getDataType() != null) {
            ret.put("data-type", m.getDataType().getSimpleName());
        }

        return ret;
    }

    /**
     * Data classes are written as short names (series, multi-series, table, properties, category);
     * any other class gets no "dataType". Units, cacheable and intervalDependent are written only
     * when a data type is set.
     */
    public static JSONObject createJsonFor(Metric m, boolean recurse) {
        JSONObject ret = new JSONObject();
        ret.put("name", m.getName());
        addIfSet("description", m.getDescription(), ret);


        if (m.getDataType() != null) {
            if (m.getDataType() == Series.class) {
                ret.put("dataType", "series");
            } else if (m.getDataType() == SeriesArray.class) {
                ret.put("dataType", "multi-series");
            } else if (m.getDataType() == TableData.class) {
                ret.put("dataType", "table");
            } else if (m.getDataType() == PropertyData.class) {
                ret.put("dataType", "properties");
            } else if (m.getDataType() == CategoryData.class) {
                ret.put("dataType", "category");
            }

            if (m.getUnits() != null && !m.getUnits().trim().isEmpty()) {
                ret.put("units", m.getUnits());
            }

            ret.put("cacheable", m.isCacheable());
            ret.put("intervalDependent", m.isIntervalDependent());
        }


        // displayName is written only when it is set and differs from the name.
        if (m.getDisplayName() != null && !m.getDisplayName().equals(m.getName())) {
            ret.put("displayName", m.getDisplayName());
        }

        // With recurse false only this metric is written. With recurse true the whole subtree is
        // written, with the flag passed down to each child.
        if (recurse) {
            if (!m.getChildren().isEmpty()) {
                JSONArray children = new JSONArray();
                ret.put("children", children);

                for (Metric child : m.getChildren()) {
                    children.add(createJsonFor(child, recurse));
                }
            }
        }

        return ret;
    }

    /**
     * Keys the result by object type path. Each value is the full data JSON of the properties
     * table DataUtils builds from that type's objects.
     */
    public static JSONObject createJsonFor(SetMultimap<ObjectType, AnObject> mm) {
        JSONObject ret = new JSONObject();
        for (ObjectType ot : mm.keySet()) {
            Set<AnObject> objs = mm.get(ot);
            ret.put(ot.getPath(), createJsonFor(DataUtils.createPropertiesTable(objs)));
        }

        return ret;
    }

    /**
     * Skips null and whitespace-only values. So "  " is not written, while " x " is written
     * untrimmed.
     */
    private static void addIfSet(String propName, String val, JSONObject ret) {
        if (val != null && val.trim().length() > 0) {
            ret.put(propName, val);
        }
    }

    public static ObjectType toObjectType(JSONObject jo, ObjectType parent) {
        // Rebuilds an object type tree from the createJsonFor(ObjectType) form. Each child is
        // built with the new type as its parent and then added to it.
        ObjectType ret = new ObjectType((String) jo.get("name"), parent);

        ret.setDescription((String) jo.get("description"));
        ret.setIcon((String) jo.get("icon"));

        // "visible" and "discoverable" must be present as booleans; unboxing a missing value
        // throws NullPointerException.
        ret.setVisible(((Boolean) jo.get("visible")).booleanValue());
        ret.setDiscoverable(((Boolean) jo.get("discoverable")).booleanValue());

        JSONArray children = (JSONArray) jo.get("children");
        if (children != null) {
            for (JSONObject o : (List<JSONObject>) children) {
                ret.add(toObjectType(o, ret));
            }
        }

        return ret;
    }

    public static Metric toMetric(JSONObject jo, Metric parent) {
        // Reverses createJsonFor(Metric, boolean) and builds children recursively under the new
        // metric.
        Metric ret = new Metric((String) jo.get("name"), parent);
        if (jo.get("description") != null) ret.setDescription((String) jo.get("description"));

        String dataType = (String) jo.get("dataType");
        // Only these four strings set a data type; any other value leaves the data type as the
        // constructor set it.
        if (dataType != null) {
            if ("series".equals(dataType)) {
                ret.setDataType(Series.class);
            } else if ("multi-series".equals(dataType)) {
                ret.setDataType(SeriesArray.class);
            } else if ("table".equals(dataType)) {
                ret.setDataType(TableData.class);
            } else if ("properties".equals(dataType)) {
                ret.setDataType(PropertyData.class);
            }
        }

        // units and displayName are set even when absent, which stores null. cacheable and
        // intervalDependent are set only when present.
        ret.setUnits((String) jo.get("units"));

        if (jo.get("cacheable") != null) ret.setCacheable(((Boolean) jo.get("cacheable")).booleanValue());
        ret.setDisplayName((String) jo.get("displayName"));
        if (jo.get("intervalDependent") != null) ret.setIntervalDependent(((Boolean) jo.get("intervalDependent")).booleanValue());

        JSONArray children = (JSONArray) jo.get("children");
        if (children != null) {
            for (JSONObject o : (List<JSONObject>) children) {
                ret.add(toMetric(o, ret));
            }
        }

        return ret;
    }

    /**
     * Return a {@code Metric} instance from the passed in JSON.
     *
     * Only accepts one String: the metric path. The object-type must be passed in via the {@code typePath}.
     * Accepts a JSONObject: an object similar to createJsonForMetricPath(m)
     *
     * @param metricJSON JSON defining the metric. Can be a String or a JSONObject.
     * @param typePath Ignored if {@code metricJSON} is a {@code JSONObject}, required if it is a String.
     * @param dl
     *
     * @return
     * @throws Exception
     */
    public static Metric toMetric(Object metricJSON, String typePath, DataLayer dl) throws Exception {
        // Returns null when metricJSON is a String but typePath is null, or when it is neither a
        // String nor a JSONObject. A successful lookup returns getByPath's result without checking
        // it.
        Metric ret = null;

        String metricPath = null;
        if (metricJSON instanceof String && typePath != null) {
            metricPath = (String) metricJSON;
            ObjectType ot = dl.getObjectTypes().getByPath(typePath);
            if (ot == null) {
                throw new Exception("The object-type '" + typePath + "' is unknown");
            }
            ret = dl.getMetrics(ot).getByPath(metricPath);
        } else if (metricJSON instanceof JSONObject) {
            JSONObject jo = (JSONObject) metricJSON;
            // The JSON form must carry both keys, and its own "type" replaces any typePath passed
            // in.
            if (!jo.containsKey("type") || !jo.containsKey("path")) {
                throw new Exception("metric should be a {type,path) JSON object: " + metricJSON);
            }
            metricPath = (String) jo.get("path");
            typePath = (String) jo.get("type");
            ObjectType ot = dl.getObjectTypes().getByPath(typePath);
            if (ot == null) {
                throw new Exception("The object-type '" + typePath + "' is unknown");
            }

            // "no-metric" yields an UnavailableMetric without a metric lookup, but only after the
            // object type has been found.
            if (metricPath.equals("no-metric")) {
                ret = new UnavailableMetric("no-metric");
            } else {
                ret = dl.getMetrics(ot).getByPath(metricPath);
            }
        }
        return ret;
    }

    public static Metric toMetric(String metricPath, ObjectType ot, DataLayer dl) throws Exception {
        // Passes the type's path on to the string form, so ot must not be null.
        return toMetric(metricPath, ot.getPath(), dl);
    }

    public static Data toData(JSONObject jo, DataLayer dl) {
        // Dispatch on "data-type" ignores case. A missing type, or any type other than table,
        // series or multi-series, returns null, and then no attributes are read.
        if (jo == null) return null;

        Data ret = null;

        String dataType = (String) jo.get("data-type");

        if (dataType == null) {
            ret = null;
        } else if (dataType.equalsIgnoreCase("table")) {
            ret = toTable(jo, dl);

        } else if (dataType.equalsIgnoreCase("series")) {
            // The empty name is replaced with the JSON name by readAttributesFromJSON below.
            Series s = new Series("");

            JSONArray items = (JSONArray) jo.get("items");
            Iterator<Object> it = items.iterator();
            while (it.hasNext()) {
                // Each series item is a [millis, value] array or a single-key {millis:value} object; see toDataPoint.
                Object item = it.next();
                // In the array form, the first element may be any Number and is taken as millis;
                // the second is the value. For example, [1000, 2.5] gives a point at 1000 ms with
                // value 2.5.
                DataPoint dataPoint = (item instanceof JSONArray)
                        ? new DataPoint(new Date(((Number) ((JSONArray) item).get(0)).longValue()), (Number) ((JSONArray) item).get(1))
                        : toDataPoint((JSONObject) item);
                s.addOrUpdate(dataPoint.getDate(), dataPoint.getValue());
            }
            ret = s;
        } else if (dataType.equalsIgnoreCase("multi-series")) {
            // A malformed multi-series is logged and the result stays null, so the caller gets
            // null rather than an exception.
            try {
                ret = makeSeriesArrayFromJSON(jo);
            } catch (Exception e) {
                logger.error("Error parsing multi-series JSON",e);
            }
        } else if (dataType.equalsIgnoreCase("properties")) {
        }

        // Attributes are applied after the body is built, so the JSON name, metric, interval and
        // object override the placeholders.
        if (ret != null) {
            readAttributesFromJSON(ret, jo, dl);
        }

        return ret;
    }

    public static TableData toTable(JSONObject jo, DataLayer dl) {
        // Reads attributes first, then columns, then rows; "cols" and "rows" must both be present.
        TableData t = new TableData("");
        readAttributesFromJSON(t, jo, dl);

        JSONArray cols = (JSONArray) jo.get("cols");

        for (Object o : cols) {
            JSONObject col = (JSONObject) o;
            // Column type names map back to classes, ignoring case. Unknown or missing names fall
            // back to String, "bigdecimal" is read as Double, and collection, HashSet, ArrayList
            // and treeset all map to Collection.
            Class<?> type = String.class;
            String colType = (String) col.get("type");

            if ("date".equalsIgnoreCase(colType)) {
                type = Date.class;
            }

            if ("integer".equalsIgnoreCase(colType)) {
                type = Integer.class;
            }

            if ("double".equalsIgnoreCase(colType)) {
                type = Double.class;
            }

            if ("long".equalsIgnoreCase(colType)) {
                type = Long.class;
            }

            if ("bigdecimal".equalsIgnoreCase(colType)) {
                type = Double.class;
            }

            if ("collection".equalsIgnoreCase(colType)) {
                type = Collection.class;
            }

            if ("HashSet".equalsIgnoreCase(colType)) {
                type = Collection.class;
            }

            if ("ArrayList".equalsIgnoreCase(colType)) {
                type = Collection.class;
            }

            if ("treeset".equalsIgnoreCase(colType)) {
                type = Collection.class;
            }

            t.addColumn((String) col.get("name"), type);
        }

        JSONArray rows = (JSONArray) jo.get("rows");
        // The column index is kept across row arrays and wraps to 0 after the last column, and a
        // new table row starts only when it is 0. With three columns, row arrays [a,b] and [c,d]
        // give a first row a,b,c and a second row starting with d.
        int col = 0;
        for (Object o : rows) {
            JSONArray row = (JSONArray) o;
            List<Object> currentRow = null;
            Object val = null;

            for (Object ro : row) {
                // Iterate over what should be the columns in the row
                Class<?> colType = t.getColumnClass(col);
                if (ro == null) {
                    val = null;

                } else if (colType.equals(String.class)) {
                    val = ro;

                } else if (colType.equals(Integer.class)) {
                    val = ro;

                } else if (colType.equals(Double.class)) {
                    val = ro;

                } else if (colType.equals(Long.class)) {
                    val = (Long) ro;

                } else if (colType.equals(Date.class)) {
                    // Date cells must be Long epoch milliseconds, as createJsonForTable writes
                    // them.
                    val = new java.util.Date(((Long) ro).longValue());

                } else if (colType.equals(BigDecimal.class)) {
                    val = (Double) ro;

                } else if (colType.equals(Collection.class)) {
                    // Collection cells become a sorted TreeSet, so JSON order is lost and
                    // duplicates merge. For example, ["b","a","b"] becomes {a,b}.
                    Set<String> ts = new TreeSet<String>();
                    ts.addAll((JSONArray) ro);
                    val = ts;

                } else {
                    System.out.println("Unknown table column type: " + colType);
                }

                if (col == 0) {
                    currentRow = t.getRow(t.addEmptyRow());
                }
                currentRow.set(col, val);
                col++;

                if (col == t.getColumnCount()) {
                    col = 0;
                }
            }
        }

        return t;
    }

    @SuppressWarnings("unchecked")
    private static void readAttributesFromJSON(Data data, JSONObject jo, DataLayer dl) {
        JSONObject ivl = (JSONObject) jo.get("interval");
        JSONObject obj = (JSONObject) jo.get("object");
        Object metric = jo.get("metric");

        // The name is set even when absent, which leaves the data's name null.
        data.setName((String) jo.get("name"));

        if (ivl != null) {
            try {
                data.setInterval(toInterval(ivl));
            } catch (Exception e) {
                logger.error(e);
            }
        }

        if (metric != null) {
           try {
                // With typePath null, only the {type,path} object form resolves; a plain string
                // metric yields null.
                data.setMetric(toMetric(metric, null, dl));
            } catch (Exception e) {
                logger.error("Error converting metric from JSON: "+metric,e);
            }
        }

        // Data can have an object or an object-type and no object.
        if (obj != null) {
            try {
                data.setObject(toAnObject(obj, dl));
            } catch (Exception e) {
                // Failures to resolve the object are logged only at debug level, and the object
                // stays unset.
                logger.debug("Error converting data: " +e.getMessage(), e);
            }
        }
    }

    public static AnObject toAnObject(Object jsonObject, DataLayer dl) throws Exception {
        // Requires a {type,name} object with string values. type is trimmed before lookup and name
        // is not, and each failure throws a message naming the missing or mistyped field.
        if (jsonObject == null) {
            return null;
        }
        if (!(jsonObject instanceof JSONObject)) {
            throw new Exception("'object' must have the structure {type,name}");
        }

        JSONObject map = (JSONObject)jsonObject;

        ObjectType ot = null;
        Object typeObj = map.get("type");

        if (typeObj == null) {
            throw new Exception(" 'object.type' cannot be found");
        }
        if (!(typeObj instanceof String)) {
            throw new Exception(" 'object.type' must be a string");
        }
        String type = (String) typeObj;

        ot = dl.getObjectTypes().getByPath(type.trim());
        if (ot == null) {
            throw new Exception("{type} '" + type + "' is unknown");
        }

        AnObject ret = null;

        Object nameObj = map.get("name");
        if (nameObj == null) {
            throw new Exception(" 'object.name' cannot be found");
        }

        if (!(nameObj instanceof String)) {
            throw new Exception(" 'object.name' must be a string");
        }
        String nameStr = (String) nameObj;

        // Returns whatever the data layer yields for that type and name.
        ret = dl.getObject(ot, nameStr);

        return ret;
    }

    public static Interval toInterval(Object intervalObj) throws Exception {
        // Resolves named intervals through a new AppProxyImpl.
        return toInterval(intervalObj, new AppProxyImpl());
    }

    public static Interval toInterval(Object intervalObj, AppProxy appProxy) throws Exception {
        // Accepts three forms: a string naming an interval, an object with "name", or an object
        // with Long start and end. Named intervals are built relative to the current time.
        if (intervalObj == null) {
            return null;
        } else if (intervalObj instanceof String) {
            // check for named interval
            IntervalDefinition ivl = appProxy.getIntervals().getIntervalByName((String) intervalObj);
            if (ivl != null) {
                return ivl.buildInterval(new Date());
            } else {
                throw new Exception("The interval '" +intervalObj +"' does not exist");
            }
        }


        // Any input that is neither null, a String nor a JSONObject fails this cast with
        // ClassCastException.
        JSONObject interval = (JSONObject) intervalObj;
        if (interval.containsKey("name")) {
            final String ivlName = (String) interval.get("name");
            // Names in the object form are resolved through App, not through the appProxy
            // argument.
            final IntervalDefinition ivl = App.getIntervals().getIntervalByName(ivlName);
            if (ivl != null) {
                return ivl.buildInterval(new Date());
            } else {
                throw new Exception("The interval '" +ivlName +"' does not exist");
            }
        }


        Interval ret = null;

        // Both bounds must be Long, which is how json-simple parses integral numbers. Any other
        // case, e.g. a missing end or a decimal value, returns null.
        if ((interval.get("start") instanceof Long) && (interval.get("end") instanceof Long)) {
            long startTime = (java.lang.Long) interval.get("start");
            long endTime = (java.lang.Long) interval.get("end");

            ret = new Interval(new java.util.Date(startTime), new java.util.Date(endTime));
        }
        return ret;
    }

    /**
     * A {@code Map} of instance-list.
     *
     * @param jo
     * @return
     */
    public static Map<String, Map<String, String>> toSummaryTypeMap(JSONObject jo) {
        Map<String, Map<String, String>> ret = new HashMap<>();

        return jo;
    }

    /**
     * Value extractor. Given a tag ({@code String} value that matches a key of a {@code Series} object/field, it will:
     * - extract the value associated with that tag from the JSON object {@code jsonObject}.
     * - check the class of the extracted value (must be of class {@code valueClass}.
     * - if {@code required} is true , then a value MUST be in {@code jsonObject}.
     * - use {@code defaultValue} when {@code required} is false and the {@code  Object} associated with {@code tag} is null.
     * <p>
     * Throws an {@code Exception} if extracted value does not match {@code valueClass}.
     *
     * @param jsonObject JSON object that holds the values
     * @param tag JSON tag, aka JSON key
     * @param valueClass Value associated with {@code tag} must be an instance of {@code valueClass}
     * @param required If false, then use {@code defaultValue} when {@code jsonObject{tag}} is null.
     * @param defaultValue The value to use if the {@code jsonObject{tag}} returns a null.
     * @throws Exception Value mismatch or missing value when {@code required} is true.
     *
     * @return
     */
    public static Object getJSONValue(final JSONObject jsonObject, final String tag, final Class<?> valueClass, final boolean required, final Object defaultValue) throws Exception {

        // jsonObject must not be null. A key whose value is JSON null counts as missing.
        Object returnValue = null;

        returnValue = jsonObject.get(tag);

        // Checks run in this order: missing and required throws; missing with a default of the
        // wrong class throws; missing otherwise returns the default; present but of the wrong
        // class throws.
        if (returnValue == null) {
            if (required) {
                final String msg = "JSON tag '" + tag + "' is required but was not specified.";
                JSONUtils.logger.error(msg + "\n" + jsonObject.toString());
                throw new Exception(msg);
            }
            if ((defaultValue != null) && !valueClass.isInstance(defaultValue)) {
                final String msg = "The default value for JSON tag '" +
                        tag + "' value is " +
                        defaultValue.getClass().getSimpleName() +
                        ". Expecting " +
                        valueClass.getSimpleName() + ".";
                JSONUtils.logger.error(msg + "\n" + jsonObject.toString());
                throw new Exception(msg);
            }
            returnValue = defaultValue;

        } else if( !valueClass.isInstance(returnValue) ) {
            final String msg = "JSON tag '" +
                    tag + "' value is " +
                    returnValue.getClass().getSimpleName() +
                    ". Expecting " +
                    valueClass.getSimpleName() + ".";
            JSONUtils.logger.error(msg + "\n" + jsonObject.toString());
            throw new Exception(msg);
        }

        return returnValue;
    }

    /**
     * Builds/initialises a {@code Series} object from a JSON object.
     *
     * @param jsonObject JSON structured like a {@code series} object.
     * @param parentObject
     *
     * @throws Exception
     */
    public static Series makeSeriesFromJSON(final JSONObject jsonObject, final AnObject parentObject) throws Exception {

        // Name.
        final String name = (String) JSONUtils.getJSONValue(jsonObject, "name", String.class, true, null);
        // Create beginnings of our series.
        final Series series = new Series(name);

        // Metric.
        final JSONObject mo = (JSONObject) jsonObject.get("metric");

        // "metric" must be an object with a string "path"; without the metric object, getJSONValue
        // fails on null.
        final String metricValue = (String) JSONUtils.getJSONValue(mo, "path", String.class, true, null);
        final Metric metric = (Metric) PropertyUtils.toObject("", PropertyDef.METRIC, metricValue, false);
        series.setMetric(metric);

        AnObject object = null;

        // Object.
        // If there is no object context passed in, check for one in this series.
        if (parentObject == null) {
            // Without a parent, "object" must hold a type and a name, and the type name is
            // lower-cased before the type is built.
            final JSONObject oo = (JSONObject) jsonObject.get("object");
            final String objectTypeName = (String) JSONUtils.getJSONValue(oo, "type", String.class, true, null);
            final String objectName = (String) JSONUtils.getJSONValue(oo, "name", String.class, true, null);
            final ObjectType objectType = AppDatabaseDatasource.buildObjectType(objectTypeName.toLowerCase());
            object = new AnObject(objectName, objectType);
        } else {
            // If there is an object context passed in, then check if there is an 'instance' in this series.
            String instanceName = (String) JSONUtils.getJSONValue(jsonObject, "instance", String.class, false, null);
            // Without an 'instance', the series name is used as the instance name.
            if (null == instanceName) {
                instanceName = (String) JSONUtils.getJSONValue(jsonObject, "name", String.class, true, null);
            }
            // With a parent, the object is an instance named by "instance" or by the series name,
            // attached under the parent.
            object = new AnObject(instanceName, ObjectType.INSTANCE);
            object.setParent(parentObject);
        }
        series.setObject(object);

        // Interval.
        final JSONObject theInterval = (JSONObject) JSONUtils.getJSONValue(jsonObject, "interval", JSONObject.class, true, null);

        // Both interval bounds must be Long epoch milliseconds.
        final Long startTime = (Long) JSONUtils.getJSONValue(theInterval, "start", Long.class, true, null);
        final Long endTime = (Long) JSONUtils.getJSONValue(theInterval, "end", Long.class, true, null);

        final java.util.Date start = new java.util.Date(startTime.longValue());
        final java.util.Date end = new java.util.Date(endTime.longValue());
        final Interval interval = new Interval(start, end);
        series.setInterval(interval);

        // Series values.
        final JSONArray items = (JSONArray) JSONUtils.getJSONValue(jsonObject, "items", JSONArray.class, true, null);

        final Iterator<Object> iterator = items.iterator();

        while (iterator.hasNext()) {
            // Items here must be single-key {millis:value} objects; the [millis, value] array form
            // that toData accepts fails this cast.
            final DataPoint dataPoint = JSONUtils.toDataPoint((JSONObject) iterator.next());
            series.addOrUpdate(dataPoint.getDate(), dataPoint.getValue());
        }

        return series;
    }

    /**
     * Builds/initialises a {@code SeriesArray} object from a JSON object.
     *
     * @param jsonObject JSON structured like a {@code SeriesArray}.
     *
     * @throws Exception
     */
    public static SeriesArray makeSeriesArrayFromJSON(final JSONObject jsonObject) throws Exception {

        // Name.
        final String name = (String) JSONUtils.getJSONValue(jsonObject, "name", String.class, true, null);

        // Create beginnings of our series array.
        final SeriesArray seriesArray = new SeriesArray(name);

        // Metric.
        final String metricValue = (String) JSONUtils.getJSONValue(jsonObject, "metric", String.class, true, null);
        // Here the metric is a plain string, unlike the {path} object that makeSeriesFromJSON
        // reads for each series.
        final Metric metric = (Metric) PropertyUtils.toObject("", PropertyDef.METRIC, metricValue, false);
        seriesArray.setMetric(metric);

        // Object.
        final String objectTypeName = (String) JSONUtils.getJSONValue(jsonObject, "object-type", String.class, true, null);
        // The object name is optional, so the object may be built with a null name.
        final String objectName = (String) JSONUtils.getJSONValue(jsonObject, "object", String.class, false, null);
        final ObjectType objectType = AppDatabaseDatasource.buildObjectType(objectTypeName.toLowerCase());
        final AnObject object = new AnObject(objectName, objectType);
        seriesArray.setObject(object);

        // Interval.
        final JSONObject theInterval = (JSONObject) JSONUtils.getJSONValue(jsonObject, "interval", JSONObject.class, true, null);

        final Long startTime = (Long) JSONUtils.getJSONValue(theInterval, "start", Long.class, true, null);
        final Long endTime = (Long) JSONUtils.getJSONValue(theInterval, "end", Long.class, true, null);

        final java.util.Date start = new java.util.Date(startTime.longValue());
        final java.util.Date end = new java.util.Date(endTime.longValue());
        final Interval interval = new Interval(start, end);

        seriesArray.setInterval(interval);

        // These are the series objects within the series array.
        final JSONArray items = (JSONArray) JSONUtils.getJSONValue(jsonObject, "items", JSONArray.class, true, null);

        // Items are treated as JSONObjects, and null entries are skipped.
        final Iterator<JSONObject> iterator = items.iterator();

        while (iterator.hasNext()) {

            final JSONObject seriesObject = iterator.next();

            if (seriesObject != null) {
                // Each series gets the array's object as its parent, so it becomes an instance
                // named by its "instance" or its own name.
                final Series series = JSONUtils.makeSeriesFromJSON(seriesObject, object);
                seriesArray.addItem(series);
            }
        }

        return seriesArray;
    }

    /**
     * Add {@code dataPoint} to an array that can be saved to a JSON file.
     *
     * @param dataPoint
     * @return
     */
    public static JSONArray createJsonFor(DataPoint dataPoint) {
        // A null point gives an empty array. Otherwise the result is [millis as Long, value as
        // Double], the item form toData reads back.
        final JSONArray jsonArray = new JSONArray();

        if (dataPoint == null) {
            return jsonArray;
        }

        jsonArray.add(Long.valueOf(dataPoint.getDate().getTime()));
        jsonArray.add(Double.valueOf(dataPoint.getValue()));

        return jsonArray;
    }

    /**
     * Convert a JSONObject that defines the data point into a DataPoint.
     *
     * @param item A JSONObject that defined the point. <pre>{"timeInMilliseconds":value}</pre>
     * @return A DataPoint instance, otherwise <code>null</code> if the JSONObject is empty.
     */
    public static DataPoint toDataPoint(JSONObject item) {
        // Returns null for a null or empty object.
        if (item == null) {
            return null;
        }

        if (item.isEmpty()) {
            return null;
        }

        if( item.keySet().isEmpty() ) {
            return null;
        }

        // More than one key throws IllegalArgumentException, so each item must hold exactly one
        // point.
        if( item.keySet().size() > 1 ) {
            throw new IllegalArgumentException("There were too many value to in the JSON to convert to a DataPoint. JSON = " + item.toJSONString());
        }
        final Object key = item.keySet().iterator().next();  // Get the first item from the key set of the JSON object.
        // The key is parsed as epoch milliseconds and the value must be a Number. For example,
        // {"1000":2.5} gives a point at 1000 ms with value 2.5, while a non-numeric key throws
        // NumberFormatException.
        return new DataPoint( new Date( Long.parseLong(key.toString()) ), (Number)item.get(key) );
    }
}
