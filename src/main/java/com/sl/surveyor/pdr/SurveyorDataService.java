/*
 * Runs one data-service node. start() creates a daemon timer that pings, then connect() opens the
 * four clients, attaches request listeners to the three queues and a control listener to the
 * topic, announces the node with register and opens an election window. Queue requests go through
 * reply() to DataServiceRequestHandler and back to the reply-to destination, and every
 * request/reply pair is recorded for the console. Control messages update the shared instances and
 * lastSeen collections, and membership changes restart the election timer. A lost transport or a
 * failed connect closes all clients and leaves retries to one reconnect task on the same timer;
 * stop() cancels that timer.
 */
package com.sl.surveyor.pdr;

import static com.sl.surveyor.pdr.DataServiceConstants.QUEUE_JOB;
import static com.sl.surveyor.pdr.DataServiceConstants.QUEUE_REQUEST;
import static com.sl.surveyor.pdr.DataServiceConstants.QUEUE_UI;
import static com.sl.surveyor.pdr.DataServiceConstants.TOPIC_CONTROL;

import com.sl.surveyor.App;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.source.DataServiceDatasourceHandler;
import com.sl.surveyor.data.source.DatasourceCreatedEvent;
import com.sl.surveyor.data.source.DatasourceDeletedEvent;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.datastorage.DataStorageConstants;
import com.sl.surveyor.event.DataServiceStatusEvent;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.pdr.DataServiceConstants.ControlEvents;
import com.sl.surveyor.utils.JSONUtils;
import com.sl.util.Pair;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.TextMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.transport.TransportListener;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The data-service endpoint over JMS. One MQClient (connection and session) per destination, so a
 * long job on "data-job-q" does not hold up "data-request-q". JSON requests on the three queues
 * are answered by DataServiceRequestHandler and the reply goes to JMSReplyTo with the request's
 * correlation id. The control topic carries register/unregister/ping between the data-service
 * instances (the lowest id among them is the leader), configure-datasources (in DAS mode the
 * datasources are brought in line with the ActiveMetrics database), the appdb-ds-update and service-* messages,
 * and requests published with a reply-to (answered like queue requests).
 */
public class SurveyorDataService {

	private static final Logger logger = Logger.getLogger(SurveyorDataService.class);

	/** Sender id in every control-topic message. */
	public static final String SENDER = "data-service-id";
	/** How long after a register/unregister the instances are still being collected. */
	static long electionMillis = 3000;
	/** Ping period; an instance not heard from for three periods is dropped. */
	static long pingMillis = 30000;
	/** Retry period while the broker cannot be reached. */
	static long reconnectMillis = 10000;
	/**
	 * Cap on the App-wide request history; record() removes the oldest entries beyond it.
	 */
	private static final int HISTORY_SIZE = 100;

	/**
	 * Compared as a string with the other ids, so the leader is the lexicographically smallest id:
	 * "node10" sorts before "node9".
	 */
	private final String id;
	private final MQClient clientQueueRequest;
	private final MQClient clientQueueUi;
	private final MQClient clientQueueJob;
	private final MQClient clientTopicControl;
	/**
	 * Fixed order used by connect, disconnectAll and isConnected; the control topic client comes
	 * last.
	 */
	private final List<MQClient> clients;

	/**
	 * Number of messages being handled right now on each destination. The count goes up on entry
	 * and down in a finally block, so an exception never leaves it raised.
	 */
	private final AtomicInteger runningQueueRequest = new AtomicInteger();
	private final AtomicInteger runningQueueUi = new AtomicInteger();
	private final AtomicInteger runningQueueJob = new AtomicInteger();
	private final AtomicInteger runningTopicControl = new AtomicInteger();

	/**
	 * Known ids including this one, sorted so first() is the leader. lastSeen holds the receive
	 * time of each other instance's latest register or ping. This id is never put in lastSeen, so
	 * ping() never drops this instance.
	 */
	private final ConcurrentSkipListSet<String> instances = new ConcurrentSkipListSet<String>();
	private final Map<String, Long> lastSeen = new ConcurrentHashMap<String, Long>();
	/**
	 * Volatile because the timer thread, the JMS listener threads and callers read these outside
	 * the monitor.
	 */
	private volatile String leader;
	private volatile boolean electionInProgress;
	/**
	 * Set by stop() and checked by connect() and setupReconnectTimer(), so a pending retry cannot
	 * reconnect a stopped service.
	 */
	private volatile boolean stopped;

