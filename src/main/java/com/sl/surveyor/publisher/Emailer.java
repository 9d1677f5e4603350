package com.sl.surveyor.publisher;

import com.sl.surveyor.App;
import com.sl.surveyor.event.Event;
import com.sl.surveyor.event.Events;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;

/**
 * Sends queued email records on one worker thread. A record that fails while still "new" is saved
 * to disk and to the store, so it can be retried.
 */
public class Emailer {
	private static final Logger logger = Logger.getLogger(Emailer.class);
	private LinkedBlockingQueue<EmailRecord> mailQueue;
	Scheduler scheduler;
	protected ResourceBundle bundle = ResourceBundle.getBundle("messages");
	Map<Integer,String> idToCron;

	private Future<?> emailFuture;
	private File emailDir;
	private EmailStore emailStore;

	public Emailer(final EmailStore emailStore) {
		this.emailStore = emailStore;
		emailDir = new File(App.getAppHome(), "emails");
		if (!emailDir.exists())
			emailDir.mkdir();

		mailQueue = new LinkedBlockingQueue<EmailRecord>();

		// The worker loops until processNextEmailFromQueue returns true, which happens only when
		// take() is interrupted, for example by shutdown().
		emailFuture = App.getWorkerService().submit(new Runnable() {
			public void run() {
				//process records from the mailQueue until it is told to stop.
				while (!processNextEmailFromQueue()) {
				}
			}
		});

		// Periodically re-queue the stored records so they are retried.
		App.getSchedulingService().scheduleAtFixedRate(new Runnable() {
			// Runs first after 5 minutes, then every 60 minutes. A store error is logged and the
			// next run tries again.
			public void run() {
				try {
					Collection<EmailRecord> records = emailStore.getAllRecords();
					mailQueue.addAll(records);
				} catch (Exception e) {
					logger.error("Email database problem", e);
				}
			}
		}, 5, 60, TimeUnit.MINUTES);
	}

	void addToMailQueue(EmailRecord rec) {
	}

	protected void throwEvent(Event<?> e) {
		Events.throwEventAsynch(e);
	}

	/**
	 * A message with no recipients or no From address throws in this log line before
	 * Transport.send is reached.
	 */
	protected void send(MimeMessage msg) throws MessagingException {
		logger.trace("Sent smtp email. Subject: " + msg.getSubject() + " To: " + msg.getAllRecipients()[0].toString() + " From: " + msg.getFrom()[0].toString());
		Transport.send(msg);
		logger.debug("SMTP email actually sent. Subject: " + msg.getSubject() + " To: " + msg.getAllRecipients()[0].toString() + " From: " + msg.getFrom()[0].toString());
	}

	/**
	 * Returns true only when interrupted while waiting, which stops the worker loop. Every send
	 * failure returns false, so the loop keeps going.
	 */
	protected boolean processNextEmailFromQueue() {
		EmailRecord rec = null;
		MimeMessage message = null;
		try {
			//Take the next email record from the queue.
			//It waits indefinitely until a record can be removed.
			rec = mailQueue.take();
			logger.trace("Processing next email. To: " + rec.getRecipients() + " Subject: " + rec.getSubject());

			message = rec.getMimeMessage();

			//Check to see if the SMTP email server is enabled.
			if (!App.getConfig().getSmtpServer().isEnabled())
				throw new MessagingException("SMTP server is not enabled");

			//Otherwise, try to send the message
			send(message);

			//We were successful, if it isn't new then we need to clean up.
			if (rec.getStatus().equals("failed")) {
				// A retried record was sent, so its store entry and saved .mail file are removed.
				// A "new" record has neither.
				File messageFile = new File(emailDir, rec.getFileName());
				emailStore.remove(rec);
				messageFile.delete();
				throwEvent(new EmailerSuccessEvent(rec));
			}		
		} catch (InterruptedException e) {
			logger.info("Shutting down emailer.");
			return true;
		} catch (Exception mex) {
			// A null message becomes an empty string. A non-messaging exception with no text falls
			// back to its toString.
			String errmsg = mex.getMessage() == null ? "" : mex.getMessage().trim();
			if (!(mex instanceof javax.mail.MessagingException)) {
				if (errmsg.isEmpty()) errmsg = "Just got a " + mex.toString() + " sending email."; 
				logger.error("Just got a " + mex.toString() + " sending email.");
				if (logger.isTraceEnabled()) logger.error("Stack trace: ", mex);
			}

			//The message is new, we need to clean it up by saving it to a file and
			//updating the status on the EmailRecord.
			if (message != null && rec.getStatus().equals("new")) {
				try {
					// The same timestamp names the file and becomes firstFailedAt.
					Date currentTime = new Date();
					//Make the email storage directory if it doesn't already exist.
					if (!emailDir.exists())
						emailDir.mkdir();

					//Get ready for writing the message to disk.
					File outputFile = new File(emailDir, currentTime.getTime() + ".mail");
					OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
					message.writeTo(out);
					out.close();
					
					//Update the EmailRecord with the file name and error message.
					rec.setFileName(outputFile.getName());
					rec.setStatus("failed");
					rec.setFirstFailedAt(currentTime);
					rec.setSubject(message.getSubject());
					if (mex instanceof MessagingException) logger.error(errmsg);
					rec.setErrorMessage(errmsg);
					// The record is stored only after its file is written and its status is
					// "failed". If writing fails, the record is not stored and is not retried.
					emailStore.add(rec);
					throwEvent(new EmailerFailEvent(rec));
				} catch (FileNotFoundException fnfe) {
					logger.error("cannot find the file. " + fnfe.getMessage());
				} catch (IOException ioe) {
					logger.error("IO exception. " + ioe.getMessage());
				} catch (MessagingException me) {
					logger.error("Messaging exception. " + me.getMessage());
				} catch (ScheduleException e) {
					logger.error("Email database problem", e);
				} catch (Exception e) {
					logger.error("Unknown exception", e);
				}
			}
		}
		return false;
	}

	/**
	 * Interrupts the worker; an interrupt during take() ends the loop. Records still queued are
	 * not sent.
	 */
	public void shutdown() {
		emailFuture.cancel(true);
	}

	public void submit(MimeMessage msg, String recipients, String categoryName, String scheduleName) throws MessagingException {
		EmailRecord rec = new EmailRecord(msg, recipients, categoryName, scheduleName);
		try {
			// The queue is created without a capacity limit. Failures are only logged at debug, so
			// the caller is not told.
			mailQueue.put(rec);
			logger.debug("After adding message to MailQueue it now contains ("
					+ mailQueue.size() + ") entries.");
		} catch (InterruptedException e) {
			logger.debug(e);
		} catch (Exception e) {
			logger.debug(e);
		}
	}

	public void submit(EmailRecord rec) {
		try {
			mailQueue.put(rec);
		} catch (InterruptedException e) {
			logger.debug(e);
		} catch (Exception e) {
			logger.debug(e);
		}
	}
}
