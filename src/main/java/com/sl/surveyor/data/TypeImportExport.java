/*
 * Moves object types between modules as a zip archive holding an XML description and a version
 * file. The static export writes each given type's discovery queries, filters and metric tree out
 * of a Module into XML, plus the platform tree for depth-one types. The constructor parses such an
 * archive back into per-type maps of discoveries, filters, metric queries, metric trees and
 * platform trees. importTypes then takes a constructed instance and a chosen subset of its types
 * and writes them into a target Module. It creates missing hierarchy levels or, when overwriting,
 * first clears an existing type's metrics, queries and platforms. Types are the map keys
 * throughout, so lookups rely on ObjectType equality.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.VersionStringComparator;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.PlatformsFile;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Type import-export. For exporting, use {@link #export(Module, Collection)}
 */
public class TypeImportExport
{
  private static final String QUERY_ELEM = "query";
  private static final String OBJECT_TYPE_ELEM = "type";
  private static final String METRIC_ELEM = "metric";
  private static final String PLATFORM_ELEM = "platform";
  private static final String FILTER_ELEM = "filter";
  private static final String MODULE_ELEM = "module";

  private static final String ROOT_ELEM = "types";
  private static final String PATH_ATTRIBUTE = "path";
  private static final String DESC_ATTRIBUTE = "description";
  private static final String ICON_ATTRIBUTE = "icon";
  private static final String PERSISTENT_ATTRIBUTE = "persistent";
  private static final String VISIBLE_ATTRIBUTE = "visible";

