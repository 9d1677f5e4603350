/*
 * "New View" dialog that reuses the category-and-name dialog with stricter rules for view names.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.report.store.ViewCategory;

import java.util.Collection;
import java.util.Observer;

import org.jdom.JDOMException;

class CreateViewWindow extends CategoryAndTextWindow {

	public CreateViewWindow(Object selectedCategory, Observer o, Collection<ViewCategory> availableCats) throws JDOMException {
		super(selectedCategory, "New View", "New View Name:", o, availableCats);
	}

	@Override
    public void validateTextInput(ViewCategory category, String text) throws Exception {
		final String[] invalidNameSpecialChars = {",", "/", ">", "<", ":", "\\", "\"", "?", "|", "*", "\t"};

		String newName = text.trim();

		if(newName.length() == 0)
			throw new Exception("View name cannot be empty.");

		if(newName.length() >= 100)
			throw new Exception("View name cannot be greater than 100 characters.");

		for(String s : invalidNameSpecialChars) {
			if(newName.contains(s)) {
				if(s.equals("\t"))
					s = "<tab>";
				throw new Exception("Invalid character: " + s);
			}
		}

		if(newName.contains("\\") || newName.contains("/")) {
			throw new Exception("View name cannot contain '/' or '\\'.");
		}

		if(newName.contains("..")) {
			throw new Exception("View name cannot contain '..'.");
		}

		if(category.getView(newName) != null) {
			throw new Exception("A view called '" + newName + "' already exists in that category.");
		}
    }

	private static final long serialVersionUID = 1L;
}
