/*
 * Holds the outgoing mail server settings and sends single messages through them. The message,
 * including the sender and the session built from these settings, comes from EmailUtils; sendEmail
 * only sets the subject and body and hands the result to Transport. The values set by the
 * constructors are fixed afterwards, while the enabled flag and the secure-connection choices can
 * be changed through setters.
 */
package com.sl.surveyor.email;

import java.io.UnsupportedEncodingException;
import java.util.Collections;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * The settings of the outgoing mail server (Config stores them), and a way to send one message
 * through it. Sessions and messages are built by EmailUtils.
 */
public class SmtpServer {

	/**
	 * Fields default to empty text, port 25, and no authorization, encryption or enabling.
	 */
	private String user = "";
	private String password = "";
	private String fromAddress = "";
	private String fromDisplayName = "";
	private String smtpHost = "";
	private boolean requiresAuthorization = false;
	private int port = 25;
	private boolean enabled = false;
	private boolean useSecureConnection = false;
	private String secureConnectionType = "";

	/** Empty settings, disabled. */
	public SmtpServer() {
	}

	/**
	 * Leaves enabled and useSecureConnection false and secureConnectionType empty, so those must
	 * be set through their setters.
	 */
	public SmtpServer(String user, String password, String fromAddress, String fromDisplayName, String smtpHost,
			boolean requiresAuthorization, int port) {
		this.user = user;
		this.password = password;
		this.fromAddress = fromAddress;
		this.fromDisplayName = fromDisplayName;
		this.smtpHost = smtpHost;
		this.requiresAuthorization = requiresAuthorization;
		this.port = port;
	}

	/**
	 * Sends one message from the configured address to the given one.
	 *
	 * @param contentType the MIME type of the body, e.g. text/plain or text/html
	 */
	public void sendEmail(String to, String subject, String body, String contentType)
			throws MessagingException, UnsupportedEncodingException {
		// Addressed to the single recipient given, with the sender and session taken from this
		// object's settings.
		MimeMessage message = EmailUtils.buildMimeMessage(this, Collections.singletonList(to));
		message.setSubject(subject);
		message.setContent(body, contentType);
		// sendEmail does not check enabled; the message is sent whenever it is called.
		Transport.send(message);
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public String getFromDisplayName() {
		return fromDisplayName;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public boolean isRequiresAuthorization() {
		return requiresAuthorization;
	}

	public int getPort() {
		return port;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Read together with getSecureConnectionType, which gives the protocols used when this is
	 * true.
	 */
	public boolean useSecureConnection() {
		return useSecureConnection;
	}

	public void setUseSecureConnection(boolean useSecureConnection) {
		this.useSecureConnection = useSecureConnection;
	}

	/** The TLS protocols offered with STARTTLS, e.g. "TLSv1.2 TLSv1.3". */
	public String getSecureConnectionType() {
		return secureConnectionType;
	}

	public void setSecureConnectionType(String secureConnectionType) {
		this.secureConnectionType = secureConnectionType;
	}
}
