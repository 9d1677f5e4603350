/*
 * Renames a category through the base CategoryAndTextWindow, passing it the title, the prompt, the
 * observer and the categories on offer. validateTextInput applies the naming rules and throws on
 * the first broken rule, with a message fit to show the user.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.App;
import com.sl.surveyor.report.store.ViewCategory;

import java.util.Collection;
import java.util.Observer;

import org.jdom.JDOMException;

/*
 * Window for renaming a view category; validates the new name before it is applied.
 */

public class RenameCategoryWindow extends CategoryAndTextWindow {

    private static final long serialVersionUID = 1L;

    public RenameCategoryWindow(Object selectedCategory,
                                Observer o,
                                Collection<ViewCategory> availableCats) throws JDOMException {

        super(selectedCategory, "Rename Category", "New Name for Category:", o, availableCats);
    }

    @Override
    public void validateTextInput(ViewCategory category, String text) throws Exception {

        // All checks run on the trimmed text. For example, "  a/b " becomes "a/b" and fails with
        // "Invalid character: /".
        String newName = text.trim();

        if (newName.length() == 0)
            throw new Exception("Category name cannot be empty.");
        // Lengths of 100 or more are rejected, so at most 99 characters pass.
        if (newName.length() >= 100)
            throw new Exception("Category name must be less than 100 characters.");

        // Check for invalid characters
        for (String s : new String[] { ",", "/", ">", "<", ":", "\\", "\"", "?", "|", "*", "\t" }) {
            if (newName.contains(s)) {
                if (s.equals("\t"))
                    s = "<tab>"; // a tab is not printable
                throw new Exception("Invalid character: " + s);
            }
        }

        if (newName.contains("\\") || newName.contains("/"))
            throw new Exception("Category name cannot contain '/' or '\\'.");
        if (newName.contains(".."))
            throw new Exception("Category name cannot contain '..'.");
        // Refuses any name for which the view store already returns a category.
        if (App.getViews().getCategory(newName, false) != null)
            throw new Exception(String.format("A category called '%s' already exists.", newName));
    }
}
