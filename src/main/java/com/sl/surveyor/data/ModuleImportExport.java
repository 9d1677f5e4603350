/*
 * Packages, unpacks and migrates monitoring modules stored as a directory of XML files and
 * line-based change lists. zip walks a module directory into a zip stream and appends
 * version.properties; unzipTo reads the module name from module.properties inside the archive,
 * then writes the entries under that name, sending global-metrics.xml and version.properties to
 * the parent directory. The migration methods work on an in-memory map of file name to bytes:
 * migrateUserDefinedModuleFiles rewrites object-types.xml, platforms.xml, metric-retrieval.xml and
 * metrics.xml in that order, relying on the type tree from the first step and the system queries
 * from the third. migratePredefineModuleChangelist rewrites the .change lists into per-type paths,
 * and updateVersioning stamps module.properties. getGlobalMetric parses the global metrics XML and
 * replays its change list onto it.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.App;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.TypesFile;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.JDOMUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class ModuleImportExport {
	private static final Logger logger = Logger.getLogger(ModuleImportExport.class);
	
    static final String GLOBAL_METRICS_FILENAME = "global-metrics.xml";
    static final String GLOBAL_METRICS_CHANGELIST_FILENAME = "global-metrics.xml.change";
    public static enum ImportOption { IMPORT, REPLACE, UPDATE }

    private static final String LINE_SEPARATOR = StringUtils.lineSeparator();
    /**
     * Type path under which existing untyped content is filed during migration; addTypeElems skips
     * it, so the per-type containers it adds never include one for this path.
     */
    private static final String SYSTEM_TYPE = "/system";
	/**
	 * Keys of the change lists in the module file map; each list holds one command per line as an
	 * encoded path, an action and optional arguments.
	 */
	private static final String METRICS_XML_CHANGE = "metrics.xml.change";
	private static final String PLATFORMS_XML_CHANGE = "platforms.xml.change";
	private static final String OBJECTTYPES_XML_CHANGE = "object-types.xml.change";
	private static final String METRICS_RETRIEVAL_XML_CHANGE = "metric-retrieval.xml.change"; 
	
    /** Writes a zipped-up version of the specified module to the output stream.
     * @param m
     * @param zos
     * @throws IOException
     */
    public static void zip(Module m, ZipOutputStream zos) throws IOException {
	    try {
            // Module directories live under the application home in modules/<module name>; the
            // same directory path is passed as the base so that entry names exclude it.
            File modulesDir = new File(App.getAppHome(), "modules");
            File moduleDir = new File(modulesDir, m.getName());
            // Entry names are made relative to the module directory. Example: base
            // "/app/modules/foo" and file "/app/modules/foo/a/b.xml" give "a/b.xml". Errors are
            // logged and rethrown.
            zip(new File(modulesDir, m.getName()), zos, moduleDir.getPath());
            // version.properties is added after the recursive walk, at the archive root, holding
            // the current versioning bytes; unzipTo sends an entry of this name to the parent
            // directory.
            FileUtils.addZipEntry(zos, "version.properties", CurrentVersion.getVersioning());
	    } catch (Exception e) {
	    	logger.warn(e.getMessage());
	    	logger.debug ("", e);
	    	throw e;
	    }
	}

	/**
	 * Recursively adds every regular file under zipDir, depth-first in the order File.list
	 * returns; directories get no entry of their own, so an empty directory leaves nothing in the
	 * archive.
	 */
	private static void zip (File zipDir, ZipOutputStream zos, String baseDir) throws IOException {
	    try {
			String dirList[] = zipDir.list();
			byte[] readBuffer = new byte[2156];
			int bytesIn = 0;
			
			for (int i = 0; i < dirList.length; i++) {
				File f = new File(zipDir, dirList[i]);
				if (f.isDirectory()){
					zip(f, zos, baseDir);
				} else {
					FileInputStream fis = new FileInputStream(f);
					// Strips the base path and the separator after it; any separator inside the
					// remaining name is the platform's File.separator.
					String path = f.getPath().substring (baseDir.length()+1);
	                ZipEntry anEntry = new ZipEntry(path);
	                zos.putNextEntry(anEntry);
					// Copies the file in buffer-sized chunks until read returns -1; putNextEntry
					// must come before these writes so the bytes land in this entry.
					while((bytesIn = fis.read(readBuffer)) != -1){
						zos.write(readBuffer, 0, bytesIn);
					}
					fis.close();
	            }
			}        	
	    } catch (Exception e) {
	    	logger.warn(e.getMessage());
	    	logger.debug ("", e);
	    	throw e;
	    }
	}
	
    /** Unzips the contents of the specified package into the specified directory.
     * @param zippedBytes The zipped module package
	 * @param unzipDir The parent directory
     * @return The name of the module that was unzipped
     * @throws IOException
     */
	public static String unzipTo (byte[] zippedBytes, File unzipDir) throws IOException {
		// Create the parent module subdirecory
		String moduleName = getModuleName (zippedBytes);
		// getModuleName returns null when no entry ends with module.properties or that entry has
		// no name property.
		if (moduleName == null) {
			throw new IOException ("Invalid module package: module has no name");
		} else {
			// Resolving the name against unzipDir and comparing canonical paths rejects a name
			// such as "../x" that would put the module outside unzipDir.
			File moduleSubDir = new File (unzipDir, moduleName);
			if (!isWithin(unzipDir, moduleSubDir)) {
				throw new IOException ("Invalid module package: module name " + moduleName + " is outside of " + unzipDir);
			}
			moduleSubDir.mkdir();
			if (!unzipDir.exists()){
				unzipDir.mkdir();
			}
		
	        ZipInputStream zin = new ZipInputStream (new ByteArrayInputStream (zippedBytes));
	        // Entries are read in sequence from the in-memory bytes; each is written below the
	        // module subdirectory except for two fixed names that belong to the parent directory.
	        for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
	        	// Handle global metrics as top-level module file
	        	File f = new File (moduleSubDir, e.getName());
	        	// global-metrics.xml is stored as metrics.xml beside, not inside, the module
	        	// directory; the two redirected names skip the containment test because their
	        	// targets are fixed.
	        	if (e.getName().equals("global-metrics.xml")) {
	        		f = new File (unzipDir, "metrics.xml");
	        	} else if (e.getName().equals("version.properties")) {
	        		f = new File (unzipDir, "version.properties");
	        	} else if (!isWithin(moduleSubDir, f)) {
	        		zin.close();
	        		throw new IOException ("Invalid module package: entry " + e.getName() + " is outside of the module directory");
	        	}

	        	FileUtils.saveToFile(zin, f);
	        }
			zin.close();
			return moduleName;
		}
	}
	
	/**
	 * True when f is baseDir itself or lies below it, after getCanonicalPath resolves ".", ".."
	 * and symbolic links. The separator is appended before the prefix test so that base "/a/mod"
	 * does not match "/a/mod2/x"; a base already ending in the separator, such as a filesystem
	 * root, is used as it is.
	 */
	private static boolean isWithin (File baseDir, File f) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	
	/** Scans the specified pacakge file and returns the name of the module inside
	 * @param zippedBytes The zipped module package
	 * @return The name of the module
	 * @throws IOException
	 */
	public static String getModuleName (byte[] zippedBytes) throws IOException {
		// Returns the trimmed name property of the first entry whose name ends with
		// module.properties, so a nested "foo/module.properties" also counts; later matching
		// entries are ignored.
		String moduleName = null;
        ZipInputStream zin = new ZipInputStream (new ByteArrayInputStream(zippedBytes));
        for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
        	if (e.getName().endsWith("module.properties")) {
        		Properties props = new Properties();
        		// Properties.load reads the ZipInputStream only up to the end of the current
        		// entry, because the stream reports end of data there.
        		props.load (zin);
        		String name = props.getProperty ("name");
        		moduleName = name != null ? name.trim() : null;
        		break;
        	}
        }
		zin.close();
		return moduleName;
	}
	
	/** Creates a builder that does not resolve external entities or DTDs. */
	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}
	
    /** Parses the global metrics and applies the specified change list to them.
     * @param globalMetricsXml
     * @param globalMetricsChangeFile
     * @return The merged global-metric.xml root element
     * @throws JDOMException
     * @throws IOException
     */
	public static Element getGlobalMetric (byte[] globalMetricsXml, byte[] globalMetricsChangeFile) throws JDOMException, IOException {

		// The root element is changed in place by applyChanges and returned still attached to its
		// Document.
		Document doc = createBuilder().build(new ByteArrayInputStream(globalMetricsXml));
		Element globalMetrics = doc.getRootElement();

		// A null change list returns the parsed metrics unchanged.
		if (globalMetricsChangeFile != null) {
			applyChanges(globalMetrics, globalMetricsChangeFile);
		}
		
		return globalMetrics;
	}
    
	/**
	 * Replays a change list onto the metrics tree, one command per non-blank line in the form
	 * "<encoded path> <action> [args]", with create, delete and set actions matched ignoring case.
	 * Each line is resolved to a node through toXPath; a line whose node is missing is skipped
	 * silently, and a line that throws is logged with its zero-based line index and skipped, so
	 * later lines still apply.
	 */
	private static void applyChanges(Element root, byte[] changeFile) throws IOException {
		if (changeFile == null) {
			return;
		}
		
        final String PROP_NAME = "name";
        final String PROP_DESCRIPTION = "description";
        final String PROP_LABEL = "label";
        final String PROP_UNITS = "units";
        final String PROP_INTERVAL_DEPENDENT = "interval-dependent";
        final String PROP_CACHEABLE = "cacheable";
        
		try {
			// The bytes are decoded with the platform default charset.
			BufferedReader in = new BufferedReader (new InputStreamReader(new ByteArrayInputStream(changeFile)));
    		int linecount=0;
    		String line = in.readLine();
    		while (line != null) {
    			try {
    				line = line.trim();
    				if (line.length() != 0) {
    					String action=null;
    					String actionArgs=null;
    					String metricPath=null;
    					
    					// This hokey piece of code checks for an ambigious parse; consider the following:
    					//   - metric name in xml is: "Disk  0  0 2-2-0 Storage Processor Disk 0 0 2-2-0"
    					//   - *Notice* there are 3 spaces between "Disk" and "0"
    					//   - parsing this, you would get 3 path elements: "Disk", "0", "0"
    					//   - if you encode each path: it looks like the metric name has spaces in it
    					//   -- Disk%20%200%200
    					String[] parseLine = line.split(" ");
    					// Example: "p 0 delete x" splits into four tokens with "delete" second to
    					// last, so tokens before it rejoin as "p 0", which is re-encoded and
    					// decoded again below, with action "delete" and args "x". A three-token "p
    					// delete x" takes the generic branch and gives the same action.
    					if (parseLine.length > 3 && parseLine[parseLine.length-2].equals("delete")){
    						metricPath = parseLine[0];
    						for (int i = 1; i < parseLine.length - 2; i++) {
    							metricPath += " " + parseLine[i];
    						}
    						metricPath = StringUtils.encodePath(metricPath);
    						action = "delete";
    						actionArgs = parseLine[parseLine.length-1];
    					} else {
    						// Generic form: the path is the text before the first space, the
    						// action is the next word and args are the trimmed rest, or null when
    						// absent. Example: "p create cpu" gives path "p", action "create",
    						// args "cpu". A line with no space makes substring throw, and it is
    						// logged and skipped.
    						metricPath = line.substring (0, line.indexOf (" "));
    						line = line.substring (metricPath.length()).trim();
	    					action = line;
	    					actionArgs = null;
	    					if (line.indexOf(" ") != -1) {
		    					action = line.substring (0, line.indexOf (" "));
		    					actionArgs = line.substring (action.length()).trim();
	    					}
    					}
    					
    					// The decoded path becomes an XPath evaluated against root, so a path of
    					// "/" addresses the root metrics element itself.
    					String xPath = toXPath (StringUtils.decodePath (metricPath));
						Element elem = (Element)((new JDOMXPath (xPath)).selectSingleNode (root));
						if (elem != null) {
							// The argument is decoded once and used as the metric name by create
							// and delete; set parses the raw argument instead.
							String newName = StringUtils.decodePath (actionArgs);
		    				if (action.equalsIgnoreCase ("create")) {
		    					boolean exist = false;
		    					// create has no effect when a child metric with the same name,
		    					// ignoring case, already exists; otherwise the new metric is
		    					// appended as the last child.
		    					for (Element e : (java.util.List<Element>) elem.getChildren ("metric")) {
		    						String existingMetricName = e.getAttributeValue ("name");
		    						if (existingMetricName != null && existingMetricName.equalsIgnoreCase (newName)) {
		    							exist = true;
		    							break;
		    						}
		    					}
		    					if (!exist) {
		    						Element newMetric = new Element ("metric");
		    						newMetric.setAttribute ("name", newName);
		    						elem.getChildren().add (newMetric);
		    					}
		    				} else if (action.equalsIgnoreCase ("delete")) {
		    					// delete matches the name exactly, through an XPath that quotes
		    					// the decoded name, and detaches only the first match.
		    					Element elemToDelete = (Element)(new JDOMXPath ("metric[@name=\"" + newName + "\"]")).selectSingleNode (elem);
		    					if (elemToDelete != null) {
		    						elemToDelete.detach();
		    					}
		    				} else if (action.equalsIgnoreCase ("set")) {
	    						// set arguments take the form key=value, split at the first "=";
	    						// for example "units=KB" stores the path-decoded value as
	    						// attribute units, description uses the text-box decoding and any
	    						// other key is stored verbatim.
	    						String pname =actionArgs.substring(0, actionArgs.indexOf("=")); 
	    						String pvalue = actionArgs.substring(pname.length()+1);
	    						if (pname.equals(PROP_DESCRIPTION)) {
	    							elem.setAttribute(pname, StringUtils.decodeTextboxString(pvalue));
	    						} else if (pname.equals(PROP_NAME) || pname.equals(PROP_LABEL) || pname.equals(PROP_UNITS)) {
	    							elem.setAttribute (pname, StringUtils.decodePath(pvalue));
	    						} else {
	    							elem.setAttribute (pname, pvalue);
	    						}
	    					}
						}
    				}
    			} catch (Exception e) {
    				logger.warn("Error applying change to global metrics during migration " + linecount + " : " + e.getMessage());
    				logger.debug("", e);
    			}
    			line = in.readLine();
    			linecount++;
    		}
    		in.close();
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug ("", e);
		}
	}

    /** Converts the specified decoded metric path to an xpath
     * @param metricPath
     * @return "/metrics/metric[@name=&quot;...&quot;]/metric[@name=&quot;...&quot;]/..."
     */
    private static String toXPath (String metricPath) {
    	// Example: "/net/eth0" splits into "", "net" and "eth0"; the first token only starts the
    	// result as "/metrics", giving /metrics/metric[@name="net"]/metric[@name="eth0"]. The
    	// first token is consumed whatever it holds, so paths are expected to begin with "/". "/"
    	// is handled apart because splitting it yields no tokens and would return "".
    	String ret = "";
    	if (metricPath.equals("/")) {
    		ret = "/metrics";
    	} else {
	    	for (String m : metricPath.split("/")) {
	    		if (ret.length() == 0) {
	    			ret = "/metrics";
	    		} else {
	    			ret += "/metric[@name=\"" + m + "\"]";
	    		}
	    	}
    	}
    	return ret;
    }

    /** Rewrites the user-defined elements in the specified array of byte arrays to comply to the new file format.
     * If the transformations fail, then the old arrays are not replaced.
     * @param files A map of filename to byte[]
     * @param globalMetrics
     */
    public static void migrateUserDefinedModuleFiles (String pre28Version, Map<String, byte[]> files, Element globalMetrics) {
		// One builder is reused for all four files; each file is migrated in its own try block and
		// written back to the map only after its rewrite succeeds, so a failure leaves that file's
		// bytes as they were.
		SAXBuilder builder = createBuilder();	
		
		// Type tree built from the migrated object-types.xml, walked by the platforms and
		// metric-retrieval steps; if this step fails it stays null, those steps then throw in
		// addTypeElems and keep their original bytes, and supportedMetrics stays empty.
		ObjectType types = null;
		try {
			byte[] typesBytes = files.get("object-types.xml");
			Document doc = builder.build(new ByteArrayInputStream(typesBytes));
			Element root = doc.getRootElement();

			// Tweak <system> metadata
			for (Element e : new ArrayList<Element>(root.getChildren())) {
				// Only top-level object types named "system" receive the icon, persistent and
				// visible attributes.
				if (e.getAttributeValue ("name").equals("system")) {
					e.setAttribute ("icon", "Monitor 16 n p.png");
					e.setAttribute ("persistent", "true");
					e.setAttribute ("visible", "true");
				}
			}
			files.put("object-types.xml", toBytes(doc));
			
			// Create a temporary in-memory TypesFile object
			TypesFile typesFile = new TypesFile (doc);
			types = typesFile.getRoot();
		} catch (Exception e) {
			logger.error("could not migrate object-types.xml", e);
		}

		try {
			Document doc = builder.build(new ByteArrayInputStream(files.get("platforms.xml")));
			Element root = doc.getRootElement();
			// Every existing platform is assigned to the system type before a platform named "all"
			// is added for each other type.
			for (Element e : new ArrayList<Element>(root.getChildren())) {
				e.setAttribute("type", SYSTEM_TYPE);
			}
			
			// Add to types
			addTypeElems (types, root, "platform");
			
			files.put("platforms.xml", toBytes(doc));
		} catch (Exception e) {
			logger.error("could not migrate platforms.xml", e);		
		}

		Set<String> supportedMetrics = new HashSet<String>();
		try {
			Document doc = builder.build(new ByteArrayInputStream(files.get("metric-retrieval.xml")));
			Element root = doc.getRootElement();
			
			// The old system-properties element becomes the system discoveries container, and the
			// filters and metrics containers are tagged as system too.
			Element sysProps = root.getChild("system-properties");
			if (sysProps != null) {
				sysProps.setName("discoveries");
				sysProps.setAttribute("type", SYSTEM_TYPE);
			}

			if (root.getChild("filters") != null) {
				root.getChild("filters").setAttribute("type", SYSTEM_TYPE);
			}
			
			root.getChild("metrics").setAttribute("type", SYSTEM_TYPE);
			
			// Add containers for non-system discoveries
			addTypeElems (types, root, "discoveries");
			addTypeElems (types, root, "filters");
			addTypeElems (types, root, "metrics");
			
			// Handle non-system metrics
			migrateNonSystemMetrics (JDOMUtils.findChild (root, "metrics", "type", SYSTEM_TYPE), root);
			migrateNonSystemFilters (JDOMUtils.findChild (root, "filters", "type", SYSTEM_TYPE), root);
			
			// <system> discoveries element may not always exist, so make sure it exists
			if (JDOMUtils.findChild(root, "discoveries", "type", SYSTEM_TYPE) == null) {
				Element ds = new Element("discoveries");
				ds.setAttribute("type", SYSTEM_TYPE);
				root.addContent(ds);
			}
			
			// Store the system metric queries to be used for migrating metrics.xml next
			Element systemMetricQueriesElem = JDOMUtils.findChild (root, "metrics", "type", SYSTEM_TYPE);
            // After those moves the system metrics container holds the queries whose metric does
            // not start with objects/, plus any that found no type container; their metric values
            // decide which typed global metrics are copied into metrics.xml.
            for (Element queryElem : (java.util.List<Element>) systemMetricQueriesElem.getChildren()) {
                supportedMetrics.add(queryElem.getAttributeValue("metric"));
            }
			
			files.put("metric-retrieval.xml", toBytes(doc));
		} catch (Exception e) {
			logger.error("could not migrate metric-retrieval.xml", e);		
		}

		try {
			Document doc = builder.build(new ByteArrayInputStream(files.get("metrics.xml")));
			Element root = doc.getRootElement();
			
			// Migrate the "system" metrics from the in-memory global metrics to root of the metrics.xml file being migrated
			migrateGlobalMetricsToModuleMetrics(globalMetrics, root, "", supportedMetrics);
			
			// Every top-level child, including the global metrics just merged in, moves under one
			// new metrics element typed /system, which becomes the root's only child.
			Element systemMetrics = new Element("metrics").setAttribute("type", SYSTEM_TYPE);
			for (Element e : new ArrayList<Element>(root.getChildren())) {
				root.removeContent(e);
				systemMetrics.addContent(e);
			}
			root.addContent(systemMetrics);

			// Move the per-object metrics into type-specific trees and drop the old "objects" subtree
			Element objectMetricsElem = JDOMUtils.findChild (systemMetrics, "metric", "name", "objects");
            // Each child of the "objects" metric is a top-level type; migrateObjectMetrics appends
            // one metrics element per type that has metrics to the root, after the system element.
            if (objectMetricsElem != null) {
                for (Element child : (java.util.List<Element>) objectMetricsElem.getChildren()) {
                    migrateObjectMetrics ("", child, root);
                }
                systemMetrics.removeContent(objectMetricsElem);
            }

            files.put("metrics.xml", toBytes(doc));
		} catch (Exception e) {
			logger.error("Could not migrate module", e);
		}

    }

	/**
	 * Walks the global and module metric trees in parallel, matched by name, copying missing
	 * attributes from global to module. Only typed global metrics carry label, units and ceiling
	 * over, and their type overrides the module's. A missing module branch is created only when
	 * the global child is typed and its slash-joined path, without a leading slash, is in
	 * supportedMetrics; otherwise that global subtree is skipped. Example: at the root path is "",
	 * child "cpu" is checked as "cpu" and its child "load" as "cpu/load".
	 */
	private static void migrateGlobalMetricsToModuleMetrics(Element globalMetric, Element moduleMetric, String path, Collection<String> supportedMetrics) {
		// Add attributes to target node that do not exist
		addAttributeIfExists ("description", globalMetric, moduleMetric);

		Attribute type = globalMetric.getAttribute("type");
		if (type != null) {
			moduleMetric.setAttribute("type", type.getValue());
			addAttributeIfExists("type", globalMetric, moduleMetric);
			addAttributeIfExists("label", globalMetric, moduleMetric);
			addAttributeIfExists("units", globalMetric, moduleMetric);
			addAttributeIfExists("ceiling", globalMetric, moduleMetric);
		}
		
		// Recurse
        for (Element globalChild : (java.util.List<Element>) globalMetric.getChildren("metric")) {
            Element moduleChild = JDOMUtils.findChild(moduleMetric, "metric", "name", globalChild.getAttributeValue("name"));

            // Create the module metric if it is typed and supported by a system query
            if (moduleChild == null) {
        		String supportedPath = globalChild.getAttributeValue("name");
                if (path.length() > 0) {
                    supportedPath = path.substring(1) + "/" + supportedPath;
                }
                
                if (globalChild.getAttribute("type") != null && supportedMetrics.contains(supportedPath)) {
                	moduleChild = new Element ("metric");
                	moduleChild.setAttribute ("name", globalChild.getAttributeValue("name"));
                	moduleMetric.addContent(moduleChild);
                }
            }

            // If module metric exists, recurse
            if (moduleChild != null) {
                // The path passed down gains "/" plus the child name, so below the root it always
                // starts with "/", which substring(1) above drops.
                migrateGlobalMetricsToModuleMetrics(globalChild, moduleChild, path + "/" + globalChild.getAttributeValue("name"), supportedMetrics);
            }
    	}
	}
	
	/**
	 * Copies attr only when the source has it and the target lacks it, so existing module values
	 * are never overwritten.
	 */
	private static void addAttributeIfExists(String attr, Element globalMetric, Element moduleMetric) {
		if (globalMetric.getAttribute(attr) != null && moduleMetric.getAttribute(attr) == null) {
			moduleMetric.setAttribute (attr, globalMetric.getAttribute(attr).getValue());
		}
	}
	
	/**
	 * Pre-order walk of the type tree appending one container element per type to root, tagged
	 * with the type's path; the root type and /system get none, as the caller tags system content
	 * itself. Platform containers are also named "all".
	 */
	private static void addTypeElems (ObjectType t, Element root, String elemName) {
		if (!t.isRoot() && !t.getPath().equals(ModuleImportExport.SYSTEM_TYPE)) {
			Element e = new Element(elemName);
			e.setAttribute("type", t.getPath());
			if (elemName.equals("platform")){
				e.setAttribute("name", "all");
			}
			root.addContent(e);
		}
		for (ObjectType child : t) {
			addTypeElems(child, root, elemName);
		}
	}
	
	/**
	 * Moves each query whose metric starts with "objects/" out of the system container into the
	 * container of its type. Example: "objects/host/disk/metrics/used" gives type path
	 * "/host/disk", since substring keeps the leading slash and cuts at the last "/metrics/", and
	 * metric "used", taken after the first "/metrics/". Discover queries go to the type's
	 * discoveries container renamed "Discover <platform>"; others go to its metrics container.
	 */
	private static void migrateNonSystemMetrics(Element sysQueries, Element root) {
		// Handle non-system metrics
		for (Element queryElem : new ArrayList<Element>(sysQueries.getChildren())) {
			String metricPath = queryElem.getAttributeValue ("metric");
			if (metricPath.startsWith("objects/")) {
				String typePath = metricPath.substring(8-1);
				typePath = typePath.substring(0, typePath.lastIndexOf("/metrics/")); 
				String metric = metricPath.substring (metricPath.indexOf("/metrics/") + 9);
				if (metric.equals("discover")) {
					Element parent = JDOMUtils.findChild(root, "discoveries", "type", typePath);
					// With no container for the type, the query stays in the system container and
					// a warning is logged.
					if (parent == null) {
						logger.warn("Could not migrate " + typePath + "::" + metric + " - object-type does not exist!");						
					} else {
						queryElem.setAttribute ("metric", "Discover " + queryElem.getAttributeValue("platform"));
						sysQueries.removeContent(queryElem);
						parent.addContent(queryElem);
					}
				} else {
					// The metric attribute is shortened before the container lookup, so a query
					// left in the system container still carries the short name.
					queryElem.setAttribute("metric", metric);
					Element parent = JDOMUtils.findChild(root, "metrics", "type", typePath);
					if (parent == null) {
						logger.warn("Could not migrate query " + typePath + "::" + metric + " - object-type does not exist!");
					} else {
						sysQueries.removeContent(queryElem);
						queryElem.setAttribute("metric", metric);
						parent.addContent(queryElem);				
					}
				}
			}
		}
	}

	/**
	 * Routes the system filters like migrateNonSystemMetrics routes queries: discover filters get
	 * an empty metric and others keep only the metric name, and both move to the filters container
	 * of their type.
	 */
	private static void migrateNonSystemFilters(Element sysQueries, Element root) {
		// Nothing to migrate without a system filters element
		if (sysQueries == null) {
			return;
		}
		
		// Handle non-system filters
		for (Element queryElem : new ArrayList<Element>(sysQueries.getChildren())) {				
			String metricPath = queryElem.getAttributeValue("metric");
			if (metricPath.startsWith("objects/")) {
				String typePath = metricPath.substring(8-1);
				typePath = typePath.substring(0, typePath.lastIndexOf("/metrics/")); 
				String metric = metricPath.substring(metricPath.indexOf("/metrics/") + 9);
				if (metric.equals("discover")) {
					queryElem.setAttribute("metric", "");
					Element parent = JDOMUtils.findChild(root, "filters", "type", typePath);
					sysQueries.removeContent(queryElem);
					parent.addContent(queryElem);				
				} else {
					queryElem.setAttribute("metric", metric);
					Element parent = JDOMUtils.findChild(root, "filters", "type", typePath);
					sysQueries.removeContent(queryElem);
					parent.addContent(queryElem);
					queryElem.setAttribute("metric", metric);
				}
			}
		}
	}
			
	/**
	 * Serializes with two-space indentation and new lines, declaring and encoding UTF-8; the
	 * result replaces that file's bytes in the map.
	 */
	private static byte[] toBytes(Document doc) throws IOException {
		XMLOutputter out = new XMLOutputter("  ", true);
		out.setEncoding("UTF-8");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		out.output (doc, bout);
		return bout.toByteArray();
	}
	
	@SuppressWarnings("unchecked")
	private static void migrateObjectMetrics (String prefix, Element objectMetricElem, Element root) {
        String type = prefix + "/" + objectMetricElem.getAttributeValue("name");
        Element metricsElem = JDOMUtils.findChild (objectMetricElem, "metric", "name", "metrics");
        if (metricsElem != null) {
        	Element objectTree = new Element ("metrics");
        	objectTree.setAttribute ("type", type);
        	root.addContent (objectTree);
        	
        	for (Element metricElem : new ArrayList<Element>(metricsElem.getChildren("metric"))) {
                if (!metricElem.getAttributeValue("name").equals("discover")) {
                    metricsElem.removeContent(metricElem);
                    objectTree.addContent(metricElem);
                }
            }
        	
			objectMetricElem.removeContent(metricsElem);
        }

        // Process children
        for (Element child : (java.util.List<Element>) objectMetricElem.getChildren()) {
            migrateObjectMetrics (type, child, root);
        }
    }
    
    /**
     * Migrates the change lists of a predefined module to the per-type format.
     * @param files
     */
    @SuppressWarnings("unchecked")
	public static void migratePredefineModuleChangelist (Map<String, byte[]> files) {
		
		// Each change list that is present and non-empty is rewritten line by line and replaced in
		// the map. The object-types section runs last and prepends its add-type commands to the
		// already rewritten platform, metric and retrieval lists, so the sections must keep this
		// order.
		if (files.containsKey(METRICS_XML_CHANGE)) {
	    	byte[] bytes = files.get(METRICS_XML_CHANGE);
	    	if (bytes.length > 0) {
				StringBuffer sb = new StringBuffer ();
	    		BufferedReader br = new BufferedReader (new InputStreamReader (new ByteArrayInputStream(bytes)));
	    		// linecount counts the non-blank lines read so far, so the warning names the
	    		// failing line; an error stops this list, but the lines rewritten before it are
	    		// still stored.
	    		int linecount=0;
	    		try {
		    		for (String str=null; (str=br.readLine()) != null; ) {
	    				if(str.trim().length() > 0){
	    					linecount++;
		    				// If the path decodes to "/objects/host/metrics/cpu", the line becomes
		    				// the encoded type path "/host", the encoded metric path "/cpu" and
		    				// the original action text.
		    				String path = str.substring (0, str.indexOf(" "));
		    				String decodedPath = StringUtils.decodePath(path);
		    				if (decodedPath.startsWith("/objects")) {
		    					str = str.substring(path.length()).trim();
		            			if (decodedPath.indexOf("/metrics") != -1) {	// Local object only
		            				String typePath = decodedPath.substring ("/objects".length(), decodedPath.indexOf("/metrics"));
		            				String metricPath = decodedPath.substring(decodedPath.indexOf("/metrics") + "/metrics".length());
		    			    		// The metrics node of a type maps to metric path "/", and its
		    			    		// "create discover" line is dropped, as are lines on
		    			    		// "/discover" and /objects lines with no /metrics part. A
		    			    		// dropped line still gets a separator, leaving an empty line.
		    			    		if (metricPath.length() == 0) {
		    			    			if (!str.equalsIgnoreCase("create discover")){
		    			    				metricPath = "/";
				            				sb.append (StringUtils.encodePath(typePath) + " " + StringUtils.encodePath(metricPath) + " " + str); //autocreate
		    			    			}
		    			    		} else if (!metricPath.equals("/discover")){
	                					sb.append (StringUtils.encodePath(typePath) + " " + StringUtils.encodePath(metricPath) + " " + str);
		            				}
		            			}
		    				} else {
		    					// Paths outside /objects are kept whole behind the encoded /system
		    					// type, giving "<type> <path> <action> [args]".
		    					sb.append (StringUtils.encodePath(SYSTEM_TYPE) + " " + str);
		    				}
	        				sb.append (LINE_SEPARATOR);		    				
	    				}
		    		}
		    		br.close();
	    		} catch (Exception e) {
	    			logger.warn("Error migrating change from " + METRICS_XML_CHANGE + ";" + linecount + " : " + e.getMessage());
	    			logger.debug("", e);
	    		}
	    		// The text is encoded with the platform default charset, the same charset used to
	    		// read it.
	    		files.put(METRICS_XML_CHANGE, sb.toString().getBytes());
	    	}
		}
		
		
		if (files.containsKey(PLATFORMS_XML_CHANGE)) {
	    	byte[] bytes = files.get(PLATFORMS_XML_CHANGE);
	    	if (bytes.length > 0) {
				StringBuffer sb = new StringBuffer ();
	    		BufferedReader br = new BufferedReader (new InputStreamReader (new ByteArrayInputStream(bytes)));
	    		int linecount=0;
	    		try {
		    		for (String str=null; (str=br.readLine()) != null; ) {
	    				if(str.trim().length() > 0){
	    					linecount++;
        					// Platform lines gain only the /system type prefix.
        					sb.append (StringUtils.encodePath(SYSTEM_TYPE) + " " + str);
	        				sb.append (LINE_SEPARATOR);		
	    				}
		    		}
		    		br.close();
	    		} catch (IOException e) {
	    			logger.warn("Error migrating change from " + PLATFORMS_XML_CHANGE + ";" + linecount + " : " + e.getMessage());
	    			logger.debug("", e);
	    		}
	    		files.put(PLATFORMS_XML_CHANGE, sb.toString().getBytes());
	    	}
		}
		
		
		// Retrieval lines are rerouted by path prefix: /metrics, /system-properties and /filters
		// paths are rewritten to per-type or system containers, and any other line is copied
		// unchanged.
		if (files.containsKey(METRICS_RETRIEVAL_XML_CHANGE)) {
	    	byte[] bytes = files.get(METRICS_RETRIEVAL_XML_CHANGE);
	    	if (bytes.length > 0) {
				StringBuffer sb = new StringBuffer ();
	    		BufferedReader br = new BufferedReader (new InputStreamReader (new ByteArrayInputStream(bytes)));
	    		int linecount=0;
	    		try {
		    		for (String line=null; (line=br.readLine()) != null; ) {
		    			String originalLine = line;
		    			if (line.trim().length() > 0){
			    			linecount++;		    			
							line = line.trim();
							if (line.length() > 0) {
								// Parse passed-in line
								String sqlPath = line.substring (0, line.indexOf (" "));
								line = line.substring(sqlPath.length()).trim();
		                        String action = line;
		                        String actionArgs = null;
		                        if (line.indexOf(" ") != -1) {
		                            action = line.substring(0, line.indexOf(" "));
		                            actionArgs = line.substring(action.length()).trim();
		                        }
		    					String decodedPath = StringUtils.decodePath(sqlPath);
		    					if (decodedPath.startsWith("/metrics")){
	                                // create-set arguments are separated by ";" with the metric
	                                // path first; the second and third fields are carried through,
	                                // and the second also forms the "Discover <second>" name,
	                                // "all" when absent.
	                                if (action.equalsIgnoreCase("create-set")) {
	                                    String[] ArgSplits = actionArgs.split(";");
	                                    if (ArgSplits.length > 0 && ArgSplits[0] != null && ArgSplits[0].length() > 0) {
	                                        String metricPath = StringUtils.decodePath(ArgSplits[0]);
	                                        String migratedLine = "";
	                                        if (metricPath.startsWith("objects/")) {
	                                            // Keep the leading "/" of the type path
	                                            String typePath = metricPath.substring(7, metricPath.indexOf("/metrics"));
	                                            if (metricPath.endsWith("/metrics/discover")) {
	                                                String discoverName = "Discover " + ((ArgSplits.length > 1 && ArgSplits[1] != null) ? ArgSplits[1] : "all");
	                                                migratedLine = StringUtils.encodePath("/discoveries[@type=\"" + typePath + "\"]") + " create-set " 
	                                                        + StringUtils.encodePath(discoverName) + ";" 
	                                                        + ((ArgSplits.length > 1 && ArgSplits[1] != null) ? ArgSplits[1] : "") + ";" 
	                                                        + ((ArgSplits.length > 2 && ArgSplits[2] != null) ? ArgSplits[2] : "");
	                                            } else {
	                                                // Math.min keeps the start index in range when the
	                                                // path ends in "/metrics" with nothing after it,
	                                                // which then yields "/".
	                                                String metricOnlyPath = metricPath.substring(Math.min(metricPath.indexOf("/metrics") + 9, metricPath.length()));
	                                                if (metricOnlyPath.length() < 1) {
	                                                    metricOnlyPath = "/";
	                                                }
	                                                migratedLine = StringUtils.encodePath("/metrics[@type=\"" + typePath + "\"]") + " create-set "
	                                                        + StringUtils.encodePath(metricOnlyPath) + ";"
	                                                        + ((ArgSplits.length > 1 && ArgSplits[1] != null) ? ArgSplits[1] : "") + ";" 
	                                                        + ((ArgSplits.length > 2 && ArgSplits[2] != null) ? ArgSplits[2] : "");
	                                            }
	                                        } else {
	                                            // Non-object create-set lines keep their action and
	                                            // args; only their container path gains the /system
	                                            // type.
	                                            migratedLine = StringUtils.encodePath("/metrics[@type=\"" + SYSTEM_TYPE + "\"]") + " " + line;                                            
	                                        }
	                                        // When the first field is empty, nothing is emitted
	                                        // for the line but a separator still is.
	                                        sb.append(migratedLine);
	                                    }
	                                } else if (decodedPath.contains(" @metric='objects/")) {
	                                    // Example: "/metrics/query[
	                                    // @metric='objects/host/metrics/cpu' and @platform='x' ]"
	                                    // loses its first nine characters, "/metrics/", and the
	                                    // metric between the quotes is read from the "/" after
	                                    // "objects", giving "/host/metrics/cpu", type "/host" and
	                                    // metric "cpu".
	                                    String queryType = "metrics";
	                                    String path = decodedPath.substring(9);
	                                    int firstApos = path.indexOf("'") + "objects/".length();
	                                    int secondApos = path.indexOf("'", firstApos);
	                                    String metricPath = path.substring(firstApos, secondApos);
	                                    path = path.substring(secondApos + 1).trim();
	                                    String[] querySplits = path.split(" ");
	                                    
	                                    String typePath = metricPath.substring(0, metricPath.indexOf("/metrics"));
	                                    String metricOnlyPath = metricPath.substring(metricPath.indexOf("/metrics") + 9);
	                                    
	                                    // Collect the remaining query conditions and the platform name
	                                    String patformSchemaStr = "";
	                                    String plaformStr = null;
	                                    // Tokens after the first, the "and" in the example, are
	                                    // rejoined into the condition tail; the first token
	                                    // starting with @platform supplies the quoted value, "x"
	                                    // for "@platform='x'".
	                                    for (int i=1; i < querySplits.length; i++) {
	                                        if (plaformStr == null && querySplits[i].startsWith("@platform")){
	                                            String platformName = querySplits[i].trim();
	                                            plaformStr = querySplits[i].trim().substring(11, platformName.length() - 1);
	                                        } 
	                                        patformSchemaStr += " " + querySplits[i];
	                                    }
	                                    
	                                    if (metricOnlyPath.length() < 1) {
	                                        metricOnlyPath = "/";
	                                    } else if (metricOnlyPath.equals("discover")) {
	                                        queryType = "discoveries";
	                                        metricOnlyPath = "Discover " + plaformStr;
	                                    }
	                                    // The example becomes /metrics[@type="/host"]/query[
	                                    // @metric='cpu' and  @platform='x' ] followed by the
	                                    // action; a discover metric targets the type's discoveries
	                                    // container with metric "Discover x" instead.
	                                    sb.append(StringUtils.encodePath("/"+ queryType +"[@type=\"" + typePath + "\"]/query[ @metric='" + metricOnlyPath + "' and " + patformSchemaStr) + " " + line);
	                                } else {
	                                    // Other /metrics paths keep their query part under the
	                                    // system metrics container; only the first "/metrics/" is
	                                    // replaced.
	                                    sb.append(StringUtils.encodePath(decodedPath.replaceFirst("/metrics/", "/metrics[@type=\"" + SYSTEM_TYPE + "\"]/")) + " " + line);
	                                }
		    					} else if (decodedPath.startsWith("/system-properties")) {
	                                // system-properties paths now address the system discoveries
	                                // container.
	                                sb.append(StringUtils.encodePath(decodedPath.replaceFirst("/system-properties", "/discoveries[@type=\"" + SYSTEM_TYPE + "\"]")) + " " + line);
	                            } else if (decodedPath.startsWith("/filters")) {
		                                // A filter create-set on an object discover path becomes a
		                                // create-set with empty fields on that type's filters
		                                // container; "objects/host/metrics/discover" gives type
		                                // "/host".
		                                if (action.equalsIgnoreCase("create-set")) {
		                                    String[] ArgSplits = actionArgs.split(";");
		                                    if (ArgSplits.length > 0 && ArgSplits[0] != null && ArgSplits[0].length() > 0) {
		                                        String metricPath = StringUtils.decodePath(ArgSplits[0]);
		                                        String migratedLine = "";
		                                        if (metricPath.startsWith("objects/")) {
		                                            String typePath = metricPath.substring(7, metricPath.indexOf("/metrics/discover"));
		                                            migratedLine = StringUtils.encodePath("/filters[@type=\"" + typePath + "\"]") + " create-set ;;";
		                                        } else {
		                                            migratedLine = StringUtils.encodePath("/filters[@type=\"" + SYSTEM_TYPE + "\"]") + " " + line;                                            
		                                        }
		                                        sb.append(migratedLine);
		                                    }
		                                } else if (decodedPath.contains(" @metric='objects/")) {
		                                    // Object filter queries are rewritten to address the
		                                    // type's query with no metric, platform or schema
		                                    // attribute; the type comes from the metric in the
		                                    // second space-separated token.
		                                    String path = decodedPath.substring(9);
		                                    String[] querySplits = path.split(" ");
		                                    String metricPath = querySplits[1].trim();
		                                    metricPath = metricPath.substring(16, metricPath.length() - 1);
		                                    String typePath = metricPath.substring(0, metricPath.indexOf("/metrics/discover"));
	                                        sb.append(StringUtils.encodePath("/filters[@type=\"" + typePath + "\"]/query[ not(@metric) and not(@platform) and not(@schema) ]") + " " + line);
	                                    } else {
	                                    // Remaining filter queries move under the system filters
	                                    // container.
	                                    decodedPath = decodedPath.replace("/filters/query", "/filters[@type=\"" + SYSTEM_TYPE + "\"]/query");                           
	                                    sb.append(StringUtils.encodePath(decodedPath) + " " + line);
	                                    }
		                        } else {                            
		                            // Lines with any other path are copied untrimmed, as read.
		                            sb.append(originalLine);		    				        						                                
		                        }

		                        sb.append (LINE_SEPARATOR);
		                    } //isBlank
		    			} //isBlank
		    		} //For
		    		br.close();
	    		} catch (IOException e) {
	    			logger.warn("Error migrating change from " + METRICS_RETRIEVAL_XML_CHANGE + ";" + linecount + " : " + e.getMessage());
	    			logger.debug("", e);
	    		}
	    		files.put(METRICS_RETRIEVAL_XML_CHANGE, sb.toString().getBytes());
	    	} //Bytes > 0
	    } //ContainsKey
	    
	    // For each "create <name>" line the new type's full path is its parent path plus the name:
	    // parent "/" and "create host" give "/host", parent "/host" and "create disk" give
	    // "/host/disk". Other object-type actions add nothing.
	    if (files.containsKey(OBJECTTYPES_XML_CHANGE)) {
	    	byte[] objectTypesBytes = files.get(OBJECTTYPES_XML_CHANGE);
	    	byte[] platformChangeBytes = files.get(PLATFORMS_XML_CHANGE);
	    	byte[] metricsChangeBytes = files.get(METRICS_XML_CHANGE);
	    	byte[] retrievalChangeBytes = files.get(METRICS_RETRIEVAL_XML_CHANGE);
			
	    	StringBuilder platformSB = null;
	    	StringBuilder metricsSB = null;
	    	StringBuilder retrievalSB = null;

			if (objectTypesBytes.length > 0) {
				BufferedReader br = new BufferedReader (new InputStreamReader (new ByteArrayInputStream(objectTypesBytes)));
	    		int linecount=0;
	    		try {
		    		for (String line=null; (line=br.readLine()) != null; ) {
		    			line = line.trim();
		    			if (line.length() > 0) {
		    				linecount++;
		    				String sqlPath = line.substring (0, line.indexOf(" "));
		    				String str = line.substring(sqlPath.length()).trim();	    		
		    				String decodedPath = StringUtils.decodePath(sqlPath);
		    				if (str.startsWith("create")) {
		    					String newType = str.substring("create".length()).trim();
		    					String fullType = decodedPath + (decodedPath.endsWith("/") ? "" : "/") + newType;
		    					String encodeFullTypePath = StringUtils.encodePath(fullType);
		    					
		    					//Add Platform Type Changes
		    					String platformChangeListCommand = encodeFullTypePath + " / add-type platform";
		    					// Each builder is seeded once from the current list, or empty when
		    					// that list is missing, and then grows for every created type.
		    					if (platformSB == null) {
		    						if (platformChangeBytes == null) {
		    							platformSB = new StringBuilder();
		    						} else {
			    						platformSB = new StringBuilder(new String(platformChangeBytes));
		    						}
		    					}
		    					// insert(0) puts add-type ahead of all older commands, so the type
		    					// exists before any command that uses it; with several created
		    					// types the last one ends up first.
		    					platformSB.insert(0, platformChangeListCommand + LINE_SEPARATOR);
		    					
		    					//Add Metric Type Changes
		    					String metricsChangeListCommand = encodeFullTypePath + " / add-type metrics";
		    					if (metricsSB == null) {
		    						if (metricsChangeBytes == null) {
		    							metricsSB = new StringBuilder();	    							
		    						} else {
			    						metricsSB = new StringBuilder(new String(metricsChangeBytes));
		    						}
		    					}
		    					
		    					// Only top-level types, whose single slash is at index 0, get a
		    					// Config/Properties metric pair. The three inserts at position 0
		    					// land in reverse, leaving add-type metrics, then create Config,
		    					// then create Properties at the top, while the set commands for
		    					// Properties go to the end.
		    					if (fullType.lastIndexOf("/") == 0) {
		    						metricsSB.insert(0, encodeFullTypePath + " %2FConfig create Properties" +LINE_SEPARATOR); 
		    						metricsSB.insert(0, encodeFullTypePath + " %2F create Config" +LINE_SEPARATOR);
		    						metricsSB.append(encodeFullTypePath + " %2FConfig%2FProperties set type=table");
		    						metricsSB.append(LINE_SEPARATOR);
		    						metricsSB.append(encodeFullTypePath + " %2FConfig%2FProperties set description=This virtual metric retrieves the discovered properties of the object");
		    						metricsSB.append(LINE_SEPARATOR);
		    					}
		    					
		    					metricsSB.insert(0, metricsChangeListCommand + LINE_SEPARATOR);
		    					
		    					//Add Metric Retrieval Type Changes
		    					String retrievalChangeListCommand = encodeFullTypePath + " add-type all";
		    					if (retrievalSB == null) {
		    						if (retrievalChangeBytes == null) {
		    							retrievalSB = new StringBuilder();
		    						} else {
			    						retrievalSB = new StringBuilder(new String(retrievalChangeBytes));
		    						}
		    					}
		    					retrievalSB.insert(0, retrievalChangeListCommand + LINE_SEPARATOR);
		    				}
		    			}
		    		} // For
		    		
		    		br.close();
	    		} catch (IOException e) {
	    			logger.warn("Error migrating change from " + PLATFORMS_XML_CHANGE + ";" + linecount + " : " + e.getMessage());
	    			logger.debug("", e);
	    		}
	    		
	    		// Only lists touched by a create line are replaced; the others keep the bytes
	    		// stored by the earlier sections.
	    		if (platformSB != null) {
	    			files.put(PLATFORMS_XML_CHANGE, platformSB.toString().getBytes());
	    		}
	    		if (metricsSB != null) {
	    			files.put(METRICS_XML_CHANGE, metricsSB.toString().getBytes());
	    		}
	    		if (retrievalSB != null) {
	    			files.put(METRICS_RETRIEVAL_XML_CHANGE, retrievalSB.toString().getBytes());
	    		}
	    	} //Bytes > 0
	    } //ContainsKey
    }

    /**
     * Stamps module.properties with the current version and adds the current version.properties.
     */
    public static void updateVersioning (Map<String, byte[]> moduleFiles) throws IOException {
    	// module.properties must be present in the map. The old surveyor-version is recorded as a
    	// first description line before the current id replaces it, and Properties.store writes
    	// the embedded newline in escaped form; version.properties is replaced with the current
    	// versioning.
    	Properties moduleProps = new Properties();
    	byte[] modulePropsBytes = moduleFiles.get("module.properties");
    	moduleProps.load(new ByteArrayInputStream(modulePropsBytes));

    	String oldVersion = moduleProps.getProperty ("surveyor-version");
    	moduleProps.setProperty("surveyor-version", CurrentVersion.getId());
    	moduleProps.setProperty("description", "Migrated from " + oldVersion + "\n" + moduleProps.getProperty("description"));
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	moduleProps.store(out, "Version File");
    	moduleFiles.put("module.properties", out.toByteArray());
    	moduleFiles.put("version.properties", CurrentVersion.getVersioning());
    }
}
