/*
 * An array whose items are SeriesArray objects, each holding named Series. It can merge them into
 * one SeriesArray, take a cross-item slice at a date, or regroup the series by name across items.
 */
package com.sl.surveyor.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSeriesArray extends Array {
	private static final long serialVersionUID = 1L;

	public MultiSeriesArray(String name) {
		super(name);
	}
	
	public MultiSeriesArray(MultiSeriesArray other) {
		super(other);
	}

	@Override
	public MultiSeriesArray copy() {
		return new MultiSeriesArray(this);
	}
	
	@Override
	public Array newInstance() {
		return new MultiSeriesArray(getName());
	}
	 
	@Override
	public SeriesArray collapse() {
		SeriesArray result = new SeriesArray(getName());

		// Every item is cast to SeriesArray, so an item of any other type fails with a
		// ClassCastException.
		for(Data array : items) {
			result.add((SeriesArray)array);
			result.addStyles(array);
		}
		
		result.setAttributes(this);
		
		return result;
	}

	@Override
	public SeriesArray collapseContents() {
		return collapse();
	}

	@Override
	public Class<SeriesArray> getItemType() {
		return SeriesArray.class;
	}
	
	public void updateStats() {
		for(Data item : getItems()) {
			((SeriesArray)item).updateStats();
		}
	}
	
	public NumberCollection getSlice(Date d, String seriesName) {
		final List<Double> vals = new ArrayList<Double>(items.size());
		
		
		// Adds one entry per item, in item order. The entry is null where the item lacks the
		// series or has no value at the date, so positions stay aligned with the items.
		for(Data item : items) {
			Double entry = null;
			SeriesArray sa = (SeriesArray)item;
			Series s = sa.getSeries(seriesName);
			if(s!=null) {
				Number num = s.get(d);
				if(num!=null)
					entry = num.doubleValue();
			}
			vals.add(entry);
		}
		return new AbstractStats()  {
			public List<Double> getNumbers() {return vals;}
		};
	}
	
	public Map<String, SeriesArray> getSeries() {
		Map<String, SeriesArray> ret = new HashMap<String, SeriesArray>();
		
		// Items A, holding series cpu and mem, and B, holding cpu, give a cpu array with A's and
		// B's cpu in that order and a mem array with A's only. Each array takes its attributes
		// from the first series met with that name.
		for(Data item : items) {
			SeriesArray sa = (SeriesArray)item;
			for(int i=0; i<sa.items.size(); i++) {
				Series s = sa.getSeries(i);
				SeriesArray array = ret.get(s.getName());
				if(array==null) {
					array = new SeriesArray(s.getName());
					array.setAttributes(s);
					ret.put(s.getName(), array);
				}
				array.add(s);
			}
		}
		
		return ret;
	}
}
