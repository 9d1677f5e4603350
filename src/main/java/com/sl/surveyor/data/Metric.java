/*
 * Describes one node of a metric tree. A node is either a folder, which has no data type, or a
 * leaf that produces a given Data type, with display name, group, units, module and caching flags.
 * Copy construction and updateState let a node take over another node's properties, and
 * updateState reports which properties changed. Module and object type are inherited from
 * ancestors or from the root. Serialization replaces each metric with its path and resolves that
 * path against the system metric tree on read, so a stream carries paths rather than node state.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.App;
import com.sl.surveyor.data.source.Module;
import com.sl.util.Utils;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class Metric extends TreeNode<Metric> {
	private static final long serialVersionUID = 6743960895494026493L;
	private static final Logger logger = Logger.getLogger(Metric.class);
	
	/**
	 * One SerializedForm per metric path, shared by every Metric instance and thread that
	 * serializes that path.
	 */
	private static ConcurrentMap<String, SerializedForm> serializedEquivalents = new ConcurrentHashMap<String, SerializedForm>();
	
	private String displayName;
	private String metricGroup;
	private Class<? extends Data> dataType;
	private boolean intervalDependent = false;
	private String units;
	private Module module;
	private boolean cacheable = true;
	private ObjectType objectType;
	
	public Metric(String name, Metric parent) {
		super(name, parent);
		this.displayName = name;
	}
	
	public Metric(String name) {
		this(name, null);
	}

	public Metric(Metric other) {
		super(other);
		displayName = other.displayName;
		metricGroup = other.metricGroup;
		dataType = other.dataType;
		units = other.units;
		cacheable = other.cacheable;
		intervalDependent = other.intervalDependent;
		module = other.module;
	}
	
	@Override
	protected Metric copyInstance() {
		return new Metric(this);
	}
	
	@Override
	public Collection<String> updateState(Metric other) {
		Collection<String> changedProperties = super.updateState(other);
		
		// Each setter returns true only when it actually changes the value, so only changed
		// property names are added to the superclass's collection. objectType is not part of this
		// update.
		if(setDisplayName(other.displayName))
			changedProperties.add("displayName");
		if(setMetricGroup(other.metricGroup))
			changedProperties.add("metricGroup");
		if(setDataType(other.dataType))
			changedProperties.add("dataType");
		if(setUnits(other.units))
			changedProperties.add("units");
		if(setCacheable(other.cacheable))
			changedProperties.add("cacheable");
		if(setModule(other.module))
			changedProperties.add("module");
		if(setIntervalDependent(other.intervalDependent))
			changedProperties.add("intervalDependent");
		
		return changedProperties;
	}
	
	public ObjectType getObjectType() {
		// Only the root's objectType counts; on any other node a value set through setObjectType
		// is ignored and the root is consulted instead.
		return isRoot()?this.objectType:getRoot().objectType;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	public Class<? extends Data> getDataType() {
		return dataType;
	}
	
	public boolean setDataType(Class<? extends Data> dataType) {
		// Compared by identity; the boolean result tells updateState whether the field changed.
		if(dataType!=this.dataType) {
			this.dataType = dataType;
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return (getDisplayName() != null ? getDisplayName() : getName());
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean setDisplayName(String dispName) {
		if(!Utils.equals(dispName, displayName)) {
			this.displayName = dispName;
			return true;
		}
		return false;
	}

	public String getMetricGroup() {
		return metricGroup;
	}

	public boolean setMetricGroup(String metricGroup) {
		if(!Utils.equals(metricGroup, this.metricGroup)) {
			this.metricGroup = metricGroup;
			return true;
		}
		return false;
	}

	public String getUnits() {
		return units;
	}
	
	public boolean setUnits(String units) {
		if(!Utils.equals(units, this.units)) {
			this.units = units;
			return true;
		}
		return false;
	}

	public boolean isTimeSliceable() {
		// True only for Series or SeriesArray types that are not interval dependent. For example,
		// a SeriesArray metric with intervalDependent set returns false.
		return !intervalDependent && (getDataType()==Series.class || getDataType()==SeriesArray.class);
	}

	public boolean isIntervalDependent() {
		return intervalDependent;
	}

	public boolean setIntervalDependent(boolean intervalDependent) {
		if(intervalDependent!=this.intervalDependent) {
			this.intervalDependent = intervalDependent;
			return true;
		}
		return false;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public boolean setCacheable(boolean cacheable) {
		if(cacheable!=this.cacheable) {
			this.cacheable = cacheable;
			return true;
		}
		return false;
	}

	public boolean isFolder() {
		// A null data type marks a folder, and isLeaf is its negation, so leaves are exactly the
		// nodes that have a data type.
		return getDataType() == null;
	}

	@Override
	public boolean isLeaf() {
		return !isFolder();
	}
	
	public Module getModule() {
		// Walks up the parents until a node has its own module, and returns null when no ancestor
		// has one.
		Module ret = module;
		if(ret==null && parent!=null)
			ret = parent.getModule();
		return ret;
	}

	public boolean setModule(Module module) {
		if(module!=this.module) {
			this.module = module;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(this==obj)
			return true;
		if(obj instanceof Metric && super.equals(obj)) {
			Metric otherMetric = (Metric)obj;
			// Equality adds data type, cacheable and interval dependence to the superclass test;
			// display name, group, units and module are ignored. hashCode mixes in only the data
			// type, which equal metrics share.
			return getDataType()==otherMetric.getDataType() && 
				isCacheable()==otherMetric.isCacheable() && 
				isIntervalDependent()==otherMetric.isIntervalDependent();
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		int hashCode = super.hashCode();
		hashCode = dataType==null?hashCode:hashCode+13*dataType.hashCode();
		
		return hashCode;
	}
	
	protected Object writeReplace() throws ObjectStreamException {
		// Serialization writes a SerializedForm holding only the path. putIfAbsent makes repeated
		// writes of the same path return the one cached instance.
		String path = getPath();
		SerializedForm serializedForm = new SerializedForm(path);
		SerializedForm existing = serializedEquivalents.putIfAbsent(path, serializedForm);
		return existing!=null?existing:serializedForm;
	}
	
	
	@SuppressWarnings("unused")
	private static class SerializedForm implements Serializable {
		private static final long serialVersionUID = 1L;
		
		private String path;
		
		private SerializedForm(String path) {
			this.path = path;
		}
		
		protected Object readResolve() throws ObjectStreamException {
			// Resolution always looks in the SYSTEM metric tree, whatever object type the metric
			// had.
			Metric metric = App.getData().getMetrics(ObjectType.SYSTEM).getByPath(path);
			if(metric==null) {
				// When the path is not found, a parentless metric is made from the last path
				// segment: '/cpu/load' splits into '', 'cpu' and 'load', which yields a Metric
				// named 'load' with no type or module.
				String[] pathComp = path.split("/");
				if(logger.isDebugEnabled())
					logger.debug("Deserialized metric path '"+path+"' not found! Creating new metric.");
				metric = new Metric(pathComp[pathComp.length-1]);
			}
			return metric;
		}
	}
	
}
