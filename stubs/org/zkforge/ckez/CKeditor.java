// Stand-in for org.zkforge.ckez.CKeditor (the CKEditor rich text editor for ZK, served by no registry): a
// multi-line ZK CE textbox holding the HTML as its value. The configuration path and toolbar name are kept for the
// callers; a plain textbox has no toolbar to configure.
package org.zkforge.ckez;

import org.zkoss.zul.Textbox;

public class CKeditor extends Textbox {
    private static final long serialVersionUID = 1L;

    private String customConfigurationsPath;
    private String toolbar;

    public CKeditor() {
        setMultiline(true);
        // No rows nor hflex: ZK refuses height or vflex next to rows and width next to hflex, and pages and callers
        // size the editor that way.
    }

    public String getCustomConfigurationsPath() {
        return customConfigurationsPath;
    }

    public void setCustomConfigurationsPath(String path) {
        this.customConfigurationsPath = path;
    }

    public String getToolbar() {
        return toolbar;
    }

    public void setToolbar(String toolbar) {
        this.toolbar = toolbar;
    }
}
