package com.sl.surveyor.data.source;

import com.sl.surveyor.Named;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.MetricsFile;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import org.apache.velocity.app.VelocityEngine;
import org.jaxen.JaxenException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a module, and keeps track of it's source files.
 */
public class Module implements Named {
	private static final Logger logger = LoggerFactory.getLogger(Module.class);

	public enum DateStorageFormat {
		split_string, datestamp, epoch_seconds, century
	}

	private static final String PROP_LAST_MODIFIED_FORMAT = "dd/MM/yyyy";
	private static final String PROP_LAST_MODIFIED = "last.modified";
	public static final String PROP_PREDEFINED = "predefined";
	public static final String PROP_FULLNAME = "fullname";
	public static final String PROP_SURVEYOR_VERSION = "surveyor-version";
	public static final String PROP_VERSION = "version";
	public static final String PROP_DESCRIPTION = "description";

	public static final String PROP_MODULE_TYPE = "module-type";
	public static final String PROP_WEB_MODULE_TYPE = "web";
	public static final String PROP_SQL_MODULE_TYPE = "sql";
	private static final String PROP_PLATFORM_DISCOVERY = "platform.discovery";

	public static final String PLATFORMS_FILENAME = "platforms.xml";
	private static final String QUERY_FILENAME = "metric-retrieval.xml";
	private static final String DATE_STORAGE_FORMAT = "date-storage-format";
	static final String VELOCITY_MACROS = "macros.vm";
	private static final String CHANGE_SUFFIX = ".change";
	private static final String VELOCITY_MACROS_CHANGE = VELOCITY_MACROS + CHANGE_SUFFIX;
	private static final String VELOCITY_MACROS_BOTH = VELOCITY_MACROS + "," + VELOCITY_MACROS_CHANGE;
	/**
	 * Compared with the engine's parsed "velocimacro.library.path" value to tell whether the
	 * change file was loaded as a second library.
	 */
	final static Vector<?> VELOCITY_MACROS_VECTOR = new Vector<Object>(Arrays.asList(VELOCITY_MACROS, VELOCITY_MACROS_CHANGE));
	public static final String PROPS_FILENAME = "module.properties";
	public static final String METRICS_FILENAME = "metrics.xml";
	public static final String TYPES_FILENAME = "object-types.xml";
	public static final String INTEGRATIONS_FILENAME = "integrations.xml";

	private static final String DATASOURCE_FILENAME = "datasource.xml";
	private static final String VELOCITY_PROPERTIES = "velocity.properties";
	private static final String FUNCTIONS_FILE = "functions.vm";
	DatasourceType datasourceType;
	File dir;
	boolean online = false;
	private Properties props = new Properties();
	private VelocityEngine velocityEngine;
	private MetricsFile metricFile;
	private SqlQueryFile queryFile;
	private PlatformsFile platformsFile;
	private TypesFile types;
	private IntegrationFile integrationFile;
	private volatile String functions;
	private String predefinedFunctions;
	private String macros;
	private String predefinedMacros;
	private File propsFile;

	/**
	 * Loads a module from its directory.
	 * 
	 * @param moduleDir directory containing the module files
	 * @throws FileNotFoundException the module properties file is missing
	 * @throws IOException could not read the files
	 * @throws JDOMException the files are not valid
	 */
	public Module(final File moduleDir) throws FileNotFoundException, IOException, JDOMException {
		reset(moduleDir, null);
	}

	/**
	 * For creating new modules through the GUI
	 * 
	 * @param name module name
	 */
	public Module(final String name) {
		props = new Properties();
	}

	public Module(final File moduleDir, final Properties props) throws FileNotFoundException, IOException, JDOMException {
		reset(moduleDir, props);
	}

