/*
 * Groups an ordered list of ReportEventInstance objects, and the first one stands for the whole
 * group.
 */
package com.sl.surveyor.publisher;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the instances that make up one report event.
 */
public class ReportEvent {
	private List<ReportEventInstance> instances;
	
	public ReportEvent() {
		instances = new ArrayList<ReportEventInstance>();
	}
	
	/**
	 * Stores the given list itself without copying it, so the caller's later changes show through.
	 */
	public ReportEvent(List<ReportEventInstance> instances) {
		this.instances = instances;
	}
	
	public String toString() {
		return instances.toString();
	}

	public List<ReportEventInstance> getInstances() {
		return instances;
	}
	
	public void add(ReportEventInstance instance) {
		instances.add(instance);
	}
	
	public ReportEventInstance getFirst() {
		return (instances.isEmpty()? null : instances.get(0));
	}
	
	/**
	 * Only the first instance's group id is used; returns null when the list is empty.
	 */
	public Integer getInstanceGroupId() {
		return (instances.isEmpty()? null : instances.get(0).getEventGroupId());
	}
}
