/*
 * Moves job execution records between the job store and tab-separated text. exportJobs writes one
 * line per record: thirteen fields, each followed by a tab, plus the view's current category and
 * name when they differ from the names stored on the record. importJobs reads such lines back and
 * resolves each line to a view id through App.getViews(), using a cache that lasts for one call.
 * It then inserts the record through App.getJobStore(). A line with neither 13 nor 15 columns is
 * logged and skipped.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.report.store.ViewStore;
import com.sl.surveyor.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.log4j.Logger;

public class JobExportImport {
	
	private static final Logger logger = Logger.getLogger(JobExportImport.class);

	public JobExportImport() {
		super();
	}
	
	/**
	 * Blank lines are skipped. Only a PersistenceException from the insert is caught and reported
	 * in messages; a non-numeric number field or an unknown outcome name throws out of the method.
	 */
	public void importJobs(Reader in, JobStore js, List<String> messages) throws IOException {
		String line, sArray[];
		BufferedReader br =  new BufferedReader( in );
		ViewExecutionRecord ver;
		int linecount = 0;
		String msg;
		Map<String,Integer> views = new HashMap<String, Integer>();
		
		// Read each line of the log file and put it in the set
		line = br.readLine();
		
		while (line != null) {

			// Trimming drops the tab that ends an export line with no trailing names, so such a
			// line splits into exactly 13 fields; String.split also discards trailing empty
			// strings.
			line = line.trim();
			
			if (line.length() != 0) {

				// use the file delimiter
				sArray = line.split("\t");

				ver = new ViewExecutionRecord();
				
				try {
					// Example: a 15-field line keeps the recorded names from fields 1 and 2 on the
					// record, but looks up the view by fields 13 and 14, the names the view had at
					// export time.
					if (sArray.length == 13) {
						setCurrentViewId(ver, sArray[1], sArray[2], views);
						setViewExecutionRecordFields(sArray, ver);
						App.getJobStore().add(ver);
						
					} else if (sArray.length == 15) {
						// new format with view category/name added
						setCurrentViewId(ver, sArray[13], sArray[14], views);
						setViewExecutionRecordFields(sArray, ver);
						App.getJobStore().add(ver);
	
					} else {
						logger.warn("Unexpected number of columns for job data: " + sArray.length);
					}
				} catch (PersistenceException e) {
					msg = "Problem adding view record: " + e.getMessage();
					logger.warn(msg);
					messages.add(msg);
				}
			}
			
			line = br.readLine();
			
			linecount++;
		}
		br.close();
	}

	/**
	 * Sets the record's view id to -1 when the category is "[unsaved]" or when no view has this
	 * category and name. Only views that are found go into the cache, keyed "category,name", so a
	 * missing view is looked up again on each line.
	 */
	private void setCurrentViewId(ViewExecutionRecord ver, String categoryName, String viewName, Map<String,Integer> views) {
		Integer viewId = -1;
		ViewInfo view;
		
		if (!categoryName.equals("[unsaved]")) {
			if (views.containsKey(categoryName + "," + viewName)) {
				viewId = views.get(categoryName + "," + viewName);
			} else {
				view = App.getViews().getView(categoryName, viewName);
				if (view != null) {
					viewId = view.getId();
					views.put(categoryName + "," + viewName, viewId);
				}		
			}
		}

		ver.setViewId(viewId);
	}

	/**
	 * Fields 0 to 12 are in the order exportJobs writes them, and the three dates are epoch
	 * milliseconds; an empty base date is none (a job run from a dashboard has none). The outcome
	 * must be the exact name of a ViewExecutionEventType constant.
	 */
	private void setViewExecutionRecordFields(String[] sArray, ViewExecutionRecord ver) {
		ver.setId(Long.valueOf(sArray[0]));
		ver.setCategoryName(sArray[1]);
		ver.setViewName(sArray[2]);
		ver.setOutcome(ViewExecutionEventType.valueOf(sArray[3]));
		ver.setUserName(sArray[4]);
		ver.setIntervalName(sArray[5]);
		ver.setInputs(sArray[6]);
		ver.setStart(new Date(Long.valueOf(sArray[7])));
		ver.setEnd(new Date(Long.valueOf(sArray[8])));
		ver.setBaseDate(sArray[9].isEmpty() ? null : new Date(Long.valueOf(sArray[9])));
		ver.setCpuNanos(Long.valueOf(sArray[10]));
		ver.setTotalQueryTime(Long.valueOf(sArray[11]));
		ver.setTotalResultSetFetchTime(Long.valueOf(sArray[12]));
	}

	/**
	 * Closes out in every case, so the caller hands the writer over. Any failure while writing is
	 * logged and ends the export, and the lines already written stay in the output.
	 */
	public void exportJobs(JobStore js, Writer out) {
		Collection<ViewExecutionRecord> allJobs = js.getAllRecords();
		Map<Integer,ViewInfo> views = new HashMap<Integer,ViewInfo>();
		String categoryName;
		ViewInfo vi;
		ViewStore vs = App.getViews();
		
		String newLine=StringUtils.lineSeparator();

		try {
			for (ViewExecutionRecord ver : allJobs) {
				out.write(ver.getId() + "\t");
				out.write(ver.getCategoryName() + "\t");
				out.write(ver.getViewName() + "\t");
				out.write(ver.getOutcome().toString() + "\t");
				out.write(ver.getUserName() + "\t");
				out.write(ver.getIntervalName() + "\t");
				out.write(ver.getInputs() + "\t");
				out.write(ver.getStart().getTime() + "\t");
				out.write(ver.getEnd().getTime() + "\t");
				// An absent base date becomes an empty field, which setViewExecutionRecordFields
				// reads back as null.
				out.write((ver.getBaseDate() == null ? "" : ver.getBaseDate().getTime()) + "\t");
				out.write(ver.getCpuNanos() + "\t");
				out.write(ver.getTotalQueryTime() + "\t");
				out.write(ver.getTotalResultSetFetchTime() + "\t");
				
				if (ver.getViewId() == null) {				
				} else {
					// The cache also stores null for a view id that no longer resolves, so each id
					// is looked up at most once per export.
					if (!views.containsKey(ver.getViewId())) {
						vi = vs.getViewWithCategory(ver.getViewId());
						views.put(ver.getViewId(), vi);
					} else {
						vi = views.get(ver.getViewId());
					}
					if (vi == null) {
						// orphan
					} else {
						// A view without a category is written as "[unsaved]", which import maps
						// to view id -1.
						if (vi.getCategory() == null) {
							categoryName = "[unsaved]";
						} else {
							categoryName = vi.getCategory().getName();
						}
						// Adding the names only on a mismatch keeps unchanged views at 13 fields.
						// Example: a record naming view A whose view is now called B gets the
						// category and B appended, giving a 15-field line.
						if (!categoryName.equals(ver.getCategoryName()) || !vi.getName().equals(ver.getViewName())) {
							out.write(categoryName + "\t" + vi.getName());
						}
					}
				}			
				out.write(newLine);
			}
			
		} catch (Exception e) {
			logger.warn(e.getMessage());
			logger.debug("", e);
			
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				logger.warn("problem closing file. " + e.getMessage());
				logger.debug("", e);
			}
			
		}

	}

}
