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
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * This generates a report with aspose and publishes weblinks to it by email.
 */
public class SurveyorWeblinkWordReportGenerator extends WordReportGenerator {
    /**
     * The email recipients to use. Initialized from the ReportEventInstance in the constructor.
     */
    private List<String> recipients;

    /**
     * The smtp server to use. Set in the constructor.
     */
    private SmtpServer smtpServer;

    /**
     * The date that the report was created. Copied in the constructor.
     */
    private Date creationDate;

    /**
     * Indicates if an attachment containing the report should be added to the email.
     */
    private boolean addAttachment = false;

    /**
     * Creates the SurveyorWeblinkWordReportGenerator from the ReportEventInstance, the SmtpServer and
     * boolean indicating if an attachment should be added.
     * @param rei The ReportEventInstance to generate from.
     * @param smtpServer The SmtpServer to email from.
     * @param addAttachment Indicates if an attachement should be added to the report.
     */
    public SurveyorWeblinkWordReportGenerator(ReportEventInstance rei, SmtpServer smtpServer, boolean addAttachment) {
        // Recipients and the creation date are read from rei once, here.
        super(rei);
        this.recipients = rei.getEmailRecipients();
        this.smtpServer = smtpServer;
        this.addAttachment = addAttachment;
        this.creationDate = rei.getCreationDate();
    }

    /**
     * Builds and sends the email containing the links to the generated report.
     * @throws Exception if there is a problem that prevents the email from being built or sent.
     */
    @Override
    public void endReport() throws Exception {
        // This check runs before anything is logged or built, so a missing server fails the event
        // before any email exists.
        if (smtpServer == null) {
            throw new Exception("No email server has been defined.");
        }
        // This entry is logged before the message is built, so it appears even if building or
        // sending fails later.
        String msg = MessageFormat.format(bundle.getString("log.preparing_email"), schedule.getName());
        rei.addMessage(EventMessage.Type.INFO, msg);

        MimeMessage message = EmailUtils.buildMimeMessage(smtpServer, recipients);
        message.setSubject(applyInstanceTemplate(rei.getTitle()));
        Multipart multipart = new MimeMultipart();
        BodyPart messageBodyPart = new MimeBodyPart();
        if (creationDate == null) creationDate = rei.getCreationDate();
        Pair<String, Integer> protocolAndPort = App.getConfig().getProtocolAndPort();

        // Only the first location is linked. getLocations must return at least one entry or this
        // throws.
        String fileLoc = rei.getLocations()[0];
        String fileLink = buildLocalLoginReportUrl(App.getConfig().getHostName(), fileLoc);
        boolean isWebDir = isWebReportDir(fileLoc);
        if (!isWebDir) {
            if (fileLoc.startsWith(":\\", 1)) { fileLoc = "file://" + fileLoc; }
            else if (fileLoc.startsWith("\\\\")) {
                if (!App.getConfig().getPublisherServerShare().isEmpty() &&
                    !App.getConfig().getPublisherPublishingUrl().isEmpty() &&
                    fileLoc.startsWith(App.getConfig().getPublisherServerShare())) {
                    fileLoc = StringUtils.strReplace(fileLoc, App.getConfig().getPublisherServerShare(), App.getConfig().getPublisherPublishingUrl());
                    fileLoc = StringUtils.strReplace(fileLoc, "\\", "/");
                }
                else {
                    fileLoc = StringUtils.strReplace(fileLoc, "\\", "/");
                    fileLoc = "file:///" + fileLoc;
                }
            }
            // A path matching neither form is used unchanged as the link.
            fileLink = fileLoc;
        }
        else {
            fileLink = StringUtils.strReplace(fileLink, "\\", "/");
        }
        // The public link exists only for web report directories. Otherwise an empty string is
        // passed.
        String publicFileLink = isWebDir ?
                buildPublicReportUrl(App.getConfig().getPublisherPublishingUrl(), protocolAndPort.getFirst(), App.getConfig().getHostName(), fileLoc) :
                "";
        String msgString = buildWeblinkEmailBodyHtml(fileLink, publicFileLink, isWebDir);
        // The HTML body is declared and encoded as windows-1252, not UTF-8.
        messageBodyPart.setContent(msgString, "text/html; charset=windows-1252");
        multipart.addBodyPart(messageBodyPart);
        if (addAttachment) {
            // add attachment if requested
            messageBodyPart = new MimeBodyPart();
            // getHtml must have run first, because the output file is only set there. It is the
            // file written for the first location.
            File outputFile = getOutputFile();
            // The attachment is declared application/msword to match the .doc suffix of the output
            // file.
            DataSource inputDatasource = new AnaInputStreamDataSource(new FileInputStream(outputFile), outputFile.getName(), "application/msword");
            messageBodyPart.setDataHandler(new DataHandler(inputDatasource));
            messageBodyPart.setHeader("Content-Disposition", "attachment; filename=\"" + outputFile.getName() + "\"");
            multipart.addBodyPart(messageBodyPart);
        }
        message.setContent(multipart);
        rei.addMessage(EventMessage.Type.INFO, bundle.getString("log.sending_email"));
        // The sent date is stamped just before sending, not when the report was created.
        message.setSentDate(new Date());
        sendAndLog(message);
    }
}
