/*
 * Turns a duration in milliseconds or nanoseconds into a compact text such as "1h2m", "1.500s",
 * "250ms" or "40ns". The nanosecond form picks one unit by size and hands durations of a minute or
 * more to the millisecond form.
 */
package com.sl.surveyor.utils;

/**
 * Utility class for converting time in various units into a human-friendly display for time spans
 */
public class TimeFormatter {

	public static String millisToString(long durationInMS) {
	  StringBuilder sb = new StringBuilder();

	  // Track time components
	  int millis  = 0;
	  int seconds = 0;
	  int minutes = 0;
	  int hours   = 0;

	  // Milliseconds are only shown for durations under a minute
	  if (durationInMS < 1000L * 60) {
	    // Milliseconds are kept only below 60,000 ms. For example, 1,500 gives "1.500s", while
	    // 61,500 gives "1m1s".
	    millis  = (int)(durationInMS % 1000L);
	  }
	  durationInMS /= 1000L;
	  seconds = (int)(durationInMS % 60L);
	  durationInMS /= 60L;
	  minutes = (int)(durationInMS % 60L);
	  durationInMS /= 60L;
	  hours = (int)durationInMS;

	  if (hours > 0) {
	    sb.append(hours).append('h');
	  }

	  if (minutes > 0) {
	    sb.append(minutes).append('m');
	  }

	  if (millis <= 0) {

	    // Zero seconds are written only if nothing else was appended, so 0 gives "0s" and
	    // 3,600,000 gives "1h".
	    if (seconds > 0 || sb.length() == 0) {
	      sb.append(seconds).append('s');
	    }

	  } else {
	    sb.append(String.format("%1$d.%2$03ds", seconds, millis));
	  }

	  return sb.toString();
	}

	public static String nanosToString(long durationInNanos) {
		String duration = null;
		long durationInMS = durationInNanos / 1000000;

		// Durations under one millisecond, including zero and negative values, are shown in
		// nanoseconds, such as "40ns".
		if (durationInMS <= 0) {
			duration = durationInNanos + "ns";
		} else {

			if (durationInMS < 1000) {
				duration = durationInMS + "ms";
			} else {
				if (durationInMS < (60 * 1000)) {
					// Whole seconds are truncated, so 1,999 ms gives "1s", while 60,000 ms and
					// above go to millisToString.
					duration = (durationInMS/1000) + "s";
				} else {
					duration = TimeFormatter.millisToString(durationInMS);
				}
			}
		}

		return duration;

	}
}
