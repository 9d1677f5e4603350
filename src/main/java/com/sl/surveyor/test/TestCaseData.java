/*
 * One result entry holding the view, status and message as given, plus a Date stamped when the
 * entry is constructed; only getters follow.
 */
package com.sl.surveyor.test;

import java.util.Date;

public class TestCaseData {
	private String view;
	private TestCase.Status status;
	private String message;

	private Date date;
	public TestCaseData(String view,TestCase.Status status, String message) {
		this.view=view;
		this.status=status;
		this.message=message;
		date=new Date();
	}
	public String getView() {
		return view;
	}
	public TestCase.Status getStatus() {
		return status;
	}
	public String getMessage() {
		return message;
	}
	public Date getDate() {
		return date;
	}

}
