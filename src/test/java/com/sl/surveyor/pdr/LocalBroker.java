/*
 * Builds one broker from the optional argument, starts it and blocks in waitUntilStopped. The
 * shutdown hook stops the broker when the JVM exits, which also releases that wait.
 */
package com.sl.surveyor.pdr;

import org.apache.activemq.broker.BrokerService;

/**
 * Starts an ActiveMQ broker (non-persistent, no JMX) on loopback for trying the data service by
 * hand; stop it with Ctrl-C. Argument: the connector URI, default tcp://127.0.0.1:61616 (set
 * messaging.broker.url to the same). Not a test.
 */
public class LocalBroker {
	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("local");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(args.length > 0 ? args[0] : "tcp://127.0.0.1:61616");
		broker.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				broker.stop();
			} catch (Exception e) {
				// A shutdown hook has no caller to pass an exception to, so a failure to stop is
				// only printed.
				e.printStackTrace();
			}
		}));
		broker.waitUntilStopped();
	}
}
