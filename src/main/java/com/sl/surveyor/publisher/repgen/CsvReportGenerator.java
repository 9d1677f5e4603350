/*
 * Saves the rendered report as CSV to every location on the event instance. The file name comes
 * from the instance's file name template, with special characters replaced, plus ".csv". getHtml
 * converts the rendered text once and writes that same content to each location. A relative
 * location is resolved against the web root, while an absolute one is used as is. The first file
 * written is kept and returned by getOutputFile.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.servlets.ExportToFormat;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.text.MessageFormat;

public class CsvReportGenerator extends FileSystemReportGenerator {
	private File outFile;

	public CsvReportGenerator(ReportEventInstance rei) {
		super(rei);
	}

	@Override
	protected String getFileNameStr() {
	    String fileNameStr = applyInstanceTemplate(getFileName());
		fileNameStr = StringUtils.replaceSpecialCharForFilename(fileNameStr,false);
	    return fileNameStr + getFileNameSuffix();
	}
	@Override
	protected String getFileNameSuffix() {
		return ".csv";
	}
	@Override
	public void getHtml(ReportSchedule rs, String inputs) 
			throws Exception 
	{
        String outputText = buildOutputText(rs, inputs, getBaseDate());
        outputText = ExportToFormat.getCsvOutput(outputText).getText();

		int count = 0;
		String loc;
		// Each location is treated as a complete file path. Only the first one, where count is 1,
		// is remembered as the output file.
		for (String element : rei.getLocations()) {
			loc = element;
			count++;
			File reportDir = new File(loc);
			File outputFile;
			if (!reportDir.isAbsolute()) {
				outputFile = new File(App.getWebRoot(), loc);
			} else {
				outputFile = reportDir;
			}
			FileUtils.saveToFile(outputText, outputFile, Charset.defaultCharset().name());
			String msg = MessageFormat.format(bundle
					.getString("log.report_has_been_saved_to"), outputFile
					.getPath());
			rei.addMessage(EventMessage.Type.INFO, msg);
			if (count == 1) {
				outFile = outputFile;
			}
		}
	}
	protected File getOutputFile() {
	    return outFile;
	}

}
