/*
 * Reuses the file open dialog as a Save As dialog, adding checks on the chosen name before the
 * file is returned.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.ui.spreadsheet.FileOpenDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zul.Messagebox;

public class FileSaveDialog extends FileOpenDialog {

    private static final long serialVersionUID = 1L;

    public FileSaveDialog(File topDir, File initial, String fileIcon) {
        super(topDir, initial, fileIcon);
        setTitle("Save Spreadsheet As");
    }

    /**
     * Checks run in order, and the first failure is shown against nameTB: a name over 50
     * characters (51 fails), any listed reserved character, an existing directory, then a
     * read-only file. An existing writable file needs an overwrite confirmation, and answering NO
     * returns with the dialog still open. Otherwise the file is stored as the file attribute and
     * the dialog detaches.
     */
    @Override
    protected void closeAndReturnSelected(File f) throws InterruptedException {
        if (f.getName().length() > 50) {
            throw new WrongValueException(nameTB,
                    "The file name is too long. It cannot be longer than " + 50 + " characters.");
        }

        List<String> invalidChars = Arrays.asList(",", "/", ">", "<", ":", "\\", "\"", "?", "|", "*");
        for (String ch : invalidChars) {
            if (f.getName().contains(ch)) {
                throw new WrongValueException(nameTB, "Invalid character: " + ch);
            }
        }
        if (f.isDirectory()) {
            throw new WrongValueException(nameTB, "A directory of that name already exists.");
        }
        if (f.isFile() && f.exists()) {
            if (!f.canWrite()) {
                throw new WrongValueException(nameTB, "Error: That file is read-only.");
            }
            if (Messagebox.NO
                    == Messagebox.show("Overwrite existing file. Are you sure?", "Save As",
                    Messagebox.YES | Messagebox.NO, Messagebox.QUESTION)) {
                return;
            }
        }
        setAttribute("file", f);
        detach();
    }
}
