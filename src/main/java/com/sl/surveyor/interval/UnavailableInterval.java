package com.sl.surveyor.interval;

import com.sl.surveyor.functions.Unavailable;

/**
 * Interval definition holding only a name, tagged with the Unavailable marker interface.
 */
public class UnavailableInterval extends IntervalDefinition implements Unavailable {

	public UnavailableInterval(String name) {
		super(null, "");
		setName(name);
	}
	
}
