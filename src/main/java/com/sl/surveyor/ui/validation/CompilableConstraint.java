/*
 * ZK input constraint that rejects text which does not compile as Groovy and shows the collected
 * compiler messages as the error.
 */
package com.sl.surveyor.ui.validation;

import com.sl.surveyor.libraries.LibrariesFile;
import com.sl.surveyor.log.EventMessage;

import groovy.lang.GroovyClassLoader;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;

public class CompilableConstraint implements Constraint {

	@Override
    public void validate(Component comp, Object value) throws WrongValueException {
		List<EventMessage> messages = new ArrayList<EventMessage>();

		// The value is cast to String and trimmed before compiling, and any message added to the
		// list rejects the input.
		LibrariesFile.compileCode(((String)value).trim(), loader, messages);

		if(!messages.isEmpty()) {
			throw new WrongValueException(comp, EventMessage.toString(messages));
		}
	}

	/**
	 * Each constraint instance builds one class loader and reuses it for every validation.
	 */
	private GroovyClassLoader loader = LibrariesFile.buildClassLoader(getClass().getClassLoader());
}
