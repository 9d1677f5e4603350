/*
 * Opens one RemoteClient on the given destination and works in one of two ways. With a fourth
 * argument of all, it publishes the text and prints each reply through the callback. Otherwise it
 * sends the text and prints the single reply. The client is stopped in finally, and System.exit
 * then ends the JVM.
 */
package com.sl.surveyor.pdr;

import jakarta.jms.JMSException;
import jakarta.jms.TextMessage;

/**
 * Sends one JSON request the way RemoteClient sends it and prints the reply, for trying the data
 * service by hand (README). Arguments: the broker URI, the queue (e.g. data-request-q,
 * data-storage-q) or topic (ending in -t, no reply), the JSON text, and optionally "all": the
 * request is published on the topic with a reply-to and the reply of every instance that answers
 * within 15 s is printed (with a primary and a secondary, both answer). Not a test.
 */
public class SendRequest {
	public static void main(String[] args) throws Exception {
		// The user name is fixed and the password is empty. args[1] is both the client's
		// destination and the publish target.
		RemoteClient rc = new RemoteClient(args[0], "surveyor", "", args[1]);
		try {
			if (args.length > 3 && "all".equals(args[3])) {
				rc.publishTextWithResponse(args[1], args[2], reply -> {
					try {
						System.out.println(((TextMessage) reply).getText());
					} catch (JMSException e) {
						e.printStackTrace();
					}
				});
			} else {
				String reply = rc.sendText(args[2]);
				// sendText can return null, and a null reply is printed as (sent) rather than the
				// word null.
				System.out.println(reply == null ? "(sent)" : reply);
			}
		} finally {
			rc.stop();
		}
		System.exit(0);
	}
}
