/*
 * Renders a report's HTML to PDF files on disk, one per location of the report event instance.
 * getFileNameStr builds the file name by expanding the instance template, replacing special
 * characters and appending .pdf. getHtml builds the output text, percent-encodes spaces in image
 * references, and then renders it with a single PD4ML engine into each location. It logs a message
 * for each saved file and keeps the first file, which getOutputFile returns.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zefer.pd4ml.PD4ML;

/**
 * A ReportGenerator that places results in the local file system in PDF format.
 */
public class PdfReportGenerator extends FileSystemReportGenerator {
	
	/**
	 * First file written by the latest getHtml call; it stays null until getHtml writes at least
	 * one location.
	 */
	private File outFile;
	
	public PdfReportGenerator(ReportEventInstance rei) {
		super(rei);
	}

	@Override
	protected String getFileNameStr() {
		// The template is expanded before cleaning, so text the template produces is cleaned too;
		// .pdf is appended after cleaning.
		String fileNameStr = applyInstanceTemplate(getFileName());
		fileNameStr = StringUtils.replaceSpecialCharForFilename(fileNameStr, false);
		return fileNameStr + getFileNameSuffix();
	}

	@Override
	protected String getFileNameSuffix() {
		return ".pdf";
	}

	/**
	 * Renders the report as a PDF into each configured file location.
	 */
	@Override
	public void getHtml(ReportSchedule rs, String inputs) throws Exception {
		String outputText = buildOutputText(rs, inputs, getBaseDate());
		// For example, src='images/my logo.png' becomes src='images/my%20logo.png'; the lazy group
		// stops at the first closing quote of either kind.
		Pattern p = Pattern.compile("(src=[\"']images\\/)(.*?)([\"'])");
		Matcher m = p.matcher(outputText);

		// encode spaces in image references
		if (m.find()) {
			StringBuffer newOutputText = new StringBuffer();
			m.appendReplacement(newOutputText, m.group(1)
					+ m.group(2).replaceAll(" ", "%20") + m.group(3));
			while (m.find()) {
				m.appendReplacement(newOutputText, m.group(1)
						+ m.group(2).replaceAll(" ", "%20") + m.group(3));
			}
			m.appendTail(newOutputText);
			outputText = newOutputText.toString();
		}
		
		PD4ML buildPDFEngine = ServletUtils.buildPDFEngine(getOutputHTML());
		
		int count = 0;
		for (String loc : rei.getLocations()) {
			count++;
			File outputFile;
			File reportDir = new File(loc);
			// Relative locations resolve under the web root, so reports/a.pdf becomes
			// <webroot>/reports/a.pdf.
			if (!reportDir.isAbsolute())
				outputFile = new File(App.getWebRoot(), loc);
			else
				outputFile = reportDir;
			// try-with-resources closes and flushes the stream even when render throws, and the
			// exception then stops the remaining locations.
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
				buildPDFEngine.render(new StringReader(outputText), out);
			}
			String msg = MessageFormat.format(bundle.getString("log.report_has_been_saved_to"), outputFile.getPath());
			rei.addMessage(EventMessage.Type.INFO, msg);
			// Only the first location is kept; with no locations the field keeps its earlier
			// value.
			if (count == 1)
				outFile = outputFile;
		}
	}

	protected File getOutputFile() {
		return outFile;
	}
}