  private static final String VERSION_FILE = "version.properties";
  private static final String XML_FILENAME = "types-export.xml";

  
  /**
   * Types parsed from the archive; each one is also a key in the five maps below, which the
   * constructor fills together.
   */
  Collection<ObjectType> types;
  Map<ObjectType, Collection<SqlQuery>> queries = new HashMap<ObjectType, Collection<SqlQuery>>();
  /**
   * Discovery queries in archive order, kept as a list, unlike the filter and metric query sets.
   */
  Map<ObjectType, List<SqlQuery>> discs = new HashMap<ObjectType, List<SqlQuery>>();
  Map<ObjectType, Collection<SqlQuery>> filters = new HashMap<ObjectType, Collection<SqlQuery>>();
  Map<ObjectType, Metric> metrics = new HashMap<ObjectType, Metric>();
  Map<ObjectType, Platform> platforms = new HashMap<ObjectType, Platform>();
  /**
   * Parsed XML kept after construction so getModuleName can read the module element again.
   */
  Document doc = null;
  
  
  @SuppressWarnings("unchecked")
  public TypeImportExport(byte[] zippedBytes ) throws Exception
  {
    // The archive must contain XML_FILENAME, or an Exception is thrown; the version read from
    // VERSION_FILE decides the attribute handling below.
    Map<String, byte[]> zip = FileUtils.unzipToMap(zippedBytes);
    byte[] metricFile = zip.get(XML_FILENAME);
    if ( metricFile == null )
      throw new Exception("Could not find " + XML_FILENAME + " in object-type archive");
    String version = CurrentVersion.getVersion(zip.get(VERSION_FILE));
    
    SAXBuilder builder = new SAXBuilder();
    // the archive comes from outside; do not resolve external entities or DTDs
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    doc = builder.build(new ByteArrayInputStream( metricFile ));
    
    // Module id taken from the module element and passed to every platform built for this archive.
    Element moduleElem = doc.getRootElement().getChild(MODULE_ELEM);
    String moduleName = moduleElem.getAttributeValue("id");
    
    types = new HashSet<ObjectType>();
    
    for ( Element typeElem: (List<Element>)doc.getRootElement().getChildren(OBJECT_TYPE_ELEM) )
    {
      ObjectType type = buildObjectType(typeElem.getAttributeValue(PATH_ATTRIBUTE));
      type.setDescription(typeElem.getAttributeValue(DESC_ATTRIBUTE, ""));
      
      
      @SuppressWarnings("rawtypes")
	  Comparator versionComparator = new VersionStringComparator();
      // When the archive version compares below 11.2.0, the icon, persistent and visible
      // attributes are ignored and only the /system type gets fixed values. Newer archives read
      // each attribute only when it is present, leaving the type's defaults otherwise. For
      // example, version 11.1.5 with path /system sets the built-in icon and both flags to true,
      // while 11.2.0 itself takes the else branch because the comparison is not below zero.
      if ( versionComparator.compare(version, "11.2.0") < 0 )
      {
        if ( typeElem.getAttributeValue(PATH_ATTRIBUTE).equals("/system") )
        {
          type.setIcon("Monitor 16 n p.png");
          type.setPersistent(true);
          type.setVisible(true);
        }
      }
      else
      {
	      if ( typeElem.getAttribute(ICON_ATTRIBUTE) != null )
	        type.setIcon(typeElem.getAttributeValue(ICON_ATTRIBUTE));
	      if ( typeElem.getAttribute(PERSISTENT_ATTRIBUTE) != null )
	        type.setPersistent(Boolean.valueOf(typeElem.getAttributeValue(PERSISTENT_ATTRIBUTE)));
	      if ( typeElem.getAttribute(VISIBLE_ATTRIBUTE) != null )
	        type.setVisible(Boolean.valueOf(typeElem.getAttributeValue(VISIBLE_ATTRIBUTE)));
      }
      
      types.add(type);
      // Empty collections are created up front so addMetric and the loops below can add to them
      // without null checks.
      queries.put(type, new HashSet<SqlQuery>());
      discs.put(type, new ArrayList<SqlQuery>());
      filters.put(type, new HashSet<SqlQuery>());
      
      // Direct query children of the type element are discovery queries; query children nested in
      // metric elements become metric queries in addMetric.
      for ( Element queryElem: (List<Element>)typeElem.getChildren(QUERY_ELEM) )
      {
        SqlQuery q = SqlQueryFile.buildQueryFromElement(queryElem);
        discs.get(type).add(q);
      }
      
      for ( Element filterElem: (List<Element>)typeElem.getChildren(FILTER_ELEM) )
      {
        SqlQuery q = SqlQueryFile.buildQueryFromElement(filterElem);
        filters.get(type).add(q);
      }
      
      // Each type's metric tree hangs from a fresh Metric named root, and the top-level metric
      // elements become its children.
      metrics.put(type, new Metric("root"));
      for ( Element metricElem: (List<Element>)typeElem.getChildren(METRIC_ELEM) )
      {
        addMetric(type, metricElem, metrics.get(type));
      }
      
      // The platform tree is ROOT with an all node under it; platform elements from the archive
      // are built beneath all, which importTypes reads back through get("all").
      Platform root = new Platform("ROOT", null, moduleName);
      platforms.put(type, root);
      Platform allPlatform = new Platform("all", root, moduleName);
      
      for ( Element platformElem: (List<Element>)typeElem.getChildren(PLATFORM_ELEM) )
      {
        addPlatform(type, platformElem, allPlatform, moduleName);
      }
    }
  }
  
  /**
   * Builds one platform under parentPlatform, with its description only if the attribute exists.
   * It then recurses so nested platform elements keep their nesting.
   */
  private void addPlatform( ObjectType type, Element platformElem, Platform parentPlatform, String moduleName )
  {
    Platform p = new Platform(platformElem.getAttributeValue("name"), parentPlatform, moduleName);
    if ( platformElem.getAttribute("description") != null )
      p.setDescription(platformElem.getAttributeValue("description"));
    p.setParent(parentPlatform);
    for ( Element childElem: (List<Element>)platformElem.getChildren(PLATFORM_ELEM) )
      addPlatform(type, childElem, p, moduleName);
  }
  
