package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.email.SmtpServer;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.publisher.ReportSchedule;
import com.sl.surveyor.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * This report generator is used to allow a report email with attachments to be 
 * mailed to the assigned recipients.
 */
public class SurveyorEmailReportGenerator extends AbstractSurveyorReportGenerator {
	private static final Logger logger = Logger.getLogger(SurveyorEmailReportGenerator.class);

	private List<File> stylesheets = new ArrayList<File>();
	/**
	 * Filled during getHtml and attached in endReport. It is never cleared, so repeated getHtml
	 * calls add to it.
	 */
	private List<File> images = new ArrayList<File>();
	private List<String> recipients;
	private SmtpServer smtpServer;
	private String outputText;
	
	public SurveyorEmailReportGenerator(ReportEventInstance rei, SmtpServer smtpServer) {
		super(rei);
		this.recipients = rei.getEmailRecipients();
		this.smtpServer = smtpServer;
	}

	/**
	 * This method builds the HTML output text with inline CSS and collects its images
	 */
	@Override
	public void getHtml(ReportSchedule rs, String inputs) throws Exception {
		// Styles end up inline in the HTML. endReport adds no stylesheet parts, only the HTML and
		// the images.
		outputText = buildOutputText(rs, inputs, getBaseDate());
		outputText = StringUtils.embedCSSIntoHtml(outputText);
		// The images collected here are the files endReport attaches under the "image" content-ID
		// prefix.
		outputText = StringUtils.replaceImages(outputText, images);
	}

	private String replaceCSS(String origText) throws IOException {
		Matcher m = CSS_PATTERN.matcher(origText);
		StringBuffer sb = new StringBuffer();
		int index = 0;
		while (m.find()) {
			File input = new File(App.getWebRoot(), m.group(1));
			if (input.isFile()) {
				stylesheets.add(input);
				m.appendReplacement(sb, "href='cid:style" + index + "'");
				index++;
			} else
				logger.debug("Unable to find CSS file " + input.getPath());
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	@Override
	public void endReport() throws Exception {
		String msg = MessageFormat.format(bundle.getString("log.preparing_email"),
				schedule.getName());
		rei.addMessage(EventMessage.Type.INFO, msg);
		MimeMessage message = EmailUtils.buildMimeMessage(smtpServer, recipients);

		message.setSubject(applyInstanceTemplate(rei.getTitle()));

		// Create the entire email Message body
		Multipart multipart = new MimeMultipart("related");

		// HTML Part
		BodyPart messageBodyPart = new MimeBodyPart();
		// The body is declared and encoded as UTF-8, so any character can be carried.
		// outputText must already be set by getHtml.
		messageBodyPart.setContent(outputText, "text/html; charset=UTF-8");
		// The HTML must be added first, because in multipart/related the first part is the root by
		// default.
		multipart.addBodyPart(messageBodyPart);
		
		// image attachments
		attachFiles(images, "image", "image/png", multipart, "log.added_images");

		// Put the whole message together and send
		message.setContent(multipart);
		rei.addMessage(EventMessage.Type.INFO,
				bundle.getString("log.sending_email"));
		message.setSentDate(new Date());
		// The sent date is stamped right before sending, not when the report was built.
		sendAndLog(message);
	}

	/**
	 * Attaches the specified files to the email message.
	 * @param files The files to attach
	 * @param attachPrefix The CID used internally by the mime message
	 * @param contentType The MIME type of the attachments
	 * @param multipart The mime message containing the attachments.
	 * @param completionMsg The key of the message logged upon success.
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws MessagingException
	 */
	private void attachFiles(List<File> files, String attachPrefix,
			String contentType, Multipart multipart, String completionMsg)
			throws IOException, FileNotFoundException, MessagingException {
        StringUtils.attachFiles(files, attachPrefix, contentType, multipart);
		// The completion message is logged only when every file attached without throwing.
		rei.addMessage(EventMessage.Type.INFO, bundle.getString(completionMsg));
	}
}
