/*
 * Wraps one ActiveMQ SSL connection and its single non-transacted, auto-acknowledging session.
 * connect must run first, because every setup, send and message-creation method uses the session
 * it creates. Setup methods register QueueDetails or TopicDetails in maps keyed by name, and those
 * maps drive isReady and isConnected. disconnect closes the session and connection and empties the
 * maps. Each request-reply queue has a temporary reply queue, and replies are matched by
 * correlation ID either to a blocked requestResponse caller or to a stored handler. The shared
 * lastReply time, updated on every reply, decides how long blocked callers keep waiting.
 */
package com.sl.surveyor.pdr;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageListener;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;
import jakarta.jms.TextMessage;
import jakarta.jms.Topic;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.transport.TransportListener;
import org.apache.log4j.Logger;

/**
 * A class to simplify use of ActiveMQ.
 * Handles descriptions of topics/queues, connection management and sending/receiving of messages. 
 * MessageListeners / queue handlers are required to be added to the queue by the app class. 
 * Additionally queues can be configured in request/response mode.
 */
public class MQClient {
	private static final Logger logger = Logger.getLogger(MQClient.class);

	public enum JmsType  {Topic,Queue};

	/**
	 * A class to describe a response or pubsub type queue
	 */
	class QueueDetails {
		Queue requestQueue;
		Queue replyQueue;
		MessageProducer producer;
		MessageConsumer consumer;
		String selectorProperty;
		String selectorValue;
		/**
		 * Seconds each poll waits for a reply. It is also how recent the last reply must be for
		 * requestResponse to keep waiting.
		 */
		long timeoutSecs = 10;
		AtomicInteger receivedCount = new AtomicInteger(0);

		/**
		 * Maps a correlation ID to a one-slot queue that a blocked requestResponse call polls. The
		 * reply listener removes the entry when it delivers the reply.
		 */
		ConcurrentHashMap<String, ArrayBlockingQueue<Message>> outstandingRequests = new ConcurrentHashMap<String, ArrayBlockingQueue<Message>>();	
		/**
		 * Maps a correlation ID to the handler for an asynchronous request's reply. An entry stays
		 * until its reply arrives.
		 */
		ConcurrentHashMap<String, MessageListener> outstandingRequestHandlers = new ConcurrentHashMap<String, MessageListener>();	
	}

	/**
	 * A class to describe a topic (for pub-sub)
	 */
	class TopicDetails
	{
		Topic topic;
		/**
		 * Set only by publishWithResponse, to hold its temporary reply queue.
		 */
		Queue replyQueue;
		MessageProducer producer;
		MessageConsumer consumer;
	}

	private String brokerURL;
	private Connection connection;

	private String userName;
	private String password;

	Session session;

	/**
	 * Counter that is joined with the current time to make correlation IDs.
	 */
	AtomicInteger uniqueID = new AtomicInteger(0);

	ConcurrentHashMap<String, QueueDetails> queues = new ConcurrentHashMap<String, QueueDetails>();
	ConcurrentHashMap<String, TopicDetails> topics = new ConcurrentHashMap<String, TopicDetails>();
	
	/**
	 * Time of the most recent reply on any request-reply queue of this client. It is null until
	 * the first reply and again after disconnect.
	 */
	Date lastReply;
	
	public MQClient(String brokerURL, String userName, String password) {
		this.brokerURL = brokerURL;
		this.userName = userName;
		this.password = password;
	}

	public void connect() throws JMSException {
		connect(null);
	}
	
	/**
	 * Check whether at least one queue or topic has been set up.
	 */
	public boolean isReady() {
		boolean ready = false;
		if(!queues.isEmpty() || !topics.isEmpty()) ready = true;
		return ready;
	}
	
	/**
	 * Return a copy of the queue names as they are at that point in time.
	 */
	public ArrayList<String> getQueueNames() {
		ArrayList<String> names = new ArrayList<String>();
		queues.forEach((k,v)->names.add(k));
		return names;
	}

