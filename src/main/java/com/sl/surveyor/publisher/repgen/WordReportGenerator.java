/*
 * Renders a report's office content as a Word document and writes it to every location of the
 * report event instance, logging each saved path. Relative locations are resolved under the web
 * root, and absolute ones are used as given. The first file written is remembered so that
 * getOutputFile can hand it on, for example as an email attachment, once getHtml has run.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Text;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.utils.AsposeUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

public class WordReportGenerator extends FileSystemReportGenerator {
    /**
     * Null until getHtml has written at least one location; after that it is the file of the first
     * location.
     */
    private File outFile;

    public WordReportGenerator(ReportEventInstance rei) {
        super(rei);
    }

    @Override
    protected String getFileNameStr() {
        String fileNameStr;
        fileNameStr = applyInstanceTemplate(getFileName());
        // The suffix is added after sanitising, so its dot never goes through the
        // special-character replacement.
        fileNameStr = StringUtils.replaceSpecialCharForFilename(fileNameStr, false);
        return fileNameStr + getFileNameSuffix();
    }

    @Override
    protected String getFileNameSuffix() {
        return ".doc";
    }

    @Override
    public void getHtml(ReportSchedule rs, String inputs) throws Exception {
        Text content = getOfficeContent(rs, inputs);
        int count = 0;
        for (String loc : rei.getLocations()) {
            count++;
            File reportDir = new File(loc);
            File outputFile;
            if (!reportDir.isAbsolute()) {
                  // A relative location such as reports/r.doc becomes reports/r.doc under the web
                  // root directory.
                  outputFile = new File(App.getWebRoot(), loc);
            } else {
                outputFile = reportDir;
            }
            OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));

            AsposeUtils.convertHTMLToWord(content,  out, (String) content.getProperty("page-orientation"));

            out.close();
            String msg = MessageFormat.format(bundle.getString("log.report_has_been_saved_to"), outputFile.getPath());
            rei.addMessage(EventMessage.Type.INFO, msg);
            // We only really care about the first file
            if (count == 1) {
                outFile = outputFile;
            }
        }
    }

    protected File getOutputFile() {
        return outFile;
    }
}
