/*
 * Event announcing a change to a module's metrics: a rename, delete, create, support change,
 * definition change, implementation change or full rebuild. It carries the affected metric, the
 * previous metric for renames, and the object type.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.event.Event;

public class ModuleMetricUpdate extends Event<Object> {
	public enum UpdateType {RENAME, DELETE, CREATE, CREATE_WITH_SUPPORT, SUPPORT_RELATED, 
							DEFINITION_RELATED, IMPLEMENTATION_RELATED, REBUILD}

	private final Metric metric;
	private final Metric oldMetric;
	private final UpdateType type;
	private ObjectType objectType;
	
	public ModuleMetricUpdate(UpdateType type, Object source, Metric metric, ObjectType objectType) {
		this(type, source, metric, null, objectType);
	}
	
	public ModuleMetricUpdate(UpdateType type, Object source, Metric metric, Metric oldMetric, ObjectType objectType) {
		super(source);
		this.type = type;
		this.objectType = objectType;
		this.metric = metric;
		this.oldMetric = oldMetric;
	}
	
	public Metric getMetric() {
		return metric;
	}
	
	public Metric getOldMetric() {
		return oldMetric;
	}
	
	public UpdateType getType() {
		return type;
	}
	
	public ObjectType getObjectType() {
		return objectType;
	}
	
	public boolean isRename() {
		return type == UpdateType.RENAME;
	}
	
	public boolean isDelete() {
		return type == UpdateType.DELETE;
	}
	
	/**
	 * CREATE_WITH_SUPPORT counts both as a create and as support related, so listeners testing
	 * either flag see it.
	 */
	public boolean isCreate() {
		return type == UpdateType.CREATE || type == UpdateType.CREATE_WITH_SUPPORT;
	}
	
	public boolean isSupportRelated() {		
		return type == UpdateType.SUPPORT_RELATED || type == UpdateType.CREATE_WITH_SUPPORT;
	}
	
	public boolean isImplementationRelated() {
		return type == UpdateType.IMPLEMENTATION_RELATED;
	}
	
	public boolean isDefinitionRelated() {
		return type == UpdateType.DEFINITION_RELATED;
	}
	public boolean isRebuild() {
		return type == UpdateType.REBUILD;
	}
	
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder(getClass().getSimpleName()).append(": ");
		if(type!=null) {
			switch(type) {
				// A rename needs both metrics set, and every other type except REBUILD needs
				// metric set; otherwise building the text throws a NullPointerException.
				case RENAME:
					ret.append(type).append(" from ").append(oldMetric.getName()).append(" to ").append(metric.getName());
					break;
				case REBUILD:
					ret.append(type);
					break;
				default:
					ret.append(type).append(' ').append(metric.getName());
					break;
			}
		}
		else ret.append("null");
		return ret.toString();
	}
}
