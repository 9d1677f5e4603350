/*
 * Builds a ZK page in code: it titles the page, fills a window with a greeting label, an empty
 * label and a button, then attaches the window so it is shown.
 */
package com.sl.surveyor.admin;

import org.zkoss.zk.ui.GenericRichlet;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Label;
import org.zkoss.zul.Window;

@SuppressWarnings({"unchecked"})
public class AdminRichlet extends GenericRichlet {

    public void service(Page page) {
        page.setTitle("Richlet Test");

        final Window w = new Window("Richlet Test", "normal", false);
        new Label("Hello World.").setParent(w);

        final Label l = new Label();
        l.setParent(w);
        final Button b = new Button("Change");
        b.addEventListener("onClick", new EventListener() {
            // Counter held by this one listener, starting at 0; the pre-increment makes the first
            // click show "1".
            int count;

            @Override
            public void onEvent(Event evt) {
                l.setValue("" + ++count);
            }
        });
        b.setParent(w);
        //just show this component in simple page
        w.setPage(page);

    }


}
