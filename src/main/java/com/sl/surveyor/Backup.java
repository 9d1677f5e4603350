/*
 * Makes and restores .pkg backups of the application. A backup runs run, then backup, then
 * getAllBackupFiles, then createBackupFiles. getAllBackupFiles writes the internal database's
 * exports into a fresh temp staging directory and lists them with the live content files of the
 * application home. createBackupFiles zips that list and then deletes every staging directory
 * recorded in stagingDirs, so a list from getAllBackupFiles is meant to be zipped by
 * createBackupFiles on the same instance. A restore goes the other way: restore(File) reads the
 * whole package into a name-to-bytes map, and restore(Map) checks its version, stops the
 * application, writes the home files back through restoreFiles, restarts it and feeds the rest of
 * the map to the importers.
 */
package com.sl.surveyor;

import com.sl.surveyor.group.GroupExportImport;
import com.sl.surveyor.importer.PackageImporter;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.EmailRecord;
import com.sl.surveyor.publisher.EmailStore;
import com.sl.surveyor.publisher.ScheduleExportImport;
import com.sl.surveyor.publisher.ScheduleStore;
import com.sl.surveyor.report.JobExportImport;
import com.sl.surveyor.report.store.ViewExportImport;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.ui.HolidayUtil;
import com.sl.surveyor.utils.FileUtils;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Backups of the application's content, as packages (.pkg zips) in the backup directory of
 * {@link Config#getBackupDir()}.
 * <p>
 * A backup holds version.properties, the contents of the internal database as the package
 * exports write them (groups.xml with the meta-groups, group-property-defs.txt,
 * group-properties.txt, all_views.xml, schedules.xml, the job history as jobs.txt and the email
 * queue as emails.xml), and the settings and content kept as files in the application home:
 * user.properties, libraries.xml, the holiday calendar, modules/ (modules and their datasources),
 * templates/ and emails/ (the queued mails' files). The user and role store of com.sl.security
 * (users.xml, roles.xml, ldap.properties) is not part of a backup: a restore needs only the RESTORE
 * privilege, and must not change accounts, passwords or privileges (those take EDIT_USERS).
 * <p>
 * A restore stops the application, puts the files back (the modules directory in use is first
 * renamed to modules.bak), sets the internal database aside (as &lt;name&gt;.pre-restore, replacing
 * an older one) so that it is created afresh, starts
 * the application again in restore mode (the system status, kept, then reads the restored
 * settings), imports the package parts through {@link PackageImporter}, then the jobs and the
 * queued emails, seeds the job id sequence past the restored jobs, then starts messaging again
 * (when configured). schedules.xml is imported only when the map holds it.
 */
public class Backup implements Runnable {

	private static final Logger logger = Logger.getLogger(Backup.class);

	public static final String EXTENSION = ".pkg";
	public static final String VERSION_FILE = "version.properties";
	public static final String MODULES_DIR = "modules";
	public static final String MODULES_BACKUP_DIR = "modules.bak";
	/**
	 * Relative to the application home; restore deletes it when deleteStateCache is set, before
	 * the application starts again.
	 */
	public static final String CACHE_DIR = "cache";
	public static final String JOBS_FILE = "jobs.txt";
	public static final String EMAILS_FILE = "emails.xml";

	/** Files and directories of the application home that a backup holds. */
	static String[] getAppFiles() {
		// Names relative to App.getAppHome(). The same list drives both sides: addFiles walks each
		// on backup, and isAppFile picks the map entries restoreFiles writes back. The database
		// exports are not in it and go through the importers instead.
		return new String[] { "user.properties", "libraries.xml", HolidayUtil.SURVEYOR_FILE_NAME, MODULES_DIR,
				"templates", "emails" };
	}

	/** Reads and writes the email records of emails.xml. */
	private static XStream emailXStream() {
		// allowTypes lets XStream build EmailRecord objects when restore reads emails.xml back,
		// and the alias names each record's element "email". Backup and restore both use this
		// method, so the written and expected element names match.
		XStream xstream = new XStream();
		xstream.allowTypes(new Class[] { EmailRecord.class });
		xstream.alias("email", EmailRecord.class);
		return xstream;
	}

	/** Staging directories of exports not yet zipped. */
	private final Set<File> stagingDirs = new HashSet<File>();

	/** The scheduled backup: runs when backups are enabled. */
	@Override
	public void run() {
		// Only the scheduled path checks backup.enabled; backup() called directly always tries to
		// write a package.
		if (!App.getConfig().isBackupEnabled()) {
			logger.debug("Scheduled backups are disabled.");
			return;
		}
		// A failed backup is logged with its cause and not rethrown.
		try {
			File f = backup();
			logger.info("Backup written to " + f);
		} catch (Exception e) {
			logger.error("Backup failed", e);
		}
	}

	/**
	 * Writes a backup into the backup directory. While it is written the system status is
	 * SNAPSHOT.
	 *
	 * @return the backup file
	 */
	public File backup() throws Exception {
		SystemStatus status = App.getSystemStatus();
		// With no system status the backup runs without one; otherwise the status updateStatus
		// returns is put back in the finally block, whether the package was written or an
		// exception escaped.
		SystemStatus.Status previous = status == null ? null
				: status.updateStatus(SystemStatus.Status.SNAPSHOT, true);
		try {
			return createBackupFiles(getAllBackupFiles());
		} finally {
			if (status != null && previous != null) {
				status.updateStatus(previous, true);
			}
		}
	}

	/**
	 * The files a backup is made of: the exports of the internal database's content, written to a
	 * new staging directory, and the content files of the application home.
	 */
	public synchronized List<File> getAllBackupFiles() throws IOException {
		// Created under the JVM's temporary directory with the prefix "backup". Files below the
		// application home keep their relative path in the zip, while these exports are stored by
		// bare name (jobs.txt, emails.xml), the names restore looks up in the map.
		File staging = Files.createTempDirectory("backup").toFile();
		stagingDirs.add(staging);
		List<File> ret = new ArrayList<File>();

		// Written first; checkValid refuses a package without it.
		ret.add(write(staging, VERSION_FILE, CurrentVersion.getVersioning()));
		if (App.getGroups() != null) {
			StringWriter groupsOut = new StringWriter();
			new GroupExportImport().exportAll(App.getGroups(), groupsOut);
			ret.add(write(staging, "groups.xml", groupsOut.toString().getBytes("UTF-8")));
			// group-property-defs.txt and group-properties.txt
			Map<String, byte[]> groupProps = FileUtils.unzipToMap(new ZipInputStream(App.getGroups().exportPropertiesInZip()));
			for (Map.Entry<String, byte[]> e : groupProps.entrySet()) {
				// The properties zip carries its own version.properties; writing it would
				// overwrite the file just staged under the same name, so it is skipped.
				if (!VERSION_FILE.equals(e.getKey())) {
					ret.add(write(staging, e.getKey(), e.getValue()));
				}
			}
		}
		if (App.getViews() != null) {
			File viewsFile = new File(staging, "all_views.xml");
			Writer viewsOut = new OutputStreamWriter(new FileOutputStream(viewsFile), "UTF-8");
			new ViewExportImport().writeAsXMLAndClose(App.getViews().getCategories(), viewsOut, true,
					new HashSet<>(), new HashSet<>(), new HashSet<>(), new HashSet<>());
			ret.add(viewsFile);
		}
		ScheduleStore ss = App.getScheduleStore();
		if (ss != null) {
			StringWriter schedulesOut = new StringWriter();
			new ScheduleExportImport().exportSelectedSchedules(ss, ss.getAll(), schedulesOut);
			ret.add(write(staging, "schedules.xml", schedulesOut.toString().getBytes("UTF-8")));
		}
		if (App.getJobStore() != null) {
			File jobsFile = new File(staging, JOBS_FILE);
			new JobExportImport().exportJobs(App.getJobStore(), new OutputStreamWriter(new FileOutputStream(jobsFile), "UTF-8"));
			ret.add(jobsFile);
		}
		EmailStore es = App.getEmailStore();
		// A missing store or a null document writes no emails.xml, and restore then imports no
		// emails.
		Collection<EmailRecord> emails = es == null ? null : es.getEmailDocument();
		if (emails != null) {
			ret.add(write(staging, EMAILS_FILE, emailXStream().toXML(emails).getBytes("UTF-8")));
		}

		// These are the live files, not copies, read only when createBackupFiles zips them; a file
		// deleted in between makes Files.copy throw.
		for (String name : getAppFiles()) {
			addFiles(new File(App.getAppHome(), name), ret);
		}
		return ret;
	}

	/**
	 * Creates or overwrites dir/name with the bytes and returns the file for the backup list.
	 */
	private static File write(File dir, String name, byte[] content) throws IOException {
		File f = new File(dir, name);
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		return f;
	}

	/**
	 * Depth-first. A path that is neither a directory nor a regular file, such as a missing one,
	 * adds nothing, and a directory whose listFiles returns null is skipped; the order is whatever
	 * listFiles gives.
	 */
	private static void addFiles(File f, List<File> files) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					addFiles(child, files);
				}
			}
		} else if (f.isFile()) {
			files.add(f);
		}
	}

	/**
	 * Zips the files into a new package in the backup directory, named by the backup filename
	 * (host tokens applied) and the time. A file of the application home keeps its path below it
	 * (modules/...), any
	 * other file is stored by its name. Staging directories of getAllBackupFiles are removed.
	 *
	 * @return the package
	 */
	public synchronized File createBackupFiles(List<File> files) throws IOException {
		File dir = getBackupDirectory();
		String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		// the name may hold the host tokens $server, $ip and $fqdn that BackupWindow offers
		String base = ServletUtils.applyHostTemplate(App.getConfig().getBackupFilename()) + "_" + stamp;
		// When the name is taken a counter is appended: backup_<stamp>.pkg, then
		// backup_<stamp>_1.pkg, backup_<stamp>_2.pkg, until a free name is found.
		File zip = new File(dir, base + EXTENSION);
		for (int i = 1; zip.exists(); i++) {
			zip = new File(dir, base + "_" + i + EXTENSION);
		}
		// The trailing separator keeps a sibling directory such as app-old from matching a home
		// named app in the prefix test below.
		String home = App.getAppHome().getCanonicalPath() + File.separator;
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			Set<String> names = new HashSet<String>();
			for (File f : files) {
				String path = f.getCanonicalPath();
				// Canonical paths resolve links and dot segments before the test. A file at
				// modules/ds/x.xml under the home keeps that path, while staged exports in the
				// temp directory are stored by bare name such as groups.xml.
				String name = path.startsWith(home) ? path.substring(home.length()) : f.getName();
				// Zip names use '/' on every platform, which restoreFiles and isAppFile match
				// against.
				name = name.replace(File.separatorChar, '/');
				// The first file with a given entry name wins; later ones are skipped rather than
				// raising the ZipException a duplicate entry would cause.
				if (!names.add(name)) {
					continue;
				}
				out.putNextEntry(new ZipEntry(name));
				Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		} finally {
			// Runs even when zipping throws, so the staging directories are removed in every case.
			for (File staging : stagingDirs) {
				deleteRecursively(staging);
			}
			stagingDirs.clear();
		}
		return zip;
	}

	/** The backup directory (created when missing); a relative one is under the application home. */
	public File getBackupDirectory() {
		String dirStr = App.getConfig().getBackupDir();
		File dir = new File(dirStr);
		// The default "backups" becomes <home>/backups; an absolute setting is used as it is.
		if (!dir.isAbsolute()) {
			dir = new File(App.getAppHome(), dirStr);
		}
		// A directory that cannot be created is only logged; opening the package inside it then
		// fails in createBackupFiles.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			logger.warn("Unable to create backup directory " + dir);
		}
		return dir;
	}

	/**
	 * @return the version the backup comes from
	 * @throws Exception when the files are not a backup, or come from a later version
	 */
	public String checkValid(Map<String, byte[]> files) throws Exception {
		String version = CurrentVersion.getVersion(files.get(VERSION_FILE));
		if (version == null) {
			throw new Exception("This is not a valid backup file: it has no version information.");
		}
		// Refuses a package from a later version than this build, as the message states; otherwise
		// the package's version is returned.
		if (CurrentVersion.isEarlierThan(version)) {
			throw new Exception("This backup comes from version " + version + ", later than this version "
					+ CurrentVersion.getId() + ".");
		}
		return version;
	}

	public void restore(File backupFile, boolean deleteStateCache, boolean deleteModulesBackup) throws Exception {
		// The whole package is read into memory as a map of entry name to bytes before anything is
		// changed.
		restore(FileUtils.unzipToMap(new ZipInputStream(new FileInputStream(backupFile))), deleteStateCache,
				deleteModulesBackup);
	}

	/**
	 * Restores a backup (see the class comment). The system status is RESTORING meanwhile.
	 *
	 * @param deleteStateCache     also delete the datasources' cached state (WEB-INF/cache), so
	 *                             that they are read afresh
	 * @param deleteModulesBackup  delete the modules directory set aside (modules.bak) once done
	 * @return the messages of the import
	 */
	public Collection<EventMessage> restore(Map<String, byte[]> files, boolean deleteStateCache, boolean deleteModulesBackup)
			throws Exception {
		// Checked before the status changes or the application stops, so an invalid package leaves
		// the running application as it was.
		checkValid(files);
		Collection<EventMessage> messages = new ArrayList<EventMessage>();
		SystemStatus status = App.getSystemStatus();
		if (status != null) {
			status.updateStatus(SystemStatus.Status.RESTORING, true);
		}
		try {
			File home = App.getAppHome();
			Config config = App.getConfig();
			// Ports, paths and the database name are read while the application still runs and
			// reused for App.start. The ports are not in the property files, so the restored
			// user.properties cannot supply them.
			Properties startProps = new Properties();
			startProps.setProperty("app.dir", home.getPath());
			startProps.setProperty("app.webroot", App.getWebRoot().getPath());
			startProps.setProperty("server.port", Integer.toString(config.getPort()));
			startProps.setProperty("server.secureport", Integer.toString(config.getSecurePort()));
			String dbName = config.getInternalDBName();

			logger.info("Restore: stopping the application");
			App.shutdown();

			// One level of history: an older .pre-restore is deleted first so the rename has a
			// free target, and a failed rename throws before any file of the package is written.
			File db = new File(home, dbName);
			if (db.isDirectory()) {
				File aside = new File(home, dbName + ".pre-restore");
				deleteRecursively(aside);
				if (!db.renameTo(aside)) {
					throw new IOException("Unable to move the internal database " + db + " aside");
				}
			}
			// Files go back before App.start, so the restart reads the restored user.properties
			// and modules.
			restoreFiles(files, home);
			if (deleteStateCache) {
				deleteRecursively(new File(home, CACHE_DIR));
			}

			logger.info("Restore: starting the application");
			App.start(startProps, true);
			// a start in restore mode keeps the system status: it reads the restored settings now
			SystemStatus current = App.getSystemStatus();
			if (current != null) {
				current.conf = App.getConfig();
			}
			// The schedules flag follows whether the map holds schedules.xml; the imports run only
			// after the restart, into the freshly created internal database.
			messages.addAll(PackageImporter.importPackage(files, true, false, true, true, files.containsKey("schedules.xml"),
					false, false));
			// the jobs go in before the job id sequence, which starts past the highest of them
			List<String> seqMessages = new ArrayList<String>();
			if (files.containsKey(JOBS_FILE)) {
				// Messages of the job import share a list with those of the sequence creation and
				// become EventMessages below.
				new JobExportImport().importJobs(new InputStreamReader(new ByteArrayInputStream(files.get(JOBS_FILE)), "UTF-8"),
						App.getJobStore(), seqMessages);
			}
			if (files.containsKey(EMAILS_FILE)) {
				App.getEmailStore().importEmail((Collection<EmailRecord>) emailXStream().fromXML(
						new ByteArrayInputStream(files.get(EMAILS_FILE))));
			}
			App.createSequenceForJobID(seqMessages);
			for (String m : seqMessages) {
				messages.add(new EventMessage(m));
			}
			// Removed only at this point, so modules.bak stays when an earlier step throws.
			if (deleteModulesBackup) {
				deleteRecursively(new File(home, MODULES_BACKUP_DIR));
			}
			// a start in restore mode leaves messaging, stopped by the shutdown, to the restorer
			App.initMessagingService();
			for (EventMessage m : messages) {
				logger.info("Restore: " + m.getMessage());
			}
			logger.info("Restore complete");
			return messages;
		} finally {
			// READY is set on the status App holds after the restart, whether the restore
			// completed or threw.
			status = App.getSystemStatus();
			if (status != null) {
				status.updateStatus(SystemStatus.Status.READY, true);
			}
		}
	}

	/** Writes back the application-home files of the backup. */
	static void restoreFiles(Map<String, byte[]> files, File home) throws IOException {
		String homePath = home.getCanonicalPath() + File.separator;
		boolean hasModules = false;
		for (String name : files.keySet()) {
			// True when any entry lies under modules/, e.g. modules/ds/a.xml; a package without
			// module entries leaves the current modules directory where it is.
			hasModules |= name.startsWith(MODULES_DIR + "/");
		}
		if (hasModules) {
			File modules = new File(home, MODULES_DIR);
			File modulesBak = new File(home, MODULES_BACKUP_DIR);
			// The whole modules directory is set aside rather than merged, so modules absent from
			// the package do not stay in modules. Other directories such as templates are
			// overwritten file by file.
			if (modules.isDirectory()) {
				deleteRecursively(modulesBak);
				if (!modules.renameTo(modulesBak)) {
					throw new IOException("Unable to move " + modules + " aside");
				}
			}
		}
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			// Only entries named by getAppFiles are written; exports such as groups.xml or
			// jobs.txt are left to the importers.
			if (!isAppFile(e.getKey())) {
				continue;
			}
			File f = new File(home, e.getKey());
			// An entry such as templates/../../x resolves outside the home and is logged and
			// skipped.
			if (!f.getCanonicalPath().startsWith(homePath)) {
				logger.warn("Restore: skipping " + e.getKey() + ", outside the application home");
				continue;
			}
			// Parent directories are created as needed; an existing file is overwritten.
			f.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(f)) {
				out.write(e.getValue());
			}
		}
	}

	static boolean isAppFile(String name) {
		for (String appFile : getAppFiles()) {
			// Matches the name itself or a path below it. The entry modules/a.xml matches modules,
			// while emails.xml matches neither emails nor emails/, and modulesX/a matches nothing.
			if (name.equals(appFile) || name.startsWith(appFile + "/")) {
				return true;
			}
		}
		return false;
	}

	static void deleteRecursively(File f) {
		// A null or missing path does nothing, so callers pass directories that may not exist.
		if (f != null && f.exists()) {
			FileUtils.deleteDir(f);
		}
	}
}
