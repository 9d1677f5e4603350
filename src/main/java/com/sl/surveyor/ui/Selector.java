package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.functions.Unavailable;
import com.sl.surveyor.group.AnGroup;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.SelectEvent;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Html;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Space;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.impl.XulElement;

/**
 * Control for selecting an AnObjectInterface object. This control consists
 * of multiple sub-widgets that determine which objects are displayed in the 
 * select box.
 * There is a <i>filter widget</i>, a <i>search widget</i> and an <i>additional</i>
 * component.
 * <i>The additional</i> component can be specified as one of the params in the construction of this control.
 * It allows specifying control-specific elements to this selector. The other 2 are added by this code.
 * 
 * The filter widget.
 * After the user typed a filter expression, which is either glob or regex based, and confirmed it, 
 * the selector select box will be populated only with items that matched the filter expression.
 * 
 * The search widget.
 * The search widget allows searching the loaded items.
 *
 */
public class Selector extends Vbox {
    private static final Logger logger = LoggerFactory.getLogger(Selector.class);
    
    private static final String LISTBOX_WIDTH = "200px";
	private static final long serialVersionUID = 1L;
	
	/**
	 * the field name label and widgets box
	 */
	private Hbox labelHB;
	
	/** the listbox to display the items loaded */
	private Listbox itemLB;

	// the items shown in the combo list
	private List<AnObjectInterface> sortedItems = new ArrayList<AnObjectInterface>();
	
	// the filter matching the selected items
	private SearchFilter filter;

	/**
	 * the filter 'button'
	 */
	private SelectorFilter filterWidget;
	
	/**
	 * space widget right after the filter widget.
	 */
	private Space filterWidgetSpace;
	/**
	 * immediate search widget
	 */
	private SelectorSearch searchWidget;
	/**
	 * space widget right after the search widget.
	 */
	private Space searchWidgetSpace;
	
	/**
	 * Box containing the item list box
	 */
	private Hbox itemHB;

	/**
	 * the default selection, such as All or Any.
	 */
	private AnObjectInterface defaultSelection;

	Timer timer;

	/**
	 * A tooltip popup for persistent objects in the list
	 */
	private Popup tooltipPopup;

	/** 
	 * clear filter widget
	 */
	private Image clearFilter;

	/**
	 * space widget right after the clear filter widget.
	 */
	private Space clearFilterSpace;
	
	/**
	 * Create an object selector.
	 * 
	 * @param label - the label for this selector. The label will be placed
	 *                         at the beginning of the other components in the selector layout.
	 *                         
	 * @param filterOptions - the filter options.
	 * 
	 * @param defaultObj - the default value of this selector if any.
	 * 
	 * @param extraWidget - a component to be displayed after the other widgets in the selector label row. This component
	 *                          is optional.
	 */
	public Selector(final Label label, SearchFilter filterOptions, AnObjectInterface defaultObj, XulElement extraWidget) {
		// Filter and clear-filter widgets are shown by default.
		this(label, filterOptions, defaultObj, extraWidget, true/*showFilterWidgets*/);
	}

