/*
 * start is synchronized and runs its setup only while App has no SqlSessionFactory, so repeated or
 * concurrent callers share one factory. The first call creates a temporary home whose name begins
 * with "test_files" and copies derbyInit.sql from the classpath into its classes folder. It then
 * sets that home and a Config over its two property files on App before building the factory on
 * App's internal data source.
 */
package com.sl.surveyor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.ibatis.session.SqlSessionFactory;

/**
 * Starts the internal database the way App does for an application home under "test_files": an
 * in-memory Derby database created by running WEB-INF/classes/derbyInit.sql, with the MyBatis
 * mappers on top. Started once per JVM.
 */
public final class InternalDBTestSupport {
	private InternalDBTestSupport() {
	}

	public static synchronized SqlSessionFactory start() throws Exception {
		if (App.getSqlSessionFactory() == null) {
			File home = Files.createTempDirectory("test_files").toFile();
			File classes = new File(home, "classes");
			classes.mkdirs();
			// If derbyInit.sql is missing from the classpath, in is null and Files.copy throws
			// NullPointerException.
			try (InputStream in = InternalDBTestSupport.class.getResourceAsStream("/derbyInit.sql")) {
				Files.copy(in, new File(classes, "derbyInit.sql").toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			App.setAppHome(home);
			App.setConfig(new Config(new File(home, "application.properties"), new File(home, "user.properties")));
			App.initSqlSessionFactory(App.getInternalDataSource(false, false));
		}
		return App.getSqlSessionFactory();
	}
}
