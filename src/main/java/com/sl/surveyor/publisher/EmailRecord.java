/*
 * Queued outgoing email together with the details stored about it. A record with status "new"
 * holds its MimeMessage in memory. For any other status the message is read back from a file under
 * the app home's "emails" directory, using fileName. getMessageSize checks that same file.
 * EmailStore creates and persists these records.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.email.EmailUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class EmailRecord {
    private static final Logger logger = Logger.getLogger(EmailRecord.class);
    /**
     * Used only while status is "new"; otherwise the message comes from the file on disk.
     */
    private MimeMessage mimeMessage;
    private Integer id;
    private String fileName;
    private String subject;
    private String recipients;
    /**
     * Defaults to "new", which makes getMimeMessage return the in-memory message.
     */
    private String status = "new";
    private String categoryName;
    private String viewName;
    private String errorMessage;
    private Date firstFailedAt;
    /**
     * -1 means unknown until a file is found or a size is set.
     */
    private long messageSize = -1;

    public EmailRecord() {
    }

    /**
     * The scheduleName argument is stored as viewName, and the id stays null until the record is
     * persisted.
     */
    public EmailRecord(MimeMessage msg, String recipients, String categoryName, String scheduleName) throws MessagingException {
        this.mimeMessage = msg;
        this.recipients = recipients;
        this.categoryName = categoryName;
        this.viewName = scheduleName;
    }

    public Integer getId() {
        return id;
    }

    /**
     * For any status other than "new", parses the saved file with a session for the configured
     * SMTP server. Any failure is logged and null is returned, so callers must handle a null
     * message.
     */
    public MimeMessage getMimeMessage() {
        File emailDir = new File(App.getAppHome(), "emails");
        MimeMessage message = null;
        if (status.equals("new"))
            message = mimeMessage;
        else {
            Session session = EmailUtils.getMailSession(App.getConfig().getSmtpServer());
            File inputFile = new File(emailDir, fileName);
            try {
                FileInputStream fileInputStream = new FileInputStream(inputFile);
                message = new MimeMessage(session, fileInputStream);
                // If parsing throws, this close is skipped.
                fileInputStream.close();
            } catch (FileNotFoundException e) {
                logger.error("cannot find the file. " + e.getMessage());
            } catch (MessagingException e) {
                logger.error("error creating email message. " + e.getMessage());
            } catch (IOException e) {
                logger.error("IO error. " + e.getMessage());
            } catch (Exception e) {
                logger.error("Unknown exception", e);
            }
        }
        return message;
    }

    public void setMimeMessage(MimeMessage mimeMessage) {
        this.mimeMessage = mimeMessage;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        // Strings shorter than 255 are kept; anything longer is cut to 253 characters. A
        // 300-character message becomes 253, and so does one of exactly 255.
        this.errorMessage = errorMessage == null || errorMessage.length() < 255 ? errorMessage : errorMessage.substring(0, 253);
    }

    /**
     * Re-reads the file length whenever the file exists and caches it. Otherwise it returns the
     * last value set, or -1.
     */
    public long getMessageSize() {
        File emailDir = new File(App.getAppHome(), "emails");

        File inputFile = fileName == null ? null : new File(emailDir, fileName);

        if (inputFile != null && inputFile.exists())
            messageSize = inputFile.length();

        return messageSize;
    }

    public void setMessageSize(long messageSize) {
        this.messageSize = messageSize;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setFirstFailedAt(Date firstFailedAt) {
        this.firstFailedAt = firstFailedAt;
    }

    public Date getFirstFailedAt() {
        return firstFailedAt;
    }
}
