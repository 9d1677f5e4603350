// Stand-in for io.keikai.ui.UserActionContext (Keikai spreadsheet, served by no registry).
package io.keikai.ui;

import io.keikai.api.model.Book;
import io.keikai.api.model.Sheet;

public interface UserActionContext {

    Spreadsheet getSpreadsheet();

    Book getBook();

    Sheet getSheet();

    String getCategory();

    String getAction();
}
