/*
 * Context-map keys for the test-case result list and the view name.
 */
package com.sl.surveyor.test;

public class TestCaseConstant {
	public static final String contextKey_SurveyorTestCase = "SurveyorTestCase";
	public static final String contextKey_View = "view";

}
