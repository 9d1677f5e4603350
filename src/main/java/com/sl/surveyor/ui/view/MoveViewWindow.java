/*
 * Asks where to move a view passed in as "view", listing the categories passed in as "categories"
 * with the view's current one preselected. OK returns the chosen category as the "newCategory"
 * attribute, unless a view with the same name is already there.
 */
package com.sl.surveyor.ui.view;

import com.sl.surveyor.report.store.ViewCategory;
import com.sl.surveyor.report.store.ViewInfo;
import com.sl.surveyor.ui.SurveyorForwardComposer;

import java.util.List;

import org.zkoss.zhtml.Messagebox;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;

public class MoveViewWindow extends SurveyorForwardComposer {

    private static final long serialVersionUID = 1L;

    private Listbox categoriesLB;

    private ViewInfo vi;

    @Override
    @SuppressWarnings("unchecked")
    public void doAfterCompose(Component comp) throws Exception {

        super.doAfterCompose(comp);

        this.vi = (ViewInfo) this.arg.get("view");

        List<ViewCategory> categories = (List) arg.get("categories");

        for (ViewCategory vc : categories) {

            Listitem li = new Listitem(vc.getName(), vc);
            // Preselects the item whose category id matches the id of the view's current category.
            if (vc.getId() == vi.getCategory().getId())
                li.setSelected(true);
            li.setParent(categoriesLB);
        }

        // Falls back to the first category when none matched the view's current one.
        if (categoriesLB.getSelectedItem() == null)
            categoriesLB.setSelectedIndex(0);

        String title = "Move '" + vi.getName() + "' from '" + vi.getCategory().getName() + "'";

        this.window.setTitle(title);

        // With the close button removed, the window is left through OK or Cancel.
        this.window.setClosable(false);
    }

    public void onClick$okB(Event ev) throws Exception {

        if (categoriesLB.getSelectedItem() == null) {
            Messagebox.show("Please select a category to move the schedule.",
                            "Rename Category", Messagebox.OK, Messagebox.EXCLAMATION);
            return;
        }

        ViewCategory newCategory = (ViewCategory) categoriesLB.getSelectedItem().getValue();

        // A name clash keeps the dialog open and sets no result.
        if (newCategory.getView(vi.getName()) != null) {

            String msg = "The schedule name '" + vi.getName() +
                         "' already exists in selected category.";

            Messagebox.show(msg, "Schedule Name Duplicate",
                            Messagebox.OK, Messagebox.EXCLAMATION);

            return;
        }

        self.setAttribute("newCategory", newCategory);
        self.detach();
    }

    void validateNewCat() {

    }

    /**
     * Detaches without setting "newCategory", so the caller sees no move.
     */
    public void onClick$cancelB(Event ev) throws Exception {
        self.detach();
    }
}
