/*
 * Opens Tomcat's surveyor.log, or a numbered rolled-over copy of it, under catalina.home/logs as
 * an input stream. Both entry points add a suffix and go through the same steps: build the file
 * path, check that the file is readable, then open a FileInputStream. A missing or unreadable file
 * returns null, while an unset catalina.home or a failed open throws a RuntimeException.
 */
package com.sl.surveyor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TomcatAppLogInputStreamProvider implements AppLogInputStreamProvider {

	private static final Logger logger = LoggerFactory.getLogger(TomcatAppLogInputStreamProvider.class);

	@Override
	public InputStream getInputStream() {
		return getInputStreamBySuffix("");
	}

	@Override
	public InputStream getRolledOverLogInputStream(int rolledOverVersionn) {
		// The version is appended after a dot, so 2 opens surveyor.log.2.
		return getInputStreamBySuffix("." + rolledOverVersionn);
	}

	protected InputStream getInputStreamBySuffix(String suffix) {
		File logFile = getLogFile(suffix);

		if (logFile == null) {
			// Callers must handle null here, which also reaches getInputStream callers.
			return null;
		}

		return getInputStreamFromFile(logFile);
	}

	protected File getLogFile(String suffix) {
		final String catalineHomeProp = "catalina.home";
		String path = System.getProperty(catalineHomeProp);

		// An empty or unset catalina.home throws instead of returning null, which separates a
		// configuration problem from a file that is just absent.
		if (org.apache.commons.lang.StringUtils.isEmpty(path)) {
			logger.error("The System property, '{}', was not set. Unable to retrieve the log file", catalineHomeProp);
			throw new RuntimeException("System property, " + catalineHomeProp + " was not set. Unable to retrieve log file.");
		}

		// For example, with catalina.home set to /opt/tomcat and suffix ".1", this gives
		// /opt/tomcat/logs/surveyor.log.1 on Unix.
		String filePath = path + File.separator + "logs" + File.separator + "surveyor.log" + suffix;
		File logFile = new File(filePath);

		if (!logFile.isFile() || !logFile.canRead()) {
			logger.error("File '{}' either is not a file or is not accessable by this program.", filePath);
			return null;
		}

		return logFile;

	}

	protected InputStream getInputStreamFromFile(File logFile) {
		FileInputStream inputStream = null;

		try {
			// The stream is returned open, so the caller owns it and must close it.
			inputStream = new FileInputStream(logFile);
		} catch (FileNotFoundException e) {
			String message = "Exception trying to instantiate FileInputStream for file " + ((logFile == null) ? null : logFile.getAbsolutePath());
			logger.error(message, e);
			throw new RuntimeException(message, e);
		}

		return inputStream;
	}

}
