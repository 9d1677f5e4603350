/*
 * Builds test app homes from the modules in the source tree, so callers need the project root as
 * working directory. copyInto mirrors that tree into a home. newAppHome then sets up App's static
 * state in a fixed order: home, then a Config over the home's property files, then the scheduling
 * and worker services and the event bus. defaultProperties gives the property map that a
 * DatasourceType's createDatasource takes.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.App;
import com.sl.surveyor.Config;
import com.sl.surveyor.data.source.DatasourceType;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.functions.PropertyDef;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/** Test support: an app home holding a copy of the shipped modules (src/main/webapp/WEB-INF/modules). */
public final class ShippedModules {

	private ShippedModules() {
	}

	/** Copies the shipped modules into home/modules and returns that folder. */
	public static File copyInto(File home) throws IOException {
		Path shipped = new File("src/main/webapp/WEB-INF/modules").toPath();
		File modules = new File(home, "modules");
		try (Stream<Path> files = Files.walk(shipped)) {
			// Files.walk visits the root first and each directory before its contents, so every
			// target folder exists before a file is copied into it; the root relativizes to an
			// empty path and so maps to the modules folder itself.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = modules.toPath().resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					// Files.copy without options throws if the target exists, so the home must not
					// already hold these module files.
					Files.copy(p, to);
				}
			}
		}
		return modules;
	}

	/**
	 * A new app home under target/ (its path holds "test_files") with the shipped modules, set as App's home with its config,
	 * scheduling and worker services and the event bus started.
	 */
	public static File newAppHome() throws IOException {
		// The home is created under target with an absolute path whose name begins with
		// "test_files", and nothing here deletes it.
		File home = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "test_files").toFile();
		copyInto(home);
		App.setAppHome(home);
		App.setConfig(new Config(new File(home, "application.properties"), new File(home, "user.properties")));
		App.initSchedulingService();
		App.initWorkerService();
		Events.initialize();
		return home;
	}

	/** The datasource properties of a type: each property's value, or else its default. */
	public static Map<String, Object> defaultProperties(DatasourceType type) {
		Map<String, Object> props = new HashMap<String, Object>();
		for (Map.Entry<String, PropertyDef> e : type.getProperties().entrySet()) {
			// A set property value wins over the default; when both are null, null is stored,
			// which HashMap accepts.
			props.put(e.getKey(), e.getValue().getPropertyValue() != null ? e.getValue().getPropertyValue() : e.getValue().getDefaultValue());
		}
		return props;
	}
}
