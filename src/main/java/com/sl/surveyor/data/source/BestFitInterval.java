package com.sl.surveyor.data.source;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Class used for interval estimation for gathered data.
 * Picks the name of the largest threshold not greater than the given value.
 */
public class BestFitInterval {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(BestFitInterval.class);
	
	/** Threshold values mapped to interval names, sorted by value.
	 */
	private Map<Double,String> valueNamePairs;

	/** Get instance with default settings (app specific)
	 * @return
	 */
	public static BestFitInterval getNetAppInstance() {
		BestFitInterval instance = new BestFitInterval();
		Map<Double,String> _valueNamePairs = new TreeMap<Double,String>();
		// Keys are lower thresholds. A value below the smallest key gets an empty name.
		_valueNamePairs.put(1.341e+8, "HistoryDayView");
		_valueNamePairs.put(1.08e+9, "HistoryWeekView");
		_valueNamePairs.put(4.32e+9, "HistoryMonthView");
		_valueNamePairs.put(1.296e+10, "HistoryQuarterView");
		_valueNamePairs.put(2.4192e+10, "HistoryYearView");
		
		instance.initialize(_valueNamePairs);
		return instance;
	}
	
	/** Get custom instance with known window lengths and output interval names.
	 * @param _valueNamePairs
	 * @return
	 */
	public static BestFitInterval getInstance(Map<Double,String> _valueNamePairs) {
		BestFitInterval instance = new BestFitInterval();
		instance.initialize(_valueNamePairs);
		return instance;
	}
	
	/** Get empty instance
	 */
	public static BestFitInterval getInstance() {
		return new BestFitInterval();
	}

	/** Initialize estimator with intervals.
	 * @param _valueNamePairs threshold values and string interval identifiers
	 */
	public void initialize(Map<Double,String> _valueNamePairs) {
		// Copied into a TreeMap so iteration is ascending whatever the input map's order, which
		// getName relies on to stop early. A null map throws.
		this.valueNamePairs  = new TreeMap<Double,String>(_valueNamePairs);
	}

	/**
	 * Returns the name of the largest threshold not above value. For example, 2e9 gives
	 * "HistoryWeekView". Throws if the instance was never initialized or if value is null.
	 */
	public String getName(Double value) {
		String last="";
		for (Map.Entry<Double, String> vnpair : valueNamePairs.entrySet()) {
			if (value>=vnpair.getKey().doubleValue())
				last = vnpair.getValue();
			else
				break;
		}
		return last;
	}
}
