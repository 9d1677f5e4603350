/*
 * MyBatis mapper for the job table; the annotated methods carry their SQL here and the others have
 * none on them. The statistics queries count only one view's rows whose outcome is 'finished', and
 * a duration is job_end minus job_start.
 */
package com.sl.surveyor.report;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Lang;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.scripting.defaults.RawLanguageDriver;

public interface JobMapper {
	public List<ViewExecutionRecord> selectJobs();
	public List<ViewExecutionRecord> selectJobsOrderByStartDate();
	
	public int insertJob(ViewExecutionRecord job);
	
	public List<ViewExecutionRecord> selectJobsByDate(@Param("starttime") long stime, @Param("endtime") long etime);
	
	@Lang(RawLanguageDriver.class)
	@Delete("delete from job where job_start < #{deleteBefore}")
	public int deleteJobBefore(long deleteBefore);
	
	/**
	 * Each call draws the next value from the job_id_seq sequence.
	 */
	@Select("values (next value for job_id_seq)")
	public long selectNextJobId();
	
	@Select("select max(job_start) as lastRun, count(*) as runCount, min(job_end - job_start) as minimum, avg(job_end - job_start) as average, max(job_end - job_start) as maximum from job where view_id = #{viewId} AND outcome = 'finished'")
	public JobStats getJobStats(int viewId);
	
	/**
	 * Returns a boxed Long because AVG over no matching rows yields SQL NULL.
	 */
	@Select("select avg(job_end - job_start) as average from job where view_id = #{viewId} AND outcome = 'finished'")
	public Long getJobAverage(int viewId);

}
