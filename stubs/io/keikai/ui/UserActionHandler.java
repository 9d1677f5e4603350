// Stand-in for io.keikai.ui.UserActionHandler (Keikai spreadsheet, served by no registry).
package io.keikai.ui;

import io.keikai.api.model.Book;
import io.keikai.api.model.Sheet;

public interface UserActionHandler {

    boolean isEnabled(Book book, Sheet sheet);

    /** Carries out the action; true if it was handled. */
    boolean process(UserActionContext ctx);
}
