// Stand-in for io.keikai.ui.AuxAction (Keikai spreadsheet, served by no registry): the spreadsheet's own actions.
package io.keikai.ui;

public enum AuxAction {
    NEW_BOOK("newBook"), SAVE_BOOK("saveBook"), EXPORT_PDF("exportPdf"), INSERT_PICTURE("insertPicture"),
    INSERT_CHART("insertChart"), HYPERLINK("hyperlink");

    private final String action;

    AuxAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