  /**
   * Adds the metric under parentMetric and recurses into nested metrics. Query and filter elements
   * found at any depth are flattened into the type's single query and filter sets, so their
   * nesting is not kept.
   */
  private void addMetric( ObjectType t, Element metricElem, Metric parentMetric )
  {
    Metric m = MetricsFile.buildMetricFromElement(metricElem);
    m.setParent(parentMetric);
    parentMetric.add(m);
    
    for ( Element queryElem: (List<Element>)metricElem.getChildren(QUERY_ELEM) )
    {
      SqlQuery q = SqlQueryFile.buildQueryFromElement(queryElem);
      queries.get(t).add(q);
    }
    
    
    for ( Element filterElem: (List<Element>)metricElem.getChildren(FILTER_ELEM) )
    {
      SqlQuery q = SqlQueryFile.buildQueryFromElement(filterElem);
      filters.get(t).add(q);
    }

    for ( Element childElem: (List<Element>)metricElem.getChildren(METRIC_ELEM) )
      addMetric(t, childElem, m);
  }
  
  /**
   * Turns a slash path into a parent-linked chain and returns the leaf. For /db/table the leading
   * slash is dropped and split gives db and table. The result is table, whose parent is db, whose
   * parent is a ROOT node.
   */
  private ObjectType buildObjectType( String path )
  {
    if ( path.startsWith("/") )
      path = path.substring(1);
    String[] parts = path.split("/");
    ObjectType ret = new ObjectType("ROOT", null);
    for ( int i=0;i<parts.length;i++ )
    {
      ret = new ObjectType(parts[i], ret);
    }

    return ret;
  }
  
  
  /**
   * Get the queries for this object type.
   * @param t - the object type.
   * @return a collection of queries, or null if the type is unknown.
   */
  Collection<SqlQuery> getQueries( ObjectType t )
  {
    return queries.get(t);
  }
  
  
  /**
   * Get the discovery queries for this object type.
   * @param t - the object type.
   * @return a list of queries
   */
  List<SqlQuery> getDiscoveries( ObjectType t )
  {
    return discs.get(t);
  }
  
  /**
   * Filters for the type, both the type-level ones and those nested inside metrics; null if the
   * type is unknown.
   */
  Collection<SqlQuery> getFilters( ObjectType t )
  {
    return filters.get(t);
  }
  
  /**
   * Reads the module id from the parsed document again on each call.
   */
  public String getModuleName()
  {
    Element modElem = doc.getRootElement().getChild(MODULE_ELEM);
    return modElem.getAttributeValue("id");
  }
  
