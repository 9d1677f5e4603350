/*
 * Shows an email's content in a closable ZK popup window through a full-size iframe. The Multipart
 * constructor treats body part 0 as the HTML text. It writes each later CSS or PNG part to a temp
 * file under the web root's tmp folder and rewrites the quoted cid references in the HTML to point
 * at those files. The BodyPart constructor either wraps escaped plain text in a minimal HTML page
 * or streams a PDF part directly. Temp files are recorded in filesToDelete and removed both when
 * the close event fires and in cleanup.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.ui.SurveyorWindow;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.zkoss.util.media.AMedia;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Iframe;

public class EmailContentWindow extends SurveyorWindow {
	private static final long serialVersionUID = 1L;
	private static final String TEXT_PLAIN = "text/plain";
	private static final String TEXT_HTML = "text/html";
	private static final String APPLICATION_PDF = "application/pdf";
	/**
	 * Holds the temp files that buildHtml writes; deleteFiles removes whichever of them still
	 * exist.
	 */
	Collection<File> filesToDelete = new ArrayList<>();

	public EmailContentWindow(Multipart mp) throws MessagingException, IOException {
		Iframe iframe = init();
		iframe.setContent(new AMedia("index.html", null, TEXT_HTML, buildHtml(mp)));
	}

	/**
	 * @param bp
	 * @param applicationType
	 *            (text/plain or application/pdf)
	 */
	public EmailContentWindow(BodyPart bp, String applicationType) throws IOException, MessagingException {
		Iframe iframe = init();
		// Any type other than plain text or PDF leaves the iframe with no content.
		if (applicationType.equalsIgnoreCase(TEXT_PLAIN)) {
			iframe.setContent(new AMedia("index.html", null, TEXT_HTML, buildTextHtml(bp)));
		} else if (applicationType.equalsIgnoreCase(APPLICATION_PDF)) {
			// The PDF is streamed straight from the part and named by the part's attachment file
			// name.
			iframe.setContent(new AMedia(bp.getFileName(), null, APPLICATION_PDF, bp.getInputStream()));
		}
	}

	/**
	 * Sets up the window and returns a 100% by 100% iframe child; registering the close handler
	 * here gives both constructors the same temp-file cleanup.
	 */
	private Iframe init() {
		setTitle("View Email Content");
		setBorder("normal");
		setClosable(true);
		setMinimizable(true);
		setPosition("center");
		setWidth("800px");
		setHeight("600px");
		setSizable(true);
		Iframe iframe = new Iframe();
		iframe.setParent(this);
		iframe.setWidth("100%");
		iframe.setHeight("100%");
		addDelayedCloseHandler(this, iframe);
		return iframe;
	}

	private String buildHtml(Multipart mp) throws MessagingException, IOException {
		// get html content
		final BodyPart htmlBodyPart = mp.getBodyPart(0);

		// The cast requires part 0's content to be a String holding the HTML.
		String htmlContent = (String) htmlBodyPart.getContent();
		// save files
		for (int i = 1; i < mp.getCount(); i++) {
			MimeBodyPart bp = (MimeBodyPart) mp.getBodyPart(i);
			final String contentId = bp.getContentID();
			if (bp.getContentType().contains("text/css")) {
				if (bp.getContent() != null) {
					final InputStream contentStream = bp.getInputStream();
					final String content = convertStreamToString(contentStream);
					if (content != null && content.length() > 0) {
						final File styleF = File.createTempFile("style_", ".css",
								new File(App.getWebRoot() + "/tmp"));
						filesToDelete.add(styleF);
						styleF.deleteOnExit();
						FileUtils.writeStringToFile(styleF, content);
						// The substring drops the first and last characters of the Content-ID, so
						// "<abc>" gives "abc". The single-quoted 'cid:abc' in the HTML then
						// becomes a double-quoted "/surveyor/tmp/style_….css"; only single-quoted
						// references match.
						htmlContent = htmlContent.replace(
								"'cid:" + contentId.substring(1, contentId.length() - 1) + "'",
								"\"" + "/surveyor/tmp/" + styleF.getName() + "\"");
					}
				}
			} else if (bp.getContentType().contains("image/png")) {
				final InputStream contentStream = bp.getInputStream();
				if (contentStream != null) {
					final File imageF = File.createTempFile("image_", ".png", new File(App.getWebRoot() + "/tmp"));
					filesToDelete.add(imageF);
					imageF.deleteOnExit();
					FileUtils.writeByteArrayToFile(imageF, IOUtils.toByteArray(contentStream));
					// Unlike the CSS branch's literal replace, replaceAll reads the cid text as a
					// regular expression.
					htmlContent = htmlContent.replaceAll(
							"'cid:" + contentId.substring(1, contentId.length() - 1) + "'",
							"\"" + "/surveyor/tmp/" + imageF.getName() + "\"");
				}
			}
		}

		return htmlContent;
	}

	private String buildTextHtml(BodyPart firstBodyPart) throws IOException, MessagingException {
		// Escaping happens before the <BR /> tags are inserted, so only those tags survive as
		// markup; null content becomes an empty body.
		String textContent = escapeHtml((String) firstBodyPart.getContent());
		textContent = textContent.replace("View Name:", "<BR />View Name:");
		textContent = textContent.replace("Generated on:", "<BR />Generated on:");
		textContent = textContent.replace("Next Scheduled Time:", "<BR />Next Scheduled Time:");
		// The body gets the styling class only when the configuration flag is on.
		String classStr = App.getConfig().getViewApplyStyleCSS() ? " class='normal-lightbg-text'" : "";

		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" + "<html>" + "  <body"
				+ classStr + ">" + textContent + "  </body>" + "</html>";
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void addDelayedCloseHandler(final EmailContentWindow w, final Iframe iframe) {
		// on close, release the iframe content and delete the temp files,
		// then detach the window on a later echoed event.
		w.addEventListener("onClose", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				// Stopping propagation prevents the default close. The content is released and the
				// files deleted first, and detach is deferred to onCloseLater, which echoEvent
				// delivers in a later request.
				event.stopPropagation();
				iframe.setContent(null);
				deleteFiles();
				Events.echoEvent("onCloseLater", w, null);
			}
		});

		w.addEventListener("onCloseLater", new EventListener() {
			@Override
			public void onEvent(Event event) throws Exception {
				w.detach();
			}
		});
	}

	private String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				// Text is always decoded as UTF-8, and the stream is closed in finally even if a
				// read fails.
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}

	@Override
	public void cleanup() {
		super.cleanup();
		deleteFiles();
	}

	private void deleteFiles() {
		for (File f: filesToDelete) {
			if (f.exists()) {
				f.delete();
			}
		}
		
	}

}