	/**
	 * Created by start(), cancelled and nulled by stop(). The ping, reconnect and election tasks
	 * all run on its single background thread, so they never overlap each other.
	 */
	private java.util.Timer timer;
	/**
	 * At most one of each is pending; null means none is scheduled.
	 */
	private TimerTask reconnectTask;
	private TimerTask electionTask;
	/**
	 * Registered only in DAS mode, and only once per start/stop cycle.
	 */
	private DataSourceStatusObserver dsStatusObserver;

	/**
	 * Only builds the four clients; connections are opened in connect(), which is called from
	 * start() and from the reconnect task.
	 */
	public SurveyorDataService(String brokerURL, String userName, String password, String id) {
		this.id = id;
		clientQueueRequest = new MQClient(brokerURL, userName, password);
		clientQueueUi = new MQClient(brokerURL, userName, password);
		clientQueueJob = new MQClient(brokerURL, userName, password);
		clientTopicControl = new MQClient(brokerURL, userName, password);
		// Arrays.asList gives a fixed-size list in this order.
		clients = Arrays.asList(clientQueueRequest, clientQueueUi, clientQueueJob, clientTopicControl);
	}

	/**
	 * A lost transport drops every client and starts reconnect retries.
	 */
	private final TransportListener transportListener = new TransportListener() {
		public void onCommand(Object command) {
		}

		// If this runs more than once, setupReconnectTimer's reconnectTask check still keeps a
		// single retry task.
		public void onException(IOException error) {
			logger.info(clientQueueRequest + ": CONNECTION LOST");
			disconnectAll();
			setupReconnectTimer();
		}

		public void transportInterupted() {
		}

		public void transportResumed() {
		}
	};