	/**
	 * Order matters: props must be set first because isPredefined, isWebAPI and the velocity setup
	 * all read them, and the engine must be assigned before loadFunctions so functions.vm is read
	 * with the engine's default encoding.
	 */
	public void reset(final File moduleDir, final Properties props1) throws IOException, JDOMException {
		this.dir = moduleDir;
		// Must be loaded first, it's the module props and setting up velocity engine
		propsFile = new File(moduleDir, PROPS_FILENAME);
		if (props1 == null) {
			if (!propsFile.exists()) {
				throw new FileNotFoundException("Cannot create module '" + moduleDir.getName() + "' because " + PROPS_FILENAME + " does not exist.");
			}
			final InputStream in = new FileInputStream(propsFile);
			props.load(in);
			in.close();
		} else {
			this.props = props1;
		}

		this.velocityEngine = updateVelocityEngine();
		loadFunctions();

		datasourceType = buildDatasourceType();
		File metricChangeFile = null;
		File platformChangeFile = null;
		File queryChangeFile = null;
		File typesChangeFile = null;
		File intChangeFile = null;
		// Change files are only used for predefined modules; for other modules the file wrappers
		// get null and edits are written straight into the base files.
		if (isPredefined()) {
			metricChangeFile = new File(dir, METRICS_FILENAME + ".change");
			platformChangeFile = new File(dir, PLATFORMS_FILENAME + ".change");
			queryChangeFile = new File(dir, QUERY_FILENAME + ".change");
			typesChangeFile = new File(dir, TYPES_FILENAME + ".change");
			intChangeFile = new File(dir, INTEGRATIONS_FILENAME + ".change");
		}

		final File typesFile = new File(dir, TYPES_FILENAME);
		this.types = new TypesFile(typesFile, typesChangeFile, this);

		final File intFile = new File(dir, INTEGRATIONS_FILENAME);
		this.integrationFile = new IntegrationFile(intFile, intChangeFile, this);

		final File file = new File(dir, METRICS_FILENAME);
		this.metricFile = new MetricsFile(file, metricChangeFile, null);

		final File platformFile = new File(dir, PLATFORMS_FILENAME);
		this.platformsFile = new PlatformsFile(this, platformFile, platformChangeFile);

		// Built after the platforms and types files because the query file takes both.
		final File queryFile = new File(dir, QUERY_FILENAME);
		this.queryFile = new SqlQueryFile(queryFile, platformsFile, types, queryChangeFile);

		// Change lists are only optimized when a change file exists. Integrations are also
		// optimized when only the base file exists.
		if (isPredefined()) {
			if (typesChangeFile.exists()) {
				this.types.optimizeChanglist();
			}
			if (metricChangeFile.exists()) {
				this.metricFile.optimizeChanglist();
			}
			if (platformChangeFile.exists()) {
				this.platformsFile.optimizeChanglist();
			}
			if (queryChangeFile.exists()) {
				this.queryFile.optimizeChanglist(this);
			}
			if (intFile.exists() || intChangeFile.exists()) {
				this.integrationFile.optimizeChanglist();
			}
		}
	}

