/*
 * Keeps the modules, their datasources and one merged object-type tree in memory, and mirrors them
 * on disk. Module directories move between the modules directory and its inactive subdirectory,
 * and each datasource is written to its own properties file. The constructor loads modules and
 * builds the type tree; start must follow to recreate stored datasources and connect those saved
 * as active. Object, metric, interval and data queries fan out over the connected datasources in
 * priority order, lowest number first, where the first holder wins or the results are merged.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.Config;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceCreatedEvent;
import com.sl.surveyor.data.source.DatasourceDeletedEvent;
import com.sl.surveyor.data.source.DatasourceException;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.data.source.DatasourceSystemsUpdatedEvent;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.data.source.DatasourceUpdatedEvent;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlDatasource;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.event.Event;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.impl.ModelExportFunction;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.JSONUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.UnlicensedException;
import com.sl.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The data layer of the application: the modules found under the modules directory
 * (WEB-INF/modules/&lt;name&gt;, see {@link Module}), the datasources created from their datasource
 * types, the merged object types, metrics and platforms, and the raw data cache shared by the
 * datasources.
 * <p>
 * Inactive modules are kept in modules/.inactive. Datasources are kept, one properties file
 * each, in modules/.datasources (module, active flag and the property values as text; passwords
 * encrypted), so that a backup of the modules directory holds the datasources too.
 */
public class SurveyorDataLayer implements DataLayer {
	private static final Logger logger = Logger.getLogger(SurveyorDataLayer.class);

	static final String INACTIVE_MODULES_DIR = ".inactive";
	static final String DATASOURCES_DIR = ".datasources";
	/** The object property naming the modules of the datasources that hold the object. */
	static final String PROP_MODULES = "modules";
	/**
	 * Stored file names are the datasource id plus this suffix; start strips it off again to get
	 * the id back.
	 */
	private static final String DS_FILE_SUFFIX = ".properties";
	private static final String KEY_MODULE = "module";
	private static final String KEY_ACTIVE = "active";
	/**
	 * Property values are stored under this prefix, so a property named like the module or active
	 * key cannot overwrite them.
	 */
	private static final String PROP_PREFIX = "prop.";

	/**
	 * Ascending priority: the smaller number sorts first, so it is asked first and wins wherever
	 * the first result is kept.
	 */
	private static final Comparator<Datasource> BY_PRIORITY = new Comparator<Datasource>() {
		@Override
		public int compare(Datasource a, Datasource b) {
			return Integer.compare(a.getPriority(), b.getPriority());
		}
	};

	private final File modulesDir;
	private final File inactiveDir;
	private final File datasourcesDir;
	private final Config config;
	/**
	 * Keyed by directory name and sorted. Iteration, and so the merge order of the modules' type,
	 * metric and platform trees, is alphabetical.
	 */
	private final Map<String, Module> modules = new ConcurrentSkipListMap<String, Module>();
	/**
	 * Keyed by datasource id. A concurrent map lets event handling and requests iterate while
	 * datasources are added or removed.
	 */
	private final Map<String, Datasource> datasources = new ConcurrentHashMap<String, Datasource>();
	private final List<Pair<EventMessage, EventMessage>> requestHistory = new CopyOnWriteArrayList<Pair<EventMessage, EventMessage>>();
	/**
	 * One cache shared by every datasource created at start or added later.
	 */
	private final RawDataCache rawDataCache;
	/**
	 * Replaced whole by rebuildObjectTypes; volatile, so readers get either the old tree or the
	 * new one.
	 */
	private volatile ObjectType objectTypes;
	private volatile boolean started = false;

	public SurveyorDataLayer(File modulesDir, Config config) {
		this.modulesDir = modulesDir;
		this.config = config;
		this.inactiveDir = new File(modulesDir, INACTIVE_MODULES_DIR);
		this.datasourcesDir = new File(modulesDir, DATASOURCES_DIR);
		// Falls back to the default size when there is no config, or when the config gives no
		// size.
		Integer cacheMB = config != null ? config.getCacheSizeInMB() : null;
		rawDataCache = new RawDataCache(cacheMB != null ? cacheMB : Config.getDefaultMB());
		// Only modules are loaded at construction; stored datasources are created in start.
		loadModules();
	}

