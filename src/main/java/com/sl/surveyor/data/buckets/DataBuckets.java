package com.sl.surveyor.data.buckets;

import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Ordered buckets. Each added value goes only to the first bucket that contains its lookup value.
 */
public class DataBuckets {
	private static Logger logger = Logger.getLogger(DataBuckets.class.getName());
	
	/**
	 * Types of bucket groups, predefined and user-defined.
	 */
	public static final int VALUE = 0;
	public static final int RANGE = 1;
	public static final int COMBINEDRANGE = 2;
	
	/**
	 * These predefined codes overlap VALUE, RANGE and COMBINEDRANGE (HOD == VALUE == 0). Which set
	 * applies depends on the method receiving it.
	 */
	public static final int HOD = 0;
	public static final int DOW = 1;
	public static final int WOM = 2;
	public static final int MON = 3;
	public static final int CALQTR = 4;
	public static final int FISQTR = 5;
	public static final int PERCENTILE = 6;
	public static final int QUARTILE = 7;
	public static final int STRING = 8;
	
	private String name;
	private int type = VALUE;
	private List<Bucket> buckets = new LinkedList<Bucket>();
	private String bucketstr;
	
	/**
	 * Default constructor for creating custom buckets.
	 */
	public DataBuckets() {
	}
	
	/**
	 * Create a list of buckets from a comma-separated bucket definition string.
	 * @param bucketstr
	 */
	public DataBuckets(String bucketstr) {
		// Semicolons are tested before ranges because a combined definition may also contain
		// ranges. A null string leaves type VALUE and bucketstr null, and parseBuckets needs
		// bucketstr.
		if (bucketstr != null) {
			this.bucketstr = bucketstr;
			
			// Determine the type of bucket based on the contents of the string.
			if (bucketstr.indexOf(";") >= 0) {
				// Multiple value range separated by semicolons.
				type = COMBINEDRANGE;
			} else if (Utils.includesRange(bucketstr)) {
				// Single range.
				type = RANGE;
			} else {
				// Single value.
				type = VALUE;
			}
		}
	}
	
	public DataBuckets(int type) {
		this.type = type;
	}

