/*
 * Submits a mail while SMTP points at a port that was just freed, then waits until the email store
 * records it as failed, with a saved file in the emails folder. It then starts a GreenMail server,
 * points SMTP at it and resubmits the stored mail. The mail must arrive, and both the saved file
 * and the store record must then be gone.
 */
package com.sl.surveyor.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sl.surveyor.App;
import com.sl.surveyor.email.EmailUtils;

import java.io.File;
import java.net.ServerSocket;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** A mail that cannot be sent waits in the email store (ManageEmailWindow's list) and goes out on resend. */
public class EmailQueueTest {

	@Test
	public void aFailedMailIsKeptAndSentOnResend() throws Exception {
		PublisherTestApp.start();
		int closedPort;
		// Binding port 0 and closing the socket leaves a port with nothing listening, so the first
		// delivery fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		PublisherTestApp.useMailServer(closedPort);
		MimeMessage msg = new MimeMessage(EmailUtils.getMailSession(App.getConfig().getSmtpServer()));
		msg.setFrom(new InternetAddress("reports@localhost"));
		msg.setRecipient(Message.RecipientType.TO, new InternetAddress("ops@example.test"));
		msg.setSubject("Queued report");
		msg.setText("body");
		App.getEmailer().submit(msg, "ops@example.test", "Cat", "Sched");

		EmailRecord failed = null;
		// Sending happens in the background, so this polls up to 100 times at 100 ms and keeps the
		// last record with the subject.
		for (int i = 0; i < 100 && failed == null; i++) {
			Thread.sleep(100);
			for (EmailRecord r : App.getEmailStore().getAllRecords()) {
				failed = "Queued report".equals(r.getSubject()) ? r : failed;
			}
		}
		assertEquals("failed", failed.getStatus());
		File saved = new File(new File(App.getAppHome(), "emails"), failed.getFileName());
		assertTrue(saved.exists());

		// dynamicPort lets GreenMail pick a free port, which is read back through getSmtp.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		try {
			PublisherTestApp.useMailServer(greenMail.getSmtp().getPort());
			App.getEmailer().submit(App.getEmailStore().getEmail(failed.getId()));
			assertTrue(greenMail.waitForIncomingEmail(10000, 1));
			assertEquals("Queued report", greenMail.getReceivedMessages()[0].getSubject());
			// The file goes away after delivery, so its removal is polled for up to about 5 s.
			for (int i = 0; i < 50 && saved.exists(); i++) {
				Thread.sleep(100);
			}
			assertTrue(!saved.exists());
			assertEquals(null, App.getEmailStore().getEmail(failed.getId()));
		} finally {
			greenMail.stop();
		}
	}
}