	private void loadModules() {
		// listFiles returns null for a missing or unreadable directory, which leaves no modules.
		File[] dirs = modulesDir.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				// Only subdirectories holding the module properties file count, so the inactive
				// and datasources directories are passed over unless they hold one.
				if (new File(dir, Module.PROPS_FILENAME).isFile()) {
					try {
						modules.put(dir.getName(), new Module(dir));
						logger.info("Loaded module " + dir.getName());
					} catch (Exception e) {
						// A module that fails to load is logged and left out; the others still
						// load.
						logger.error("Could not load module " + dir.getName() + ": " + e.getMessage());
						logger.debug("", e);
					}
				}
			}
		}
		rebuildObjectTypes();
	}

	/**
	 * Synchronized so concurrent rebuilds do not overlap. The tree is built in a fresh root and
	 * published with one assignment.
	 */
	private synchronized void rebuildObjectTypes() {
		ObjectType root = new ObjectType("ROOT", null);
		for (Module m : modules.values()) {
			// Each active module's hierarchy is merged into the new root in module-name order.
			root.mergeInTree(m.getObjectHierarchy(), false);
		}
		objectTypes = root;
	}

	// ---------------------------------------------------------------- lifecycle

	/**
	 * Creates the stored datasources, listens for datasource and module events and connects the
	 * datasources that were active.
	 */
	@Override
	public void start() throws Exception {
		// Listeners are registered before any datasource is created or connected, so status events
		// thrown while connecting are already stored.
		Events.addEventListener(DatasourceSystemsUpdatedEvent.class, this);
		Events.addEventListener(DatasourceStatusEvent.class, this);
		Events.addEventListener(ModuleEvent.class, this);
		Events.addEventListener(ModuleMetricUpdate.class, this);
		Events.addEventListener(ModuleFilterUpdate.class, this);
		Events.addEventListener(ObjectTypeEvent.class, this);
		List<Datasource> toConnect = new ArrayList<Datasource>();
		File[] files = datasourcesDir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.getName().endsWith(DS_FILE_SUFFIX)) {
					continue;
				}
				try {
					Properties p = loadProperties(f);
					// For example, the file 3.properties gives the id 3.
					Datasource ds = createStoredDatasource(f.getName().substring(0, f.getName().length() - DS_FILE_SUFFIX.length()), p);
					// Null when the datasource's module is missing or inactive; its file stays on
					// disk for a later start.
					if (ds != null) {
						ds.setRawDataCache(rawDataCache);
						datasources.put(ds.getId(), ds);
						// Only datasources saved as active are connected, and only after all
						// stored ones have been created and registered.
						if (Boolean.parseBoolean(p.getProperty(KEY_ACTIVE))) {
							toConnect.add(ds);
						}
					}
				} catch (Exception e) {
					logger.error("Could not create datasource from " + f + ": " + e.getMessage());
					logger.debug("", e);
				}
			}
		}
		// Set before connecting, so isStarted is already true while the stored datasources
		// connect.
		started = true;
		for (Datasource ds : toConnect) {
			try {
				ds.connect(true);
			} catch (Exception e) {
				logger.warn("Could not connect datasource " + ds.getName() + ": " + e.getMessage());
				logger.debug("", e);
			}
		}
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public void shutdown() {
		// Listeners go first, so any status event thrown while the datasources shut down is not
		// written back, and their saved active flags stay as they were.
		Events.removeEventListener(this);
		for (Datasource ds : datasources.values()) {
			try {
				ds.shutdown();
			} catch (Exception e) {
				logger.warn("Problem shutting down datasource " + ds.getName() + ": " + e.getMessage());
			}
		}
		started = false;
	}

	/**
	 * Module and object-type changes go to every datasource; objects found or lost by a datasource
	 * are passed on as a SystemsUpdatedEvent of the data layer. A datasource whose status changes is
	 * stored with its status then: active unless disconnected (inactive), in error too, so that
	 * start connects it again or not.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (arg instanceof DatasourceStatusEvent) {
			DatasourceStatusEvent se = (DatasourceStatusEvent) arg;
			Datasource ds = se.getSource();
			// Only a datasource still registered under its id is stored. One being removed is
			// already out of the map, so its deleted file is not written again.
			if (ds != null && datasources.get(ds.getId()) == ds) {
				store(ds, false);
			}
		} else if (arg instanceof DatasourceSystemsUpdatedEvent) {
			// The per-datasource added, updated and removed objects are flattened into one event
			// whose source is the data layer.
			DatasourceSystemsUpdatedEvent dse = (DatasourceSystemsUpdatedEvent) arg;
			SystemsUpdatedEvent ev = new SystemsUpdatedEvent(this);
			for (Collection<AnObject> objs : dse.getSystemsAdded().values()) {
				for (AnObject obj : objs) {
					ev.putAdded(obj);
				}
			}
			for (Collection<AnObject> objs : dse.getSystemsUpdated().values()) {
				for (AnObject obj : objs) {
					ev.putUpdated(obj);
				}
			}
			for (Collection<AnObject> objs : dse.getSystemsRemoved().values()) {
				for (AnObject obj : objs) {
					ev.putRemoved(obj);
				}
			}
			Events.throwEvent(ev);
		} else if (arg instanceof Event) {
			// The type tree is rebuilt before the event reaches the datasources, so they see the
			// new tree; every other module event is only forwarded.
			if (arg instanceof ObjectTypeEvent) {
				rebuildObjectTypes();
			}
			for (Datasource ds : datasources.values()) {
				ds.update((Event) arg);
			}
		}
	}

	// ---------------------------------------------------------------- modules

	@Override
	public Map<String, Module> getModules() {
		// A read-only view over the live map, so later changes show through it.
		return Collections.unmodifiableMap(modules);
	}

	@Override
	public Collection<String> getInactiveModules() {
		// Sorted names of the inactive directories that hold a module properties file.
		Set<String> ret = new TreeSet<String>();
		File[] dirs = inactiveDir.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (new File(dir, Module.PROPS_FILENAME).isFile()) {
					ret.add(dir.getName());
				}
			}
		}
		return ret;
	}

	@Override
	public Module activateModule(String id) throws Exception {
		File from = new File(inactiveDir, id);
		File to = new File(modulesDir, id);
		if (!from.isDirectory()) {
			throw new IllegalArgumentException("No inactive module named " + id);
		}
		// Fails if an active directory of that name exists or the rename fails; the module then
		// stays inactive and unregistered.
		if (to.exists() || !from.renameTo(to)) {
			throw new IOException("Could not move module " + id + " to " + modulesDir);
		}
		// Built after the move, so the module reads its files from the active location.
		Module module = new Module(to);
		modules.put(id, module);
		rebuildObjectTypes();
		return module;
	}

	@Override
	public void deactivateModule(Module module) throws Exception {
		// The module's datasources and their stored files are removed before the directory is
		// moved.
		removeDatasourcesOf(module);
		inactiveDir.mkdirs();
		File to = new File(inactiveDir, module.getName());
		if (to.exists() || !module.getDirectory().renameTo(to)) {
			throw new IOException("Could not move module " + module.getName() + " to " + inactiveDir);
		}
		modules.remove(module.getName());
		rebuildObjectTypes();
	}

	@Override
	public Properties getInactiveModuleProperties(String id) {
		try {
			// Returns null when the properties file cannot be read.
			return loadProperties(new File(new File(inactiveDir, id), Module.PROPS_FILENAME));
		} catch (IOException e) {
			logger.warn("Could not read properties of inactive module " + id + ": " + e.getMessage());
			return null;
		}
	}

	@Override
	public void deleteInactiveModule(String id) {
		FileUtils.deleteDir(new File(inactiveDir, id));
	}

	/**
	 * Creates an empty module (no object types, metrics, platforms or queries) that has the
	 * datasource type of its first active SQL module, if any.
	 */
	@Override
	public Module createNewModule(boolean inactive, String name) throws Exception {
		File parent = inactive ? inactiveDir : modulesDir;
		File dir = new File(parent, name);
		// The name must be free among active modules, inactive modules and on disk in the target
		// directory.
		if (dir.exists() || modules.containsKey(name) || getInactiveModules().contains(name)) {
			throw new IllegalArgumentException("A module named " + name + " already exists");
		}
		dir.mkdirs();
		Properties p = new Properties();
		p.setProperty(Module.PROP_FULLNAME, name);
		p.setProperty(Module.PROP_DESCRIPTION, "");
		p.setProperty(Module.PROP_VERSION, "1.0");
		// A new module is always of the SQL module type.
		p.setProperty(Module.PROP_MODULE_TYPE, Module.PROP_SQL_MODULE_TYPE);
		try (OutputStream out = new FileOutputStream(new File(dir, Module.PROPS_FILENAME))) {
			p.store(out, null);
		}
		// Every definition file is written with an empty root element before the Module is built
		// from the directory.
		FileUtils.saveToFile("", new File(dir, "macros.vm"), "UTF-8");
		FileUtils.saveToFile("<types/>\n", new File(dir, Module.TYPES_FILENAME), "UTF-8");
		FileUtils.saveToFile("<metrics/>\n", new File(dir, Module.METRICS_FILENAME), "UTF-8");
		FileUtils.saveToFile("<platforms/>\n", new File(dir, Module.PLATFORMS_FILENAME), "UTF-8");
		FileUtils.saveToFile("<queries/>\n", new File(dir, "metric-retrieval.xml"), "UTF-8");
		FileUtils.saveToFile("<integrations/>\n", new File(dir, Module.INTEGRATIONS_FILENAME), "UTF-8");
		Module module = new Module(dir);
		// An inactive module is only created on disk and is not registered or merged into the type
		// tree.
		if (!inactive) {
			modules.put(name, module);
			rebuildObjectTypes();
		}
		return module;
	}

	/**
	 * imports maps the file names of the module (as ModuleImportExport.unzipTo writes them) to
	 * their contents.
	 */
	@Override
	public Module importModule(String filename, String moduleName, boolean activate, Map<String, byte[]> imports,
			boolean showDatabase, List<EventMessage> errors) throws Exception {
		File dir = new File(activate ? modulesDir : inactiveDir, moduleName);
		// Only an active module of the same name is replaced: its datasources are removed and its
		// directory deleted. The imported files are then written into the target directory.
		Module existing = modules.get(moduleName);
		if (existing != null) {
			removeDatasourcesOf(existing);
			modules.remove(moduleName);
			FileUtils.deleteDir(existing.getDirectory());
		}
		dir.mkdirs();
		for (Map.Entry<String, byte[]> e : imports.entrySet()) {
			File f = new File(dir, e.getKey());
			// Keys may hold subdirectories, whose parents are created first.
			f.getParentFile().mkdirs();
			FileUtils.saveToFile(e.getValue(), f);
		}
		Module module;
		try {
			module = new Module(dir);
		} catch (Exception e) {
			// The error list is optional; the exception is rethrown either way, and the written
			// files stay.
			if (errors != null) {
				errors.add(new EventMessage(EventMessage.Type.ERROR, new Date(), "Could not import module " + moduleName
						+ " from " + filename + ": " + e.getMessage()));
			}
			throw e;
		}
		// Without activate the module stays in the inactive directory and is not registered.
		if (activate) {
			modules.put(moduleName, module);
			rebuildObjectTypes();
		}
		return module;
	}

	@Override
	public byte[] exportModule(Module module) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the zip stream before toByteArray writes the archive's closing entries into the
		// bytes.
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			ModuleImportExport.zip(module, zos);
		} catch (IOException e) {
			logger.error("Could not export module " + module.getName() + ": " + e.getMessage());
			return null;
		}
		return bytes.toByteArray();
	}

	@Override
	public void deleteModule(Module module) throws Exception {
		removeDatasourcesOf(module);
		modules.remove(module.getName());
		FileUtils.deleteDir(module.getDirectory());
		rebuildObjectTypes();
	}

	/**
	 * Creates each of the imported metrics under the same parent path in the module, parents
	 * first, with the metric queries and filters the export holds for it; an existing metric is kept, or with overwrite
	 * takes the imported definition and queries.
	 */
	@Override
	public void importMetrics(Module module, Collection<Metric> metricNames, MetricImport metricImport,
			List<EventMessage> infoMessages, boolean includeWorkloads, boolean overwrite) throws Exception {
		// The imported type path must exist in this module's hierarchy.
		ObjectType type = module.getObjectHierarchy().getByPath(metricImport.getObjectType());
		if (type == null) {
			throw new IllegalArgumentException("Module " + module.getName() + " has no object type " + metricImport.getObjectType());
		}
		Metric root = module.getMetrics(type);
		// The metrics are copied into a TreeSet, so they are visited in the metrics' own ordering,
		// and ones equal under that ordering count once.
		for (Metric m : new java.util.TreeSet<Metric>(metricNames)) {
			Metric parent = root;
			// The parent is looked up by path under this type's root. A parent missing here places
			// the metric at the top level.
			if (m.getParent() != null && !m.getParent().isRoot()) {
				parent = root.getByPath(m.getParent().getPath());
				if (parent == null) {
					parent = root;
				}
			}
			Metric existing = parent.get(m.getName());
			// An existing metric without overwrite is skipped silently, with no info message.
			if (existing == null || overwrite) {
				Metric created = existing;
				if (existing == null) {
					created = module.createMetric(type, parent, m);
					// Filters are added only for newly created metrics, not for overwritten ones.
					for (SqlQuery q : metricImport.getFilters().getOrDefault(m, Collections.<SqlQuery>emptySet())) {
						module.getQueryFile().addFilter(created.getPath(), q.getDatasourceCondition(), q.getObjectCondition(), type.getPath());
					}
				} else {
					module.updateMetric(type, existing, m);
					// With overwrite, the existing metric's queries are removed first, so the
					// imported ones replace them rather than being added beside them.
					for (SqlQuery q : module.getQueryFile().getMetricQueries(type.getPath(), existing.getPath())) {
						module.getQueryFile().removeMetricQuery(type.getPath(), q);
					}
				}
				// Here created is the existing metric when it was overwritten.
				for (SqlQuery q : metricImport.getQueries().getOrDefault(m, Collections.<SqlQuery>emptySet())) {
					module.getQueryFile().addMetricQuery(type.getPath(), created, q.getSchema(), q.getPlatform(), q.getSql(),
							q.getProcessors(), q.getRowProcessor());
				}
				if (infoMessages != null) {
					infoMessages.add(new EventMessage(EventMessage.Type.INFO, new Date(), "Imported metric " + m.getPath()));
				}
			}
		}
	}

	// ---------------------------------------------------------------- types, metrics, platforms

	@Override
	public ObjectType getObjectTypes() {
		return objectTypes;
	}

	/**
	 * A module counts when its own hierarchy has a type at the same path, in module-name order.
	 */
	private List<Module> modulesWith(ObjectType type) {
		List<Module> ret = new ArrayList<Module>();
		for (Module m : modules.values()) {
			if (m.getObjectHierarchy().getByPath(type.getPath()) != null) {
				ret.add(m);
			}
		}
		return ret;
	}

	/**
	 * The metric tree of the type; when several modules define the type, their trees are merged.
	 */
	@Override
	public Metric getMetrics(ObjectType objectType) {
		List<Metric> trees = new ArrayList<Metric>();
		for (Module m : modulesWith(objectType)) {
			Metric tree = m.getMetrics(m.getObjectHierarchy().getByPath(objectType.getPath()));
			if (tree != null) {
				trees.add(tree);
			}
		}
		if (trees.isEmpty()) {
			return null;
		}
		// A single tree is the module's own. Several are merged into a new ROOT, so no module's
		// tree is changed.
		if (trees.size() == 1) {
			return trees.get(0);
		}
		Metric ret = new Metric("ROOT");
		ret.setObjectType(objectType);
		for (Metric tree : trees) {
			ret.mergeInTree(tree, false);
		}
		return ret;
	}

	/**
	 * A metric is listed when it is a non-root leaf that no module holding the type supports.
	 */
	@Override
	public Collection<String> getVirtualMetrics(ObjectType type) {
		List<String> ret = new ArrayList<String>();
		Metric root = getMetrics(type);
		if (root == null) {
			return ret;
		}
		List<Module> mods = modulesWith(type);
		for (Metric m : root.getAllNodes()) {
			if (m.isLeaf() && !m.isRoot()) {
				boolean hasQuery = false;
				for (Module mod : mods) {
					// One supporting module is enough to make the metric non-virtual.
					hasQuery |= mod.supports(type, m);
				}
				if (!hasQuery) {
					ret.add(m.getPath());
				}
			}
		}
		return ret;
	}

	/**
	 * The names of the platforms that have a query for the metric.
	 */
	@Override
	public Collection<String> getPlatforms(ObjectType type, Metric metric) {
		// A TreeSet keeps the names sorted and counts a platform once across modules.
		Set<String> ret = new TreeSet<String>();
		for (Module m : modulesWith(type)) {
			for (String name : m.getQueryFile().getAllPlatformNames(type.getPath())) {
				Platform p = m.getQueryFile().getPlatform(type.getPath(), name);
				// Each platform of the type is checked for a query for the metric's path.
				if (m.getQueryFile().getMetricQuery(type.getPath(), p, metric.getPath(), null) != null) {
					ret.add(name);
				}
			}
		}
		return ret;
	}

	@Override
	public Platform getPlatforms(ObjectType computer) {
		List<Platform> trees = new ArrayList<Platform>();
		for (Module m : modulesWith(computer)) {
			trees.add(m.getPlatformTree(m.getObjectHierarchy().getByPath(computer.getPath())));
		}
		// No module gives null; one module gives its own tree unchanged.
		if (trees.size() <= 1) {
			return trees.isEmpty() ? null : trees.get(0);
		}
		// merged into a copy, so that the modules' own trees stay as they are
		Platform ret = trees.get(0).copy(true);
		for (int i = 1; i < trees.size(); i++) {
			ret.mergeInTree(trees.get(i), false);
		}
		return ret;
	}

	@Override
	public void applyIntegrationScripts(ObjectType type) {
		for (Datasource ds : datasources.values()) {
			// Only datasources whose module contains the type are refreshed.
			if (ds.getModule().containsType(type)) {
				ds.refresh(true);
			}
		}
	}

	// ---------------------------------------------------------------- datasources

	@Override
	public Map<String, Datasource> getDatasources() {
		return Collections.unmodifiableMap(datasources);
	}

	@Override
	public Datasource getDatasource(String id) {
		return datasources.get(id);
	}

	@Override
	public Datasource getDatasourceByName(String name) {
		for (Datasource ds : datasources.values()) {
			if (ds.getName() != null && ds.getName().equals(name)) {
				return ds;
			}
		}
		return null;
	}

	/**
	 * Gives the datasource the next free numeric id when it has none, stores it and shares the raw
	 * data cache with it. Connecting it is up to the caller.
	 */
	@Override
	public synchronized void addDatasource(Datasource datasource) {
		if (datasource.getId() == null) {
			// The id becomes one more than the largest numeric id, and ids that are not numbers
			// are ignored. Ids 1, 4 and x give 5; no datasources give 1. The method is
			// synchronized, so two concurrent adds cannot pick the same number.
			int next = 1;
			for (String id : datasources.keySet()) {
				try {
					next = Math.max(next, Integer.parseInt(id) + 1);
				} catch (NumberFormatException e) {
					// ids that are not numbers do not take part
				}
			}
			datasource.setId(Integer.toString(next));
		}
		datasource.setRawDataCache(rawDataCache);
		datasources.put(datasource.getId(), datasource);
		// Stored as active only when the datasource's status is already other than inactive.
		store(datasource, false);
		Events.throwEvent(new DatasourceCreatedEvent(datasource));
	}

	@Override
	public void updateDatasource(Datasource datasource, Map<String, Object> dsParams, boolean force) throws DatasourceException {
		// Any status other than inactive counts as connected, including error and refreshing.
		boolean wasConnected = datasource.getStatus() != Datasource.Status.inactive;
		if (wasConnected && !force) {
			throw new DatasourceException(datasource.getName() + " must be disconnected before it is changed.", datasource);
		}
		if (wasConnected) {
			datasource.disconnect();
		}
		datasource.updateProperties(dsParams);
		// After the disconnect the status is inactive, so wasConnected is passed to keep the
		// stored active flag. start then still connects the datasource.
		store(datasource, wasConnected);
		Events.throwEvent(new DatasourceUpdatedEvent(datasource,
				new EventMessage(EventMessage.Type.INFO, new Date(), "Properties updated: " + dsParams.keySet())));
		// An interrupt while reconnecting restores the thread's interrupt flag and ends the
		// method.
		if (wasConnected) {
			try {
				datasource.connect(true);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void removeDatasource(Datasource datasource) {
		// It leaves the map before destroy, so status events during destroy are not stored. The
		// file is deleted afterwards.
		datasources.remove(datasource.getId());
		datasource.destroy();
		new File(datasourcesDir, datasource.getId() + DS_FILE_SUFFIX).delete();
		Events.throwEvent(new DatasourceDeletedEvent(datasource));
	}

	private void removeDatasourcesOf(Module module) {
		// A snapshot is iterated, because removeDatasource changes the map.
		for (Datasource ds : new ArrayList<Datasource>(datasources.values())) {
			if (ds.getModule() == module) {
				removeDatasource(ds);
			}
		}
	}

	@Override
	public int getOnlineDatasourceCount() {
		int ret = 0;
		for (Datasource ds : datasources.values()) {
			if (ds.isConnected()) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * A refreshing datasource counts as online too, so it still answers queries.
	 */
	private List<Datasource> onlineByPriority() {
		List<Datasource> ret = new ArrayList<Datasource>();
		for (Datasource ds : datasources.values()) {
			if (ds.isConnected() || ds.getStatus() == Datasource.Status.refreshing) {
				ret.add(ds);
			}
		}
		Collections.sort(ret, BY_PRIORITY);
		return ret;
	}

	/**
	 * Writes the datasource's properties (as text, passwords encrypted) with its module and
	 * whether it should be connected at start.
	 */
	private void store(Datasource ds, boolean active) {
		Properties p = new Properties();
		p.setProperty(KEY_MODULE, ds.getModule().getName());
		// Active when the caller asks for it or the status is not inactive. A datasource in error
		// is therefore saved as active.
		p.setProperty(KEY_ACTIVE, Boolean.toString(active || ds.getStatus() != Datasource.Status.inactive));
		DatasourceType type = ds.getType();
		for (Map.Entry<String, Object> e : ds.getProperties().entrySet()) {
			PropertyDef pd = type.getProperty(e.getKey());
			// Properties unknown to the type, or with no value, are not written; loading gives
			// them the type's default.
			if (pd == null || e.getValue() == null) {
				continue;
			}
			String text = PropertyUtils.toString(pd.getName(), pd.getType(), e.getValue());
			// If encryption fails, the password is left out and later loads with the type's
			// default.
			if (pd.getType() == PropertyDef.PASSWORD) {
				try {
					text = StringUtils.encryptUsingAes(text);
				} catch (Exception ex) {
					logger.warn("Could not encrypt the password of datasource " + ds.getName() + "; it is not stored.");
					continue;
				}
			}
			p.setProperty(PROP_PREFIX + e.getKey(), text);
		}
		datasourcesDir.mkdirs();
		// One file per id, overwritten on every store.
		try (OutputStream out = new FileOutputStream(new File(datasourcesDir, ds.getId() + DS_FILE_SUFFIX))) {
			p.store(out, "datasource " + ds.getName());
		} catch (IOException e) {
			logger.error("Could not store datasource " + ds.getName() + ": " + e.getMessage());
		}
	}

	private Datasource createStoredDatasource(String id, Properties p) throws Exception {
		// Only active modules are looked up. A datasource whose module is inactive or has no
		// datasource type is not created.
		Module module = modules.get(p.getProperty(KEY_MODULE));
		if (module == null || module.getDatasourceType() == null) {
			logger.warn("Datasource " + id + " belongs to module " + p.getProperty(KEY_MODULE) + ", which is not active.");
			return null;
		}
		DatasourceType type = module.getDatasourceType();
		Map<String, Object> createProps = new HashMap<String, Object>();
		for (Map.Entry<String, PropertyDef> e : type.getProperties().entrySet()) {
			PropertyDef pd = e.getValue();
			String text = p.getProperty(PROP_PREFIX + e.getKey());
			Object value;
			// A property missing from the file takes the default value of its definition.
			if (text == null) {
				value = pd.getPropertyValue();
			} else {
				if (pd.getType() == PropertyDef.PASSWORD) {
					text = StringUtils.decryptUsingAes(text);
				}
				value = PropertyUtils.toObject(pd.getName(), pd.getType(), text, true);
			}
			createProps.put(e.getKey(), value);
		}
		// The stored id is passed on, so ids stay the same across restarts.
		return type.createDatasource(id, createProps);
	}

	// ---------------------------------------------------------------- objects

	private Set<AnObject> objectsOf(Datasource ds, ObjectType type) {
		Set<AnObject> objs = ds.getObjects(type);
		// A datasource that has no objects of the type contributes an empty set.
		return objs != null ? objs : Collections.<AnObject>emptySet();
	}

	/**
	 * The objects of a top-level type over all online datasources, one per name (the datasource
	 * with the best priority wins), each with the property "modules": the names of the modules of
	 * the datasources that hold it.
	 */
	@Override
	public Collection<AnObject> getTopLevelObjects(ObjectType type) {
		Map<String, AnObject> ret = new LinkedHashMap<String, AnObject>();
		Map<String, Set<String>> modules = new HashMap<String, Set<String>>();
		for (Datasource ds : onlineByPriority()) {
			for (AnObject obj : objectsOf(ds, type)) {
				// Names are compared in lower case, so Web01 and web01 are one object. The first
				// datasource in priority order supplies it, and every holder adds its module name.
				String key = obj.getName().toLowerCase();
				if (!ret.containsKey(key)) {
					ret.put(key, obj);
					modules.put(key, new TreeSet<String>());
				}
				modules.get(key).add(ds.getModule().getName());
			}
		}
		for (Map.Entry<String, AnObject> e : ret.entrySet()) {
			// The module names are set on the returned object itself.
			e.getValue().setProperty(PROP_MODULES, modules.get(e.getKey()));
		}
		// Objects come in the order first seen, best priority first.
		return new ArrayList<AnObject>(ret.values());
	}

	@Override
	public Map<String, AnObject> getSystems() {
		// Keyed by each object's own name; names differing only in case were already merged above.
		Map<String, AnObject> ret = new TreeMap<String, AnObject>();
		for (AnObject obj : getTopLevelObjects(ObjectType.SYSTEM)) {
			ret.put(obj.getName(), obj);
		}
		return ret;
	}

	@Override
	public AnObject getComputer(String name) {
		return getObject(ObjectType.SYSTEM, name);
	}

	/**
	 * Names are matched without case, as the datasources key their objects.
	 */
	@Override
	public AnObject getObject(ObjectType objectType, String name) {
		if (name == null) {
			return null;
		}
		AnObject ret = null;
		Set<String> modules = new TreeSet<String>();
		for (Datasource ds : onlineByPriority()) {
			// The best-priority match is kept, while the modules of every datasource holding the
			// object are collected.
			AnObject obj = ds.getObject(objectType, name.toLowerCase());
			if (obj != null) {
				ret = ret == null ? obj : ret;
				modules.add(ds.getModule().getName());
			}
		}
		if (ret != null) {
			ret.setProperty(PROP_MODULES, modules);
		}
		return ret;
	}

	@Override
	@SuppressWarnings("unchecked")
	public AnObject getComputerByAlias(String alias) {
		// SQL datasources are asked through their alias lookup; others are searched through each
		// system's aliases attribute. The first match in priority order is returned.
		for (Datasource ds : onlineByPriority()) {
			if (ds instanceof SqlDatasource) {
				AnObject ret = ((SqlDatasource) ds).getSystemByAlias(alias);
				if (ret != null) {
					return ret;
				}
			} else {
				for (AnObject obj : objectsOf(ds, ObjectType.SYSTEM)) {
					Set<String> aliases = (Set<String>) obj.getAttribute("aliases");
					if (aliases != null && aliases.contains(alias)) {
						return obj;
					}
				}
			}
		}
		return null;
	}

	@Override
	public Collection<AnObject> getAllObjects(AnObject obj, ObjectType objectType) {
		Set<AnObject> ret = new LinkedHashSet<AnObject>();
		for (Datasource ds : onlineByPriority()) {
			// A null object asks every online datasource; otherwise only those containing it. The
			// set drops objects already seen.
			if (obj == null || ds.contains(obj)) {
				Collection<AnObject> objs = ds.getAllObjects(obj, objectType);
				if (objs != null) {
					ret.addAll(objs);
				}
			}
		}
		return ret;
	}

	@Override
	public Collection<AnObject> getObjectsFrom(ObjectType type, Module module) {
		Set<AnObject> ret = new LinkedHashSet<AnObject>();
		for (Datasource ds : onlineByPriority()) {
			if (ds.getModule() == module) {
				ret.addAll(objectsOf(ds, type));
			}
		}
		return ret;
	}

	@Override
	public Map<String, Set<Object>> getProps(Collection<AnObject> objects) {
		Map<String, Set<Object>> ret = new TreeMap<String, Set<Object>>();
		for (AnObject obj : objects) {
			Map<String, Object> props = obj.getProperties();
			if (props == null) {
				continue;
			}
			for (Map.Entry<String, Object> e : props.entrySet()) {
				Set<Object> values = ret.get(e.getKey());
				if (values == null) {
					values = new HashSet<Object>();
					ret.put(e.getKey(), values);
				}
				if (e.getValue() != null) {
					values.add(e.getValue());
				}
			}
		}
		return ret;
	}

	@Override
	public Set<String> getPropKeys(ObjectType objectType) {
		// Includes the modules key, because getTopLevelObjects sets it on every object.
		return new TreeSet<String>(getProps(getTopLevelObjects(objectType)).keySet());
	}

	@Override
	public Set<String> getAllNames(ObjectType objectType) {
		Set<String> ret = new TreeSet<String>();
		for (AnObject obj : getTopLevelObjects(objectType)) {
			ret.add(obj.getName());
		}
		return ret;
	}

	/**
	 * Metric path to the objects that have it, over all online datasources.
	 */
	@Override
	public Map<String, Set<AnObject>> getMetricSupport(ObjectType objectType) {
		// The sets of each datasource are united per metric path.
		Map<String, Set<AnObject>> ret = new HashMap<String, Set<AnObject>>();
		for (Datasource ds : onlineByPriority()) {
			Map<String, Set<AnObject>> support = ds.getMetricSupport(objectType);
			if (support == null) {
				continue;
			}
			for (Map.Entry<String, Set<AnObject>> e : support.entrySet()) {
				Set<AnObject> objs = ret.get(e.getKey());
				if (objs == null) {
					objs = new HashSet<AnObject>();
					ret.put(e.getKey(), objs);
				}
				objs.addAll(e.getValue());
			}
		}
		return ret;
	}

	@Override
	public Collection<AnObject> getSupportingObjects(ObjectType objectType) {
		Set<AnObject> ret = new HashSet<AnObject>();
		for (Set<AnObject> objs : getMetricSupport(objectType).values()) {
			ret.addAll(objs);
		}
		return ret;
	}

	@Override
	public Collection<Metric> getSupportedMetrics(AnObject obj) {
		List<Metric> ret = new ArrayList<Metric>();
		Metric root = getMetrics(obj.getType());
		if (root == null) {
			return ret;
		}
		Map<String, Set<AnObject>> support = getMetricSupport(obj.getType());
		for (Metric m : root.getAllNodes()) {
			// Relies on the supporting sets holding objects equal to obj.
			Set<AnObject> objs = support.get(m.getPath());
			if (objs != null && objs.contains(obj)) {
				ret.add(m);
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------- intervals and summaries

	@Override
	public Interval getInterval() {
		return unionOf(onlineByPriority());
	}

	@Override
	public Interval getInterval(AnObject item) {
		List<Datasource> with = new ArrayList<Datasource>();
		for (Datasource ds : onlineByPriority()) {
			if (ds.contains(item)) {
				with.add(ds);
			}
		}
		return unionOf(with);
	}

	/**
	 * Takes the earliest start and the latest end over the datasources with a complete interval.
	 * Spans t3 to t10 and t5 to t20 give t3 to t20.
	 */
	private static Interval unionOf(Collection<Datasource> dss) {
		Date start = null;
		Date end = null;
		for (Datasource ds : dss) {
			Interval ivl = ds.getInterval();
			if (ivl == null || ivl.getStart() == null || ivl.getEnd() == null) {
				continue;
			}
			if (start == null || ivl.getStart().before(start)) {
				start = ivl.getStart();
			}
			if (end == null || ivl.getEnd().after(end)) {
				end = ivl.getEnd();
			}
		}
		// Null when no datasource has a complete interval; otherwise start and end are both set.
		return start == null ? null : new Interval(start, end);
	}

	@Override
	public Collection<String> getSummaryTypes() {
		Set<String> ret = new TreeSet<String>();
		for (Datasource ds : onlineByPriority()) {
			Set<String> types = ds.getSummaryTypes();
			if (types != null) {
				ret.addAll(types);
			}
		}
		return ret;
	}

	/**
	 * Module name to its summary types (each mapped to its own name).
	 */
	@Override
	public Map<String, Map<String, String>> getSummaryTypeMap() {
		Map<String, Map<String, String>> ret = new TreeMap<String, Map<String, String>>();
		for (Datasource ds : onlineByPriority()) {
			Set<String> types = ds.getSummaryTypes();
			if (types == null || types.isEmpty()) {
				continue;
			}
			// Datasources of the same module share one entry, so their summary types are united.
			Map<String, String> m = ret.get(ds.getModule().getName());
			if (m == null) {
				m = new TreeMap<String, String>();
				ret.put(ds.getModule().getName(), m);
			}
			for (String t : types) {
				m.put(t, t);
			}
		}
		return ret;
	}

	@Override
	public boolean hasSummary() {
		return !getSummaryTypes().isEmpty();
	}

	// ---------------------------------------------------------------- data

	@Override
	public Data getData(AnObject anObject, Interval interval, Metric metric, Map<String, Object> params)
			throws InterruptedException, UnlicensedException {
		// A null params becomes empty, and each datasource gets its own copy, so one cannot change
		// what the next one sees.
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		List<Data> results = new ArrayList<Data>();
		for (Datasource ds : supporting(anObject, metric)) {
			Data d = ds.getData(anObject, interval, metric, new HashMap<String, Object>(params));
			if (d != null && d.hasData()) {
				// The first datasource with data wins. Only when the result is a table and the
				// MERGE_TABLE_DATA parameter reads true are tables gathered. A missing parameter
				// reads as null text, so it does not count as true. A non-table result met later
				// is still returned at once.
				if (!(d instanceof TableData) || !Boolean.parseBoolean(String.valueOf(params.get(MERGE_TABLE_DATA)))) {
					return d;
				}
				results.add(d);
			}
		}
		if (results.isEmpty()) {
			return null;
		}
		// The first table is copied, so appending the others leaves the datasource's own table as
		// it was.
		TableData merged = new TableData((TableData) results.get(0));
		for (int i = 1; i < results.size(); i++) {
			merged.add((TableData) results.get(i));
		}
		return merged;
	}

	/**
	 * Online datasources that have the metric for the object, best priority first. An object no
	 * datasource reports support for is asked of every online datasource holding it.
	 */
	private List<Datasource> supporting(AnObject obj, Metric metric) {
		List<Datasource> holding = new ArrayList<Datasource>();
		List<Datasource> ret = new ArrayList<Datasource>();
		// Support is checked against the top-level object: the metric's supporting set must
		// contain it.
		ObjectType type = obj.getTopLevel().getType();
		for (Datasource ds : onlineByPriority()) {
			if (!ds.contains(obj.getTopLevel())) {
				continue;
			}
			holding.add(ds);
			Map<String, Set<AnObject>> support = ds.getMetricSupport(type);
			Set<AnObject> objs = support != null ? support.get(metric.getPath()) : null;
			if (objs != null && objs.contains(obj.getTopLevel())) {
				ret.add(ds);
			}
		}
		// When no holding datasource reports support, all holders are tried in priority order.
		return ret.isEmpty() ? holding : ret;
	}

	/**
	 * With cacheOk false the raw data cache is bypassed; with andOrParents the parents of the
	 * object are tried in turn when the object itself has no data.
	 */
	@Override
	public Data getData(AnObject anObject, Metric metric, Interval interval, Map<String, Object> params,
			boolean andOrParents, boolean cacheOk) throws Exception, UnlicensedException {
		// The params are copied so the no-data-cache flag does not reach the caller's map.
		Map<String, Object> p = new HashMap<String, Object>(params);
		if (!cacheOk) {
			p.put("no-data-cache", "true");
		}
		// With andOrParents the loop climbs parent by parent until data is found or the parent is
		// null; otherwise only the object itself is tried.
		for (AnObject obj = anObject; obj != null; obj = andOrParents ? obj.getParent() : null) {
			Data d = getData(obj, interval, metric, p);
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Children of the item of the given type name: those the datasources discover, else the series
	 * (or first-column) names of the discovery metric's data.
	 */
	@Override
	public List<AnObject> getChildObjects(AnObject item, ObjectType childType, Interval interval, String metric,
			Map<String, Object> params) throws Exception {
		List<AnObject> ret = new ArrayList<AnObject>();
		ObjectType realType = null;
		// The last type within the item's type whose name matches the child type's name is used.
		for (ObjectType t : item.getType()) {
			if (t.getName().equals(childType.getName())) {
				realType = t;
			}
		}
		if (realType != null) {
			ret.addAll(getAllObjects(item, realType));
		}
		// Metric data is consulted only when the datasources found no children.
		if (ret.isEmpty() && metric != null) {
			Metric root = getMetrics(item.getTopLevel().getType());
			Metric m = root != null ? root.getByPath(metric) : null;
			// The metric path is resolved under the item's top-level type; an unknown path gives
			// no data and an empty result.
			Data d = m != null ? getData(item, interval, m, params) : null;
			ObjectType type = realType != null ? realType : childType;
			if (d instanceof SeriesArray) {
				for (int i = 0; i < ((SeriesArray) d).getSize(); i++) {
					ret.add(new AnObject(((SeriesArray) d).getSeries(i).getName(), type, item));
				}
			} else if (d instanceof TableData) {
				TableData t = (TableData) d;
				for (int i = 0; i < t.getRowCount(); i++) {
					// Each table row's first cell, as text, becomes a child name.
					ret.add(new AnObject(String.valueOf(t.getRow(i).get(0)), type, item));
				}
			}
		}
		return ret;
	}

	/**
	 * The metric's data for the object, keeping only the series of the named instances (all of
	 * them when names is empty).
	 */
	@Override
	public Data getInstanceData(AnObject anObject, ObjectType objectType, String metric, Interval interval,
			List<String> names, SortedMap<String, Object> params) throws Exception {
		// The path is resolved under the metric tree of the object's top-level type; an unknown
		// path throws.
		Metric root = getMetrics(anObject.getTopLevel().getType());
		Metric m = root != null ? root.getByPath(metric) : null;
		if (m == null) {
			throw new DataLayerException("Unknown metric " + metric + " for " + anObject.getType().getPath(), null);
		}
		Data d = getData(anObject, interval, m, params);
		// Data that is not a series array, or a null or empty names list, is returned unchanged.
		if (!(d instanceof SeriesArray) || names == null || names.isEmpty()) {
			return d;
		}
		SeriesArray all = (SeriesArray) d;
		SeriesArray ret = new SeriesArray(all.getName());
		for (int i = 0; i < all.getSize(); i++) {
			if (names.contains(all.getSeries(i).getName())) {
				ret.addItem(all.getSeries(i));
			}
		}
		// The filtered copy keeps the original's metric, interval and object.
		ret.setMetric(all.getMetric());
		ret.setInterval(all.getInterval());
		ret.setObject(all.getObject());
		return ret;
	}

	@Override
	public Array getObjectData(Collection<AnObject> objects, ObjectType objectType, Metric metric, Interval interval,
			SortedMap<String, Object> params) throws InterruptedException {
		// The container type for the metric is chosen by DataUtils.getContainingArray.
		Array ret = DataUtils.getContainingArray(metric);
		// Each object is served by the first datasource, in priority order, that returns data for
		// it. Later datasources are only asked for the objects still missing.
		Set<AnObject> remaining = new LinkedHashSet<AnObject>(objects);
		for (Datasource ds : onlineByPriority()) {
			List<AnObject> mine = new ArrayList<AnObject>();
			for (AnObject obj : remaining) {
				if (ds.contains(obj.getTopLevel())) {
					mine.add(obj);
				}
			}
			if (mine.isEmpty()) {
				continue;
			}
			Map<AnObject, Data> data = ds.getObjectData(mine, objectType, metric, interval, new HashMap<String, Object>(params));
			if (data == null) {
				continue;
			}
			for (Map.Entry<AnObject, Data> e : data.entrySet()) {
				if (e.getValue() != null) {
					// Each result is named after its object before it is added.
					e.getValue().setName(e.getKey().getName());
					ret.addItem(e.getValue());
					remaining.remove(e.getKey());
				}
			}
		}
		return ret;
	}

	/**
	 * Runs the SQL on each given datasource; with more than one result, tables are appended (in
	 * datasource priority order) and otherwise the first result is returned.
	 */
	@Override
	public Data getSqlData(String query, Interval interval, Map<String, Object> params, Set<Datasource> dss)
			throws InterruptedException {
		// Datasources are asked in priority order. A non-table first result is returned alone, and
		// a later result that is not a table is dropped.
		List<Datasource> ordered = new ArrayList<Datasource>(dss);
		Collections.sort(ordered, BY_PRIORITY);
		Data ret = null;
		for (Datasource ds : ordered) {
			Data d = ds.getSqlData(query, interval, new HashMap<String, Object>(params));
			if (d == null) {
				continue;
			}
			if (ret == null) {
				// The first table is copied, so appending later tables does not change the
				// datasource's own table.
				ret = d instanceof TableData ? new TableData((TableData) d) : d;
			} else if (ret instanceof TableData && d instanceof TableData) {
				((TableData) ret).add((TableData) d);
			}
		}
		return ret;
	}

	@Override
	public Set<String> discoverWorkloadSets(AnObject obj, Interval ivl) throws Exception, EvaluationException {
		Set<String> ret = new TreeSet<String>();
		for (Datasource ds : onlineByPriority()) {
			// Workload set names from every online datasource holding the system's top level are
			// merged and sorted.
			if (ds.contains(obj.getTopLevel())) {
				Set<String> sets = ds.discoverWorkloadSets(obj, ivl);
				if (sets != null) {
					ret.addAll(sets);
				}
			}
		}
		return ret;
	}

	/**
	 * The model input of a system over the interval, as model-export describes it (JSON): the system,
	 * workload set, summary type and interval, and per series of each supported metric its point
	 * count, minimum, average and maximum. The summary type is handed to the datasources.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String getModelInput(String system, Interval interval, String summaryType, String workloadSet)
			throws DataLayerException {
		AnObject obj = getObject(ObjectType.SYSTEM, system);
		if (obj == null) {
			throw new DataLayerException("The system '" + system + "' is unknown", null);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		// The summary type reaches the datasources only when one is given.
		if (summaryType != null) {
			params.put(Datasource.SUMMARY, summaryType);
		}
		JSONArray rows = new JSONArray();
		try {
			for (Metric m : getSupportedMetrics(obj)) {
				List<Series> series = new ArrayList<Series>();
				// collect turns each metric's data into the series listed below.
				ModelExportFunction.collect(getData(obj, interval, m, params), series);
				for (Series s : series) {
					// Series without points get no row.
					if (s.size() == 0) {
						continue;
					}
					JSONObject row = new JSONObject();
					row.put("metric", m.getPath());
					// A series with no instance gets an empty instance name.
					row.put("instance", s.getInstance() != null ? s.getInstance().getName() : "");
					row.put("points", s.size());
					row.put("minimum", s.getMin());
					row.put("average", s.getAvg());
					row.put("maximum", s.getMax());
					rows.add(row);
				}
			}
		} catch (InterruptedException | UnlicensedException e) {
			// Interrupt and licence errors are rethrown as a DataLayerException carrying only
			// their message.
			throw new DataLayerException(e.getMessage(), null);
		}
		JSONObject ret = new JSONObject();
		ret.put("system", obj.getName());
		ret.put("workload-set", workloadSet);
		ret.put("summary-type", summaryType);
		// Workload set and summary type are written as given, even when null.
		ret.put("interval", JSONUtils.createJsonFor(interval));
		ret.put("series", rows);
		return ret.toJSONString();
	}

	// ---------------------------------------------------------------- cache

	@Override
	public void clearFromCache(ObjectType objectType, Metric metric) {
		for (Datasource ds : datasources.values()) {
			// The metric is purged from the raw data cache of every datasource whose module
			// contains the type.
			if (ds.getModule().containsType(objectType)) {
				ds.purgeRawDataCache(metric);
			}
		}
	}

	@Override
	public void clearFromCache(Module module) {
		for (Datasource ds : datasources.values()) {
			if (ds.getModule() == module) {
				ds.clearCache();
			}
		}
	}

	@Override
	public void setRawDataCacheSizeInMB(int size) {
		// The cache is shared, so the new size applies to all datasources at once.
		rawDataCache.setMaxTotalSize(size);
	}

	@Override
	public List<Pair<EventMessage, EventMessage>> getRequestHistory() {
		return requestHistory;
	}

	// ---------------------------------------------------------------- files

	private static Properties loadProperties(File f) throws IOException {
		// Loads the file into new Properties; the stream is closed even when reading fails.
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}
}