	/**
	 * Connects to the broker and starts listening. A failure to connect schedules retries every 10
	 * s instead of failing.
	 */
	public synchronized void start() {
		// Cleared first so that a start after stop can connect again.
		stopped = false;
		// The timer survives reconnects and only stop() discards it, so repeated start() calls do
		// not add more ping tasks.
		if (timer == null) {
			timer = new java.util.Timer("data-service-" + id, true);
			// The first ping comes one period after start; the register sent by connect()
			// announces the node before that.
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					ping();
				}
			}, pingMillis, pingMillis);
		}
		// In DAS mode, datasource status, creation and deletion events go to an observer that is
		// given this instance's id.
		if (dsStatusObserver == null && App.isDas()) {
			dsStatusObserver = new DataSourceStatusObserver(id);
			Events.addEventListener(DatasourceStatusEvent.class, dsStatusObserver);
			Events.addEventListener(DatasourceCreatedEvent.class, dsStatusObserver);
			Events.addEventListener(DatasourceDeletedEvent.class, dsStatusObserver);
		}
		// A failure leaves the service started but not connected, and the retry task keeps calling
		// connect().
		if (!connect()) {
			setupReconnectTimer();
		}
		logger.info("Data service " + id + " : Started");
	}

	/**
	 * Synchronized with start, stop and the reconnect task, so two threads never connect the
	 * clients at the same time.
	 */
	private synchronized boolean connect() {
		if (stopped) {
			return false;
		}
		try {
			// A JMSException from any connect or listener step tears down every client before
			// returning false, so the next retry starts from nothing.
			for (MQClient c : clients) {
				c.connect(transportListener);
			}
			clientQueueRequest.addQueueListener(QUEUE_REQUEST, null, new RequestListener(clientQueueRequest, runningQueueRequest));
			clientQueueUi.addQueueListener(QUEUE_UI, null, new RequestListener(clientQueueUi, runningQueueUi));
			clientQueueJob.addQueueListener(QUEUE_JOB, null, new RequestListener(clientQueueJob, runningQueueJob));
			// The topic is set up before its listener is added.
			clientTopicControl.setupTopic(TOPIC_CONTROL, null);
			clientTopicControl.addTopicListener(TOPIC_CONTROL, new ControlListener());
		} catch (JMSException e) {
			logger.warn("Data service " + id + " cannot connect to " + clientQueueRequest + ": " + e.getMessage());
			disconnectAll();
			return false;
		}
		logger.info(clientQueueRequest + ": CONNECTED");
		// Membership is rebuilt after each (re)connect: only this id is known until the other
		// instances answer the register with a ping.
		instances.clear();
		lastSeen.clear();
		instances.add(id);
		sendControl(ControlEvents.REGISTER, new JSONObject());
		// Opens the election window, so replies arriving within electionMillis are counted before
		// a leader is chosen.
		startElection();
		return true;
	}

	/**
	 * The timer is cancelled under the lock; unregister, disconnect and clearing happen outside
	 * it. The reconnect and election tasks end with the timer, and clearing their references lets
	 * a later start() schedule new ones.
	 */
	public void stop() {
		logger.info("Data service " + id + " : Shutting Down");
		synchronized (this) {
			stopped = true;
			if (timer != null) {
				timer.cancel();
				timer = null;
				reconnectTask = null;
				electionTask = null;
			}
		}
		// Unregister is sent only while every client is connected; otherwise the other instances
		// drop this one after three missed pings.
		if (isConnected()) {
			sendControl(ControlEvents.UNREGISTER, new JSONObject());
		}
		disconnectAll();
		instances.clear();
		lastSeen.clear();
		leader = null;
		electionInProgress = false;
		if (dsStatusObserver != null) {
			Events.removeEventListener(dsStatusObserver);
			dsStatusObserver.removeDasDataSourceStatus();
			dsStatusObserver = null;
		}
		// Listeners now see the stopped state: not connected, no leader and no election.
		statusChanged();
	}

	private void disconnectAll() {
		for (MQClient c : clients) {
			c.disconnect();
		}
	}

	/**
	 * Only one retry task runs at a time; it cancels itself once connected.
	 */
	private synchronized void setupReconnectTimer() {
		// No retry after stop, none without a timer (before start or after stop), and none while
		// one is already pending.
		if (stopped || timer == null || reconnectTask != null) {
			return;
		}
		// Status listeners get one event when retries begin.
		statusChanged();
		reconnectTask = new TimerTask() {
			public void run() {
				if (connect()) {
					// cancel() stops further runs. Clearing reconnectTask under the lock lets a
					// later loss of connection schedule a new task.
					cancel();
					synchronized (SurveyorDataService.this) {
						reconnectTask = null;
					}
				} else {
					logger.debug(clientQueueRequest + ": FAILED TO RECONNECT");
				}
			}
		};
		timer.scheduleAtFixedRate(reconnectTask, reconnectMillis, reconnectMillis);
	}

	/**
	 * True only when all four clients report connected; one lost client makes the service count as
	 * disconnected, and ping() then does nothing.
	 */
	public boolean isConnected() {
		for (MQClient c : clients) {
			if (!c.isConnected()) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- instances and leader

	/**
	 * Collects instances for a short while; then the lowest id is the leader.
	 */
	private synchronized void startElection() {
		electionInProgress = true;
		statusChanged();
		// After stop() there is no timer, so no end of the election is scheduled.
		if (timer == null) {
			return;
		}
		// Cancelling the pending end restarts the window: with electionMillis 3000, instances seen
		// at 0 s and at 2 s give a leader at 5 s.
		if (electionTask != null) {
			electionTask.cancel();
		}
		electionTask = new TimerTask() {
			public void run() {
				endElection();
			}
		};
		timer.schedule(electionTask, electionMillis);
	}

	private synchronized void endElection() {
		electionTask = null;
		electionInProgress = false;
		// The set is sorted, so with instances {"b", "a"} the leader is "a". The leader may be
		// another node; isLeader compares it with this id.
		leader = instances.isEmpty() ? null : instances.first();
		logger.info("Data service " + id + ": leader is " + leader + " of " + instances);
		statusChanged();
	}

	/**
	 * Announces this instance and drops the ones not heard from for three ping periods.
	 */
	private void ping() {
		if (!isConnected()) {
			return;
		}
		sendControl(ControlEvents.PING, new JSONObject());
		// With pingMillis 30000 and the clock at 100000, entries last seen before 10000 are
		// removed.
		long oldest = System.currentTimeMillis() - 3 * pingMillis;
		boolean dropped = false;
		// ConcurrentHashMap allows removing entries while iterating; instances is changed
		// alongside so the two stay in step.
		for (Map.Entry<String, Long> e : lastSeen.entrySet()) {
			if (e.getValue() < oldest) {
				lastSeen.remove(e.getKey());
				instances.remove(e.getKey());
				dropped = true;
			}
		}
		// A dropped instance may have been the leader, so a new election is started.
		if (dropped) {
			startElection();
		}
	}

	public boolean isLeader() {
		// Also requires a live connection, so a disconnected node reports false even while leader
		// still names it.
		return id.equals(leader) && isConnected();
	}

	public boolean isElectionInProgress() {
		return electionInProgress;
	}

	public Collection<String> getInstances() {
		// A read-only live view that reflects later membership changes.
		return Collections.unmodifiableSet(instances);
	}

	/**
	 * Listener failures are logged and swallowed, so a status update never aborts a connect, stop
	 * or election.
	 */
	private void statusChanged() {
		try {
			Events.throwEvent(new DataServiceStatusEvent(this));
		} catch (Exception e) {
			logger.debug("Cannot throw data service status event", e);
		}
	}

	// ---------------------------------------------------------------- control topic

	/**
	 * Publishes {"request": type, "requestParams": parms, "data-service-id": id} on the control
	 * topic.
	 */
	public void sendTopicControlTextMessage(String topic, JSONObject parms) {
		// The topic argument is used as the message type, not as a destination; everything goes to
		// TOPIC_CONTROL.
		sendControl(topic, parms);
	}

	@SuppressWarnings("unchecked")
	private void sendControl(String type, JSONObject parms) {
		JSONObject msg = new JSONObject();
		msg.put(DataServiceRequestHandler.TOPIC_REQUEST, type);
		msg.put(DataServiceRequestHandler.REQUEST_PARAMS, parms);
		msg.put(SENDER, id);
		try {
			clientTopicControl.sendTopic(TOPIC_CONTROL, clientTopicControl.createTextMessage(msg.toJSONString()));
		} catch (Exception e) {
			logger.warn("Data service " + id + " cannot send '" + type + "': " + e.getMessage());
		}
	}

	private class ControlListener implements MessageListener {
		public void onMessage(Message message) {
			// Counted before the type check, so every control message raises and then lowers the
			// counter, whether it is handled or not.
			runningTopicControl.incrementAndGet();
			try {
				if (!(message instanceof TextMessage)) {
					logger.info("Data service " + id + " : Unknown control message ->" + message);
					return;
				}
				String text = ((TextMessage) message).getText();
				// Malformed JSON or values of unexpected types throw, and the catch below logs the
				// error and drops the message.
				JSONObject jo = (JSONObject) new JSONParser().parse(text);
				String sender = (String) jo.get(SENDER);
				String type = (String) jo.get(DataServiceRequestHandler.TOPIC_REQUEST);
				JSONObject parms = (JSONObject) jo.get(DataServiceRequestHandler.REQUEST_PARAMS);
				// A missing requestParams becomes an empty object, so the handlers can read from
				// it without null checks.
				if (parms == null) {
					parms = new JSONObject();
				}
				// Without a sender id the message did not come from sendControl.
				if (sender == null) {
					// A request published by a client: answered like a queue request.
					if (message.getJMSReplyTo() != null) {
						reply(clientTopicControl, message, text);
					}
					return;
				}
				// App database updates and service heartbeats (a primary lists itself among the
				// service instances) apply to every instance, the sender included; the other
				// control messages only to the other instances.
				if (sender.equals(id) && !DataStorageConstants.JN_CONTROL_APPDB_DS_UPDATE.equals(type)
						&& !"service-heartbeat".equals(type)) {
					return;
				}
				handleControl(type, sender, parms);
			} catch (Exception e) {
				logger.warn("Data service " + id + " : error handling control message", e);
			} finally {
				runningTopicControl.decrementAndGet();
			}
		}
	}

	/**
	 * Dispatches on type. Membership types change instances and may restart the election; the
	 * datasource and app-database types act on App state; service-* types call ServiceHandler
	 * depending on whether this host is a messaging secondary.
	 */
	private void handleControl(String type, String sender, JSONObject parms) throws Exception {
		if (ControlEvents.REGISTER.equals(type)) {
			// A register from an already known sender, such as one that reconnected, still
			// restarts the election.
			seen(sender);
			// Answer so that the new instance learns about this one.
			sendControl(ControlEvents.PING, new JSONObject());
			startElection();
		} else if (ControlEvents.PING.equals(type)) {
			// A ping from a known instance only refreshes lastSeen; only a newcomer starts an
			// election.
			if (seen(sender)) {
				startElection();
			}
		} else if (ControlEvents.UNREGISTER.equals(type)) {
			// Removing an unknown sender is harmless, and then no election is started.
			lastSeen.remove(sender);
			if (instances.remove(sender)) {
				startElection();
			}
		} else if (ControlEvents.CONFIGURE_DATASOURCES.equals(type)) {
			logger.debug("Data service " + id + " : configure-datasources from " + sender);
			// Datasources are updated only when loading from ActiveMetrics returns true.
			if (DataServiceDatasourceHandler.loadDSFromActiveMetrics()) {
				DataServiceDatasourceHandler.updateDatasources();
			}
		} else if (DataStorageConstants.JN_CONTROL_APPDB_DS_UPDATE.equals(type)) {
			if (App.getAppDatabaseDatasource() != null) {
				App.getAppDatabaseDatasource().processUpdateRequest(parms);
			}
		} else if ("service-heartbeat".equals(type)) {
			if (!App.getConfig().isMessagingSecondary()) {
				// Anything other than Boolean TRUE in service-secondary, including a missing
				// value, counts as primary.
				ServiceHandlerNode.Node node = Boolean.TRUE.equals(parms.get("service-secondary"))
						? ServiceHandlerNode.Node.Secondary : ServiceHandlerNode.Node.Primary;
				ServiceHandler.addServiceHandlerInstance(sender, node);
				JSONObject result = (JSONObject) parms.get("result");
				// A heartbeat without a result still counts, with an empty Clients table.
				ServiceHandler.serviceHandlerHeartBeat(sender,
						result == null ? new TableData("Clients") : JSONUtils.toTable(result, App.getData()));
			}
		} else if ("service-restore-complete".equals(type)) {
			if (!App.getConfig().isMessagingSecondary()) {
				// service-time is taken as epoch milliseconds in UTC; a missing or non-numeric
				// value throws, and the listener's catch drops the message.
				ServiceHandler.restoreEndInstance((String) parms.get("service-name"),
						new DateTime(((Number) parms.get("service-time")).longValue(), DateTimeZone.UTC));
			}
		} else if ("service-request-backup-file".equals(type)) {
			if (!App.getConfig().isMessagingSecondary()) {
				ServiceHandler.addServiceHandlerInstance((String) parms.get("service-requesting-action"),
						ServiceHandlerNode.Node.Secondary);
				ServiceHandler.sendAllServicePackages();
			}
		} else if ("service-action-scheduled".equals(type)) {
			// The two action messages below apply only on the secondary host named in
			// service-requesting-action.
			if (App.getConfig().isMessagingSecondary() && isForThisHost(parms)) {
				// The first argument is the time of receipt; the fourth is the action's own
				// service-time.
				ServiceHandler.insertStatus(new Date().getTime(), App.getHostNameOrLocalhost(),
						ServiceHandlerNode.Node.Secondary.name(), ((Number) parms.get("service-time")).longValue(),
						(String) parms.get("service-name"), (String) parms.get("service-type"), false, 0);
			}
		} else if ("service-backup-complete".equals(type)) {
			if (App.getConfig().isMessagingSecondary() && isForThisHost(parms)) {
				ServiceHandler.restoreRemoteBackup(App.getHostNameOrLocalhost(),
						((Number) parms.get("service-time")).longValue(), (String) parms.get("service-name"),
						(String) parms.get("service-type"));
			}
		} else {
			logger.debug("Data service " + id + " : unknown control message '" + type + "' from " + sender);
		}
	}

	/**
	 * Exact comparison of host names; a missing value never matches.
	 */
	private static boolean isForThisHost(JSONObject parms) {
		return App.getHostNameOrLocalhost().equals(parms.get("service-requesting-action"));
	}

	/** Returns true when the sender was not known before. */
	private boolean seen(String sender) {
		lastSeen.put(sender, System.currentTimeMillis());
		return instances.add(sender);
	}

	// ---------------------------------------------------------------- requests

	private class RequestListener implements MessageListener {
		private final MQClient client;
		private final AtomicInteger running;

		RequestListener(MQClient client, AtomicInteger running) {
			this.client = client;
			this.running = running;
		}

		/**
		 * Non-text messages are logged and left unanswered, and they are not counted as running.
		 */
		public void onMessage(Message request) {
			if (!(request instanceof TextMessage)) {
				logger.info("Data service " + id + " : Unknown request type ->" + request);
				return;
			}
			running.incrementAndGet();
			try {
				reply(client, request, ((TextMessage) request).getText());
			} catch (JMSException e) {
				// Only JMS failures are caught here; other exceptions from the handler propagate
				// after the finally block lowers the counter.
				logger.warn("Data service " + id + " : cannot reply", e);
			} finally {
				running.decrementAndGet();
			}
		}
	}

	/**
	 * Hands the request to DataServiceRequestHandler and sends the JSON reply to JMSReplyTo with
	 * the same correlation id. A request without a reply-to is handled and its reply dropped.
	 */
	private void reply(MQClient client, Message request, String text) throws JMSException {
		String response = new DataServiceRequestHandler(App.getData()).createJSONResponse(text);
		// Recorded before the reply-to check, so requests whose reply is dropped still appear in
		// the history.
		record(text, response);
		if (request.getJMSReplyTo() == null) {
			return;
		}
		Message msg = client.createTextMessage(response);
		// The correlation id is copied so the requester can match the reply; the request's
		// expiration is passed to the send.
		msg.setJMSCorrelationID(request.getJMSCorrelationID());
		msg.setJMSDestination(request.getJMSReplyTo());
		client.send(msg, request.getJMSExpiration());
	}

	/**
	 * Keeps the latest requests and replies for the data-service console.
	 */
	private void record(String request, String response) {
		EventMessage req = new EventMessage(request);
		// A null response is kept as a null reply in the pair.
		EventMessage resp = response == null ? null : new EventMessage(response);
		if (App.getData() != null) {
			List<Pair<EventMessage, EventMessage>> history = App.getData().getRequestHistory();
			history.add(new Pair<EventMessage, EventMessage>(req, resp));
			// Removing from the front keeps the 100 newest: after the 101st add, the oldest entry
			// at index 0 goes.
			while (history.size() > HISTORY_SIZE) {
				history.remove(0);
			}
		}
		// The event is thrown even without App data, so console listeners still get the pair.
		MQMessageEvent event = new MQMessageEvent(req, resp);
		event.setSource(this);
		try {
			Events.throwEvent(event);
		} catch (Exception e) {
			logger.debug("Cannot throw message event", e);
		}
	}

	// ---------------------------------------------------------------- status

	/**
	 * One row per destination: Name, Type (Queue or Topic), Enabled (listening now).
	 */
	public TableData getClientNamesTable() {
		TableData table = new TableData("Clients");
		table.addColumn("Name", String.class);
		table.addColumn("Type", String.class);
		table.addColumn("Enabled", Boolean.class);
		// Enabled is whether each client's current queue or topic name list contains its
		// destination.
		addClientRow(table, QUEUE_REQUEST, MQClient.JmsType.Queue, clientQueueRequest.getQueueNames().contains(QUEUE_REQUEST));
		addClientRow(table, QUEUE_UI, MQClient.JmsType.Queue, clientQueueUi.getQueueNames().contains(QUEUE_UI));
		addClientRow(table, QUEUE_JOB, MQClient.JmsType.Queue, clientQueueJob.getQueueNames().contains(QUEUE_JOB));
		addClientRow(table, TOPIC_CONTROL, MQClient.JmsType.Topic, clientTopicControl.getTopicNames().contains(TOPIC_CONTROL));
		return table;
	}

	private static void addClientRow(TableData table, String name, MQClient.JmsType type, boolean enabled) {
		List<Object> row = new ArrayList<Object>();
		row.add(name);
		row.add(type.name());
		row.add(enabled);
		table.addRow(row);
	}

	public MQClient getClientQueueRequest() {
		return clientQueueRequest;
	}

	public int getRunningQueueJobCount() {
		return runningQueueJob.get();
	}

	public int getRunningQueueUiCount() {
		return runningQueueUi.get();
	}

	public int getRunningQueueRequestCount() {
		return runningQueueRequest.get();
	}

	public int getRunningTopicControlCount() {
		return runningTopicControl.get();
	}

	@Override
	public String toString() {
		return "SurveyorDataService " + id + " (" + clientQueueRequest + ")";
	}
}
