/*
 * Emails a PDF report after the inherited PDF generation. endReport composes an HTML message that
 * links to the published file and, if addAttachment is true, also attaches the PDF, then sends it
 * through sendAndLog. The link is chosen from the first report location. A web report directory
 * yields a local login URL and a public URL, and a drive path yields a file URL. A UNC path under
 * the configured server share maps to the publishing URL, and other UNC paths become file URLs. A
 * missing SMTP server makes endReport throw before anything is built.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.email.SmtpServer;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SurveyorWeblinkPdfReportGenerator extends PdfReportGenerator {

    private List<String> recipients;
    private SmtpServer smtpServer;

    private Date creationDate;

    /**
     * True attaches the generated PDF to the email; false sends the links only.
     */
    private boolean addAttachment;

    public SurveyorWeblinkPdfReportGenerator(ReportEventInstance rei, SmtpServer smtpServer, boolean addAttachment) {
        super(rei);
        this.recipients = rei.getEmailRecipients();
        this.smtpServer =smtpServer;
        this.addAttachment = addAttachment;

        this.creationDate =rei.getCreationDate();
    }

    @Override
    public void endReport() throws Exception {
        if (smtpServer!=null) {
            String msg = MessageFormat.format(bundle.getString("log.preparing_email"),schedule.getName());
            rei.addMessage(EventMessage.Type.INFO, msg);

            // create the message and the destinations
            MimeMessage message = EmailUtils.buildMimeMessage(smtpServer, recipients);


            // set the email title
            message.setSubject(applyInstanceTemplate(rei.getTitle()));

            // Create a multi-part to combine the parts
            Multipart multipart = new MimeMultipart();

            // Create the html message body part and add to multi-part
            BodyPart messageBodyPart = new MimeBodyPart();

            if (creationDate==null) {
            	creationDate = rei.getCreationDate();
            }

            Pair<String, Integer> protocolAndPort = App.getConfig().getProtocolAndPort();

            // The first location must exist; an empty array throws ArrayIndexOutOfBoundsException
            // here.
            String fileLoc = rei.getLocations()[0];

            String fileLink = buildLocalLoginReportUrl(App.getConfig().getHostName(), fileLoc);
            boolean isWebDir = isWebReportDir(fileLoc);
            // outside the web directory, link to the file directly (drive path, or UNC share mapped to the publishing URL)
            if (!isWebDir) {
            	if (fileLoc.startsWith(":\\", 1)) {
            		fileLoc = "file://" + fileLoc;
            	} else if (fileLoc.startsWith("\\\\")) {
            		if ((!App.getConfig().getPublisherServerShare().isEmpty()) && (!App.getConfig().getPublisherPublishingUrl().isEmpty()) &&
            			(fileLoc.startsWith(App.getConfig().getPublisherServerShare()))) {
                		fileLoc = StringUtils.strReplace(fileLoc, App.getConfig().getPublisherServerShare(), App.getConfig().getPublisherPublishingUrl());
                		fileLoc = StringUtils.strReplace(fileLoc, "\\", "/");
            		} else {
                		fileLoc = StringUtils.strReplace(fileLoc, "\\", "/");
                		fileLoc = "file:///" + fileLoc;
            		}
            	}
            	fileLink = fileLoc;
            } else {
            	// Inside the web directory the login URL from the original location is kept, with
            	// backslashes normalised to slashes.
            	fileLink = StringUtils.strReplace(fileLink, "\\", "/");
            }

            // Only reports in the web directory get a public URL; for others it is the empty
            // string.
            String publicFileLink = isWebDir?buildPublicReportUrl(App.getConfig().getPublisherPublishingUrl(), protocolAndPort.getFirst(), App.getConfig().getHostName(),fileLoc):"";


            String msgString = buildWeblinkEmailBodyHtml(fileLink,publicFileLink,isWebDir);

            messageBodyPart.setContent(msgString, "text/html; charset=windows-1252");
            multipart.addBodyPart(messageBodyPart);

            if (addAttachment) {

                // add the attachment
                messageBodyPart = new MimeBodyPart();
                File outputFile = getOutputFile();

                // The attachment is named after the output file and typed application/pdf; opening
                // it fails with FileNotFoundException if no PDF was written.
                javax.activation.DataSource inputDatasource = new AnaInputStreamDataSource(new FileInputStream(outputFile),outputFile.getName(),"application/pdf");
                messageBodyPart.setDataHandler(new DataHandler(inputDatasource));
                messageBodyPart.setHeader("Content-Disposition", "attachment; filename=\"" + outputFile.getName() + "\"");
                multipart.addBodyPart(messageBodyPart);
            }

            // Set the multi-part as the e-mail message content
            message.setContent(multipart);

            // send the message
            rei.addMessage(EventMessage.Type.INFO, bundle.getString("log.sending_email"));
            message.setSentDate(new Date());
            sendAndLog(message);
        } else {
            // Without an SMTP server nothing is sent, and the exception reaches the caller of
            // endReport.
            throw new Exception("No email server has been defined.");
        }

    }
}
