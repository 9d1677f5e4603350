/*
 * Listens on the JMS queue "data-storage-q". Each text message is parsed as JSON, passed to the
 * store-data or manage-data handler according to its "request" field, and answered on the
 * message's reply-to destination with the same correlation id. A failed connect or a lost
 * connection starts a daemon timer that calls start every 10 seconds until the client reports it
 * is connected. stop disconnects and cancels that timer. The static validateMessage checks request
 * keys for both handlers.
 */
package com.sl.surveyor.datastorage;

import static com.sl.surveyor.datastorage.DataStorageConstants.*;

import com.sl.surveyor.pdr.MQClient;
import com.sl.surveyor.utils.JSONUtils;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.TextMessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.activemq.transport.TransportListener;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class DataStorageService implements MessageListener {

	private static final Logger logger = Logger.getLogger(DataStorageService.class);
	private String id;
	private MQClient mqClient;
	private Timer reconnectTimer;
	private String storageQ;

	public DataStorageService(String brokerURL, String userName, String password) {
		mqClient = new MQClient(brokerURL, userName, password);
		id = DATA_STORAGE_SERV_NAME;
		storageQ = "data-storage-q";
	}

	/**
	 * Only onException acts: it drops the broken connection and schedules reconnection attempts;
	 * the other callbacks do nothing.
	 */
	private TransportListener transportListener = new TransportListener() {

		public void transportResumed() {
		}

		public void transportInterupted() {
		}

		public void onException(IOException ioException) {
			logger.info(mqClient + ": CONNECTION LOST");
			mqClient.disconnect();
			setupReconnectTimer();
		}

		public void onCommand(Object arg0) {
		}
	};

	/**
	 * A JMSException while connecting or subscribing starts the retry timer instead of failing.
	 * The "Started" line is logged in either case.
	 */
	public void start() {
		try {
			mqClient.connect(transportListener);
			mqClient.addQueueListener(storageQ, null, this);
		} catch (JMSException e) {
			setupReconnectTimer();
		}
		logger.info(id + " : Started");
	}

	public void stop() {
		logger.info(id + " : Shutting Down");
		if (mqClient.isConnected()) {
			mqClient.disconnect();
		}
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			reconnectTimer = null;
		}
	}

	/**
	 * Any existing timer is cancelled first, so at most one retry timer runs at a time.
	 * Timer(true) is a daemon thread and does not keep the JVM alive.
	 */
	private void setupReconnectTimer() {
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
		}
		reconnectTimer = new Timer(true);
		// The first attempt runs after 10000 ms, then every 10000 ms until a run finds the client
		// connected.
		reconnectTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// If start fails again, it calls setupReconnectTimer, which cancels this timer and
				// schedules a new one; retries then continue on the new timer.
				start();
				if (mqClient.isConnected()) {
					logger.info(mqClient + ": CONNECTED");
					reconnectTimer.cancel();
					reconnectTimer = null;
				} else {
					logger.debug(mqClient + ": FAILED TO RECONNECT");
				}
			}
		}, 10000, 10000);
	}

	/**
	 * Only TextMessage requests get a reply; other message kinds are logged and dropped.
	 */
	public void onMessage(Message request) {
		if (request instanceof TextMessage) {
			try {
				// Request handlers should set this data item with the results.
				Map<Object, Object> responseJson = new LinkedHashMap<Object, Object>();

				String text = ((TextMessage) request).getText();

				try {
					JSONParser jsonParser = new JSONParser();
					JSONObject requestJson = (JSONObject) jsonParser.parse(text);
					String requestType = (String) requestJson.get("request");
					if (requestType != null) {
						// Trimming and lowercasing let " Store-Data " match "store-data".
						requestType = requestType.trim().toLowerCase();
					}

					JSONObject requestParams = (JSONObject) requestJson.get("requestParams");
					// Processing continues after this check, so the handler or the unknown-type
					// branch below may overwrite this status and message.
					if ((requestParams == null) || requestParams.isEmpty()) {
						responseJson.put(JN_STATUS, JN_STATUS_PROCESSING_ERROR);
						responseJson.put(JN_ERROR_MESSAGE, "Malformed request. 'requestParams' is missing.");
					}

					if (JN_STORE_DATA.equals(requestType)) {
						DataStorageRequestHandler handler = new DataStorageRequestHandler(id);
						handler.processRequest(requestParams, responseJson);
					} else if (JN_MANAGE_DATA.equals(requestType)) {
						DataManagementRequestHandler handler = new DataManagementRequestHandler(id);
						handler.processRequest(requestParams, responseJson);
					} else {
						responseJson.put(JN_STATUS, JN_STATUS_PROCESSING_ERROR);
						responseJson.put(JN_ERROR_MESSAGE, "Unknown request type : " + requestType);
					}
				} catch (MessageFormatException e) {
					responseJson.put(JN_STATUS, e.getStatus());
					responseJson.put(JN_ERROR_MESSAGE, e.getError());
					if (e.getMessages() != null) {
						responseJson.put(JN_ERROR_MESSAGES, e.getMessages());
					}
				} catch (Exception e) {
					responseJson.put(JN_STATUS, JN_STATUS_PROCESSING_ERROR);
					responseJson.put(JN_ERROR_MESSAGE, "Request error : " + e.toString());
					e.printStackTrace();
				}

				try {
					// The host name is added after all handling, so it appears in every reply,
					// including error replies.
					responseJson.put(JN_SERVER_NAME, InetAddress.getLocalHost().getHostName());
				} catch (UnknownHostException e) {
					responseJson.put(JN_SERVER_NAME, "No host name available");
				}

				String responseMessage = JSONUtils.formatJsonStr(JSONValue.toJSONString(responseJson));
				Message response = mqClient.createTextMessage(responseMessage);
				// Copying the correlation id lets the requester match this reply to its request.
				response.setJMSCorrelationID(request.getJMSCorrelationID());
				response.setJMSDestination(request.getJMSReplyTo());
				// The reply uses the request's expiration time.
				mqClient.send(response, request.getJMSExpiration());

			} catch (JMSException e) {
				e.printStackTrace();
			}
		} else {
			logger.info(id + " : Unknown request type ->" + request);
		}
	}

	/**
	 * Checks a parameter object against lists of required and optional keys. A null object or null
	 * list is treated as empty. An empty object fails only when some key is required. Otherwise
	 * each required key must be present, and every key present must appear in one of the two
	 * lists. For example, delete-type given {action, object-type, object} fails because "object"
	 * is not supported.
	 */
	public static void validateMessage(String request, JSONObject jsonObject, List<String> required,
			List<String> optional) throws MessageFormatException {
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}
		if (required == null) {
			required = Collections.emptyList();
		}
		if (optional == null) {
			optional = Collections.emptyList();
		}

		if (jsonObject.isEmpty()) {
			if (!required.isEmpty()) {
				// In this case the message lists all required keys, since none of them are
				// present.
				throw new MessageFormatException(JN_INVALID_REQUEST,
						"'" + request + "' requires the following requestParams: " + required);
			}
		} else {
			for (String req : required) {
				if (!jsonObject.containsKey(req)) {
					throw new MessageFormatException(JN_INVALID_REQUEST,
							"'" + request + "' requires the following missing requestParam: " + req);
				}
			}

			// Any extra key is rejected, so a new optional parameter must be added to the caller's
			// optional list before requests can send it.
			for (Object param : jsonObject.keySet()) {
				if (!required.contains(param) && !optional.contains(param)) {
					throw new MessageFormatException(JN_INVALID_REQUEST,
							"'" + request + "' does not support the requestParam: " + param);
				}
			}
		}

	}

}
