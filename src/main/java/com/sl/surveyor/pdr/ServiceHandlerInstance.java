/*
 * Holds the state of one named service handler: whether it can take updates, whether updates are
 * pending, a clients table and UTC timestamps for creation, the last update package and the last
 * heartbeat. Its node role (primary or secondary) is read through the ServiceHandlerNode passed
 * in. Ages are computed against the current UTC time on every call, so they grow between calls
 * without any state changing.
 */
package com.sl.surveyor.pdr;

import com.sl.surveyor.data.TableData;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class ServiceHandlerInstance {
	
	private String name;
	private ServiceHandlerNode serviceHandlerNode;
	/**
	 * A new instance starts ready with nothing pending.
	 */
	private boolean readyForUpdates = true;
	private boolean pendingUpdates = false;
	private DateTime dateCreated = new DateTime(DateTimeZone.UTC);
	/**
	 * Both timestamps start at construction time, so a new instance reports an age of zero minutes
	 * until updated.
	 */
	private DateTime dateLastUpdatePackage = new DateTime(DateTimeZone.UTC);
	private DateTime dateLastHeartBeat = new DateTime(DateTimeZone.UTC);
	private TableData clients = new TableData("Clients");
	
	public ServiceHandlerInstance(String name, ServiceHandlerNode serviceHandlerNode) {
		this.name = name;
		this.serviceHandlerNode = serviceHandlerNode;
	}
	
	public TableData getClients() {
		return clients;
	}

	public void setClients(TableData clients) {
		this.clients = clients;
	}

	public String getName() {
		return name;
	}
	
	public boolean isReadyForUpdates() {
		return readyForUpdates;
	}
	
	/**
	 * This does not clear pendingUpdates; setNotPendingUpdates must be called separately.
	 */
	public void setReadyForUpdates() {
		this.readyForUpdates = true;
	}
	
	
	/**
	 * Marking an instance not ready also records that updates are pending, so they can be picked
	 * up once it is ready again.
	 */
	public void setNotReadyForUpdates() {
		this.readyForUpdates = false;
		setPendingUpdates();
	}
	
	public boolean isPendingUpdates() {
		return pendingUpdates;
	}

	public void setPendingUpdates() {
		this.pendingUpdates = true;
	}

	public void setNotPendingUpdates() {
		this.pendingUpdates = false;
	}

	/**
	 * Calls through to the node, so the node passed to the constructor must not be null; toString
	 * relies on this too.
	 */
	public String getNodeName() {
		return serviceHandlerNode.getName();
	}
	
	public boolean isPrimary() {
		return serviceHandlerNode.isPrimary();
	}

	public boolean isSecondary() {
		return serviceHandlerNode.isSecondary();
	}

	public DateTime getDateCreated() {
		return dateCreated;
	}
	
	/**
	 * Measured from dateCreated to now, e.g. created at 10:00 and read at 10:45 gives 45 standard
	 * minutes.
	 */
	public Duration getDurationSinceCreated() {
		return new Duration(getDateCreated(), new DateTime(DateTimeZone.UTC));
	}
	
	public DateTime getDateLastUpdatePackage() {
		return dateLastUpdatePackage;
	}

	public void setDateLastUpdatePackage(DateTime dateLastUpdatePackage) {
		this.dateLastUpdatePackage = dateLastUpdatePackage;
	}

	public DateTime getDateLastHearBeat() {
		return dateLastHeartBeat;
	}

	/**
	 * Stamps the current UTC time; getDurationHeartBeat then measures from this point.
	 */
	public void setReceivedHeartBeat() {
		this.dateLastHeartBeat = new DateTime(DateTimeZone.UTC);
	}
	
	public Duration getDurationHeartBeat() {
		return new Duration(getDateLastHearBeat(), new DateTime(DateTimeZone.UTC));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() 
				+ ": name=" + name
				+ ", readyForUpdates=" + readyForUpdates
				+ ", pendingUpdates=" + pendingUpdates
				+ ", node=" + getNodeName()
				+ ", dateCreated=" + dateCreated
				+ ", durationMinutesCreated=" + getDurationSinceCreated().getStandardMinutes()
				+ ", dateLastUpdatePackage=" + dateLastUpdatePackage
				+ ", durationMinutesHeartBeat=" + getDurationHeartBeat().getStandardMinutes();
	}

}
