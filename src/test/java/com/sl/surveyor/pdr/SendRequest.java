package com.sl.surveyor.pdr;

/**
 * Sends one JSON request the way RemoteClient sends it and prints the reply, for trying the data
 * service by hand (README). Arguments: the broker URI, the queue (e.g. data-request-q,
 * data-storage-q) or topic (ending in -t, no reply), the JSON text. Not a test.
 */
public class SendRequest {
	public static void main(String[] args) throws Exception {
		RemoteClient rc = new RemoteClient(args[0], "surveyor", "", args[1]);
		try {
			String reply = rc.sendText(args[2]);
			System.out.println(reply == null ? "(sent)" : reply);
		} finally {
			rc.stop();
		}
		System.exit(0);
	}
}