  /**
   * Exports the specified object type
   * @param fromModule - the module to export from
   * @param types - the types to export.
   * @return a byte array representing a zipped document.
   */
  public static byte[] export( Module fromModule, Collection<ObjectType> types ) throws IOException
  {
    Document doc = new Document();
    Element root = new Element(ROOT_ELEM);
    
    doc.setRootElement(root);
    
    Element module = new Element(MODULE_ELEM);
    module.setAttribute("id", fromModule.getName());
    root.addContent(module);
    
    for ( ObjectType t: types )
    {
      Element typeElem = new Element(OBJECT_TYPE_ELEM);
      typeElem.setAttribute(PATH_ATTRIBUTE, t.getPath());
      // Optional attributes are written only when non-empty or true, which matches the import side
      // reading them only when present.
      if ( t.getDescription() != null && t.getDescription().length() > 0 )
        typeElem.setAttribute(DESC_ATTRIBUTE, t.getDescription());
      if ( t.getIcon() != null && t.getIcon().length() > 0 )
        typeElem.setAttribute(ICON_ATTRIBUTE, t.getIcon());
      if ( t.isPersistent() )
        typeElem.setAttribute(PERSISTENT_ATTRIBUTE, "true");
      if ( t.isVisible() )
        typeElem.setAttribute(VISIBLE_ATTRIBUTE, "true");
      
      
      // Discovery queries become query children of the type element, which the constructor reads
      // back as discoveries.
      List<SqlQuery> discQueries = fromModule.getQueryFile().getQueries(t.getPath(), SqlQueryFile.QueryType.DISCOVERIES);
      for ( SqlQuery q: discQueries )
      {
        Element query = SqlQueryFile.buildQueryElement(q);
        typeElem.addContent(query);
      }

      
      for ( SqlQuery q: fromModule.getQueryFile().getQueries(t.getPath(), SqlQueryFile.QueryType.FILTERS) )
      {
        // Filters are renamed to the filter element so import can tell them apart from discovery
        // queries.
        Element filterQuery = SqlQueryFile.buildQueryElement(q).setName(FILTER_ELEM);
        typeElem.addContent(filterQuery);
      }
      
      // The module's root metric is iterated for its top-level metrics, and each subtree is
      // written recursively with its metric queries.
      Metric rootMetric = fromModule.getMetrics(t);
      for ( Metric m: rootMetric )
      {
        addMetricElem(t, m, typeElem, fromModule);
      }
      
      // Platform trees are exported only for depth-one types, starting from the children of the
      // all node.
      if ( t.getDepth() == 1 )
      {
        Platform rootPlatform = fromModule.getPlatformTree(t).get("all");
        for ( Platform p: rootPlatform )
        {
          addPlatformElem(p, typeElem, fromModule);
        }
      }
      
      root.getChildren().add(typeElem);
    }
    
    
    // Two-space indentation with new lines, declared as UTF-8 to match the UTF-8 bytes written to
    // the zip below.
    XMLOutputter out = new XMLOutputter("  ", true);
    out.setEncoding("UTF-8");
    
    StringWriter sw = new StringWriter();
    out.output(doc, sw);
    sw.close();
    
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ZipOutputStream zipOut = new ZipOutputStream(bout);
    FileUtils.addZipEntry(zipOut, XML_FILENAME, sw.toString().getBytes("UTF-8"));
    // The version entry lets the importer choose between the old and new attribute handling.
    FileUtils.addZipEntry(zipOut, VERSION_FILE, CurrentVersion.getVersioning());
    zipOut.close();
    
    return bout.toByteArray();
  }
  
  
  /**
   * Writes one metric and its metric queries, then writes its child metrics nested inside it. The
   * first character of the metric path is cut before the query lookup, so a path such as /cpu/load
   * is looked up as cpu/load.
   */
  private static void addMetricElem( ObjectType t, Metric m, Element parentElem, Module module )
  {
    Element metricElem = MetricsFile.buildMetricElement(m);
    String path = m.getPath().substring(1);
    
    for ( SqlQuery q: module.getQueryFile().getMetricQueries(t.getPath(), path) )
    {
      metricElem.addContent(SqlQueryFile.buildQueryElement(q));
    }

    parentElem.addContent(metricElem);
    
    for ( Metric childMetric: m )
      addMetricElem(t, childMetric, metricElem, module);
  }
  
  
  /**
   * Writes the platform, then recurses so child platforms nest inside its element.
   */
  private static void addPlatformElem( Platform p, Element parentElem, Module module )
  {
    Element platformElem = PlatformsFile.toElement(p, false);
    
    parentElem.addContent(platformElem);
    
    for ( Platform childPlatform: p )
      addPlatformElem(childPlatform, platformElem, module);
  }

  
  public Collection<ObjectType> getTypes()
  {
    return types;
  }

  Metric getMetrics(ObjectType t)
  {
    return metrics.get(t);
  }

  Platform getPlatforms(ObjectType t)
  {
    return platforms.get(t);
  }

