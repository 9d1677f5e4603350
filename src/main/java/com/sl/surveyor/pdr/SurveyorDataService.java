package com.sl.surveyor.pdr;

import com.sl.surveyor.data.TableData;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

import org.json.simple.JSONObject;

/**
 * The data-service endpoint over JMS. (Being written: issue "Data service over JMS".)
 */
public class SurveyorDataService {

	private final MQClient clientQueueRequest;
	private final String id;
	private final TreeSet<String> instances = new TreeSet<String>();

	public SurveyorDataService(String brokerURL, String userName, String password, String id) {
		this.clientQueueRequest = new MQClient(brokerURL, userName, password);
		this.id = id;
	}

	public void start() {
	}

	public void stop() {
	}

	public boolean isConnected() {
		return clientQueueRequest.isConnected();
	}

	public boolean isLeader() {
		return false;
	}

	public boolean isElectionInProgress() {
		return false;
	}

	public Collection<String> getInstances() {
		return Collections.unmodifiableSet(instances);
	}

	public void sendTopicControlTextMessage(String topic, JSONObject parms) {
	}

	public TableData getClientNamesTable() {
		return null;
	}

	public MQClient getClientQueueRequest() {
		return clientQueueRequest;
	}

	public int getRunningQueueJobCount() {
		return 0;
	}

	public int getRunningQueueUiCount() {
		return 0;
	}

	public int getRunningQueueRequestCount() {
		return 0;
	}

	public int getRunningTopicControlCount() {
		return 0;
	}
}
