/*
 * Keeps a settings file in memory for a subclass. open() loads the file or applies the defaults
 * and writes them; save() writes the whole tree and records the file's modification time.
 * isStale() compares the path and that time, so an owner such as Users.getInstance() can reload
 * after an outside change. Subclasses supply createDefaults, read and toXml and must call open()
 * themselves.
 */
package com.sl.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * A security settings file of appHome (roles.xml, users.xml) held in memory: read when it exists,
 * else started from the defaults and written out; written again on each change. A null file
 * (no appHome) is kept in memory only.
 */
abstract class XmlSettingsFile {
	private final Logger logger = Logger.getLogger(getClass());

	final File file;
	private final String what;
	/**
	 * Updated by save(), so this object's own writes do not count as outside changes.
	 */
	private long loadedModified;

	XmlSettingsFile(File file, String what) {
		this.file = file;
		this.what = what;
	}

	/** Called at the end of the subclass's constructor, once its own fields are set. */
	final void open() {
		// A file that exists but cannot be parsed leaves the settings empty; the defaults are not
		// used.
		if (file != null && file.exists()) {
			load();
		} else {
			createDefaults();
			if (file != null) {
				try {
					save();
				} catch (IllegalStateException e) {
					// A failed first save is only logged, so the defaults still apply in memory.
					logger.error(e.getMessage());
				}
			}
		}
	}

	/** True when this is not the file f as it is now: appHome moved, or the file changed on disk (a restore). */
	final boolean isStale(File f) {
		// Example: a null f against a null file is not stale; a different path, or the same path
		// with a new modification time, is.
		return !(f == null ? file == null : f.equals(file)) || (f != null && f.lastModified() != loadedModified);
	}

	private void load() {
		// A file that cannot be read is not read again until it changes.
		loadedModified = file.lastModified();
		try {
			read(new SAXBuilder().build(file).getRootElement());
		} catch (Exception e) {
			logger.error("Could not read " + what + " from " + file, e);
		}
	}

	final void save() {
		if (file == null) {
			return;
		}
		Element root = toXml();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				new XMLOutputter("  ", true, "UTF-8").output(new Document(root), out);
			} finally {
				out.close();
			}
			loadedModified = file.lastModified();
		} catch (Exception e) {
			throw new IllegalStateException("Could not save " + what + " to " + file + ": " + e.getMessage(), e);
		}
	}

	/** Fills in the settings of a new install. */
	abstract void createDefaults();

	/** Takes the settings from the file's root element. */
	abstract void read(Element root);

	/** The root element the settings are written as. */
	abstract Element toXml();
}