	public DataBuckets(String name, int type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Returns null past the end. A negative index throws.
	 */
	public Bucket getBucket(int num) {
		if (num >= buckets.size()) {
			return null;
		}
		return buckets.get(num);
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Adds a bucket to the list of buckets.
	 * @param b Bucket to add.
	 */
	public void addBucket(Bucket b) {
		buckets.add(b);
	}

	/**
	 * If no bucket value specified, just add the value.
	 * @param value
	 */
	public void add(double value) {
		// The value is its own lookup key.
		add(value, value);
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Add a value to a bucket.
	 * @param bucket Value used to find the first bucket that contains it.
	 * @param value
	 */
	public void add(double bucket, double value) {
		// Overlapping buckets never share a value. A value that matches no bucket is dropped with
		// only a debug log.
		boolean found = false;
		
		for (Bucket candidate : buckets) {
			if (candidate.contains(bucket)) {
				candidate.add(value);
				found = true;
				break;
			}
		}
		
		if (!found) {
			logger.debug("Bucket " + bucket + " not found.");
			
		}
	}
	
	/**
	 * Index of the first containing bucket, or -1.
	 */
	public int hasBucket(double value) {
		Bucket bkt;
		for (int i = 0; i < buckets.size(); i++) {
			bkt = buckets.get(i);
			
			if (bkt.contains(value)) {
				return i;
			}
		}
		
		return -1;
	}
	
	public void removeEmptyBuckets() {
		// The iterator's remove is required. Removing through the list inside this loop would
		// throw ConcurrentModificationException.
		Iterator<Bucket> iter = buckets.iterator();
		while (iter.hasNext()) {
			if (iter.next().isEmpty()) {
				iter.remove();
			}
		}
	}
	
	public int getItemCount() {
		int count = 0;
		
		// Values that matched no bucket were never stored, so they are not counted.
		for (Bucket bkt : buckets) {
			count += bkt.getCount();
		}
		
		return count;
	}

	public int getBucketCount() {
		return buckets.size();
	}
	
	public double[] getValues(int bucket) {
		if (bucket >= buckets.size()) {
			return null;
		}
		return buckets.get(bucket).getValues();
	}
	
	public List<String> getBucketKeys() {
		List<String> ret = new ArrayList<String>();
		for (Bucket bkt : buckets) {
			ret.add(bkt.getKey());
		}
		return ret;
	}
	
	/**
	 * Returns a bucket of the specified name.
	 * @param name
	 * @return
	 */
	public Bucket getBucketByName(String name) {
		for (Bucket b : buckets) {
			// Bucket names that are Date objects never equal a String, so such buckets are never
			// found here.
			if (b.getName().equals(name)) {
				return b;
			}
		}
		return null;
	}
	
	public List<Object> getBucketNames() {
		List<Object> ret = new ArrayList<Object>();
		for (Bucket bkt : buckets) {
			ret.add(bkt.getName());
		}
		return ret;
	}
	
	/**
	 * Create one of the predefined bucket types.
	 * @param type
	 */
	public void precreateBuckets(int type) {
		if (type == HOD || type == DOW || type == WOM || type == MON || type == CALQTR || type == FISQTR) {
			// HOD gives value buckets 0-23. The others override end, e.g. DOW gives 0-7 and MON
			// gives 0-12.
			int end = 24;

			// Create appropriate number of buckets.
			switch (type) {
				case DOW: end = 8; break;
				case WOM: end = 6; break;
				case MON: end = 13; break;
				case CALQTR: end = 5; break;
				case FISQTR: end = 5; break;
			}
						
			for (int i = 0; i < end; i++) {
				buckets.add(new ValueBucket(Double.valueOf(i)));
			}
		} else if (type == PERCENTILE || type == QUARTILE) {
			// Create range buckets.
			int end = 100;
			// PERCENTILE gives ten buckets of width 10, QUARTILE four of width 25.
			int step = (type == PERCENTILE ? 10 : 25);
			// The last bucket's end is exclusive, so extend it past 100.
			for (int i = 0; i < end; i+= step) {
				// QUARTILE, for example, gives 0-25, 25-50, 50-75 and 75-101.
				Range r = new Range(i, i+step == end ? end+1 : i+step);
				buckets.add(new RangeBucket(r));
			}
		} else if (type == STRING) {
			// Replaces any existing buckets. The constructor's type, not this argument, picks the
			// bucket kind.
			buckets = parseBuckets();
		}
	}
	
	public List<Bucket> parseBuckets() {
		List<Bucket> ret = new ArrayList<Bucket>();
		// One bucket per comma-separated item. A type other than the three parseable ones yields
		// null entries.
		String[] buckets = bucketstr.split(",");
		for (String item : buckets) {
			ret.add(createBucket(type, item));
		}
		return ret;
	}
	
	private Bucket createBucket(int type, String val) {
		Bucket ret = null;
		
		switch (type) {
		case VALUE:
			ret = getValueBucket(val);
			break;
		case RANGE:
			ret = getRangeBucket(val);
			break;
		case COMBINEDRANGE:
			ret = getCombinedRangeBucket(val);
			break;
		}
		
		return ret;
	}
	
	private ValueBucket getValueBucket(String val) {
		String key = null;
		// An item may carry a key after "=", e.g. "5=five" gives value 5 and key "five". "5="
		// leaves the key null because split drops trailing empty strings, and text after a second
		// "=" is ignored.
		int assignpos = val.indexOf("=");
		if (assignpos >= 0) {
			String[] assign = val.split("=");
			val = val.substring(0, assignpos);
			if (assign.length > 1) {
				if (assign[1] != null) {
					key = assign[1];
				}
			}
		}
		// A non-numeric value throws NumberFormatException.
		ValueBucket vb = new ValueBucket(Double.valueOf(val));
		vb.setKey(key);
		
		return vb;
	}

	private RangeBucket getRangeBucket(String val) {		
		String key = null;
		int assignpos = val.indexOf("=");
		if (assignpos >= 0) {
			String[] assign = val.split("=");
			val = val.substring(0, assignpos);
			if (assign.length > 1) {
				if (assign[1] != null) {
					key = assign[1];
				}
			}
		}
		RangeBucket rb = new RangeBucket(getRange(val));
		rb.setKey(key);
		
		return rb;
	}
	
	private Range getRange(String val) {
		// Single value represented as a range.
		if (!Utils.includesRange(val)) {
			// A bare value becomes a zero-width range, which matches only that exact value.
			return new Range(Double.valueOf(val), Double.valueOf(val));
		}
		
		String[] range = Utils.splitRange(val);
		// A range with only one part gets an end of 1000000000.
		String end = (range.length == 1 ? "1000000000" : range[1]);
		return new Range(Double.valueOf(range[0]), Double.valueOf(end));
	}

	private CombinedRangeBucket getCombinedRangeBucket(String val) {
		List<Range> ranges = new ArrayList<Range>();
		
		// Check for custom key.
		String key = null;
		// The key is stripped before splitting on ";", so it applies to the whole combined bucket.
		int assignpos = val.indexOf("=");
		if (assignpos >= 0) {
			String[] assign = val.split("=");
			val = val.substring(0, assignpos);
			if (assign.length > 1 && assign[1] != null) {
				key = assign[1];
			}
		}
		
		if (val.indexOf(";") < 0) {
			// Single range.
			ranges.add(getRange(val));
		} else {
			String[] rlist = val.split(";");
			
			for (int i = 0; i < rlist.length; i++) {
				ranges.add(getRange(rlist[i]));
			}
		}

		// Create a combined range bucket with one or more ranges.
		CombinedRangeBucket crb = new CombinedRangeBucket(ranges);
		crb.setKey(key);
		
		return crb;
	}
	
	/**
	 * Demo: fills percentile buckets with 100 random values in [0, 100) and prints names and
	 * counts.
	 */
	public static void main(String[] args) {
		DataBuckets db = new DataBuckets(DataBuckets.RANGE);
		db.precreateBuckets(DataBuckets.PERCENTILE);
		
		for (int i = 0; i  < 100; i++) {
			double value = Math.random() * 100;
			db.add(value);
		}
		
		// Print bucket names.
		List bucketnames = db.getBucketNames();

		for (int i = 0; i < bucketnames.size(); i++) {
			System.out.print("\t" + bucketnames.get(i));
		}
		System.out.println("\n");
		for (int i = 0; i < bucketnames.size(); i++) {
			double[] values = db.getValues(i);
			System.out.print("\t" + values.length);
		}
		System.out.println();
	}
}