	/**
	 * Return a copy of the topic names as they are at that point in time.
	 */
	public ArrayList<String> getTopicNames() {
		ArrayList<String> names = new ArrayList<String>();
		topics.forEach((k,v)->names.add(k));
		return names;
	}

		
	public synchronized void connect(TransportListener tl) throws JMSException {
		connect(tl,true);
	}

	public synchronized void connect(TransportListener tl, boolean startConnection) throws JMSException {
		
		String trustStoreName     = "broker.ts";
		String trustStorePassword = "changeit";

		// Returns early only when a started connection exists and at least one queue or topic is
		// registered. Before any setup, a repeated call creates a new connection.
		if(isConnected())return;
		
		try {
			// Failover URLs first get reconnect options appended by buildFailoverString.
			ActiveMQSslConnectionFactory connectionFactory =	new ActiveMQSslConnectionFactory (buildFailoverString(brokerURL));

			connectionFactory.setMaxThreadPoolSize(100);

			// The trust store is looked up as broker.ts under catalina.home/conf and applied only
			// if the file is readable. Otherwise the factory keeps its default trust settings.
			File filename = new File(System.getProperty("catalina.home") + File.separatorChar + "conf", trustStoreName);
			if(filename.canRead()) {
				try {
					connectionFactory.setTrustStore(filename.getAbsolutePath());
					connectionFactory.setTrustStorePassword(trustStorePassword);
				} catch (Exception e) {
					logger.warn(e.getMessage());
					logger.debug("", e);						
				}
			}	  

			// Every send blocks until the broker acknowledges it.
			connectionFactory.setAlwaysSyncSend(true);

			connection = connectionFactory.createConnection(userName, password);
			if(tl != null){
				ActiveMQConnection cc = (ActiveMQConnection)connection;
				// The listener is attached to the ActiveMQ connection so it is told of transport
				// interruptions and resumptions.
				cc.addTransportListener(tl);
			}
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			connection.start();
		}
		catch(JMSException e) {
			// On failure the half-built connection is stopped and both fields are nulled so
			// isConnected reports false, then the exception is rethrown to the caller.
			if (connection != null) {
				try {
					connection.stop();
				} catch (Exception e1) {					
				}
			}
			connection = null;
			session = null;
			logger.warn(e.getMessage());
			logger.debug("", e);
			throw e;
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public boolean isConnected() {
		// A client counts as connected only once a queue or topic is registered, so a freshly
		// connected client with no setup reports false.
		return (connection != null && ((ActiveMQConnection)connection).isStarted() && isReady());
	}

	public void disconnect() {
		try {
			if (session != null) session.close();
			if (connection != null) connection.close();
		}
		catch(JMSException e) {
			e.printStackTrace();
		}
		finally {
			// The maps are cleared even if closing failed, so every name must be set up again
			// after the next connect.
			session = null;
			connection = null;
			lastReply = null;
			queues.clear();
			topics.clear();
		}
	}

	public void setupRequestReplyQueue(String queueName, String selectorProp, String selectorValue) throws JMSException {
		setupRequestReplyQueue(queueName, selectorProp, selectorValue, 10);
	}
	
	public void setupRequestReplyQueue(String queueName, String selectorProp, String selectorValue, long timeoutSecs) throws JMSException {
		QueueDetails qd = new QueueDetails();
		qd.requestQueue = session.createQueue(queueName);
		// Each request queue gets its own temporary reply queue, which lives only as long as this
		// connection.
		qd.replyQueue = session.createTemporaryQueue();
		qd.timeoutSecs = timeoutSecs;
		qd.selectorProperty = selectorProp;
		qd.selectorValue = selectorValue;
		qd.producer = session.createProducer(qd.requestQueue);
		qd.producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		
		qd.consumer = session.createConsumer(qd.replyQueue);
		// Each reply is routed once, by removing its correlation entry: first to a waiting blocked
		// caller, then to an asynchronous handler.
		qd.consumer.setMessageListener(new MessageListener(){
			@Override
			public void onMessage(Message reply) {
				lastReply = new Date();
				try
				{
					ArrayBlockingQueue<Message> rq = qd.outstandingRequests.remove(reply.getJMSCorrelationID());
					if(rq!=null) {
						// The one-slot queue is new and empty, so put does not block.
						rq.put(reply);
					} else {
						MessageListener hdlr = qd.outstandingRequestHandlers.remove(reply.getJMSCorrelationID());
						if( hdlr != null) {
							hdlr.onMessage(reply);	        					
						} else {
							// Reached for a reply whose blocking request already timed out and was
							// removed, or whose correlation ID is unknown.
							System.out.println("+++++++++ Response with no handler ++++++++++++++++++");        						
						}
					}
				}
				catch (JMSException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				catch(Exception e) {
					e.printStackTrace();					
				}
			}			
		});

		// Replaces any earlier entry for the same name, including one made by addQueueListener.
		queues.put(queueName, qd);
	}

	public void setupTopic(String topicName, String selector) throws JMSException {
		TopicDetails td = new TopicDetails();
		td.topic = session.createTopic(topicName);
		td.producer = session.createProducer(td.topic);
		td.producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

		// The consumer sees only topic messages that match the selector, and no listener is
		// attached until addTopicListener.
		td.consumer = session.createConsumer(td.topic, selector);
		topics.put(topicName, td);
	}

	public void addTopicListener(String topicName, MessageListener listener) throws JMSException {
		// Requires setupTopic to have registered the name, otherwise td is null.
		TopicDetails td = topics.get(topicName);
		td.consumer.setMessageListener(listener);
	}

	public void addQueueListener(String queueName, String selector, MessageListener listener) throws JMSException {
		Queue queue = session.createQueue(queueName);

		MessageConsumer messageConsumer = session.createConsumer(queue,selector);

		messageConsumer.setMessageListener(listener);

		// The entry holds a consumer only, so requestResponse and setTimeToLive need
		// setupRequestReplyQueue for the same name instead.
		QueueDetails qd = new QueueDetails();
		qd.consumer = messageConsumer;
		queues.put(queueName, qd);
	}
	
	public void removeQueueListener(String queueName) throws JMSException {
		QueueDetails qd = queues.get(queueName);
		if(qd != null && qd.consumer != null) {
			qd.consumer.close();
			qd.consumer = null;
			// Entries that still own a producer, meaning request-reply queues, stay registered
			// with no consumer.
			if(qd.producer == null) {
				queues.remove(queueName);
			}
		}
	}

	public void removeTopicListener(String topicName) throws JMSException {
		TopicDetails td = topics.get(topicName);
		if(td != null && td.consumer != null) {
			td.consumer.close();
			td.consumer = null;
			if(td.producer == null) {
				topics.remove(topicName);
			}
		}
	}

	public void setTimeToLive(String queueName, long msecs) throws JMSException {
		// Applies to the shared producer, which only the blocking requestResponse uses.
		queues.get(queueName).producer.setTimeToLive(msecs);
	}
	
	public void sendTopic (String topicName, Message msg) throws JMSException {
		TopicDetails td = topics.get(topicName);
		msg.setJMSDestination(td.topic);
		td.producer.send(msg);
	}

	public void send(Message msg, long expiration)  throws JMSException {
		// A producer is made per call for the message's own destination and closed after sending.
		MessageProducer p = session.createProducer(msg.getJMSDestination());
		// expiration is an absolute time in epoch milliseconds. A time 5,000 ms ahead gives a
		// 5,000 ms time-to-live, and a time already passed falls back to 100 ms.
		long expires = expiration - new Date().getTime();
		if(expires < 1)expires = 100;
		p.setTimeToLive(expires );
		p.send(msg);
		p.close();
	}
	
	public Message requestResponse(String queueName,  Message msg) throws TimeoutException, JMSException, InterruptedException {
		QueueDetails qd = queues.get(queueName);

		// A name removed by disconnect or never set up fails here with a JMSException.
		if(qd == null) throw new JMSException("The queue '"+queueName+"' has been disconnected");

		if(qd.selectorProperty != null) {
			msg.setStringProperty(qd.selectorProperty, qd.selectorValue);
		}
		msg.setJMSDestination(qd.requestQueue);
		msg.setJMSReplyTo(qd.replyQueue);
		// The ID is the counter followed by the current millis as text, so counter 7 at 123456 ms
		// gives 7123456. The putIfAbsent below rejects a clash.
		String correlationID = "" + uniqueID.incrementAndGet() + System.currentTimeMillis();
		msg.setJMSCorrelationID(correlationID);

		ArrayBlockingQueue<Message> blockingQ = new ArrayBlockingQueue<Message>(1);
		ArrayBlockingQueue<Message> prev = qd.outstandingRequests.putIfAbsent(correlationID, blockingQ);
		if(prev != null) {
			throw new JMSException("Request handler is not unique");
		}

		qd.producer.send(msg);

		Message ret = null;
		long initialTime = System.currentTimeMillis();
		
		// keep waiting while replies on this client are still arriving recently, up to twenty minutes
		while(ret == null) {
			ret = blockingQ.poll(qd.timeoutSecs, TimeUnit.SECONDS);
			if(ret!=null) break;
			// With timeoutSecs 10 and no reply within 10 s: if the last reply on this client came
			// 4 s ago the loop polls again, and if it came 12 s ago, or no reply ever came, it
			// gives up.
			if(lastReply == null) break;
			if(lastReply != null) {
				long tDiffSecs = (new Date().getTime() - lastReply.getTime())/1000;
				if(tDiffSecs > qd.timeoutSecs) break;
			}
			
			long TWENTY_MINUTES = 20*60*1000;
			if((System.currentTimeMillis() - initialTime) > TWENTY_MINUTES) break;
		}

		if(ret == null) {
			// Removing the entry means a late reply is treated as having no handler.
			qd.outstandingRequests.remove(correlationID);
			// A request that is not a TextMessage is described by its string form.
			throw new TimeoutException("Timeout on "+qd.requestQueue.getQueueName()+" sending :"+(msg instanceof TextMessage ? ((TextMessage) msg).getText() : String.valueOf(msg)));
		}
		return ret;
	}
	
	public String requestResponse(String queue, String msg) throws TimeoutException, Exception {
		// The reply must be a TextMessage, and any other type fails the cast.
		return ((TextMessage) requestResponse(queue,  session.createTextMessage(msg))).getText();
	}

	public void requestResponse(String queue, Message msg, MessageListener hdlr) throws JMSException, InterruptedException {
		// Requires a queue registered by setupRequestReplyQueue. The handler runs from that
		// queue's reply listener when the reply arrives.
		QueueDetails qd = queues.get(queue);

		if(qd.selectorProperty != null) {
			msg.setStringProperty(qd.selectorProperty, qd.selectorValue);
		}
		msg.setJMSDestination(qd.requestQueue);

		// With no handler, the request is sent without a reply-to address or correlation ID, and
		// no reply is expected.
		if(hdlr != null) {
			msg.setJMSReplyTo(qd.replyQueue);
			String correlationID = "" + uniqueID.incrementAndGet() + System.currentTimeMillis();
			msg.setJMSCorrelationID(correlationID);
			qd.outstandingRequestHandlers.put(correlationID, hdlr);
		}

		// A new producer is used for each call, so a time-to-live set by setTimeToLive does not
		// apply here.
		MessageProducer p = session.createProducer(qd.requestQueue);
		p.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		p.send(msg);
		p.close();
	}

	/**
	 * This is like a publish - subscribe system.  Instead of sendTopic - we listen
	 * for a response then we create a temporary queue with reply to set on the message.
	 * Blocks for about fifteen seconds, or until the thread is interrupted.
	 */
	public void publishWithResponse(String topic, Message msg, MessageListener hdlr) throws JMSException, InterruptedException {
		if( hdlr == null)
			throw new IllegalArgumentException("There must be a MessageHandler provided. If no response is expected, please call sendTopic.");

		// These details are local and never added to topics, so this topic does not count toward
		// isReady.
		TopicDetails topicDetails = new TopicDetails();
		try
		{
			topicDetails.topic = session.createTopic(topic);

			//we create temporary queue
			topicDetails.replyQueue = session.createTemporaryQueue();

			//create consumer for temporary queue
			topicDetails.consumer = session.createConsumer(topicDetails.replyQueue);
			// Every reply sent to the temporary queue during the wait reaches hdlr, not only the
			// first.
			topicDetails.consumer.setMessageListener(hdlr);

			topicDetails.producer = session.createProducer(topicDetails.topic);
			topicDetails.producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

			msg.setJMSDestination(topicDetails.topic);
			msg.setJMSReplyTo(topicDetails.replyQueue);			
			String correlationID = "" + uniqueID.incrementAndGet() + System.currentTimeMillis();
			msg.setJMSCorrelationID(correlationID);

			topicDetails.producer.send(msg);

			long pausePeriod = 500;
			// Waits 15 s in 500 ms steps, up to 30 sleeps, and checks the interrupt flag before
			// each sleep.
			long periodOfTime = 15 * 1000;
			long totalMsPaused = 0;
			while(totalMsPaused < periodOfTime) {
				if(Thread.interrupted()) {
					logger.debug("Temp Queue listening thread has been interrupted. Exiting...");
					break;
				}
				try
				{
					Thread.sleep(pausePeriod);
				}
				catch(InterruptedException e) {
					//no op
				}
				totalMsPaused += pausePeriod;
			}
		}
		finally
		{
			// The producer and reply consumer are closed and the temporary queue is deleted.
			if(topicDetails != null && topicDetails.producer != null) {
				topicDetails.producer.close();
			}
			if(topicDetails.consumer != null) topicDetails.consumer.close();
			// The consumer is closed before the temporary queue is deleted, because JMS refuses to
			// delete a temporary queue that still has an open consumer.
			if(topicDetails.replyQueue != null) ((TemporaryQueue) topicDetails.replyQueue).delete();
		}
	}

	public BytesMessage createBytesMessage() throws JMSException {
		return session.createBytesMessage();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		return session.createTextMessage(text);
	}

	public String getURL() {return brokerURL;}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		return brokerURL;
	}

	public void resetQueueCount(String qName) {
		// Requires an existing entry for qName, whose counter is replaced with a new one set to
		// zero.
		queues.get(qName).receivedCount = new AtomicInteger(0);
		
	}

	public void setLastReply(Date d) {
		// Sets or clears the shared reply time. Setting it to null makes blocking requests give up
		// after their first poll times out.
		lastReply = d;
		
	}
	
	private String buildFailoverString(String broker) {
		// Only URLs that start with failover, in any letter case, are changed. failover:(x)
		// becomes failover:(x)?maxReconnectAttempts=1&maxReconnectDelay=500&priorityBackup=true,
		// while a URL that already has a query only gains the options it lacks, joined with &.
		if(broker.toLowerCase().startsWith("failover")){
			if(broker.contains("?")) {
				// Each option is detected by a plain substring test anywhere in the URL.
				if(!broker.contains("maxReconnectAttempts")){
					broker += "&maxReconnectAttempts=1";
				}
				if(!broker.contains("maxReconnectDelay")){
					broker += "&maxReconnectDelay=500";
				}
				if(!broker.contains("priorityBackup")){
					broker += "&priorityBackup=true";
				}
			} else {
				broker += "?maxReconnectAttempts=1&maxReconnectDelay=500&priorityBackup=true";
			}
		}
		return broker;
	}
}