	/**
	 * Runs while the velocityEngine field still holds the previous engine, or null on the first
	 * load, so macros are read as UTF-8 on first load and with the old engine's encoding after
	 * setMacros. Any failure, including a missing macros.vm, reaches the caller as a
	 * RuntimeException.
	 */
	private VelocityEngine updateVelocityEngine() {
		try {
			String vmFilenames = null;
			if (!new File(dir, VELOCITY_MACROS).exists()) {
				throw new FileNotFoundException("Can't find required file " + VELOCITY_MACROS);
			}

			// If the main macros file is predefined, then check to see if there is a change to be merged
			if (new File(dir, VELOCITY_MACROS_CHANGE).exists() && isPredefined()) {
				vmFilenames = VELOCITY_MACROS_BOTH;
			} else {
				vmFilenames = VELOCITY_MACROS;
			}
			final VelocityEngine engine = buildVelocityEngine(vmFilenames);

			final Object libraryPath = engine.getProperty("velocimacro.library.path");
			final String charEncoding = getCharacterEncoding();

			final String tempMacros = FileUtils.loadFromFile(new File(dir, VELOCITY_MACROS), charEncoding);
			// Set either both or none
			if (isPredefined()) {
				predefinedMacros = tempMacros;
				// Must explicitly check against the predefined string because the change file may be empty
				if (VELOCITY_MACROS_VECTOR.equals(libraryPath)) {
					macros = FileUtils.loadFromFile(new File(dir, VELOCITY_MACROS_CHANGE), charEncoding);
				} else {
					macros = "";
				}
			} else {
				macros = tempMacros;
			}
			return engine;
		} catch (final Exception e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Create a velocity engine using the supplied macro library file names.
	 * 
	 * @param vmFilenames comma separated macro library files used to create this velocity engine
	 * @return an initialised velocity engine
	 * @throws Exception the engine could not be created
	 */
	private VelocityEngine buildVelocityEngine(final String vmFilenames) throws Exception {
		// Defaults are set first so that a velocity.properties file in the module directory can
		// override caching, the resource path and the macro library list.
		final Properties velocityProps = new Properties();
		// File caching is always used
		velocityProps.setProperty("resource.loader.file.cache", Boolean.toString(true));
		velocityProps.setProperty("resource.loader.file.path", dir.getAbsolutePath());
		velocityProps.setProperty("velocimacro.library.path", vmFilenames);

		final File velocityPropsFile = new File(dir, VELOCITY_PROPERTIES);
		if (velocityPropsFile.exists()) {
			final InputStream propStream = new FileInputStream(velocityPropsFile);
			velocityProps.load(propStream);
			propStream.close();
		}

		final VelocityEngine engine = new VelocityEngine(velocityProps);
		engine.init();
		return engine;
	}

	/**
	 * Loads the 'functions.vm' file from the module directory for web API modules.
	 */
	private void loadFunctions() {
		if (isWebAPI()) {
			try {
				final String charEncoding = getCharacterEncoding();
				this.functions = FileUtils.loadFromFile(new File(this.dir, FUNCTIONS_FILE), charEncoding);
			} catch (final Exception e) {
				logger.warn(e.getMessage());
				logger.debug("", e);
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public String getName() {
		return dir.getName();
	}

	/**
	 * The path at which this module exists in the file system.
	 * 
	 * @return the directory of this module
	 */
	public File getDirectory() {
		return dir;
	}

	/**
	 * @return version of the module
	 */
	public double getVersion() {
		// Throws if the version property is absent or not numeric.
		return Double.valueOf(props.getProperty(PROP_VERSION));
	}

	/**
	 * @return module description
	 */
	public String getDescription() {
		return props.getProperty(PROP_DESCRIPTION);
	}

	/**
	 * @return true if platform discovery mode is on for this module.
	 */
	public boolean isPlatformDiscoveryMode() {
		// An absent property means discovery is on; any other value than exactly "true", such as
		// "TRUE", means off.
		final String val = props.getProperty(PROP_PLATFORM_DISCOVERY);
		if (val == null) {
			return true; // By default, discovery is on
		}
		return "true".equals(val);
	}

	/**
	 * @return this module is a web module
	 */
	public boolean isWebAPI() {
		// Only the exact value "web" counts; an absent or different module type makes the module
		// an SQL module.
		final String val = props.getProperty(PROP_MODULE_TYPE);
		return val != null && PROP_WEB_MODULE_TYPE.equals(val);
	}

	/**
	 * @return this module is not a web module
	 */
	public boolean isSqlAPI() {
		return !isWebAPI();
	}

	/**
	 * Switches platform discovery mode and saves the module properties.
	 * 
	 * @param m true to turn platform discovery mode on
	 * @throws FileNotFoundException write error
	 * @throws IOException write error
	 */
	public void setPlatformDiscoveryMode(final boolean m) throws FileNotFoundException, IOException {
		props.setProperty(PROP_PLATFORM_DISCOVERY, m + "");
		save();
	}

	/**
	 * A functionality version.
	 * 
	 * @return the surveyor version of the module
	 */
	public String getSurveyorVersion() {
		return props.getProperty(PROP_SURVEYOR_VERSION);
	}

	public synchronized void setSurveyorVersion(final String newSurveyorVersion) throws FileNotFoundException, IOException {
		props.setProperty(PROP_SURVEYOR_VERSION, newSurveyorVersion);
		save();
	}

	/**
	 * The human readable full name of the module.
	 * 
	 * @return full name (optional).
	 */
	public String getFullName() {
		return props.getProperty(PROP_FULLNAME);
	}

	/**
	 * When a module is predefined, change files hold any user modifications from the default. If a module
	 * is not predefined, these are written directly.
	 * 
	 * @return module is predefined or not
	 */
	public boolean isPredefined() {
		return "true".equals(props.getProperty(PROP_PREDEFINED));
	}

	/**
	 * @return the date of the last edit to the set of source files
	 */
	public Date getBuildDate() {
		try {
			// The stored form is day/month/four-digit year, so any time of day is dropped; an
			// unparseable value yields null.
			final String lastModified = props.getProperty(PROP_LAST_MODIFIED);
			if (lastModified == null) {
				return null;
			}
			return new SimpleDateFormat(PROP_LAST_MODIFIED_FORMAT).parse(lastModified);
		} catch (final ParseException e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
			return null;
		}
	}

	public DateStorageFormat getDateStorageFormat() {
		// Defaults to datestamp when unset; the stored name must match an enum constant exactly,
		// or valueOf throws IllegalArgumentException.
		return DateStorageFormat.valueOf(props.getProperty(DATE_STORAGE_FORMAT, "datestamp"));
	}

	/**
	 * Return the datasource defined for this module
	 * 
	 * @return a datasource
	 */
	public DatasourceType getDatasourceType() {
		return datasourceType;
	}

	/**
	 * Direct access to the velocity engine object.
	 * 
	 * @return velocity engine created from the macros.vm file
	 */
	public VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	/**
	 * Parse the datasource file to find the datasource definition specified for this module
	 * 
	 * @return datasource definition specified for this module
	 */
	private DatasourceType buildDatasourceType() {
		final SAXBuilder builder = new SAXBuilder();
		final File file = new File(dir, DATASOURCE_FILENAME);
		if (file.exists()) {
			try {
				final Document doc = builder.build(file);
				final Element root = doc.getRootElement();
				// Only the first child that builds a DatasourceType is used; children that fail
				// are logged and skipped. No file, invalid XML or no usable child all give null.
				for (final Element typeElem : (List<Element>) root.getChildren()) {
					try {
						return new DatasourceType(typeElem, this);
					} catch (final Exception e) {
						logger.error("Could not create datasource type: " + typeElem.getAttributeValue("id"), e);
					}
				}
				return null;
			} catch (final JDOMException e) {
				logger.warn(e.getMessage());
				logger.debug("", e);
				return null;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Returns the root metric of the given object type, bound to this module.
	 * 
	 * @param objectType the type of object the metric is for
	 * @return the root metric
	 */
	public Metric getMetrics(final ObjectType objectType) {
		// The returned root is bound to this module and type on every call; a null result is
		// passed through.
		final Metric ret = metricFile.getMetrics(objectType.getPath());
		if (ret != null) {
			ret.setModule(this);
			ret.setObjectType(objectType);
		}
		return ret;
	}

	public MetricsFile getMetricsFile() {
		return metricFile;
	}

	/**
	 * When updating a metric, we need to know the module that owns that metric, and all it's descendents.
	 */
	protected void setAllNodes(final Metric m, final Module mod) {
		for (final Metric child : m) {
			child.setModule(mod);
			setAllNodes(child, mod);
		}
	}

	/**
	 * Edit an existing metric.
	 * 
	 * @param type object type of the metric
	 * @param m metric to edit
	 * @param newInfo parameters to set on the metric
	 */
	public synchronized void updateMetric(final ObjectType type, final Metric m, final Metric newInfo) {
		// Queries are renamed before the metric is updated, while m still carries its old name.
		final boolean nameChanged = !m.getName().equals(newInfo.getName());
		if (nameChanged) {
			queryFile.renameMetric(type.getPath(), m, newInfo.getName());
		}
		if (m.getModule() == this) {
			metricFile.updateMetric(type.getPath(), m, newInfo);
		} else {
			logger.error(m.getModule() + " IS NOT EQUAL " + this);
		}
	}

	/**
	 * A metric is always created in the module that initiates the create method, however a metric may be created by a module
	 * with a Token from another. This method will always ensure that it creates a Metric in the receiving module.
	 */
	public synchronized Metric createMetric(final ObjectType type, final Metric parent, final String name) {
		// If we are creating a metric with a token from another module
		Metric parent2 = parent;
		// A parent owned by another module is swapped for the metric at the same path in this
		// module, creating any missing ancestors, so the new metric always lands in this module's
		// file.
		if (parent.getModule() != this) {
			parent2 = ensureExists(type, parent2);
		}

		final Metric ret = metricFile.createMetric(type.getPath(), parent2, name);
		ret.setModule(this);
		return ret;

	}

	public synchronized Metric createMetric(final ObjectType type, final Metric parent, final Metric m) {
		// If we are creating a metric with a token from another module
		Metric parent2 = parent;
		if (parent.getModule() != this) {
			parent2 = ensureExists(type, parent2);
		}

		// Created by name first, then the remaining fields are copied from m onto the new metric.
		final Metric ret = metricFile.createMetric(type.getPath(), parent2, m.getName());
		metricFile.updateMetric(type.getPath(), ret, m);
		ret.setModule(this);
		return ret;

	}

	private Metric ensureExists(final ObjectType type, final Metric m) {
		// Recursion stops at the first ancestor already present in this module; missing ancestors
		// are then created from the top down as the calls return.
		Metric ret = metricFile.getMetrics(type.getPath()).getByPath(m.getPath());
		if (ret == null) {
			final Metric parent = ensureExists(type, m.getParent());
			ret = metricFile.createMetric(type.getPath(), parent, m.getName());
		}
		return ret;
	}

	/**
	 * Delete a metric (folder or leaf).
	 * 
	 * @param type object type of the metric
	 * @param m metric
	 * @throws IllegalArgumentException module does not own Metric
	 */
	public synchronized void deleteMetric(final ObjectType type, final Metric m) {
		// Only metrics owned by this module can be deleted; foreign metrics are rejected.
		if (m.getModule() != this) {
			throw new IllegalArgumentException("A module can only delete a it's own metrics");
		}
		metricFile.deleteMetric(type.getPath(), m);
	}

	public SqlQueryFile getQueryFile() {
		return queryFile;
	}

	public Platform getPlatformTree(final ObjectType type) {
		final Platform ret = platformsFile.getPlatforms(type);
		ret.setObjectType(type);
		return ret;
	}

	public PlatformsFile getPlatformsFile() {
		return platformsFile;
	}

	public TypesFile getTypesFile() {
		return types;
	}

	public boolean supports(final ObjectType type, final Metric metric) {
		return supports(type, metric.getPath());
	}

	public boolean supports(final ObjectType type, final String metricPath) {
		// "/Config/Properties" is always supported on top-level types; any other path needs at
		// least one query with non-blank SQL.
		if (type.isTopLevel() && metricPath.equals("/Config/Properties")) {
			return true;
		}
		for (final SqlQuery q : queryFile.getMetricQueries(type.getPath(), metricPath)) {
			if (q.getSql() != null && q.getSql().trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	public boolean supportsAny(final ObjectType type, final Metric metric) {
		return queryFile.supportsAny(type.getPath(), metric.getPath());
	}

	public String getMacros() {
		return macros;
	}

	/**
	 * Null or unchanged text is ignored. A predefined module writes to macros.vm.change and leaves
	 * the base file untouched; the engine is then rebuilt, which reloads macros and
	 * predefinedMacros from disk.
	 */
	public void setMacros(final String newValue) throws Exception {
		if (newValue != null && !newValue.equals(macros)) {
			String macroSaveFile = VELOCITY_MACROS;
			if (isPredefined()) {
				macroSaveFile = VELOCITY_MACROS_CHANGE;
			}

			FileUtils.saveToFile(newValue, new File(dir, macroSaveFile), getCharacterEncoding());
			this.velocityEngine = updateVelocityEngine();
		}
	}

	private String getCharacterEncoding() {
		// UTF-8 is used until an engine exists; afterwards the engine's
		// "resource.default_encoding" decides.
		return velocityEngine == null ? "UTF-8" : velocityEngine.getProperty("resource.default_encoding").toString();
	}

	public String getPredefinedFunctions() {
		return predefinedFunctions;
	}

	public String getFunctions() {
		return functions;
	}

    /**
     * Unlike setMacros, no engine is rebuilt; only the cached functions text is replaced after the
     * file is written.
     */
    public void setFunctions(final String newValue) throws Exception {
        if (newValue != null && !newValue.equals(functions)) {
            final String functionsSaveFile = FUNCTIONS_FILE;
            FileUtils.saveToFile(newValue, new File(dir, functionsSaveFile), getCharacterEncoding());
            this.functions = newValue;
        }
    }

	/**
	 * Check to ensure the text entered for macros can be used to create a velocity engine.
	 * This is for the GUI, so throws an error message.
	 * 
	 * @param value macros text.
	 * @throws Exception error if the text can't create a velocity engine.
	 */
	public void testMacrosText(final String value) throws Exception {
		// Validation only: the engine built here is discarded and the live engine and macros stay
		// unchanged.
		File tempFile = null;
		try {
			String vmFilenames = null;
			if (!new File(dir, VELOCITY_MACROS).exists()) {
				throw new FileNotFoundException("Can't find required file " + VELOCITY_MACROS);
			}
			// The temp file mirrors the runtime layout: a plain module replaces macros.vm, while a
			// predefined module loads the base macros.vm followed by the candidate change text.
			if (!isPredefined()) {
				vmFilenames = VELOCITY_MACROS + ".temp";
				tempFile = new File(dir, vmFilenames);
			} else {
				final String tempFileName = VELOCITY_MACROS_CHANGE + ".temp";
				vmFilenames = VELOCITY_MACROS + "," + tempFileName;
				tempFile = new File(dir, tempFileName);
			}
			FileUtils.saveToFile(value, tempFile, getCharacterEncoding());
			try {
				buildVelocityEngine(vmFilenames);
			} catch (final Exception e) {
				logger.debug("Error parsing macro file text.", e);
				throw new Exception(e.getCause().getMessage());
			}
		} finally {
			// The temp file is deleted whether or not the text parses.
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	public String getPredefinedMacros() {
		return predefinedMacros;
	}

	public void outputMetrics(final OutputStream out) {
		metricFile.outputMetrics(out);
	}

	public void deleteMetricAndFilterSupport(final ObjectType type, final Metric metricToDelete) {
		String path = metricToDelete.getPath();
		// Query metric paths are compared without a leading slash, so "/Disk/Usage" is matched as
		// "Disk/Usage".
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		for (final SqlQuery q : queryFile.getMetricQueries(type.getPath())) {
			// if any of a metric folders descendents exist, delete them
			if (metricToDelete.isFolder()) {
				// For a folder, only metric queries below it are removed; the "/" suffix stops
				// "Disk" from matching "DiskIO/Read".
				if (q.getMetricPath().startsWith(path + "/")) {
					queryFile.removeMetricQuery(type.getPath(), q);
				}
			} else {
				if (q.getMetricPath().equals(path)) {
					queryFile.removeMetricQuery(type.getPath(), q);
				}
			}
		}

		for (final SqlQuery q : queryFile.getFilters(type.getPath())) {
			// Filters without a metric path are skipped
			if (q.getMetricPath() == null) {
				continue;
			}
			// if any of a metric folders descendents exist, delete them
			if (metricToDelete.isFolder()) {
				// Unlike metric queries, filters attached to the folder path itself are removed
				// too.
				if (q.getMetricPath().equals(path) || q.getMetricPath().startsWith(path + "/")) {
					queryFile.removeQuery(type.getPath(), q, SqlQueryFile.QueryType.FILTERS);
				}
			} else {
				if (q.getMetricPath().equals(path)) {
					queryFile.removeQuery(type.getPath(), q, SqlQueryFile.QueryType.FILTERS);
				}
			}
		}
	}

	public IntegrationFile getIntegrationFile() {
		return integrationFile;
	}

	public synchronized void setName(final String actualName) throws IOException {
		props.setProperty("name", actualName);
		save();
	}

	/**
	 * @param desc module description
	 */
	public synchronized void updateInfo(final String fullName, final String desc, final Double version, final Date buildDate, final DateStorageFormat dateStorageFormat) throws IOException {
		props.setProperty(PROP_FULLNAME, fullName);
		props.setProperty(PROP_DESCRIPTION, desc);
		props.setProperty(Module.PROP_VERSION, version.toString());
		// Stored with the same day/month/year pattern that getBuildDate parses, so the time of day
		// is lost.
		props.setProperty(Module.PROP_LAST_MODIFIED, new SimpleDateFormat(PROP_LAST_MODIFIED_FORMAT).format(buildDate));
		props.setProperty(DATE_STORAGE_FORMAT, dateStorageFormat.name());
		save();
	}

	/**
	 * Rewrites the whole module.properties file from the in-memory props, so every setter that
	 * calls this persists all pending property changes.
	 */
	private synchronized void save() throws FileNotFoundException, IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(propsFile);
			props.store(out, "");
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public ObjectType getObjectHierarchy() {
		return types.getRoot();
	}

	public synchronized ObjectType createObjectType(final ObjectType parent, final String newName) {
		// The new type is registered with the platforms, queries and metrics files so all of them
		// hold an entry for its path.
		final ObjectType ret = types.create(parent, newName);
		platformsFile.addObjectType(ret);
		queryFile.addObjectType(ret);
		metricFile.addObjectType(ret.getPath());

		return ret;
	}

	public synchronized void updateObjectType(final ObjectType type, final String description, final boolean persistent, final boolean visible, final String icon) {
		types.updateType(type, type.getName(), description, persistent, visible, icon);
	}

	public synchronized void renameObjectType(final ObjectType type, final String newName) {
		// Captured before the update, because the other files look the type up by its old path.
		final String oldPath = type.getPath();

		// type is edited in place, so type.getPath() returns the new path afterwards.
		types.updateType(type, newName, type.getDescription(), type.isPersistent(), type.isVisible(), type.getIcon());
		platformsFile.renameObjectType(oldPath, type);
		queryFile.renamedObjectType(oldPath, type);
		metricFile.renameObjectType(oldPath, type.getPath());
		integrationFile.renameObjectType(oldPath, type);
	}

	public synchronized void deleteObjectType(final ObjectType type) throws JaxenException {
		types.delete(type);
		platformsFile.removeObjectType(type);
		queryFile.deleteObjectType(type.getPath());
		metricFile.removeObjectType(type.getPath());
	}

	public boolean isUserModified(final ObjectType type, final Platform p) {
		// A platform of a user-created type counts as created, not modified.
		if (types.isUserCreated(type)) {
			return false;
		}

		if (getPlatformsFile().isUserModified(type, p)) {
			return true;
		}
		if (queryFile.isUserModified(type, p)) {
			return true;
		}

		return false;
	}

	public boolean isUserModified(final ObjectType ot, final Metric m) {
		if (types.isUserCreated(ot)) {
			return false; // metrics of a user created type count as created, not modified
		}
		if (getMetricsFile().isUserModified(ot.getPath(), m) || isUserCreated(ot, m) || isUserDeleted(ot, m)) {
			return true;
		}
		return false;
	}

	/**
	 * @param ot objecttype
	 * @return Determine if objecttype has been edited or created/deleted.
	 */
	public boolean isUserModified(final ObjectType ot) {
		if (types.isUserModified(ot)) {
			return true;
		}
		return false;
	}

	public boolean isUserModifiedDiscovery(final ObjectType ot, final Platform p) {
		if (queryFile.isUserModifiedDiscovery(ot, p)) {
			return true;
		}
		return false;
	}

	public boolean isUserModifiedProperties(final ObjectType ot, final Platform p) {
		if (queryFile.isUserModifiedProperties(ot, p)) {
			return true;
		}
		return false;
	}

	public boolean isUserCreated(final ObjectType ot, final Metric m) {
		// Every metric of a user-created type counts as user created.
		if (types.isUserCreated(ot)) {
			return true;
		}
		return getMetricsFile().isUserCreated(ot.getPath(), m);
	}

	public boolean isUserDeleted(final ObjectType ot, final Metric m) {
		// A user-created type has no predefined metrics, so none can count as deleted.
		if (types.isUserCreated(ot)) {
			return false;
		}
		return getMetricsFile().isUserDeleted(ot.getPath(), m);
	}

	public boolean isMetricQueryDeleted(final ObjectType type, final Metric m) {
		if (types.isUserCreated(type)) {
			return false;
		}
		return queryFile.isUserDeleted(type, m);
	}

	public boolean isUserCreated(final ObjectType type, final Platform p) {
		if (types.isUserCreated(type)) {
			return true;
		}
		return getPlatformsFile().isUserCreated(type, p);
	}

	/**
	 * Determine if objecttype has been created.
	 * 
	 * @param o objecttype
	 * @return objecttype has been created
	 */
	public boolean isUserCreated(final ObjectType o) {
		return types.isUserCreated(o);
	}

	/**
	 * Revert user modifications of a metric, and bring back the shipped metrics the user deleted under it.
	 * 
	 * @param m metric
	 */
	public void revertMetric(final ObjectType type, final Metric m) {
		if (getMetricsFile().isUserModified(type.getPath(), m)) {
			getMetricsFile().revertMetric(type.getPath(), m);
		}
		revertUserDeletedMetrics(type, m);
	}

	public void revertMetricAndQueries(final ObjectType type, final Metric m, final List<SqlQuery> userCreatedQueries) {
		if (getMetricsFile().isUserModified(type.getPath(), m)) {
			getMetricsFile().revertMetric(type.getPath(), m);
		}
		for (final Metric deleted : revertUserDeletedMetrics(type, m)) {
			queryFile.revertAllMetricQueries(type.getPath(), deleted, userCreatedQueries);
		}
		if (queryFile != null && queryFile.isUserModified(type.getPath(), m)) {
			queryFile.revertAllMetricQueries(type.getPath(), m, userCreatedQueries);
		}
	}

	/** Recreates the shipped metrics deleted under m from the shipped file; the recreated ones. */
	private List<Metric> revertUserDeletedMetrics(final ObjectType type, final Metric m) {
		final List<Metric> ret = new ArrayList<Metric>();
		for (final String path : getMetricsFile().getUserDeletedMetrics(type.getPath(), m)) {
			final Metric reverted = getMetricsFile().revertUserDeletedMetric(type.getPath(), path);
			if (reverted != null) {
				ret.add(reverted);
			}
		}
		return ret;
	}

	/**
	 * Zips the merged types, metrics, query and platforms files of this module.
	 */
	public synchronized byte[] getMergedModule() throws IOException {
		final ByteArrayOutputStream bout = new ByteArrayOutputStream();
		final ZipOutputStream zout = new ZipOutputStream(bout);
		FileUtils.addZipEntry(zout, TYPES_FILENAME, types.getMergedFile());
		FileUtils.addZipEntry(zout, METRICS_FILENAME, metricFile.getMergedFile());
		FileUtils.addZipEntry(zout, QUERY_FILENAME, queryFile.getMergedFile());
		FileUtils.addZipEntry(zout, PLATFORMS_FILENAME, platformsFile.getMergedFile());

		// The zip stream must be closed before reading the bytes, otherwise the archive is
		// incomplete.
		zout.close();
		return bout.toByteArray();
	}

	/**
	 * Delete all top level metrics of the given type, together with their queries and filters.
	 * 
	 * @param type object type
	 */
	public synchronized void removeAllMetrics(final ObjectType type) {
		// Copied into a set because deleteMetric changes the children of the root metric while the
		// loop runs.
		for (final Metric m : new HashSet<Metric>(getMetrics(type).getChildren())) {
			deleteMetric(type, m);
			deleteMetricAndFilterSupport(type, m);
		}
	}

	/** Check if the module has the given type in it's object-hierarchy */
	public boolean containsType(final ObjectType t) {
		// Matches by path, so a type from another module with the same path also counts as
		// contained.
		return types.getRoot().getByPath(t.getPath()) != null;
	}
}
