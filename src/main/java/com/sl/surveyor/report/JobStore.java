/*
 * Runs each job-table query in its own MyBatis session, opened from the shared factory and closed
 * in a finally block, so no session outlives a call. Reads use the default session. add,
 * removeJobBefore and getNextJobId open auto-commit sessions, so their changes are committed
 * without an explicit commit. Results are returned straight from JobMapper, with no caching.
 */
package com.sl.surveyor.report;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;

/**
 * This store is used to get data from the job table.
 */
public class JobStore {
	private static Logger logger = Logger.getLogger(JobStore.class);
	
	public static final String VERSION = "version";
	public static final String ID = "id";

	private SqlSessionFactory ssFactory;


	public JobStore(SqlSessionFactory ssFactory) {
		this.ssFactory = ssFactory;
	}

	public Collection<ViewExecutionRecord> getAllRecords() {
		List<ViewExecutionRecord> jobs = null;

		SqlSession session = ssFactory.openSession();
		try {
			jobs = session.getMapper(JobMapper.class).selectJobs();
		} finally {
			session.close();
		}
		
		return jobs;
	}

	public Collection<ViewExecutionRecord> getAllRecordsOrderByStartDate() {
		List<ViewExecutionRecord> jobs = null;

		SqlSession session = ssFactory.openSession();
		try {
			jobs = session.getMapper(JobMapper.class).selectJobsOrderByStartDate();
		} finally {
			session.close();
		}
		
		return jobs;
	}
	
	/**
	 * Returns the mapper's update count. A database error propagates as an unchecked MyBatis
	 * exception, which importJobs catches as PersistenceException.
	 */
	public int add(ViewExecutionRecord r) {

		SqlSession session = ssFactory.openSession(true); // auto commit
		int updateCount = 0;
		try {
			updateCount = session.getMapper(JobMapper.class).insertJob(r);
		} finally {
			session.close();
		}
		
		return updateCount;
	}

	/**
	 * Turns an empty result into null, so callers must test for null rather than for an empty
	 * collection.
	 */
	public Collection<ViewExecutionRecord> getJobDocumentOrderByStartDate() {
		Collection<ViewExecutionRecord> allJobs = getAllRecordsOrderByStartDate();
		
		if(allJobs == null || allJobs.isEmpty()){
			return null;
		}
		
		return allJobs;
	}
	
	/**
	 * Both bounds go to the query as epoch milliseconds from Date.getTime(); a null start or end
	 * throws NullPointerException here.
	 */
	public Collection<ViewExecutionRecord> getJobDocumentByDate(Date start, Date end) {
		List<ViewExecutionRecord> jobs = null;

		SqlSession session = ssFactory.openSession();
		try {
			jobs = session.getMapper(JobMapper.class).selectJobsByDate(start.getTime(), end.getTime());
		} finally {
			session.close();
		}
		
		return jobs;
	}
	
	/**
	 * The cutoff is compared against job_start with a strict less-than, so a job starting exactly
	 * at deleteBefore is kept. Returns the number of rows deleted.
	 */
	public int removeJobBefore(long deleteBefore) {

		SqlSession session = ssFactory.openSession(true); // auto commit
		int updateCount = 0;
		try {
			updateCount = session.getMapper(JobMapper.class).deleteJobBefore(deleteBefore);
		} finally {
			session.close();
		}
		
		return updateCount;
	}
	
	public long getNextJobId() {
		SqlSession session = ssFactory.openSession(true); // auto commit
		try {
			return session.getMapper(JobMapper.class).selectNextJobId();
		} finally {
			session.close();
		}
	}

	public JobStats getJobStats(int viewId) {
		JobStats stats = null;
		
		SqlSession session = ssFactory.openSession();
		try {
			stats = session.getMapper(JobMapper.class).getJobStats(viewId);
		} finally {
			session.close();
		}
		
		return stats;
	}
	
	public Long getJobAverage(int viewId) {
		SqlSession session = ssFactory.openSession();
		try {
			return session.getMapper(JobMapper.class).getJobAverage(viewId);
		} finally {
			session.close();
		}
	}

}
