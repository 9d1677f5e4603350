/*
 * Imports an exported package into the running application. A package is a zip file or a
 * directory, loaded into a map from entry name to bytes. Named entries are then applied in a fixed
 * order: intervals from user.properties, libraries, groups and group properties, views with their
 * images, and schedules. Each step appends EventMessage entries to a shared collection that is
 * returned to the caller. Separate helpers read package metadata from version.properties, count
 * items per entry for display, list packages under the application's packages folder, and reject
 * packages whose required version or build does not fit the running one.
 */
package com.sl.surveyor.importer;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.VersionStringComparator;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.group.GroupEvent;
import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.group.GroupResults;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.libraries.SurveyorLibraryEvent;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.publisher.ScheduleExportImport;
import com.sl.surveyor.publisher.ScheduleImportEvent;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.publisher.ScheduleViewUpdateEvent;
import com.sl.surveyor.report.ViewEvent;
import com.sl.surveyor.report.store.ImportViewVisitor;
import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.ui.ZKUtils;
import com.sl.surveyor.utils.FileUtils;
import com.sl.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipInputStream;

import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageImporter {
	private final static Logger logger = LoggerFactory.getLogger(PackageImporter.class);

	/**
	 * Imports every kind of content from the package file; removeViews defaults to false, so
	 * existing views are kept.
	 */
	public static Collection<EventMessage> importPackage(File f, boolean overwrite) throws Exception {
		return importPackage(f, overwrite, true, true, true, true, true);
	}

	public static Collection<EventMessage> importPackage(File f, boolean overwrite, boolean importLibraries, boolean importViews,
														 boolean importGroups, boolean importSchedules, boolean importIntervals) throws Exception {
		return importPackage(f, overwrite, importLibraries, importViews, importGroups, importSchedules, importIntervals, false);
	}

	/**
	 * Loads the file into a name-to-bytes map and runs the map-based import; errors from
	 * loadPackage propagate to the caller.
	 */
	public static Collection<EventMessage> importPackage(File f, boolean overwrite, boolean importLibraries, boolean importViews,
														 boolean importGroups, boolean importSchedules, boolean importIntervals, boolean removeViews) throws Exception {
		Collection<EventMessage> messages = new ArrayList<EventMessage>();
		Map<String,byte[]> files = loadPackage(f);
		messages.addAll(importPackage(files, overwrite, importLibraries, importViews, importGroups, importSchedules, importIntervals, removeViews));
		return messages;
	}

	/**
	 * Only the top-level entries of a directory are read. Entries that cannot be read, such as
	 * subdirectories, are skipped without a message. Anything that is not a directory is opened as
	 * a zip archive.
	 */
	public static Map<String,byte[]> loadPackage(File f) throws Exception {
		Map<String,byte[]> ret = new HashMap<String,byte[]>();
        if (f.isDirectory()) {
            for (File fileInDir : f.listFiles()) {
                try {
                    ret.put(fileInDir.getName(), java.nio.file.Files.readAllBytes(fileInDir.toPath()));
                } catch (IOException ignored) { }
            }
        } else {
            ret = FileUtils.unzipToMap(new ZipInputStream(new FileInputStream(f)));
        }
        return ret;
    }

	public static Collection<EventMessage> importPackage(Map<String,byte[]> files, boolean overwrite, boolean importLibraries,
														 boolean importViews, boolean importGroups, boolean importSchedules, boolean importIntervals) {
		return importPackage(files, overwrite, importLibraries, importViews, importGroups, importSchedules, importIntervals, false);
	}

	/**
	 * Steps run in this order: intervals, libraries, groups, views, schedules. Most failures are
	 * reported as messages rather than thrown.
	 */
	public static Collection<EventMessage> importPackage(Map<String,byte[]> files, boolean overwrite, boolean importLibraries,
														 boolean importViews, boolean importGroups, boolean importSchedules,
														 boolean importIntervals, boolean removeViews) {
		Collection<EventMessage> messages = new ArrayList<EventMessage>();

		// Without version.properties the package is taken to come from the running version, so no
		// view migration happens.
		String version = CurrentVersion.getId();
		if (files.containsKey("version.properties")) {
			version = CurrentVersion.getVersion(files.get("version.properties"));
		}

		if (importIntervals) {
			try {
				importIntervals(files, messages, overwrite);
			} catch (IOException e) {
				// An IOException from the interval step is only printed. It adds no message, and
				// the later steps still run.
				e.printStackTrace();
			}
		}

		if (importLibraries) {
			importLibraries(files, messages, overwrite);
		}

		if (importGroups) {
			importGroups(files, messages, overwrite);
		    // Group properties are imported together with groups, under the same flag.
		    importGroupProperties(files, messages, overwrite);
		}

		if (importViews) {
			// Packages older than 11.2.0 have their views rewritten first. The migrated bytes
			// replace all_views.xml in the caller's map, so the map is changed by this call.
			if (new VersionStringComparator().compare(version, "11.2.0") < 0) {
				files.put("all_views.xml", new ViewExportImport().migrateViews(files.get("all_views.xml")));
			}
			importViewsAndImages(files, messages, overwrite, removeViews);
		}

		if (importSchedules) {
		    // Schedules get the package version, so their import can allow for the format of that
		    // version.
		    importSchedules(version, files, messages, overwrite);
		}

		return messages;
	}

	/**
	 * Merges the imported library tree into the installed one, saves it, and announces the import
	 * with an event. Any exception becomes an ERROR message with the exception text.
	 */
	private static void importLibraries(Map<String,byte[]> files, Collection<EventMessage> messages, boolean overwrite) {
		try {
			LibrariesFile libs = App.getSurveyorLibraries();
			byte[] librariesData = files.get("libraries.xml");
			if (librariesData != null) {
				SurveyorLibrary importTree = libs.getRootLibraryFromStringReader(new StringReader(new String(librariesData)));
				// Counted before the merge, because afterwards every imported path would exist.
				// Example: with 3 leaf libraries, one of which already exists and overwrite false,
				// the count is 2.
				int count = 0;
				for (SurveyorLibrary l : importTree.getAllNodes()) {
					if (l.isLeaf() && (libs.getLibraries().getByPath(l.getPath()) == null || overwrite)) {
						count++;
					}
				}
				libs.getLibraries().mergeInTree(importTree, overwrite);
				libs.saveToDisk();
				messages.add(new EventMessage(count + " libraries were imported"));
				Events.throwEventAsynch(SurveyorLibraryEvent.getImported());
			}
		} catch (Exception e) {
			messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), e.getMessage()));
		}
	}

	/**
	 * Reads interval definitions by loading the package's user.properties into a temporary Config
	 * with an empty app properties file. Existing intervals are matched by name.
	 */
	private static void importIntervals(Map<String,byte[]> files, Collection<EventMessage> messages, boolean overwrite) throws IOException {
		byte[] userPropsData = files.get("user.properties");
		if (userPropsData != null) {
			File appPropsFile = File.createTempFile("app", "props");
			File userPropsFile = File.createTempFile("user", "props");
			FileUtils.saveToFile(userPropsData, userPropsFile);
			Config tmpConf = new Config(appPropsFile, userPropsFile);
			// Both temp files are removed once tmpConf is built; the interval definitions are then
			// taken from tmpConf.
			appPropsFile.delete();
			userPropsFile.delete();
			for (Map.Entry<String, IntervalDefinition> e : tmpConf.getIntervalDefs().entrySet()) {
				IntervalDefinition ivl = e.getValue();
				IntervalDefinition existingInterval = App.getIntervals().getIntervalByName(e.getValue().getName());
				// A name that already exists is updated in place only when overwrite is set;
				// otherwise it is left alone and no message is added.
				if (existingInterval != null) {
					if (overwrite) {
						App.getIntervals().updateStoredInterval(existingInterval, ivl.getName(), ivl.isOnlySkipWhenEndpointNonBusiness(), ivl.getStartProperties(), ivl.getEndProperties());
						messages.add(new EventMessage("Interval " + ivl.getName() + " was overwritten"));
					}
				} else {
					// A new definition is built from the imported fields, with null as the first
					// argument, instead of storing the imported object as is.
					IntervalDefinition newIvl = new IntervalDefinition(null, ivl.getName(), ivl.getStartProperties(), ivl.getEndProperties());
					newIvl.setOnlySkipWhenEndpointNonBusiness(ivl.isOnlySkipWhenEndpointNonBusiness());
					App.getIntervals().addStoredInterval(newIvl);
					messages.add(new EventMessage("Interval " + ivl.getName() + " was added"));
				}
			}
		}
	}

	/**
	 * Parses groups.xml and populates the application's groups, passing the import's own messages
	 * back. A null parse result gives a failure message, and no event is fired.
	 */
	private static void importGroups(Map<String,byte[]> files, Collection<EventMessage> messages, boolean overwrite) {
		byte[] groupsBytes = files.get("groups.xml");
		if (groupsBytes != null) {
			GroupExportImport groupImport = new GroupExportImport();
			GroupResults results = groupImport.getGroups(new InputStreamReader(new ByteArrayInputStream(groupsBytes)));
			if (results != null) {
				groupImport.populateAll(App.getGroups(), results, overwrite);
				messages.addAll(groupImport.getMessages());
				GroupEvent ge = new GroupEvent(null, null);
				ge.setImport(true);
				Events.throwEventAsynch(ge);
			} else {
				messages.add(new EventMessage("Problem restoring groups from backup."));
			}
		}
	}

	/**
	 * group-property-defs.txt is required; without it nothing is restored, even if
	 * group-properties.txt is present. The properties file is optional and is passed as null when
	 * absent.
	 */
	private static void importGroupProperties(Map<String,byte[]> files, Collection<EventMessage> messages, boolean overwrite) {
		byte[] defBytes = files.get("group-property-defs.txt");
		byte[] propsBytes = files.get("group-properties.txt");
		if (defBytes != null) {
			InputStream defIS = new ByteArrayInputStream(defBytes);
			Reader defIn = new InputStreamReader(defIS);
			List<String> msgs = new ArrayList<String>();
			if (propsBytes != null) {
				InputStream propsIS = new ByteArrayInputStream(propsBytes);
				Reader propsIn = new InputStreamReader(propsIS);
				App.getGroups().restoreProperties(defIn, propsIn, msgs);
			} else {
				App.getGroups().restoreProperties(defIn, null, msgs);
			}
			for (String msg : msgs) {
				messages.add(new EventMessage(msg));
			}
		}
	}

	/**
	 * Only a JDOMException is turned into an ERROR message. The ScheduleImportEvent fires only
	 * after importSchedules returns normally.
	 */
	private static void importSchedules(String version, Map<String,byte[]> files, Collection<EventMessage> messages, boolean overwrite) {
		byte[] scheduleBytes = files.get("schedules.xml");
		if (scheduleBytes != null) {
			try {
				InputStream is = new ByteArrayInputStream(scheduleBytes);
				Reader in = new InputStreamReader(is);
				ScheduleExportImport scheduleExportImport = new ScheduleExportImport();
				scheduleExportImport.setOverwrite(overwrite);
				scheduleExportImport.importSchedules(version, in, App.getScheduleStore(), false, messages);
				Events.throwEventAsynch(new ScheduleImportEvent());
			} catch (JDOMException e) {
				String msg = "Problem restoring schedules from backup.";
				messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));
			}
		}
	}

	/**
	 * Deletes every schedule whose view id equals the removed view's id, and fires an update event
	 * for each one.
	 */
	private static void handleSchedulesOnViewDelete(ViewInfo viewToRemove) {
		ScheduleStore ss = App.getScheduleStore();
		List<ReportSchedule> schedules = ss.getAll();
		// Matches are gathered before any delete, so the store is never changed while its list is
		// being walked.
		List<ReportSchedule> schedulesToDelete = new ArrayList<ReportSchedule>();
		for (ReportSchedule rs : schedules) {
			if (rs.getViewId().equals(viewToRemove.getId())) {
				schedulesToDelete.add(rs);
			}
		}
		for (ReportSchedule rs : schedulesToDelete) {
			logger.trace("      Deleting Schedule: \"" + rs.getName() + "\"");
			ss.delete(rs);
			Events.throwEventAsynch(new ScheduleViewUpdateEvent(rs));
		}
	}

	/**
	 * Only categories that appear in the import are examined. In each, every stored view whose
	 * name was not imported is deleted. Example: the import has Sales/A and Sales/B, and the store
	 * has Sales/A, Sales/C and Ops/X. Only Sales/C is removed; Ops is untouched.
	 */
	private static void removeUnreferencedViews(ViewStore viewStore, Collection<Pair<String, String>> importedViews) {
		logger.trace("removeUnreferencedViews()...");
		// Groups the (category, view) pairs by category name, so each category is looked up once.
		Map<String, Collection<String>> importMap = new HashMap<String, Collection<String>>();
		for (Pair<String, String> pair : importedViews) {
			String categoryName = pair.getFirst();
			String viewName = pair.getSecond();
			Collection<String> views = importMap.get(categoryName);
			if (null == views) {
				views = new ArrayList<String>();
				importMap.put(categoryName, views);
			}
			views.add(viewName);
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Imported Views:");
			for (Map.Entry<String, Collection<String>> entry : importMap.entrySet()) {
				String categoryName = entry.getKey();
				Collection<String> viewNames = entry.getValue();
				logger.trace("  Category: \"" + categoryName + "\"");
				for (String viewName : viewNames) {
					logger.trace("    View: \"" + viewName + "\"");
				}
			}
		}
		logger.trace("Existing Views:");
		// Views to remove are collected in full before any deletion, so the category's view
		// collection is not changed while it is being iterated.
		Map<String, Collection<String>> removeMap = new HashMap<String, Collection<String>>();
		for (Map.Entry<String, Collection<String>> entry : importMap.entrySet()) {
			String categoryName = entry.getKey();
			Collection<String> importedViewNames = entry.getValue();
			Collection<String> viewNamesToRemove = new ArrayList<String>();
			ViewCategory category = viewStore.getCategory(categoryName, true);
			Collection<ViewInfo> views = category.getViews();
			logger.trace("  Category: \"" + category.getName() + "\"");
			for (ViewInfo vi : views) {
				String viewName = vi.getName();
				logger.trace("    View: \"" + viewName + "\"");
				if (!importedViewNames.contains(viewName)) {
					viewNamesToRemove.add(viewName);
				}
			}
			if (viewNamesToRemove.size() > 0) {
				removeMap.put(categoryName, viewNamesToRemove);
			}
		}
		logger.trace("Views To Remove:");
		for (Map.Entry<String, Collection<String>> entry : removeMap.entrySet()) {
			String categoryName = entry.getKey();
			Collection<String> viewNames = entry.getValue();
			logger.trace("  Category: \"" + categoryName + "\"");
			for (String viewName : viewNames) {
				logger.trace("    View: \"" + viewName + "\"");
				// For each removal, the view is deleted, a delete ViewEvent is fired, the action
				// is logged as a user action, and schedules that point at the view are deleted.
				ViewInfo viewToRemove = viewStore.getView(categoryName, viewName);
				viewStore.deleteView(viewToRemove);
				ViewEvent ve = new ViewEvent(viewToRemove, null);
				ve.setDelete(true);
				Events.throwEventAsynch(ve);
				ZKUtils.logUserAction("remove view", categoryName + "/" + viewName);
				handleSchedulesOnViewDelete(viewToRemove);
			}
		}
		logger.trace("removeUnreferencedViews()...Complete");
	}

	/**
	 * Imports views from all_views.xml through an ImportViewVisitor, then writes image entries
	 * into the web root's images folder. Images are handled even when the package has no views
	 * file.
	 */
	private static void importViewsAndImages(Map<String,byte[]> files, Collection<EventMessage> messages,
											 boolean overwrite, boolean removeViews) {
		byte[] viewBytes = files.get("all_views.xml");
		if (viewBytes != null) {
			ViewStore viewStore = App.getViews();
			try {
				InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(viewBytes), "UTF-8");
				ViewExportImport importer = new ViewExportImport();
				ImportViewVisitor visitor = new ImportViewVisitor(viewStore, importer, overwrite);
				importer.loadViewCategoriesFromReader(isr, visitor);

				messages.addAll(visitor.getMessages());
				Collection<Pair<String, String>> importedViews = visitor.getImportedViews();
				ViewEvent ve = new ViewEvent(null, null);
				ve.setImported(importedViews);
				Events.throwEventAsynch(ve);
				// Pluralised count, for example "1 view was imported" or "3 views were imported".
				messages.add(new EventMessage((importedViews.size() == 1 ? "1 view was" : importedViews.size() + " views were") + " imported"));
				// Removal uses the names the visitor reports as imported, so it runs after the
				// whole file has been loaded.
				if (removeViews) {
					removeUnreferencedViews(viewStore, importedViews);
				}

			} catch (UnsupportedEncodingException e) {
				String msg = "views file: UTF-8 is not supported encoding.";
				messages.add(new EventMessage(msg));
			}
		}
		for (Map.Entry<String, byte[]> file : files.entrySet()) {
			// The extension match is case-sensitive, so an entry ending in .PNG is not treated as
			// an image.
			if (file.getKey().endsWith(".gif") || file.getKey().endsWith(".jpg") || file.getKey().endsWith(".png") || file.getKey().endsWith(".bmp")) {
				File imagesDir = new File(App.getWebRoot(), "images");
				File imgFile = new File(imagesDir, file.getKey());
				try {
					// Entry names come from the package, so the resolved path must stay under
					// images. Example: an entry named ../x.png resolves outside the folder and
					// gets an error message.
					if (!isInsideDir(imagesDir, imgFile)) {
						String msg = "Error extracting image: " + file.getKey() + ", invalid path";
						messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));
					} else if (imgFile.exists()) {
						// An existing image is replaced only with overwrite; otherwise it is
						// skipped with no message.
						if (overwrite) {
							FileUtils.saveToFile(file.getValue(), imgFile);
							messages.add(new EventMessage("Image " + file.getKey() + " was overwritten"));
						}
					} else {
						FileUtils.saveToFile(file.getValue(), imgFile);
						messages.add(new EventMessage("Image " + file.getKey() + " was added"));
					}
				} catch (IOException e) {
					String msg = "Error extracting image: " + file.getKey() + ", " + e.getMessage();
					messages.add(new EventMessage(EventMessage.Type.ERROR, new Date(), msg));
				}
			}
		}

	}

	/**
	 * Compares canonical paths, so any .. segments and links are resolved first. The trailing
	 * separator keeps a sibling such as images2/a.png from passing the prefix test for images.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	// Parser for package XML that does not resolve external entities
	private static SAXBuilder newSafeBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	@SuppressWarnings("unchecked")
	public static int getItemCount(Map<String,byte[]> files, String filename) {
		int ret = -1;
		byte[] bytes = files.get(filename);
		if (bytes != null) {
			try {
				if (filename.equals("all_views.xml")) {
					InputStream is = new ByteArrayInputStream(bytes);
					Reader in = new InputStreamReader(is);
					Document doc = newSafeBuilder().build(in);
					int count = 0;
					// Views are counted as view elements under each category element, summed over
					// all categories.
					List<Element> cats = doc.getRootElement().getChildren("category");
					for (Element cat: cats) {
						count += cat.getChildren("view").size();
					}
					ret = count;
				} else if (filename.equals("schedules.xml")) {
                    InputStream is = new ByteArrayInputStream(bytes);
                    Reader in = new InputStreamReader(is);
                    Document doc = newSafeBuilder().build(in);
                    List<Element> schedList = doc.getRootElement().getChildren("schedule");
                    ret = schedList.size();
				} else if (filename.equals("groups.xml")) {
					InputStream is = new ByteArrayInputStream(bytes);
					Reader in = new InputStreamReader(is);
					Document doc = newSafeBuilder().build(in);
					// Counts every direct child of the root except root-group elements. Example: 5
					// children of which 1 is root-group gives 4.
					ret = doc.getRootElement().getChildren().size();
					ret -= doc.getRootElement().getChildren("root-group").size();
				} else if (filename.equals("libraries.xml")) {
                    InputStream is = new ByteArrayInputStream(bytes);
                    Reader in = new InputStreamReader(is);
                    Document doc = newSafeBuilder().build(in);
                    // Counts library nodes at any depth whose type is script or template.
                    ret = new JDOMXPath("//library[@type='script' | @type='template']").selectNodes(doc).size();
                } else if (filename.equals("user.properties")) {
					InputStream is = new ByteArrayInputStream(bytes);
					Properties props = new Properties();
					props.load(is);
					// Set to 0 only after load succeeds, so a properties file that fails to load
					// still gives -1.
					ret = 0;
					for (Object key : props.keySet()) {
						// Every key starting with interval counts once, so several keys for one
						// interval are each counted.
						if (key.toString().startsWith("interval")) {
							ret++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Maps display strings to package files, sorted by the TreeMap. Two packages with the same
	 * display string keep only the one listed last. An absent packages folder gives an empty map.
	 */
	public static Map<String, File> getLibraryPackages() {
		Map<String, File> ret = new TreeMap<String, File>();
		File packagesDir = new File(App.getAppHome(), "packages");
		if (!packagesDir.exists()) {
			return ret;
		}
		for (File f : packagesDir.listFiles()) {
			// Every entry is kept except a directory named default; a plain file named default is
			// still included.
			if (!f.isDirectory() || (!f.getName().equals("default"))) {
				ret.put(getPackageDisplayString(f), f);
			}
		}
		return ret;
	}

	/**
	 * Example: sales.pkg with package-name unset and package-version 3 becomes "sales v3". A
	 * package-name in version.properties takes the place of the file name, including the fixed
	 * label for initial.
	 */
	private static String getPackageDisplayString(File f) {
		String ret = f.getName();
		if (f.isDirectory() && ret.equals("initial") || f.isFile() && ret.equals("initial.pkg")) {
			ret = "Surveyor Factory Defaults";
		}
		PackageInfo pi = getPackageInfo(f);
		if (pi.packageName != null) ret = pi.packageName;
		if (ret.endsWith(".pkg")) {
			ret = ret.replace(".pkg", "");
		}
		if (pi.packageVersion != null) ret += " v" + pi.packageVersion;
		return ret;
	}

	/**
	 * Metadata read from version.properties. Any field stays null when its key is missing or the
	 * package could not be read.
	 */
	public static class PackageInfo {
		public String requiresSurveyorVersion;
		public String packageVersion;
		public String packageName;
		public String packageDescription;
		public String requiresSurveyorBuild;
	}

	/**
	 * A directory contributes only its version.properties, while an archive is fully unzipped to
	 * find it. Read errors give a PackageInfo with all fields null, so the version check is then
	 * skipped.
	 */
	public static PackageInfo getPackageInfo(File f) {
		PackageInfo ret = new PackageInfo();
		if (f.isDirectory()) {
			File versionFile = new File(f, "version.properties");
			if (versionFile.isFile()) {
				try {
					Map<String,byte[]> files = new HashMap<String,byte[]>();
					files.put("version.properties", FileUtils.loadFromFile(versionFile).getBytes());
					ret = getPackageInfo(files);
				} catch (IOException ignore) { }
			}
		} else {
			try {
				Map<String,byte[]> files = FileUtils.unzipToMap(new ZipInputStream(new FileInputStream(f)));
				ret = getPackageInfo(files);
			} catch (FileNotFoundException ignore) { }
			catch (IOException ignore) { }
		}
		return ret;
	}

	/**
	 * When version.properties or its version key is missing, the required version is the running
	 * version's id, so the package passes the newer-version check.
	 */
	public static PackageInfo getPackageInfo(Map<String, byte[]> files) {
		PackageInfo ret = new PackageInfo();
		byte[] versioningBytes = files.get("version.properties");
		if (versioningBytes != null) {
			try {
				Properties p = new Properties();
				p.load(new ByteArrayInputStream(versioningBytes));
				ret.packageName = p.getProperty("package-name");
				ret.requiresSurveyorVersion = p.getProperty("version", CurrentVersion.getId());
				ret.requiresSurveyorBuild = p.getProperty("build");
				ret.packageDescription = p.getProperty("package-description");
				ret.packageVersion = p.getProperty("package-version");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ret.requiresSurveyorVersion = CurrentVersion.getId();
		}
		return ret;
	}

	/**
	 * Throws when the package needs a newer version, comes from before 2.7.1, or needs a newer
	 * build. A null info returns without any check.
	 */
	public static void validateAgainstThisVersion(PackageInfo info) throws Exception {
		if (info == null) return;
		if (info.requiresSurveyorVersion != null) {

			if (CurrentVersion.isEarlierThan(info.requiresSurveyorVersion)) {
				throw new Exception("This package requires a newer version of Surveyor: " + info.requiresSurveyorVersion);
			} else if (new VersionStringComparator().compare(info.requiresSurveyorVersion, "2.7.1") < 0) {
				throw new Exception("Imports from Surveyor " + info.requiresSurveyorVersion + " are not supported by this version.");
			}

		}
		if (info.requiresSurveyorBuild != null) {
			if (info.requiresSurveyorVersion == null || !info.requiresSurveyorVersion.equals("2.7.1")) { // build check is skipped for 2.7.1 packages
				String requiresBuild;
				List<Integer> verParts = CurrentVersion.getVersionParts(info.requiresSurveyorBuild);
				if (verParts.size() == 3) {
					requiresBuild = verParts.get(0).toString() + "." + verParts.get(1).toString() + ".0.0";
				} else if (verParts.size() == 4) {
					requiresBuild = info.requiresSurveyorBuild;
					requiresBuild = verParts.get(0).toString() + "." + verParts.get(1).toString() + "." + verParts.get(2).toString() + ".0";
				} else {
					requiresBuild = info.requiresSurveyorBuild;
				}
				// Throws when the running build compares lower than the cut-down required build.
				// Equal builds pass.
				if (new VersionStringComparator().compare(CurrentVersion.getBuildNumber(), requiresBuild) < 0) {
					throw new Exception("This package requires Surveyor build " + requiresBuild + " or newer." +
							"The current Surveyor build is " + CurrentVersion.getBuildNumber() + ".");
				}
			}
		}
	}
}
