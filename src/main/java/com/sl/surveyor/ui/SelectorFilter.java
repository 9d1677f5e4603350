/*
 * A filter icon whose popup lets the user edit a search filter: expression text, full-regex and
 * case-sensitive options, and a limit on how many items to show. Each time the popup opens, its
 * fields are loaded from the held filter. OK builds a new SearchFilter from the fields and, only
 * when it differs from the held one, stores it and posts onChange on this image. init() must run
 * once the image has a parent, and setFilter must run before the popup first opens, because the
 * open handler reads the held filter.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.utils.StringUtils;

import java.util.regex.PatternSyntaxException;

import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;

/**
 * A filter button in a Selector control.
 */
public class SelectorFilter extends Image {
	private static final long serialVersionUID = 1L;

	/** the button popup window */
	private Popup popup;

	private Textbox filterTB;
	private Checkbox regexCB;
	private Checkbox caseSensitiveCB;
	private Intbox limitIB;
	private SearchFilter filter;

	public SelectorFilter() {
		super.setSrc("/images/Filter 16 n p.png");
		setTooltiptext("Filter");
		
		popup = new Popup();
		
		Vbox vb = new Vbox();
		vb.setParent(popup);
	
		// filter dashboard components
		Label l = new Label("Enter Filter Expression:");
		l.setParent(vb);
		
		filterTB = new Textbox("");
		filterTB.setWidth("200px");
		filterTB.setParent(vb);
		
		Hbox optionsHB = new Hbox();
		optionsHB.setParent(vb);
		
		regexCB = new Checkbox("Full Regex");
		regexCB.setParent(optionsHB);
		
		caseSensitiveCB = new Checkbox("Case-Sensitive");
		caseSensitiveCB.setParent(optionsHB);

		// limit len
		new Space().setParent(vb);
		
		Label limitLB = new Label("Limit how many items to show:");
		limitLB.setParent(vb);

		limitIB = new Intbox();
		// Rejects zero and negative numbers, so the limit is either left empty or at least 1.
		limitIB.setConstraint("no negative,no zero:Only positive values are allowed");
		limitIB.setParent(vb);
		
		Hbox buttonHB = new Hbox();
		buttonHB.setParent(vb);
		buttonHB.setStyle("margin-left:auto; margin-right:auto; margin-top:4px; margin-bottom:4px");
		
		final Button okB = new Button("OK");
		okB.setParent(buttonHB);
		
		final Button clearB = new Button("Clear");
		clearB.setParent(buttonHB);
		
		final Button cancelB = new Button("Cancel");
		cancelB.setParent(buttonHB);
		
		setPopup(popup);

		regexCB.addEventListener("onCheck", new EventListener() {
            public void onEvent(Event event) throws Exception {
            	// Toggling full regex rewrites the typed wildcards to match: checking turns * into
            	// .* (ab* becomes ab.*), and unchecking turns .* back into *.
            	String find = ".*";
            	String replace = "*";
            	
            	if(regexCB.isChecked()) {
            		find = "*";
            		replace = ".*";
            	}
            	
            	filterTB.setValue(StringUtils.strReplace(filterTB.getValue(), find, replace));
            }
        });
		
		// Pressing Enter in the text box or the limit box acts as a click on OK.
		filterTB.addForward("onOK", okB, "onClick");		
		limitIB.addForward("onOK", okB, "onClick");		
		
		okB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
            	try {
            		SearchFilter newFilter = new SearchFilter(filterTB.getValue().trim(),
            												  regexCB.isChecked(),
            												  caseSensitiveCB.isChecked(),
            												  limitIB.getValue());
            		// Notifying only on a real change keeps the Selector from re-filtering and
            		// re-posting its own onChange when the user confirms an unchanged filter.
            		if(!newFilter.equals(filter)) {
            			filter = newFilter;
            			Events.postEvent("onChange", SelectorFilter.this, null);
            		}
            		
            		popup.close();
            	} catch(PatternSyntaxException pse) {
            		// A bad pattern becomes a validation error on the text box, so close() is
            		// skipped and the popup stays open showing the message.
            		throw new WrongValueException(filterTB, pse.getMessage());
            	}
            }
        });

		
		clearB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
            	filterTB.setValue("");
            	limitIB.setValue(null);

            	// Clear empties the text and the limit but keeps both checkboxes, then posts a
            	// click on OK so the cleared filter goes through the same compare-and-notify path.
            	Events.postEvent("onClick", okB, null);
            }
        });

		cancelB.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
            	popup.close();
            }
        });
		
		popup.addEventListener("onOpen", new EventListener() {
            public void onEvent(Event event) throws Exception {
            	OpenEvent ev = (OpenEvent) event;
            	if(ev.isOpen()) {
            		// The fields are reloaded on every open, so edits dropped with Cancel do not
            		// carry over to the next open.
            		filterTB.setValue(filter.getText());
            		regexCB.setChecked(filter.isFullRegex());
            		caseSensitiveCB.setChecked(filter.isCaseSensitive());
            		
            		limitIB.setValue(filter.getSizeLimit());
            		
            		filterTB.focus();
            	}
            }
        });
	}

	public void init() {
		// attach the popup to the same parent as this image
		popup.setParent(getParent());
	}
	
	public void setFilter(SearchFilter f) {
	    filter = new SearchFilter(f);
	}

	
	public SearchFilter getFilter() {
	    return new SearchFilter(filter);
	}
}