	/**
	 * Create an object selector.
	 * 
	 * @param label - the label for this selector. The label will be placed
	 *                         at the beginning of the other components in the selector layout.
	 *                         
	 * @param filterOptions - the filter options.
	 * 
	 * @param defaultObj - the default value of this selector if any.
	 * 
	 * @param extraWidget - a component to be displayed after the other widgets in the selector label row. This component
	 *                          is optional.
	 * 
	 * @param showFilterWidgets - whether the filter and clear filter widgets are shown.
	 */
	public Selector(final Label label, SearchFilter filterOptions, AnObjectInterface defaultObj, XulElement extraWidget, boolean showFilterWidgets) {
	    defaultSelection = defaultObj;
		
		setSpacing("1px");
		setPack("start");

		if(tooltipPopup != null) {
			tooltipPopup.setParent(this);
		}

		labelHB = new Hbox();
		labelHB.setParent(this);
		labelHB.setAlign("center");
		labelHB.setSpacing("0px");
		label.setParent(labelHB);
		createSpace("5px").setParent(labelHB);
		
		itemHB = new Hbox();
		itemHB.setParent(this);
		itemHB.setPack("start");
		itemHB.setSpacing("2px");
		itemHB.setAlign("center");
		
		itemLB = createItemListbox();
		itemLB.setParent(itemHB);
		
		filterWidget = new SelectorFilter();
		filterWidget.setParent(labelHB);
		filterWidget.setHeight("14px");
		// init attaches the widget's popup to the widget's parent, so setParent must come first.
		filterWidget.init();
		
		filterWidgetSpace = createSpace("5px");
		filterWidgetSpace.setParent(labelHB);

		// clear filter widget
		clearFilter = new Image("/images/Eraser 16 n p.png");
		clearFilter.setTooltiptext("Clear Filter");
		clearFilter.setParent(labelHB);
        clearFilter.setHeight("14px");

        clearFilterSpace = createSpace("5px");
        clearFilterSpace.setParent(labelHB);

		
		// search widget
		searchWidget = new SelectorSearch();
		searchWidget.setHeight("13px");
		searchWidget.setParent(labelHB);
		searchWidget.init();

		searchWidgetSpace = createSpace("5px");
		searchWidgetSpace.setParent(labelHB);
		
        // Must follow creation of both widgets, which receive the filter, and precede
        // updateFilterLabel, which reads it. No items are loaded yet, so this does not rebuild the
        // list.
        setFilter(filterOptions);
		
		clearFilter.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) throws Exception {
                filterWidget.setFilter(null);
                searchWidget.setFilter(null);

                // Posting onChange on the filter widget sends the reset through the same handler
                // as a confirmed filter, so the selector's filter, both widgets and the list are
                // refreshed together.
                Events.postEvent("onChange", filterWidget, null);
            }
      });

		filterWidget.addEventListener("onChange", new EventListener() {
            public void onEvent(Event event) throws Exception {
            	// The selector's own filter is updated in place from the widget's filter.
            	filter.copy(filterWidget.getFilter());
            	filter.setUserDefined(true);

            	// When createFilterPatterns returns null, the text is reset to empty.
            	if(filter.createFilterPatterns() == null) {
            		filter.setFilterStr("");
            	}
            	// Each widget's handler pushes the result to the other widget, keeping the two in
            	// step.
            	searchWidget.setFilter(filter);

            	showItems();
            	// Posted after the list is rebuilt, so listeners read the filtered selection.
            	Events.postEvent("onChange", Selector.this, null);
            }
      });

		searchWidget.addEventListener("onChange", new EventListener() {
            public void onEvent(Event event) throws Exception {
            	filter.copy(searchWidget.getFilter());
            	filter.setUserDefined(true);

            	if(filter.createFilterPatterns() == null) {
            		filter.setFilterStr("");
            	}

            	filterWidget.setFilter(filter);

            	showItems();
            	Events.postEvent("onChange", Selector.this, null);
            }
      });

		searchWidget.addEventListener("onSelect", new EventListener() {
            public void onEvent(Event event) throws Exception {
                AnObjectInterface newVal = searchWidget.getValue();
                Listitem previousSelection = itemLB.getSelectedItem();
                
                for(Listitem li: itemLB.getItems()) {
                	// Items are matched by identity here, unlike setValue, which uses
                	// Utils.equals.
                	if(li.getValue() == newVal) {
                		li.setSelected(true);
                	}
                }
                
                // onSelect is posted only when the selection actually changed.
                if(previousSelection != itemLB.getSelectedItem()) {
                	notifyOfNewSelection();
                }
            }
         }
      );

		// Needs the filter set above.
		updateFilterLabel();
		
		if(!showFilterWidgets) {
		    hideFilterWidgets();
		}
		
		// append additional widget
		if(extraWidget != null) {
			extraWidget.setParent(labelHB);
			// A Popup stored in the widget's "popup" attribute is attached to the label row too,
			// so it sits in the same component tree.
			if(extraWidget.getAttribute("popup") != null) {
				((Popup) extraWidget.getAttribute("popup")).setParent(labelHB);
			}
		}
	}
	
	/**
	 * Hide the filter components of this selector. The components will not be removed from the
	 * component hierarchy. Their visibility will be set to false.
	 */
	public void hideFilterWidgets() {
		filterWidget.setVisible(false);
		filterWidgetSpace.setVisible(false);
		clearFilter.setVisible(false);
		clearFilterSpace.setVisible(false);
	}

	/**
	 * update the label filter icon once the filter is defined/reset/removed by the user.
	 * The filter should have been defined before calling this method.
	 */
	private void updateFilterLabel() {
		String filterStr = filter.getText();
		
		// The filter counts as active when it has non-blank text or its size limit is below the
		// number of loaded items. Example: a limit of 50 with 120 items is active; with 30 items
		// it hides nothing and is not.
		if((filterStr != null && filterStr.trim().length() > 0) || 
		   (filter.getSizeLimit() != null && filter.getSizeLimit().intValue() < sortedItems.size() )) {
			filterWidget.setStyle("border: 1px solid black");
			filterWidget.setTooltiptext("Filter : Active");
		} else {
			filterWidget.setStyle("border: none");
			filterWidget.setTooltiptext("Filter");
		}
	}
		
	/**
	 * Set values to display in this selector.
	 * @param newItems - new combo options to replace the current ones displayed in this combo box.
	 */
	public void setItems(Collection<? extends AnObjectInterface> newItems) {
		// A new list replaces the old one, and Unavailable entries are never shown. Sorting is by
		// name, ignoring case, and needs every name to be non-null.
		sortedItems = new ArrayList<AnObjectInterface>() ;
		for(AnObjectInterface o: newItems) {
			if(o instanceof Unavailable) {
				continue; // skip it
			}
			
			sortedItems.add(o);
		}
		
		Collections.sort(sortedItems, new Comparator<AnObjectInterface>() {
	            public int compare(AnObjectInterface o1, AnObjectInterface o2) {
	            	return o1.getName().compareToIgnoreCase(o2.getName());
	            }
        	});
		
		// showItems passes the filtered list to the search widget; setItems then gives it the full
		// sorted list.
		showItems();
		searchWidget.setItems(sortedItems);
	}
	
	/**
	 * Filter the items based on the filter, set them to be displayed, 
	 * update the filter widget label and pass the filtered items to the search widget.
	 */
	private void showItems() {
		// The selection is read before rebuildItemsBox replaces the listbox, which would lose it.
		AnObjectInterface oldSelection = null;
		if(itemLB.getSelectedItem() != null) {
		    oldSelection = ((AnObjectInterface) itemLB.getSelectedItem().getValue());
		}
		
		updateFilterLabel();

		// clear all previous children by replacing the list box
		rebuildItemsBox();
	
		List<AnObjectInterface> listItems = sortedItems;
		// Filtering always starts from the full sorted list.
		listItems = filter.filterItems(sortedItems);

		searchWidget.setSelectorItems(listItems);

		boolean alreadyAddedDefaultSelected = false;
		
		String tooltipProps = App.getProperties().getProperty("system.selector.tooltip");
		// The property is a comma-separated list of property names, where "name" means the item
		// name. Over 200 items, tooltips are built only if it contains "name".
		if(tooltipProps == null || (!tooltipProps.contains("name") && listItems.size() > 200)) {
			// skip tooltips for long lists unless the name is requested
			tooltipProps = null;
		}
		
		for(AnObjectInterface o: listItems) {
			String displayName = o.getName();
			
			if(o instanceof AnGroup) {
				if(((AnGroup) o).getId().intValue() == -2) {
					displayName += " (T)";
				}
			}
			
			Listitem li = new Listitem(displayName, o);
			li.setParent(itemLB);

			// select the default element if it is in the list
			if( defaultSelection != null && Utils.equals(defaultSelection, o)) {
				li.setSelected(true);
				alreadyAddedDefaultSelected = true;
			}
				
			String tooltipStr = "";
			
			if(o.getType().isSystem()) {
				if(tooltipProps != null && tooltipProps.length() > 0) {
					// For "name,os", a system item gets its name, a comma, then its os value. A
					// missing property leaves an empty slot between commas.
					for(String s: tooltipProps.split(",")) {
						if(s.equalsIgnoreCase("name")) {
							tooltipStr += o.getName();
						} else {
							if(o.getProperty(s) != null) {
								tooltipStr += o.getProperty(s);
							}
						}
						
						tooltipStr += ",";
					}

					tooltipStr = tooltipStr.substring(0, tooltipStr.length()-1); // remove last comma
				}
			} else if(o.getType().isGroup()) {
				if(tooltipProps != null && tooltipProps.toLowerCase().contains("name")) {
					tooltipStr = o.getName();
				}
			}			
			
			// Tooltips of zero or one character are not set.
			if(tooltipStr.length() > 1) {
				li.setTooltiptext(tooltipStr);
			}
			
			// re-set the old selection if it still exists
			if(oldSelection == o) {
			    li.setSelected(true);
			}
		}
		
		// Add the default value
		if(defaultSelection != null && !alreadyAddedDefaultSelected) {
			// default selection value is set, but isn't found in the list of items.
			Listitem li = new Listitem(defaultSelection.getName(), defaultSelection);
			li.setParent(itemLB);
			if(itemLB.getSelectedCount() == 0) {
				li.setSelected(true);
			}
		}

		if(itemLB.getSelectedCount() == 0 && defaultSelection != null) {
			// nothing selected, so select the first item
		    itemLB.getItemAtIndex(0).setSelected(true);
		}

		// The old selection is gone, so listeners are told the value changed.
		if(oldSelection != null && itemLB.getSelectedCount() == 0) {
		    // previous selection no longer exists, so notify listeners
		    notifyOfNewSelection();
		}

		// Placeholder items carry no value, so getValue returns null while one is selected. "[
		// Select ]" goes first only when there is no default.
		if(itemLB.getItemCount() == 0) {
		    Listitem noItems = new Listitem("[ No Matching Items ]");
		    noItems.setParent(itemLB);
		} else if(defaultSelection == null) {
			itemLB.insertBefore(new Listitem("[ Select ]"), itemLB.getItemAtIndex(0));
		}				
		

		logger.trace("showing {} out of {}", listItems.size(), sortedItems.size());
	}

    /**
     * Add a warning sign to this selector, appended to the label row.
     */
    public void setWarning(String msg) {
        Image warn = new Image("/images/warn.gif");
        warn.setTooltiptext(msg);

        // Each call adds another icon; this class never removes them.
        labelHB.appendChild(warn);
    }

	/**
	 * Get the selected item from this selector.
	 */
	public AnObjectInterface getValue() {
		AnObjectInterface ret = null;
		
		// Null unless exactly one item is selected.
		if(itemLB.getSelectedCount() == 1) {
			ret = (AnObjectInterface) itemLB.getSelectedItem().getValue();
		}
		
		return ret;
	}
	
	/*
	 * Set the select item so that its tool tip is shown
	 */
	public void setValue(final AnObjectInterface item) {
		for(Listitem li: itemLB.getItems()) {
			if(Utils.equals(li.getValue(), item)) {
				li.setSelected(true);
				setListBoxTLOTooltip(item);
				break;
			}
		}

		// If the item is known but not shown (e.g. filtered out), add it.
		if(itemLB.getSelectedCount() == 0 && sortedItems.contains(item)) {
			Listitem li = new Listitem(item.getName(), item);
			li.setParent(itemLB);
			li.setSelected(true);
 		}
		
		// nothing selected, notify listeners
		if(itemLB.getSelectedCount() == 0) {
			notifyOfNewSelection();
		}
	}

	/**
	 * Rebuild the itemLB listbox, add to it all its constant properties (width, etc.) as well as
	 * event listeners, and set it to where the old listbox was in the component tree.
	 */
	private void rebuildItemsBox() {
		Component parent = itemLB.getParent();
		// After the old listbox is removed, index points at its former right-hand sibling. When it
		// was last, index equals the child count and the new listbox is appended. Example: a sole
		// child at index 0 leaves 0 children, so it is appended.
		int index = parent.getChildren().indexOf(itemLB);
		
		// A fresh listbox drops all old items and the old selection in one step.
		itemLB.setParent(null);
		itemLB = createItemListbox();
		if(index < parent.getChildren().size()) {
			parent.insertBefore(itemLB, parent.getChildren().get(index));
		} else {
			parent.appendChild(itemLB);
		}
	}

	/**
	 * Create a new selector list box with an item selection listener and return it.
	 */
	private Listbox createItemListbox() {
		Listbox ret = new Listbox();
		boolean autoWidth = false;
		
		// on IE other than IE9, the width may be automatic if configured
		if(Executions.getCurrent().isExplorer() && !Executions.getCurrent().isBrowser("ie9")) {
			String autoExpand = App.getProperties().getProperty("selector.ie.expand");
			if("true".equals(autoExpand)) {
				autoWidth = true;
			}
		}
		
		if(autoWidth) {
			ret.setStyle("width: auto");
		} else {
			ret.setWidth(LISTBOX_WIDTH);
		}
		
		// One row with the select mold renders a drop-down.
		ret.setRows(1);
		ret.setMold("select");
        ret.setStyle("border: 1px solid #E3E3E3");
	
		ret.addEventListener("onSelect", new EventListener() {
			public void onEvent(Event event) throws Exception {
				SelectEvent se = (SelectEvent) event;
				// Single selection: only the first selected item is read.
				AnObjectInterface selSystem = (AnObjectInterface) ((Listitem) se.getSelectedItems().iterator().next()).getValue();
				
				setListBoxTLOTooltip(selSystem);
				notifyOfNewSelection();
			}
		});		

		return ret;
	}

	/** get the current filter of this selector */
	public SearchFilter getFilter() {
	    return filter;
	}

	/**
	 * Show or hide the filter and search widgets of this selector.
	 * When disabled, the filter text is cleared and the items are shown again.
	 *  
	 * @param enabled - flag to specify if the filter is enabled.
	 */
	public void setFilterEnabled(boolean enabled) {
		filterWidget.setVisible(enabled);
		searchWidget.setVisible(enabled);
		
		// Only the text is cleared, so a size limit stays in force. The clear-filter image and the
		// spaces stay visible.
		if(!enabled) {
			filter.setFilterStr("");
			showItems();
		}
	}

	/**
	 * Add another widget following the main possible list-widgets in the label HB. 
	 */
	public void addWidget(Component widget) {
		// A 5px space separates each added widget from the previous one.
		createSpace("5px").setParent(labelHB);

		widget.setParent(labelHB);
	}

	/**
	 * Post onSelect event to this selector.
	 */
	private void notifyOfNewSelection() {
		// postEvent queues the event; listeners run after the current handler returns.
		Events.postEvent("onSelect", Selector.this, null);
	}

	/** set a default selection object for this selector */
	public void setDefault(AnObjectInterface object) {
		// Takes effect at the next showItems, not immediately.
		defaultSelection = object;
	}

	public void setFilter(SearchFilter f) {
	    // The selector keeps its own SearchFilter built from f; the handlers above update this
	    // instance in place.
	    filter = new SearchFilter(f);
	    searchWidget.setFilter(filter);
	    filterWidget.setFilter(filter);

        if(!sortedItems.isEmpty()) {
            // only do this if there are real items. otherwise, wait for setItems().
            showItems();
        }
	}
	

	/**
	 * Create a listbox tooltip description.
	 */
	Popup createListboxTLOTooltipHtml(AnObjectInterface o) {
		if(tooltipPopup != null) {
			// The previous popup is detached so repeated selections don't pile up popups.
			tooltipPopup.setParent(null);
		}

		// TreeMap sorts the keys so the listing has a stable order. String.valueOf prints a null
		// name as "null".
		String prop = new TreeMap<>(o.getProperties()).toString(); // order keys
		
		String platformsString = o.getPlatform() != null ? o.getPlatform().getName() : "";
		
		// Every value is escaped because Html renders its content as markup.
		String htmlTooltip = 
			"<b>Name: </b>" + escapeHtml(String.valueOf(o.getName())) + "<br />" + 
			"<b>Platform: </b> " + escapeHtml(String.valueOf(platformsString)) + "<br />" + 
			"<b>Properties: </b><br />" + escapeHtml(prop) ;
		
		tooltipPopup = new Popup();
		tooltipPopup.setStyle("background:lightyellow");
		tooltipPopup.setWidth("350px");
		
		Html html = new Html(htmlTooltip);
		html.setParent(tooltipPopup);
		
		return tooltipPopup;
	}

	/*
	 * Escape text for use inside HTML content
	 */
	private static String escapeHtml(String s) {
		// Five characters are escaped. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * Create a space with a specified spacing spec such as "5px"
	 */
	private Space createSpace(String spacing) {
	    Space space = new Space();
	    space.setSpacing(spacing);

	    return space;
	}

	//================================ private methods ===================================
	/**
	 * set the listbox tool tip or clear it upon the selection of TLO.
	 */
	private void setListBoxTLOTooltip(AnObjectInterface selectedTLO) {
		// Persistent items get a detailed popup and a null selection clears the tooltip; any other
		// item leaves the previous tooltip in place.
		if(selectedTLO != null && selectedTLO.getType().isPersistent()) {
			tooltipPopup = createListboxTLOTooltipHtml(selectedTLO);
			tooltipPopup.setParent(Selector.this);
			itemLB.setTooltip(tooltipPopup);
		} else if(selectedTLO == null) {
			itemLB.setTooltip("");
		}
	}
}
