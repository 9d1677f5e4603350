// Stand-in for io.keikai.ui.UserActionManager (Keikai spreadsheet, served by no registry).
package io.keikai.ui;

public interface UserActionManager {

    /** Makes handler carry out the action of the category, in place of what it did before. */
    void setHandler(String category, String action, UserActionHandler handler);

    UserActionHandler getHandler(String category, String action);
}