  /**
   * Import types. Metrics, queries and all.
   * 
   * @typesToImport - the types to import.
   * @mi - importer with info for the types. The set of types in mi must contain the types in typesToImport.
   * @conflicts messages
   * @throws Exception
   */
  public static Collection<ObjectType> importTypes( Module importingModule,
                                    Collection<ObjectType> typesToImport, 
                                    TypeImportExport mi, ArrayList<EventMessage> conflicts,
                                    boolean overwrite, boolean asynchEvents )
               throws Exception
  {
    // ret collects the target module's types that were imported; validSet holds the requested
    // types minus the rejected ones.
    Collection<ObjectType> ret = new HashSet<ObjectType>();
    List<ObjectType> validSet = new ArrayList<ObjectType>();
    
    for ( ObjectType t: typesToImport )
    {
      String typePath = t.getPath();
      validSet.add(t);

      ObjectType existingType = importingModule.getObjectHierarchy().getByPath(typePath);
      // Without overwrite, an existing path is reported as an ERROR conflict and skipped; with
      // overwrite it is kept and cleared below.
      if ( existingType != null && !overwrite )
      {
        conflicts.add(new EventMessage(EventMessage.Type.ERROR, new Date(), typePath + " was not imported because it already exists."));
        validSet.remove(t);
      }
    }
    
    // sort the list of types by hierarchy.
    Collections.sort(validSet, new Comparator<ObjectType>() {
      // Orders by descending depth: a depth-3 type comes before a depth-1 type because 1 minus 3
      // is negative.
      public int compare(ObjectType o1, ObjectType o2)
      {
        return o2.getDepth()-o1.getDepth();
      }
    });
    
    
    for ( ObjectType t: validSet )
    {
      ObjectType existingType = importingModule.getObjectHierarchy().getByPath(t.getPath());
  
      SqlQueryFile qf = importingModule.getQueryFile();
  
      if ( existingType == null )
      {
        // Collects the ancestors of t, excluding the root, in top-down order, e.g. db then table
        // for /db/table.
        List<ObjectType> parts = new ArrayList<ObjectType>();
        for ( ObjectType i = t; !i.isRoot(); i = i.getParent() )
        {
          parts.add(0, i);
        }
  
        // Walks down the module's hierarchy and reuses each level that exists. Each missing level
        // is created with the attributes of the matching ancestor of t. The last level reached is
        // the imported type.
        ObjectType parentType = importingModule.getObjectHierarchy();
        for ( ObjectType p: parts )
        {
          if ( parentType.get(p.getName()) == null )
          {
            parentType = importingModule.createObjectType(parentType, p.getName());
            importingModule.updateObjectType(parentType, p.getDescription(), p.isPersistent(), p.isVisible(), p.getIcon());
          }
          else
            parentType = parentType.get(p.getName());
        }
  
        existingType = parentType;
      }
      else
      {
        // Overwrite case: attributes are replaced, then metrics, discovery queries, filters and
        // the platforms under all are removed before the archive's content is added.
        importingModule.updateObjectType(existingType, t.getDescription(), t.isPersistent(), t.isVisible(), t.getIcon());
  
        importingModule.removeAllMetrics(existingType);
  
        // Iterates over a copy because removeQuery changes the collection being read.
        for ( SqlQuery q: new HashSet<SqlQuery>(qf.getQueries(t.getPath(), SqlQueryFile.QueryType.DISCOVERIES)) )
        {
          qf.removeQuery(t.getPath(), q, SqlQueryFile.QueryType.DISCOVERIES);
        }
  
        for ( SqlQuery q: new HashSet<SqlQuery>(qf.getQueries(t.getPath(), SqlQueryFile.QueryType.FILTERS)) )
        {
          qf.removeQuery(t.getPath(), q, SqlQueryFile.QueryType.FILTERS);
        }
  
        List<Platform> childrenOfAll = importingModule.getPlatformsFile().getPlatforms(existingType).get("all").getChildren();
  
        for ( Platform p: new HashSet<Platform>(childrenOfAll) )
        {
          importingModule.getPlatformsFile().deletePlatform(existingType, p);
        }
      }
  
      // t must be a key in mi, otherwise these lookups return null. Platforms, metrics,
      // discoveries, filters and then metric queries are added in this order, so the metric lookup
      // for each metric query sees the metrics just added.
      for ( Platform p: mi.getPlatforms(t).get("all") )
      {
        addPlatforms(t, p, importingModule, importingModule.getPlatformTree(t).get("all"));
      }
  
      for ( Metric m: mi.getMetrics(t) )
      {
        addMetrics(t, m, importingModule, importingModule.getMetrics(t));
      }
  
      for ( SqlQuery q: mi.getDiscoveries(t) )
      {
        qf.addDiscoveryQuery(q.getMetricPath(), q.getPlatform(), q.getSchema(), q.getSql(),
                q.getProcessors(), q.getRowProcessor(), SqlQueryFile.QueryType.DISCOVERIES, t.getPath());
      }
      
      for ( SqlQuery q: mi.getFilters(t) )
      {
        // A null metric path is passed as an empty string.
        SqlQuery newQ = qf.addFilter(q.getMetricPath() == null ? "" : q.getMetricPath(), q.getDatasourceCondition(), q.getObjectCondition(), t.getPath());
        updateColAndRowProcessors(qf, q, newQ);
      }
      
      for ( SqlQuery q: mi.getQueries(t) )
      {
        // If the metric path is not in the module's tree, a WARN conflict is recorded and the
        // query is still added against an UnavailableMetric for that path.
        Metric metric = importingModule.getMetrics(t).getByPath(q.getMetricPath());
        if ( metric == null )
        {
          conflicts.add(new EventMessage(EventMessage.Type.WARN,
                  new Date(),
                  "Metric query discovered for an unknown metric: " + q.getMetricPath()));
          metric = new UnavailableMetric(q.getMetricPath());
        }
        
        SqlQuery newQ = qf.addMetricQuery(t.getPath(), metric, q.getSchema(), q.getPlatform(), q.getSql(), q.getProcessors(), q.getRowProcessor());
        updateColAndRowProcessors(qf, q, newQ);
      }

      ret.add(existingType);
    }
    
    // A single IMPORT event is fired, carrying whichever member of the ret HashSet its iterator
    // returns first; no event is fired when nothing was imported.
    if ( !ret.isEmpty() )
    {
      // TODO send update of only ret?
      ObjectTypeEvent typeEvent = new ObjectTypeEvent(ObjectTypeEvent.UpdateType.IMPORT, null, ret.iterator().next());
      if ( asynchEvents )
        Events.throwEventAsynch(typeEvent);
      else
        Events.throwEvent(typeEvent);
    }
    
    return ret;
  }

