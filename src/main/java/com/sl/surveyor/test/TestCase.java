/*
 * Collects failure records in a context map supplied by the caller. The constructor makes sure a
 * result list exists under the test-case key. add appends a FAIL entry tagged with the view name
 * read from the same map and logs the message as an error, and getResults returns that list.
 * TestCase objects built on one map therefore share one result list.
 */
package com.sl.surveyor.test;

import com.sl.surveyor.functions.ViewLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class TestCase {
	private HashMap<String, Object> context;
	private ViewLogger logger;
	
	
	public TestCase(HashMap<String, Object> context,ViewLogger logger) {
		if (!context.containsKey(TestCaseConstant.contextKey_SurveyorTestCase)) {
			context.put(TestCaseConstant.contextKey_SurveyorTestCase, new ArrayList<TestCaseData>());
		}
		this.context=context;
		this.logger=logger;
	}

	
	
	
	public void add(String message) { 
		getResults().add(new TestCaseData(getView(),Status.FAIL, message));
		logger.error(message);
	}
	public ArrayList<TestCaseData> getResults() {
		return (ArrayList<TestCaseData>) this.context.get(TestCaseConstant.contextKey_SurveyorTestCase);
	}
	
	private String getView() {
		return (String) this.context.get(TestCaseConstant.contextKey_View);
	}
	
	
	public static enum Status {
		PASS("Pass"),
		FAIL("Fail");
		
		private String name;
		private Status(String name) {
			this.name = name;
		}

		public String toString() {
		    return name;
		}
		
	 }
}
