/*
 * Resolves each configured location into a report directory before any content is written, and
 * records the final file paths on the instance. The locations are captured from the instance at
 * construction. startReport, called by generateReport before getHtml, fills reportDirs in the same
 * order as those locations. Entries ending in the subclass's suffix are taken as full file paths.
 * Every other entry is a directory template, expanded through applyInstanceTemplate, with
 * getFileNameStr appended to it.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class FileSystemReportGenerator extends AbstractSurveyorReportGenerator {
	private static final Logger logger = Logger.getLogger(FileSystemReportGenerator.class);
	protected String[] dirs;
	private File reportDir;
	private List<File> reportDirs = new ArrayList<File>();

	protected FileSystemReportGenerator(ReportEventInstance rei) {
		super(rei);
		dirs = rei.getLocations();
	}

	protected abstract String getFileNameStr();
	protected abstract String getFileNameSuffix();

	public void startReport() throws IOException {
		String slash = File.separator;
		String fileNameStr = getFileNameStr();
		File reportsRoot = App.getPublisherReportsDir();
		String locs = "";
		for( String dirTemplate : dirs ) {
			// A full file path is recorded as given. Its parent becomes the directory: under the
			// web root when the path starts with "reports", otherwise resolved against the working
			// directory.
			if (dirTemplate.endsWith(getFileNameSuffix())) {
				locs += dirTemplate + ";";
				if (dirTemplate.startsWith("reports")) {
					dirTemplate = StringUtils.strReplace(dirTemplate, "/", slash);
					reportDir = new File(App.getWebRoot(), dirTemplate).getParentFile();
				} else {
					reportDir = new File(dirTemplate).getAbsoluteFile().getParentFile();
				}
			} else {
				if (dirTemplate.endsWith("/")) {
					dirTemplate = dirTemplate.substring(0, dirTemplate.length() - 1);
				}

				// Single quotes are turned into double quotes before the template is expanded.
				dirTemplate = dirTemplate.replace('\'', '"');
				logger.debug("dirTemplate=" + dirTemplate);
				String rdir = applyInstanceTemplate(dirTemplate);
				String rdirStr = StringUtils.strReplace(rdir, "/", slash);
				rdirStr = StringUtils.replaceSpecialCharForFilename(rdirStr, true);
				reportDir = new File(rdirStr);
				// A relative directory is placed under the publisher reports root. For example,
				// "sales" becomes reportsRoot/sales and is recorded as "reports/sales/index.html"
				// for HTML output.
				if (!reportDir.isAbsolute()) {
					if (rdirStr.startsWith("/"))
						rdirStr = rdirStr.substring(1);
					reportDir = new File(reportsRoot, rdirStr);
				}
				logger.debug("reportDir=" + reportDir.getPath());

				if (new File(rdirStr).isAbsolute()) {
					locs += reportDir.getPath() + slash + fileNameStr + ";";
				} else {
					rdirStr = StringUtils.strReplace(rdirStr, "\\", "/");
					locs += "reports" + (rdirStr.startsWith("/") ? "" : "/") + rdirStr + "/" + fileNameStr + ";";
				}

			}
			// Directories are created here, before any file is written, and the directory is added
			// even when mkdirs reports failure.
			reportDir.mkdirs();
			reportDirs.add(reportDir);
		}

		// The trailing ';' is removed. This needs at least one location, because an empty list
		// makes substring(0, -1) throw.
		rei.setLocation(locs.substring(0, locs.length() - 1));
	}

	protected List<File> getReportDirs() {
		return reportDirs;
	}
}
