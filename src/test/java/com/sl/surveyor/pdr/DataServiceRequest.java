package com.sl.surveyor.pdr;

import jakarta.jms.JMSException;
import jakarta.jms.TextMessage;

/**
 * Publishes a data-service request on the control topic (data-control-t) for trying the data
 * service by hand, and prints the reply of every instance that answers within 15 s (with a
 * primary and a secondary, both answer). Arguments: the broker URI and the request JSON, e.g.
 * tcp://127.0.0.1:61616 '{"request":"get-service-status"}'. Not a test.
 */
public class DataServiceRequest {
	public static void main(String[] args) throws Exception {
		RemoteClient client = new RemoteClient(args[0], "surveyor", "", "data-control-t");
		client.publishTextWithResponse("data-control-t", args[1], reply -> {
			try {
				System.out.println(((TextMessage) reply).getText());
			} catch (JMSException e) {
				e.printStackTrace();
			}
		});
		client.stop();
		System.exit(0);
	}
}
