/*
 * Prompts for a new category name and checks it with a textbox constraint. On Enter or the OK
 * button it stores the trimmed name as the "name" attribute and detaches.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.App;
import com.sl.surveyor.ui.SurveyorForwardComposer;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Textbox;

public class ManageViewsNewCategory extends SurveyorForwardComposer {

    private static final long serialVersionUID = 1L;

    private Textbox newCategoryTB;

    @Override
    public void doAfterCompose(Component comp) throws Exception {

        super.doAfterCompose(comp);

        // The value is checked after trimming: it must be non-empty and under 100 characters,
        // contain none of the listed characters or "..", and match no existing category.
        newCategoryTB.setConstraint(new Constraint() {

            @Override
            public void validate(Component comp, Object val) throws WrongValueException {
                String newName = ((String) val).trim();
                if (newName.length() == 0) {
                    throw new WrongValueException(comp, "Category name cannot be empty.");
                }
                if (newName.length() >= 100) {
                    throw new WrongValueException(comp, "Category name cannot be longer than 100 characters.");
                }
                for (String s : new String[] { ",", "/", ">", "<", ":", "\\", "\"", "?", "|", "*", "\t" }) {
                    if (newName.contains(s)) {
                        // A tab is reported as "<tab>" because it would not show in the message.
                        if (s.equals("\t"))
                            s = "<tab>";
                        throw new WrongValueException(comp, "Invalid character: " + s);
                    }
                }
                if (newName.contains("\\") || newName.contains("/"))
                    throw new WrongValueException(comp, "Error: Category name cannot contain '/' or '\\'.");
                if (newName.contains(".."))
                    throw new WrongValueException(comp, "Error: Category name cannot contain '..'.");
                // Refuses a name for which the view store already returns a category.
                if (App.getViews().getCategory(newName, false) != null)
                    throw new WrongValueException(comp, "A category called '" + newName + "' already exists.");
            }
        });

        newCategoryTB.focus();
    }

    public void onOK$newCategoryTB() {
        this.okClicked();
    }

    public void onClick$okB() {
        this.okClicked();
    }

    private void okClicked() {

        // The window stays open while the constraint rejects the value; a WrongValueException
        // thrown here is shown against the textbox.
        if (newCategoryTB.isValid()) {

            if (newCategoryTB.getValue() == null || newCategoryTB.getValue().trim().length() == 0)
                throw new WrongValueException(newCategoryTB, "Category name cannot be empty.");
            // The trimmed name is returned, matching the value the constraint checked.
            self.setAttribute("name", newCategoryTB.getValue().trim());
            self.detach();
        }
    }
}
