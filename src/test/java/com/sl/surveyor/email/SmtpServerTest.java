/*
 * Sends mail through SmtpServer to a GreenMail SMTP server. The server is started on a dynamic
 * local port before each test and stopped after it, so every test starts with an empty inbox. The
 * tests check the delivered subject, body, sender and recipient, and that a login with a wrong
 * password is refused without delivering anything.
 */
package com.sl.surveyor.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SmtpServerTest {

	private GreenMail greenMail;
	private int port;

	@Before
	public void startMailServer() {
		// dynamicPort() makes GreenMail pick a free port; the chosen port is read back and passed
		// to each SmtpServer.
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		port = greenMail.getSmtp().getPort();
	}

	@After
	public void stopMailServer() {
		greenMail.stop();
	}

	@Test
	public void sendsTheTestMailThroughTheConfiguredServer() throws Exception {
		// The user and password are left empty and the authentication flag is off, so the mail is
		// sent without logging in.
		SmtpServer s = new SmtpServer("", "", "reports@localhost", "Reports", "127.0.0.1", false, port);
		s.sendEmail("admin@localhost", "Test Email", "Email configured correctly", "text/plain");

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Test Email", received[0].getSubject());
		assertEquals("Email configured correctly", GreenMailUtil.getBody(received[0]).trim());
		// The sender must carry both the configured address and the display name.
		assertEquals(new InternetAddress("reports@localhost", "Reports"), received[0].getFrom()[0]);
		assertEquals("admin@localhost", ((InternetAddress) received[0].getAllRecipients()[0]).getAddress());
	}

	@Test
	public void authenticatesWithTheStoredUser() throws Exception {
		// Registers the account that the following login must match.
		greenMail.setUser("reports@localhost", "mailer", "right");
		new SmtpServer("mailer", "right", "reports@localhost", "Reports", "127.0.0.1", true, port)
				.sendEmail("admin@localhost", "S", "B", "text/plain");
		assertEquals(1, greenMail.getReceivedMessages().length);

		try {
			new SmtpServer("mailer", "wrong", "reports@localhost", "Reports", "127.0.0.1", true, port)
					.sendEmail("admin@localhost", "S", "B", "text/plain");
			fail("a wrong password must be refused");
		} catch (AuthenticationFailedException expected) {
			// EmailWindow reports this as an authentication error
		}
		// The refused login delivered nothing: only the first message is in the inbox.
		assertEquals(1, greenMail.getReceivedMessages().length);
	}
}
