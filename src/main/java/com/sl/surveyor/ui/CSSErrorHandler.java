/*
 * Collects CSS parser problems reported through the SAC ErrorHandler callbacks into three severity
 * lists without throwing, so parsing can carry on. Afterwards, isWarningFree tells whether
 * anything was reported, and getMessages renders all of it as one string joined by "<br>".
 */
package com.sl.surveyor.ui;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;

public class CSSErrorHandler implements ErrorHandler {

	private Collection<CSSParseException> warnings = new ArrayList<CSSParseException>();
	private Collection<CSSParseException> errors = new ArrayList<CSSParseException>();
	private Collection<CSSParseException> fatalErrors = new ArrayList<CSSParseException>();

	public void warning(CSSParseException e) throws CSSException {
		warnings.add(e);
	}

	public void error(CSSParseException e) throws CSSException {
		errors.add(e);
	}

	public void fatalError(CSSParseException e) throws CSSException {
		fatalErrors.add(e);
	}

	public boolean isWarningFree() {
		return warnings.isEmpty() && errors.isEmpty() && fatalErrors.isEmpty();
	}

	/**
	 * Returns null rather than an empty string when nothing was collected. Otherwise it lists
	 * fatal errors first, then errors, then warnings, each list in arrival order.
	 */
	public String getMessages() {
		if(isWarningFree()){
			return null;
		}

		StringBuilder sb  = new StringBuilder();
		for(CSSParseException e : fatalErrors){
			outputExceptionMsg("FATAL ERROR:", sb, e);
		}
		for(CSSParseException e : errors){
			outputExceptionMsg("ERROR:", sb, e);
		}
		for(CSSParseException e : warnings){
			outputExceptionMsg("Warning:", sb, e);
		}
		return sb.toString();
	}

	private void outputExceptionMsg(String prefix, StringBuilder sb, CSSParseException e) {
		sb.append(prefix).append(" Line").append(e.getLineNumber());
		sb.append(",Col").append(e.getColumnNumber()).append(" - ").append(e.getMessage());
		sb.append("<br>");
	}
}
