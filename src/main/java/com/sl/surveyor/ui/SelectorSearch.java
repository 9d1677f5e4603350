/*
 * Builds a search icon whose popup lets the user filter a collection of objects by a typed
 * expression, with full-regex and case-sensitive options, and pick one match. setItems,
 * setSelectorItems and setFilter must be called before the popup opens, because the open and OK
 * handlers read those fields. Search fills a results listbox that is replaced on each run. OK may
 * store a new SearchFilter and post onChange, and posts onSelect when one result is chosen;
 * callers then read getValue and getFilter.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.utils.StringUtils;

import java.util.Collection;
import java.util.regex.PatternSyntaxException;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.OpenEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vbox;

/**
 * Component for searching in a selector - this is the magnifying glass
 * that opens a search popup
 */

public class SelectorSearch extends Image
{
	private static final long serialVersionUID = 1L;

	private Popup		searchPopup;
	private Textbox		searchTB;
	private Checkbox	regexCB;
	private Checkbox	caseSensitiveCB;
	private Listbox		resultsLB;
	private Checkbox	saveFilterCB;

	private Collection<AnObjectInterface> items;
	private Label resultCountL;
	private Collection<AnObjectInterface> selectorObjects;
	/**
	 * Filter last saved by OK or setFilter; it sets the checkbox states each time the popup opens.
	 */
	private SearchFilter filter;

	public SelectorSearch()
	{
		super.setSrc("/images/Search 16 n p.png");
		setTooltiptext("Search");

		searchPopup = new Popup();
		searchPopup.setWidth("300px");

		Vbox vb = new Vbox();
		vb.setParent(searchPopup);
		vb.setHflex("true");

		Label search = new Label( "Enter Search Expression:" );
		search.setParent(vb);

		Hbox searchHB = new Hbox();
		searchHB.setParent(vb);

		searchTB = new Textbox("");
		searchTB.setWidth("200px");
		searchTB.setParent(searchHB);

		Button searchB = new Button( "Search" );
		searchB.setParent(searchHB);

		Hbox optionsHB = new Hbox();
		optionsHB.setParent(vb);

		regexCB = new Checkbox( "Full Regex" );
		regexCB.setParent(optionsHB);

		caseSensitiveCB = new Checkbox( "Case-Sensitive" );
		caseSensitiveCB.setParent(optionsHB);

		Hbox labelHB = new Hbox();
		labelHB.setParent(vb);

		Label results = new Label( "Search Results:" );
		results.setParent(labelHB);

		resultCountL = new Label( "" );
		resultCountL.setParent(labelHB);

		resultsLB = createResultsListbox();
		resultsLB.setParent(vb);

		saveFilterCB = new Checkbox( "Save Filter" );
		saveFilterCB.setParent(vb);

		Hbox buttonHB = new Hbox();
		buttonHB.setParent(vb);
		buttonHB.setStyle("margin-left:auto; margin-right:auto; margin-top:4px; margin-bottom:4px");

		Button okB = new Button( "OK" );
		okB.setParent(buttonHB);

		Button cancelB = new Button( "Cancel" );
		cancelB.setParent(buttonHB);

		setPopup(searchPopup);

		// add event listeners.

		regexCB.addEventListener("onCheck", new EventListener()
		{
			public void onEvent(Event ev) throws Exception
			{
				// Switching modes rewrites wildcards in the current text: turning full regex on
				// asks StringUtils.strReplace to replace '*' with '.*', turning it off replaces
				// '.*' with '*'.
				String find = ".*";
				String replace = "*";
				if (regexCB.isChecked())
				{
					find = "*";
					replace = ".*";
				}

				searchTB.setValue( StringUtils.strReplace( searchTB.getValue(), find, replace ) );
			}
		});

		// Enter in the text box is forwarded as a click on Search, so both run the same handler.
		searchTB.addForward("onOK", searchB, "onClick");
		searchB.addEventListener("onClick", new EventListener()
		{
			public void onEvent(Event ev) throws Exception
			{
				try
				{
					// A fresh listbox is swapped in rather than clearing the old one, so no items
					// or selection from the previous search remain.
					rebuildResultsBox();
					resultCountL.setValue("");

					// Each match becomes a listitem labelled with its name and carrying the object
					// as its value.
					SearchFilter sf = new SearchFilter( searchTB.getValue().trim(), regexCB.isChecked(), caseSensitiveCB.isChecked(), Integer.MAX_VALUE );
					Collection<AnObjectInterface> listItems = sf.filterItems( items );

					for( AnObjectInterface o : listItems )
					{
						Listitem li = new Listitem(o.getName(),o);
						li.setParent(resultsLB);
					}
					// For example, 12 matches out of 340 items shows "12 of 340".
					resultCountL.setValue(resultsLB.getItemCount()+" of "+items.size());
				}
				catch( PatternSyntaxException pse )
				{
					// An invalid regular expression is reported as a WrongValueException on the
					// text box, so the message shows there.
					throw new WrongValueException(searchTB,pse.getMessage());
				}
			}

		});

		okB.addEventListener("onClick", new EventListener()
		{
			public void onEvent(Event ev) throws Exception
			{
				// The filter is saved when Save Filter is checked, or when exactly one result is
				// selected and that object is not among the selector's objects.
				boolean updateFilter = saveFilterCB.isChecked();
				if ( !updateFilter )
				{
					if ( resultsLB.getSelectedCount() == 1 )
					{
						if ( !selectorObjects.contains( resultsLB.getSelectedItem().getValue() ) )
						{
							updateFilter = true;
						}
					}
				}

				if ( updateFilter )
				{
					// The saved filter takes the text as typed, untrimmed, and listeners learn of
					// it through a queued onChange event.
					filter = new SearchFilter(searchTB.getValue(),regexCB.isChecked(),caseSensitiveCB.isChecked(),Integer.MAX_VALUE);
					Events.postEvent("onChange", SelectorSearch.this, null );
				}

				// onSelect is posted after onChange, so its listeners already see the new filter.
				if ( resultsLB.getSelectedCount() == 1 )
				{
					Events.postEvent("onSelect", SelectorSearch.this, null );
				}

				searchPopup.close();
			}
		});

		cancelB.addEventListener("onClick", new EventListener()
		{
			public void onEvent(Event ev) throws Exception
			{
				searchPopup.close();
			}
		});

		searchPopup.addEventListener("onOpen", new EventListener()
		{
			public void onEvent( Event ev ) throws Exception
			{
				OpenEvent ev2 = (OpenEvent)ev;
				if (ev2.isOpen())
				{
					// Each opening clears old results and text and resets the checkboxes from the
					// saved filter.
					resultsLB.getItems().clear();
					searchTB.focus();
					resultCountL.setValue("0 of "+items.size());
					searchTB.setValue("");
					regexCB.setChecked(filter.isFullRegex());
					caseSensitiveCB.setChecked(filter.isCaseSensitive());
				}
			}
		});
	}

