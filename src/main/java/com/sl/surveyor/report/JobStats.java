/*
 * Holds the columns aliased lastRun, runCount, minimum, average and maximum by
 * JobMapper.getJobStats. The setters are package-private, so the values are read-only outside the
 * package.
 */
package com.sl.surveyor.report;

/**
 * Run statistics of the finished jobs of a view, read from the job table.
 */
public class JobStats {
	
	/**
	 * Latest job_start among the finished runs; minimum, average and maximum below are values of
	 * job_end minus job_start.
	 */
	private long lastRun;
	private long runCount;
	private long minimum;
	private long average;
	private long maximum;
	
	public long getLastRun() {
		return lastRun;
	}
	void setLastRun(long lastRun) {
		this.lastRun = lastRun;
	}
	public long getRunCount() {
		return runCount;
	}
	void setRunCount(long runCount) {
		this.runCount = runCount;
	}
	public long getMinimum() {
		return minimum;
	}
	void setMinimum(long minimum) {
		this.minimum = minimum;
	}
	public long getAverage() {
		return average;
	}
	void setAverage(long average) {
		this.average = average;
	}
	public long getMaximum() {
		return maximum;
	}
	void setMaximum(long maximum) {
		this.maximum = maximum;
	}
	@Override
	public String toString() {
		return "JobStats [lastRun=" + lastRun + ", minimum=" + minimum + ", average=" + average + ", maximum=" + maximum + "]";
	}

}
