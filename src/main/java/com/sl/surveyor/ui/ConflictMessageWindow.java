/*
 * Shows a closable, centered, 600px window listing messages. The constructor only stores the
 * title, label text and message list. The content is built once the window is attached to a page:
 * the label, an eight-row listbox with one item per message, and a Close button.
 */
package com.sl.surveyor.ui;

import java.util.List;

import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Separator;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class ConflictMessageWindow extends Window {
	private static final long serialVersionUID = 1L;
	private List<String> messages;
	private String label;


	public ConflictMessageWindow(String title, String label, List<String> msgs) {
		super(title, "normal", true);
		this.messages = msgs;
		this.label = label;
		setPosition("center");
		setWidth("600px");
	}
	
	@Override
	public void onPageAttached(Page newpage, Page oldpage) {
		super.onPageAttached(newpage, oldpage);

		Vbox vb = new Vbox();
		vb.setParent(this);
		
		
		new Label(label).setParent(vb);

		Listbox lb = new Listbox();
		lb.setParent(vb);
		lb.setWidth("560px");
		lb.setRows(8);
		
		Listhead lh = new Listhead();
		lh.setParent(lb);
		
		new Listheader("Message").setParent(lh);

		for(String m: messages){
			Listitem li = new Listitem(m);
			li.setParent(lb);
		}
		
		new Separator().setParent(vb);

		Hbox hb = new Hbox();
		hb.setParent(vb);
		Button close = new Button("Close");
		close.setParent(hb);
		close.addEventListener("onClick", new EventListener(){
			@Override
			public void onEvent(Event event) throws Exception {
				// The Close handler clears the window's parent and page before detaching it, which
				// removes it from the page.
				setParent(null);
				setPage(null);
				detach();
			}
		});

		setPosition("center");
		
	}
	
}