	public void init()
	{
		// Hangs the popup under the icon's parent, so call it only after the icon has been
		// attached.
		searchPopup.setParent(getParent());
	}

	/**
	 * Get the selected item
	 */

	public AnObjectInterface getValue()
	{
		// Stays null when no result is selected.
		AnObjectInterface ret = null;

		Listitem i = resultsLB.getSelectedItem();
		if ( i != null )
		{
			ret = (AnObjectInterface)i.getValue();
		}

		return(ret);
	}

	public SearchFilter getFilter()
	{
		return(filter);
	}

	public void setFilter( SearchFilter f )
	{
		filter = new SearchFilter(f);
	}

	public void setItems( Collection<AnObjectInterface> newItems )
	{
		items = newItems;
	}

	public void setSelectorItems( Collection<AnObjectInterface> objs )
	{
		selectorObjects = objs;
	}

	private void rebuildResultsBox()
	{
		// The new listbox returns to the old index: at index 4 of 7 children, detaching leaves 6,
		// so it is inserted before the child now at 4; if it was last, it is appended.
		Component parent = resultsLB.getParent();
		int index = parent.getChildren().indexOf(resultsLB);
		resultsLB.setParent(null);
		resultsLB = createResultsListbox();
		if ( index < parent.getChildren().size() )
		{
			parent.insertBefore(resultsLB, parent.getChildren().get(index));
		}
		else
		{
			parent.appendChild(resultsLB);
		}
	}

	private Listbox createResultsListbox()
	{
		// Results page at 1000 rows within a fixed 300px height, under one Results column.
		Listbox ret = new Listbox();
		ret.setHeight("300px");
		ret.setHflex("true");
		ret.setSpan(true);
		ret.setMold("paging");
		ret.setPageSize(1000);

		Listhead lh = new Listhead();
		lh.setParent(ret);
		Listheader lhr = new Listheader( "Results");
		lhr.setHflex("min");
		lhr.setParent(lh);

		return( ret );
	}
}
