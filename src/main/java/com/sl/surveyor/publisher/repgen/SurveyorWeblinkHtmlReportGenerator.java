/*
 * Emails an HTML report after the inherited HTML generation. endReport builds a multipart/related
 * message with the HTML body as its first part and sends it through sendAndLog. Without
 * addAttachment, the body only links to the published report, with the link computed from the
 * first location as in the CSV and PDF weblink generators. With addAttachment, the report's own
 * HTML becomes the body: linked CSS files are inlined, image sources are rewritten to cid
 * references and a link block is inserted. Each image file is then added as a part whose
 * Content-ID matches those references.
 */
package com.sl.surveyor.publisher.repgen;

import com.sl.surveyor.App;
import com.sl.surveyor.email.EmailUtils;
import com.sl.surveyor.email.SmtpServer;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.publisher.ReportEventInstance;
import com.sl.surveyor.utils.FileUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class SurveyorWeblinkHtmlReportGenerator extends HtmlReportGenerator {

	private static final Logger logger = Logger.getLogger(SurveyorWeblinkHtmlReportGenerator.class);

    private List<String> recipients;
    private SmtpServer smtpServer;

    private boolean addAttachment;

    public SurveyorWeblinkHtmlReportGenerator(ReportEventInstance rei, SmtpServer smtpServer, boolean addAttachment) {
        super(rei);
        this.recipients = rei.getEmailRecipients();
        this.smtpServer =smtpServer;
        this.addAttachment = addAttachment;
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

            // multipart/related lets the HTML body resolve cid: image references against the image
            // parts added later in the same message.
            Multipart multipart = new MimeMultipart("related");

            // Create the html message body part and add to multi-part
            BodyPart messageBodyPart = new MimeBodyPart();

            Pair<String, Integer> protocolAndPort = App.getConfig().getProtocolAndPort();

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
            	fileLink = StringUtils.strReplace(fileLink, "\\", "/");
            }

            String publicFileLink = isWebDir?buildPublicReportUrl(App.getConfig().getPublisherPublishingUrl(), protocolAndPort.getFirst(), App.getConfig().getHostName(),fileLoc):"";

            // Link-only mode uses the same generated body and windows-1252 encoding as the CSV and
            // PDF weblink generators.
            if (!addAttachment) {
                String msgString = buildWeblinkEmailBodyHtml(fileLink,publicFileLink,isWebDir);

                messageBodyPart.setContent(msgString, "text/html; charset=windows-1252");

                multipart.addBodyPart(messageBodyPart);
            } else {

                // Outside the web report directory there is no public URL, so one plain anchor to
                // fileLink replaces the two-link block.
                String reportLink = isWebDir?buildReportLinksHtml(fileLink,publicFileLink):"\n<a href=\"" + fileLink + "\">Link to Published Report</a>\n<p>";


                // The body starts as the generated report text, with each stylesheet reference
                // replaced by that stylesheet's contents.
                String emailText = embeddedCSS(getOutputText());


            	// Image sources become cid:image0, cid:image1 and so on, in order of first
            	// appearance; this matches the Content-IDs attachFiles assigns by list position.
            	emailText = replaceForEmail(emailText, IMAGE_PATTERN_WITH_SPACES, "src='cid:image");

                emailText = insertHtmlBlock(emailText, reportLink);

                // The full report body is sent as UTF-8, unlike the link-only body.
                messageBodyPart.setContent(emailText, "text/html; charset=UTF-8");

                multipart.addBodyPart(messageBodyPart);

                // Each file in images is attached as image/png with Content-ID imageN, where N is
                // its index in the list.
                attachFiles(images, "image", "image/png", multipart, "log.added_images");
            }

            // Set the multi-part as the e-mail message content
            message.setContent(multipart);

            // send the message
            rei.addMessage(EventMessage.Type.INFO, bundle.getString("log.sending_email"));
            message.setSentDate(new Date());
            sendAndLog(message);
        } else {
            throw new Exception("No email server has been defined.");
        }

    }

    /**
     * Rewrites each match as refPrefix plus a number and a closing quote. Distinct image paths
     * (group 2) are numbered from zero in order of first appearance, and a repeated path reuses
     * its number: paths a.png, b.png, a.png give cid:image0, cid:image1, cid:image0. The numbers
     * line up with attachFiles only if the images list holds the distinct paths in that same
     * first-appearance order.
     */
    private String replaceForEmail(String origText, Pattern pattern, String refPrefix) throws IOException {
    	Matcher m = pattern.matcher(origText);
    	StringBuffer sb = new StringBuffer();
    	int index = 0;
		Map<String, String> imgMap = new HashMap<String, String>();
    	while (m.find()) {
    		String imagePath = m.group(2);
    		if (!imgMap.containsKey(imagePath)) {
        		String replacement = refPrefix + index + "'";
        		m.appendReplacement(sb, replacement);
        		imgMap.put(imagePath, replacement);
        		index++;
    		} else {
        		m.appendReplacement(sb, imgMap.get(imagePath));
    		}
    	}
    	m.appendTail(sb);
    	return sb.toString();
    }

    /**
     * Adds one inline part per file, named and identified by attachPrefix plus the file's list
     * index. completionMsg is logged once after the loop, also when the list is empty.
     */
    private void attachFiles(List<File> files, String attachPrefix, String contentType, Multipart multipart, String completionMsg)
			throws IOException, FileNotFoundException, MessagingException {
        for (int i=0; i<files.size(); i++) {
			File file =  files.get(i);

			String cid = attachPrefix + i;

			javax.activation.DataSource streamDatasource = new AnaInputStreamDataSource(new FileInputStream(file), cid, contentType);
			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			mimeBodyPart.setDataHandler(new DataHandler(streamDatasource));
			// The Content-ID is wrapped in angle brackets, which the body's cid:imageN reference
			// leaves out.
			mimeBodyPart.setContentID("<" + cid + ">");
			multipart.addBodyPart(mimeBodyPart);
        }

        rei.addMessage(EventMessage.Type.INFO, bundle.getString(completionMsg));
    }

    /**
     * Replaces each stylesheet match with a style element holding the contents of that file, found
     * under the web root by group 1. A file with only whitespace is replaced by nothing. A missing
     * file is logged at debug and its match stays as it was, because the next appendReplacement or
     * appendTail copies it unchanged.
     */
    private String embeddedCSS(String origText) throws IOException {
    	Matcher m = FULLCSS_PATTERN.matcher(origText);
    	StringBuffer sb = new StringBuffer();
    	while (m.find()) {
			File input = new File(App.getWebRoot(), m.group(1));
			if (input.isFile()) {
				String loadFromFile = FileUtils.loadFromFile(input);
				String styleStr = "";
				if (loadFromFile.trim().length() > 0) {
					styleStr = "<style>"+loadFromFile+"</style>";
				}
        		// quoteReplacement keeps any $ or \ in the CSS from being read as group
        		// references.
        		m.appendReplacement(sb, Matcher.quoteReplacement(styleStr));
			} else {
	        	logger.debug("Unable to find CSS file " + input.getPath());
			}
    	}
    	m.appendTail(sb);
    	return sb.toString();
    }


 }
