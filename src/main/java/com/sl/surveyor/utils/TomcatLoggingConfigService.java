/*
 * Reads and writes the log4j.properties file kept at classes/log4j.properties under the
 * application home, in text form, and can touch its modification time. All three operations
 * resolve the same file through getLoggingConfigFile.
 */
package com.sl.surveyor.utils;

import com.sl.surveyor.App;

import java.io.File;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomcatLoggingConfigService implements LoggingConfigService {

	private static final Logger logger = LoggerFactory.getLogger(TomcatLoggingConfigService.class);
	public static final String RELATIVE_PATH_TO_LOG_CONFIG = "classes/log4j.properties";

	protected File getLoggingConfigFile() {
		// Resolved on each call from App.getAppHome(), so it follows changes to the application
		// home.
		return new File(App.getAppHome(), RELATIVE_PATH_TO_LOG_CONFIG);
	}

	@Override
	public String getLoggingConfiguration() throws Exception {
		return FileUtils.loadFromFile(getLoggingConfigFile());
	}

	@Override
	public boolean saveLoggingConfiguration(String loggingConfiguration) throws Exception {
		// Written in the platform default charset. The method returns true whenever no exception
		// is thrown, and failures reach the caller as exceptions.
		FileUtils.saveToFile(loggingConfiguration, getLoggingConfigFile(), Charset.defaultCharset().name());
		return true;
	}

	@Override
	public boolean resetLoggingToDefaultConfig() {
		File logFile = getLoggingConfigFile();

		if (logFile == null || !logFile.canWrite()) {
			return false;
		}

		// Only the modification time changes; the file contents are not rewritten. The method
		// returns false if the file cannot be written.
		logFile.setLastModified(System.currentTimeMillis());

		return true;
	}

}
