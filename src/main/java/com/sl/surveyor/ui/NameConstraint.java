/*
 * Validates a name typed into a ZK input, rejecting blank text, names already taken (ignoring
 * case), forbidden substrings and text over an optional length, each reported as a
 * WrongValueException on the component.
 */
package com.sl.surveyor.ui;

import java.util.Collection;
import java.util.HashSet;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;

public class NameConstraint implements Constraint {

	/**
	 * Stored lower-cased so the lookup in validate ignores case; e.g. a taken "Foo" also blocks
	 * "FOO".
	 */
	Collection<String> invalidNames = new HashSet<String>();

	Collection<String>	invalidChars;
	private Integer		maxLength; 

	public NameConstraint(Collection<String> disallowed, Collection<String> invalidChars, Integer maxLength) {
		if (disallowed!=null)
			for (String s : disallowed)
				invalidNames.add(s.toLowerCase());
		this.invalidChars = invalidChars;
		this.maxLength = maxLength;
	}

	@Override
	public void validate(Component comp, Object value) throws WrongValueException {
		// The cast assumes a String value; trimming first means "   " counts as empty and the
		// length limit applies to the trimmed text.
		String v = ((String) value).trim();		
		if (v.length()==0)
			throw new WrongValueException(comp, "This is a required field");
		if (invalidNames.contains(v.toLowerCase()))
			throw new WrongValueException(comp, "That name is already in use");
		if (invalidChars!=null)
			for (String s : invalidChars)
				if (v.indexOf(s) != -1)
					throw new WrongValueException(comp, "'"+s+"' characters are not allowed");
		// Checks run in order and stop at the first failure; with a limit of 5, "abcdef" (6) is
		// rejected but " abcde " passes.
		if (maxLength!=null && maxLength < v.length())
			throw new WrongValueException(comp, "Cannot exceed " + maxLength + " characters");
	}

}
