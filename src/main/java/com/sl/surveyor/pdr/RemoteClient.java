/*
 * Sends text requests over a message broker through MQClient, on one queue or topic chosen at
 * construction. The constructor connects right away and sets the destination up as a topic when
 * the name ends in "-t", otherwise as a request-reply queue. sendText then publishes to the topic
 * or waits for a reply on the queue. Callers end with stop to disconnect.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.App;

import jakarta.jms.JMSException;
import jakarta.jms.MessageListener;

public class RemoteClient {

	private MQClient mqClient;
	private String queueOrTopicName;
	
	public RemoteClient(String url, String userName, String password) throws Exception {
		this(url, userName, password, "data-request-q");
	}
	public RemoteClient(String url, String userName, String password, String queueOrTopic) throws Exception {
		queueOrTopicName = queueOrTopic;
		mqClient = new MQClient(url, userName, password);
		mqClient.connect();
		// The suffix check here and in sendText must match, or text would be sent to a destination
		// set up the other way.
		if (queueOrTopic.endsWith("-t")) {
			mqClient.setupTopic(queueOrTopic, null);
		}
		else if (queueOrTopic.contains("-job-")) {
			// Names containing "-job-" get 5*60*60 = 18000 as the last setup argument; all other
			// queues get 20*6 = 120.
			mqClient.setupRequestReplyQueue(queueOrTopic, null, null, 5*60*60);
		}
		else {
			mqClient.setupRequestReplyQueue(queueOrTopic, null, null, 20*6);
		}
	}

	public RemoteClient() throws Exception {
		this("data-request-q");
	}

	/**
	 * Broker URL and password come from the application config; the user defaults to "surveyor"
	 * when not configured.
	 */
	public RemoteClient(String queueName) throws Exception {
		this(  		App.getConfig().getCombinedProps().getProperty("messaging.broker.url"),
				App.getConfig().getCombinedProps().getProperty("messaging.broker.user", "surveyor"),
				App.getConfig().getMessagingBrokerPassword(),
				queueName);
	}

	public void stop() throws Exception {
		mqClient.disconnect();
	}
	
	public String getObjects() throws Exception {
		return sendText("{ \"request\" : \"get-objects\" }");
	}
	
	/**
	 * Topic sends return null immediately; queue sends return the reply text from requestResponse.
	 */
	public String sendText(String txt) throws Exception {
		if (queueOrTopicName.endsWith("-t")) {
			mqClient.sendTopic(queueOrTopicName, mqClient.createTextMessage(txt));
			return null;
		}
		else {
			return mqClient.requestResponse(queueOrTopicName, txt);
		}
		
	}
	
	/**
	 * The reply is delivered to hdlr rather than returned, and the queue-or-topic suffix is not
	 * checked here.
	 */
	public void sendText(String txt, MessageListener hdlr) throws JMSException, InterruptedException {
		mqClient.requestResponse(queueOrTopicName, mqClient.createTextMessage(txt), hdlr);
	}
	
	public void resetCount() {
		mqClient.resetQueueCount(queueOrTopicName);
	}
	
	public void publishTextWithResponse(String topic, String text, MessageListener hdlr) throws JMSException, InterruptedException {
		mqClient.publishWithResponse(topic, mqClient.createTextMessage(text), hdlr);
	}
	
}
