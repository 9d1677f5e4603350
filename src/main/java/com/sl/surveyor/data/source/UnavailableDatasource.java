/*
 * A datasource that keeps only a name and returns no data. Disconnect and refresh do nothing, and
 * every lookup, object query, SQL, web API and workload discovery call returns null, so callers
 * must handle null results.
 */
package com.sl.surveyor.data.source;

import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.functions.Unavailable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Implements Unavailable, which lets other code tell this datasource apart from working ones.
 */
public class UnavailableDatasource extends SimpleDatasource implements Unavailable {

	String name;
	
	public UnavailableDatasource(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void disconnect() {
		// empty		
	}

	@Override
	public void refresh(boolean full) {
		// empty		
	}

	@Override
	public Collection<AnObject> getAllObjects(AnObject system, ObjectType type) {
		// Returns null, not an empty collection.
		return null;
	}

	@Override
	public Map<AnObject, Data> getObjectData(Collection<AnObject> objects,
			ObjectType type, Metric metric, Interval interval, Map<String, Object> queryProps) throws InterruptedException {
		return null;
	}

	@Override  
	public Data getSqlData(String sql, Interval ivl, Map<String, Object> queryProps) throws InterruptedException {
		return null;
	}

	@Override
	public Data getWebApiData(String metricUrl, Interval ivl, Map<String, Object> queryProps) throws InterruptedException {
		return null;
	}

	@Override
	public Set<String> discoverWorkloadSets(AnObject system, Interval range) throws Exception {
		return null;
	}

}
