package com.sl.surveyor.data;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Grouping of series (map of {@link Series})
 * 
 */
public class Grouping {
	/**
	 * Exactly one of map and list is set by the constructors: map holds nested groupings, list
	 * holds leaf series. Methods branch on which one is non-null.
	 */
	Map<Object, Grouping> map = null;
	List<Series> list = null;

	/**
	 * Creates a group of groupings
	 * @param items groups of series
	 */
	public Grouping(Map<Object, Grouping> items) {
		map = items;
	}

	/**
	 * Creates a group of series
	 * @param items group of series
	 */
	public Grouping(List<Series> items) {
		list = items;
	}

	/**
	 * Add given item in list of items
	 * @param item item
	 */
	public void add(Series item) {
		// Only valid on a list-backed grouping; with map set, list is null.
		list.add(item);
	}

	/**
	 * @return size of group
	 */
	public int getSize() {
		// Counts direct children only; getTotalSize counts leaf series, e.g. two subgroups of 3
		// and 4 series give 2 and 7.
		return (map != null) ? map.size() : list.size();
	}

	/**
	 * @return total size of group
	 */
	public int getTotalSize() {
		int size = 0;
		if (list != null) {
			return list.size();
		} else {
			for (Grouping gr : map.values()) {
				size += gr.getTotalSize();
			}
		}
		return size;
	}

	/**
	 * Sort the items in group
	 */
	public void sort() {
		sort(false);
	}

	/**
	 * Reverse sort the items in group
	 */
	public void reverseSort() {
		reverseSort(false);
	}

	/**
	 * Sort the items of the group, case-sensitive or not
	 * 
	 * @param isCaseSensitive isCaseSensitive
	 */
	public void sort(boolean isCaseSensitive) {
		// Map-backed groupings only. The case-sensitive TreeMap needs mutually comparable keys.
		// With the case-insensitive comparator, keys differing only in case collapse into one
		// entry holding the last value put.
		if (isCaseSensitive) {
			map = new TreeMap<Object, Grouping>(map);
		} else {
			Map<Object, Grouping> sorted = new TreeMap<Object, Grouping>(new CaseInsensitiveComparator());
			sorted.putAll(map);
			map = sorted;
		}
	}

	/**
	 * Reverse sort the items of the group, case-sensitive or not
	 * 
	 * @param isCaseSensitive isCaseSensitive
	 */
	public void reverseSort(boolean isCaseSensitive) {
		Map<Object, Grouping> reverse = (isCaseSensitive) ? new TreeMap<Object, Grouping>(Collections.reverseOrder())
				: new TreeMap<Object, Grouping>(new ReverseInsensitiveComparator());
		reverse.putAll(map);
		map = reverse;
	}

	/**
	 * @return total sum of series of group
	 */
	public double getTotal() {
		double total = 0;
		if (list != null) {
			for (Series item : list) {
				total += item.getTotal();
			}
		} else {
			for (Grouping gr : map.values()) {
				total += gr.getTotal();
			}
		}
		return total;
	}

	/**
	 * @return sum of the averages of the series of group
	 */
	public double getAverage() {
		double total = 0;
		if (list != null) {
			for (Series item : list) {
				total += item.getAverage();
			}
		} else {
			for (Grouping gr : map.values()) {
				total += gr.getAverage();
			}
		}
		return total;
	}

	
	/**
	 * Returns the first series matching the given key-value pair
	 * @param criteria key
	 * @param value value
	 * @return object
	 */
	public Data get(String criteria, String value) {
		// A map-backed grouping always yields null here.
		if (list != null) {
			for (Series s : list) {
				// TODO: the value might not be a string
				String propValue;
				if (criteria.equals("system"))
					propValue = s.getObject().getName();
				else if (criteria.equals("metric"))
					propValue = s.getMetric().getName();
				else if (criteria.equals("name"))
					propValue = s.getName();
				else
					propValue = s.getObject().getProperty(criteria).toString();

				if (propValue.equals(value)) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * @return key set of map
	 */
	public Set<Object> getKeys() {
		return this.map.keySet();
	}

	/**
	 * @param key key value
	 * @return grouping object
	 */
	public Grouping get(Object key) {
		return map.get(key);
	}

	/**
	 * @return list of series
	 */
	public List<Series> getItems() {
		return list;
	}

	Set<Map.Entry<Object, Grouping>> entrySet() {
		return map.entrySet();
	}

	/**
	 * Keys must all be AnObject or all String; any other type, or a mix, fails the cast.
	 */
	class CaseInsensitiveComparator implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {
			String s1, s2;
			if (o1 instanceof AnObject) {
				s1 = ((AnObject) o1).getName();
				s2 = ((AnObject) o2).getName();
			} else {
				s1 = (String) o1;
				s2 = (String) o2;
			}
			return s1.toUpperCase().compareTo(s2.toUpperCase());
		}
	}

	/**
	 * Accepts any key type, falling back to toString, and orders descending.
	 */
	class ReverseInsensitiveComparator implements Comparator<Object> {

		@Override
		public int compare(Object o1, Object o2) {
			String s1 = "";
			String s2 = "";
			if (o1 instanceof AnObject) {
				s1 = ((AnObject) o1).getName();
				s2 = ((AnObject) o2).getName();
			} else if (o1 instanceof String) {
				s1 = (String) o1;
				s2 = (String) o2;
			} else if (o1 instanceof Platform) {
				s1 = ((Platform) o1).getName();
				s2 = ((Platform) o2).getName();
			} else {
				s1 = o1.toString();
				s2 = o2.toString();
			}

			return s2.toUpperCase().compareTo(s1.toUpperCase());
		}
	}
}