  /**
   * Creates p under moduleParent and copies its description and metric support. It then recurses
   * with the new platform as the parent of p's children.
   */
  private static void addPlatforms( ObjectType t, Platform p, Module importingModule, Platform moduleParent ) throws Exception
  {
    moduleParent = importingModule.getPlatformsFile().createPlatform(t, moduleParent, p.getName());
    importingModule.getPlatformsFile().updatePlatform(t, moduleParent, p.getName(), p.getDescription(), p.getMetricSupport());

    for ( Platform childPlatform: p )
    {
      addPlatforms(t, childPlatform, importingModule, moduleParent);
    }
  }

  /**
   * Merges rather than replaces: a child with the same name under moduleParent is reused,
   * otherwise one is created, and recursion continues from that node.
   */
  private static void addMetrics( ObjectType t, Metric m, Module importingModule, Metric moduleParent )
  {
    Metric existing = moduleParent.get(m.getName());
    if ( existing == null )
      existing = importingModule.createMetric(t, moduleParent, m);
    
    moduleParent = existing;

    for ( Metric childMetric: m )
    {
      addMetrics(t, childMetric, importingModule, moduleParent);
    }
  }


  /**
   * Copies the column processors and the row processor onto the newly added query, each only when
   * it is non-empty.
   */
  private static void updateColAndRowProcessors(SqlQueryFile qf, SqlQuery q, SqlQuery newQ)
  {
    if ( q.getProcessors() != null && !q.getProcessors().isEmpty() )
      qf.updateProcessors(newQ, q.getProcessors());
    
    if ( q.getRowProcessor() != null && q.getRowProcessor().length() > 0 )
      qf.updateRowProcessor(newQ, q.getRowProcessor());
  }


}
