/*
 * Shows a list of event messages in a sizable window, with a caption in the north, a two-column
 * list of type icon and message text in the center, and a Close button in the south. The
 * constructor only stores the messages and caption and sizes the window. The components are built
 * in onPageAttached, so messages and label are read when the window joins a page, not when it is
 * created.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.log.EventMessage;

import java.util.Collection;

import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Center;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.North;
import org.zkoss.zul.South;
import org.zkoss.zul.Window;

/**
 * A window which holds event messages.
 */
public class EventMessageWindow extends Window {

    private static final long serialVersionUID = 1L;

    /**
     * Iterated when the window is attached, so it must be non-null by then.
     */
    private Collection<EventMessage> messages;

    public EventMessageWindow(String title, String label, Collection<EventMessage> msgs) {
        super(title, "normal", true);
        messages = msgs;
        this.label = label;
        setPosition("center");
        setWidth("600px");
        setHeight("500px");
        setSizable(true);
    }

    /**
     * Builds the whole layout on attach. Each message becomes one row whose first cell shows an
     * icon by type: WARN and ERROR have their own images, and any other type gets the info image.
     */
    @Override
    public void onPageAttached(Page newpage, Page oldpage) {
        super.onPageAttached(newpage, oldpage);

        Borderlayout bl = new Borderlayout();
        bl.setParent(this);

        North north = new North();
        north.setParent(bl);
        Center center = new Center();
        center.setParent(bl);
        South south = new South();
        south.setParent(bl);

        bl.getNorth().setStyle("padding:2px");
        bl.getCenter().setBorder("none");

        new Label(label).setParent(bl.getNorth());

        Listbox lb = new Listbox();
        lb.setParent(bl.getCenter());
        lb.setVflex(true);

        Listhead lh = new Listhead();
        lh.setParent(lb);

        Listheader typeLH = new Listheader("Type");
        typeLH.setWidth("40px");
        typeLH.setParent(lh);

        Listheader msgLH = new Listheader("Message");
        msgLH.setParent(lh);

        for (EventMessage em : messages) {
            Listitem li = new Listitem();

            String icon = "/images/info.gif";
            if (em.getType() == EventMessage.Type.WARN) {
                icon = "/images/warn.gif";
            } else if (em.getType() == EventMessage.Type.ERROR) {
                icon = "/images/fatal.gif";
            }

            li.setParent(lb);
            Listcell lc = new Listcell("", icon);
            lc.setParent(li);
            lc = new Listcell(em.getMessage());
            lc.setParent(li);
        }

        bl.getSouth().setBorder("none");
        bl.getCenter().setBorder("none");
        Hbox hb = new Hbox();
        hb.setStyle("margin-left:auto; margin-right:auto; margin-top:8px");
        hb.setParent(bl.getSouth());
        Button close = new Button("Close");
        close.setWidth("60px");
        close.setParent(hb);

        // Removes the window from its parent and page, which closes it.
        close.addEventListener("onClick", new EventListener<MouseEvent>() {

            @Override
            public void onEvent(MouseEvent event) throws Exception {
                setParent(null);
                setPage(null);
                detach();
            }

        });

        setPosition("center");
    }

    /**
     * Caption for the north region. It is set in the constructor before onPageAttached reads it.
     */
    private String label;
}
