// Stand-in for org.zkoss.codemirror.Codemirror (the CodeMirror code editor for ZK, served by no registry): a
// multi-line ZK CE textbox in which Tab types a tab, holding the edited text as its value.
package org.zkoss.codemirror;

import org.zkoss.zul.Textbox;

public class Codemirror extends Textbox {
    private static final long serialVersionUID = 1L;

    public Codemirror() {
        setMultiline(true);
        setTabbable(true);
        // No rows: ZK refuses height or vflex next to rows, and pages and callers size the editor that way.
        setHflex("1");
    }
}
