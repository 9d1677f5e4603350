package com.sl.surveyor.data;

import com.sl.surveyor.data.source.RawDataCacheCollection;

import java.util.Map;

/**
 * The interface defining a data provider
 */
public interface DataProvider {
	/**
	 * This method gets the id property
	 * 
	 * @return id
	 */
	String getId();

	/**
	 * This method gets data directly from datasource.
	 * 
	 * @param anObject object
	 * @param interval interval
	 * @param metric metric
	 * @param hints hints
	 * 
	 * @return Data
	 * 
	 * @throws InterruptedException InterruptedException
	 */
	Data getDataDirectly(AnObject anObject, Interval interval, Metric metric, Map<String, Object> hints)
			throws InterruptedException;

	/**
	 * This method will return an expected or rounded data requested frequency.
	 * 
	 * @param parameters parameter
	 * @param rawDataCacheCollection rawDataCacheCollection
	 * 
	 * @return return's probable data frequency
	 */
	long getDataFrequency(Map<String, Object> parameters, RawDataCacheCollection rawDataCacheCollection);
}
