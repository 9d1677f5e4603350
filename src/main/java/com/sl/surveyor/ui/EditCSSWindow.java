/*
 * Provides the ZK controller for a window that views or edits one CSS file; the caller supplies
 * the file, a read-only flag and the current text as execution arguments. The text is shown in a
 * CodeMirror editor. On save, an editable file is written only if its content changed and parses
 * as CSS through CSSUtils. The save also records whether style.css is applied to views, when that
 * checkbox exists on the page.
 */
package com.sl.surveyor.ui;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.utils.CSSUtils;
import com.sl.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.css.sac.CSSException;
import org.zkoss.codemirror.Codemirror;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Constraint;
import org.zkoss.zul.Messagebox;

public class EditCSSWindow extends SurveyorForwardComposer {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(EditCSSWindow.class);
    /**
     * The caller must pass "readOnly", because it is unboxed both when setting the title and on
     * save.
     */
    private Boolean readOnly;
    private File cssFile;
    private Codemirror editor;
    private Checkbox applytoviewsCB;
    /**
     * Holds the text as it was opened, so that save can tell whether anything changed.
     */
    private String text;

    private Constraint constraint;

    @SuppressWarnings("unchecked")
    @Override
    public void doAfterCompose(Component comp) throws Exception {
        super.doAfterCompose(comp);
        ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.EDIT_VIEWS);

        cssFile = (File) Executions.getCurrent().getArg().get("cssFile");
        readOnly = (Boolean) Executions.getCurrent().getArg().get("readOnly");
        if (readOnly) {
            window.setTitle("View " + cssFile.getName());
        } else {
            window.setTitle("Edit " + cssFile.getName());
        }
        text = (String) Executions.getCurrent().getArg().get("text");
        editor.setValue(text);

        // Turns a CSS parse error into a WrongValueException carrying the parser's message; I/O
        // errors are rethrown unchecked instead.
        constraint = new Constraint() {
            public void validate(Component comp, Object value) throws WrongValueException {
                try {
                    CSSUtils.parse(new StringReader(value.toString()));
                } catch (CSSException e) {
                    throw new WrongValueException(comp, e.getMessage());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        };

    }

    public void onClick$saveButton(Event ev) throws Exception {
        try {
            if (!readOnly) {
                String data = editor.getValue();
                // Unchanged content skips both validation and writing.
                if (!Utils.equals(text, data)) {
                    // throw exception if not valid css
                    constraint.validate(self, data);
                    // Runs only after validation passes, so invalid CSS never reaches the file.
                    FileUtils.writeStringToFile(cssFile, data);
                    ZKUtils.logUserAction("save CSS file: " + cssFile.getName());
                }
            }
            // The checkbox may be absent from the page, in which case the apply-to-views setting
            // is left alone.
            if (null != applytoviewsCB) {
                boolean isChecked = applytoviewsCB.isChecked();
                App.getConfig().setViewApplyStyleCSS(isChecked);
                if (isChecked) {
                    ZKUtils.logUserAction("style.css will be applied to views");
                } else {
                    ZKUtils.logUserAction("style.css will not be applied to views");
                }
            }
        } catch (WrongValueException e) {
            // After a validation error the file is not written, and the apply-to-views setting is
            // not saved either, because the exception skips that step.
            Messagebox.show(e.getMessage(), "Error in CSS", Messagebox.OK, Messagebox.ERROR);
        }
    }
}
