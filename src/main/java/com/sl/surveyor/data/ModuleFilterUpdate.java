/*
 * Event raised from a ZK window when a module's filter for a metric and object type is added,
 * updated or removed.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.event.Event;

import org.zkoss.zul.Window;

public class ModuleFilterUpdate extends Event<Window> {
	public enum UpdateType {ADDED, UPDATED, REMOVED}

	private final Metric metric;
	private final UpdateType type;
	private ObjectType objectType;
	Module module;
	
	public ModuleFilterUpdate(UpdateType type, Window source, ObjectType objectType, Metric metric, Module m) {
		super(source);
		this.type = type;
		this.objectType = objectType;
		this.metric = metric;
		this.module = m;
	}
	
	public Metric getMetric() {
		return metric;
	}
	
	public Module getModule() {
		return module;
	}
	
	public UpdateType getType() {
		return type;
	}
	
	public ObjectType getObjectType() {
		return objectType;
	}
	
	/**
	 * UPDATED counts as neither a delete nor a create.
	 */
	public boolean isDelete() {
		return type == UpdateType.REMOVED;
	}
	
	public boolean isCreate() {
		return type == UpdateType.ADDED;
	}
	
	@Override
	public String toString() {
		return type+" "+objectType+" "+metric;
	}
}
