/*
 * Emails a report as a CSV attachment. getHtml must run before endReport: it builds the report
 * text, converts it to CSV through ExportToFormat and stores the bytes in an in-memory buffer.
 * endReport logs progress, builds a MIME message for the instance's email recipients with the
 * instance title as its subject, and adds a plain-text body. The body gives the view name,
 * execution start and next scheduled time. It then attaches the buffer under a templated file name
 * and hands the message to sendAndLog.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.email.SmtpServer;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.servlets.ExportToFormat;
import com.sl.surveyor.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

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
public class SurveyorEmailCsvReportGenerator extends AbstractSurveyorReportGenerator {
	
	private List<String> recipients;
	private SmtpServer smtpServer;
	/**
	 * Creation date used to expand the attachment file name template.
	 */
	private Date creationDate;
	/**
	 * Holds the CSV bytes from getHtml; endReport attaches it, so it stays null until getHtml has
	 * run.
	 */
	private ByteArrayOutputStream out;
	
	public SurveyorEmailCsvReportGenerator(ReportEventInstance rei, SmtpServer smtpServer) {
		super(rei);
		this.recipients = rei.getEmailRecipients();
		this.smtpServer = smtpServer;
		creationDate = rei.getCreationDate();
	}

	/**
	 * This method copies the raw CSV output text into the output buffer
	 */
	@Override
	public void getHtml(ReportSchedule rs, String inputs) throws Exception {
		String outputText = buildOutputText(rs, inputs, getBaseDate());
		outputText = ExportToFormat.getCsvOutput(outputText).getText();
		// getBytes with no charset argument encodes with the platform default charset.
		byte[] bytes = outputText.getBytes();
		this.out = new ByteArrayOutputStream();
        this.out.write(bytes, 0, bytes.length);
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
		// and then given the .csv extension.
		String fileNameStr = applyInstanceTemplate(getFileName(),creationDate);
		fileNameStr = StringUtils.replaceSpecialCharForFilename(fileNameStr, false) + ".csv";
		messageBodyPart = new MimeBodyPart();
        // The buffered bytes are wrapped as a DataSource typed text/csv.
        DataSource inputDatasource = new AnaInputStreamDataSource(out, infileName, "text/csv");
        messageBodyPart.setDataHandler(new DataHandler(inputDatasource));
        // The Content-Disposition header carries the cleaned name as the attachment's file name.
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
