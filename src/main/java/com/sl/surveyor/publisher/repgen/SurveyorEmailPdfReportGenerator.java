/*
 * Emails a report as a PDF attachment. getHtml must run before endReport: it builds the report's
 * HTML and percent-encodes spaces in src='images/...' references. It then renders the HTML with a
 * PD4ML engine into an in-memory buffer. endReport logs progress, builds a MIME message for the
 * instance's email recipients with the instance title as its subject, and adds a plain-text body
 * with the view name, execution start and next scheduled time. It then attaches the PDF bytes
 * under a templated file name and passes the message to sendAndLog.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.email.SmtpServer;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.servlets.ServletUtils;
import com.sl.surveyor.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * This report generator is used to allow a report email with attachements to be 
 * mailed to the assigned recipients.
 */
public class SurveyorEmailPdfReportGenerator extends AbstractSurveyorReportGenerator {
	
	private List<String> recipients;
	private SmtpServer smtpServer;
	private Date creationDate;
	/**
	 * PDF bytes written in getHtml and read by endReport; each getHtml call replaces the buffer
	 * with a new one.
	 */
	private ByteArrayOutputStream out;
	
	public SurveyorEmailPdfReportGenerator(ReportEventInstance rei, SmtpServer smtpServer) {
		super(rei);
		this.recipients = rei.getEmailRecipients();
		this.smtpServer = smtpServer;
		
		creationDate = rei.getCreationDate();
	}

	/**
	 * This method renders the HTML output text as a PDF into the output buffer
	 */
	@Override
	public void getHtml(ReportSchedule rs, String inputs) throws Exception {
		String outputText = buildOutputText(rs, inputs, getBaseDate());
		// For example, src="images/a b.png" becomes src="images/a%20b.png"; the lazy group ends at
		// the first closing quote.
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
		this.out = new ByteArrayOutputStream();
		// The engine is built from getOutputHTML and renders straight into the fresh buffer, so no
		// file is written.
		ServletUtils.buildPDFEngine(getOutputHTML()).render(new StringReader(outputText), this.out);
	}

	@Override
	public void endReport() throws Exception {
		String msg = MessageFormat.format(bundle.getString("log.preparing_email"),
				schedule.getName());
		rei.addMessage(EventMessage.Type.INFO, msg);
		MimeMessage message = EmailUtils.buildMimeMessage(smtpServer, recipients);

		message.setSubject(applyInstanceTemplate(rei.getTitle()));

		// Create the entire email Message body
		Multipart multipart = new MimeMultipart();

		// message body
		BodyPart messageBodyPart = new MimeBodyPart();
		// Falls back to the instance's creation date again if the constructor read null.
		if (creationDate == null)
			creationDate = rei.getCreationDate();
 		
		String msgString = "View Name: " + schedule.getName() + ".\n"
				+ "Generated on: " + rei.getExecutionStart() + ".\n"
				+ "Next Scheduled Time: " + (schedule.getNextScheduledTime()) + ".\n";
		messageBodyPart.setText(msgString);
		multipart.addBodyPart(messageBodyPart);
		
		// text attachment
		String infileName = "published.pdf";
		// The file name template is expanded against creationDate, cleaned of special characters,
		// and then given the .pdf extension.
		String fileNameStr = applyInstanceTemplate(getFileName(),creationDate);
		fileNameStr = StringUtils.replaceSpecialCharForFilename(fileNameStr, false) + ".pdf";
		messageBodyPart = new MimeBodyPart();
        // The buffered bytes are typed application/pdf; the header set below gives recipients the
        // cleaned file name.
        DataSource inputDatasource = new AnaInputStreamDataSource(out, infileName, "application/pdf");
        messageBodyPart.setDataHandler(new DataHandler(inputDatasource));
        messageBodyPart.setHeader("Content-Disposition", "attachment; filename=\"" + fileNameStr + "\"");
		multipart.addBodyPart(messageBodyPart);

		// Put the whole message together and send
		message.setContent(multipart);
		rei.addMessage(EventMessage.Type.INFO,
				bundle.getString("log.sending_email"));
		// Stamped with the current time just before sending.
		message.setSentDate(new Date());
		sendAndLog(message);
	}
}
