package com.sl.surveyor.security;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the conversions of stored secrets to the current format.
 */
public class EncryptionMetrics {

	private final AtomicLong successfulConversions = new AtomicLong();
	private final AtomicLong failedConversions = new AtomicLong();
	private final AtomicLong totalConversionMillis = new AtomicLong();

	public void recordSuccessfulConversion(long durationMillis) {
		successfulConversions.incrementAndGet();
		totalConversionMillis.addAndGet(durationMillis);
	}

	public void recordFailedConversion() {
		failedConversions.incrementAndGet();
	}

	public long getSuccessfulConversions() {
		return successfulConversions.get();
	}

	public long getFailedConversions() {
		return failedConversions.get();
	}

	public long getTotalConversionMillis() {
		return totalConversionMillis.get();
	}

	@Override
	public String toString() {
		return "EncryptionMetrics[successful=" + getSuccessfulConversions() + ", failed=" + getFailedConversions()
				+ ", totalMillis=" + getTotalConversionMillis() + "]";
	}
}
