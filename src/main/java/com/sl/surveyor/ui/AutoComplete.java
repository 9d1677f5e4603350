/*
 * Combobox whose drop-down shows at most maxComboItems dictionary entries that begin with the
 * typed text, ignoring case. The dictionary is kept sorted case-insensitively, so all matches for
 * a prefix sit together. refresh finds the first match and walks forward, reusing existing
 * Comboitems before creating new ones and removing any left over. Typing, setText, setDict and
 * updateText all lead into refresh.
 */
package com.sl.surveyor.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Comboitem;

public class AutoComplete extends Combobox{

	@Override
	public void setText(String newText) {
		super.setRawValue(newText);
		refresh(newText);
	}



	

	private static final long serialVersionUID = -8472398551462542502L;
	private List<String> dict = new ArrayList<String>();
	private Map<String,?> values = null;
	private int maxComboItems;
	/**
	 * strs is sorted in place, so the caller's list order changes, and setDict keeps that same
	 * list object as the dictionary.
	 */
	@SuppressWarnings("unchecked")
	public AutoComplete(String value, List<String> strs,Map<String,?> vals,  int maxItems) {
		super(value);
		Collections.sort(strs, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}
		});
		maxComboItems = maxItems;
		setDict(strs,vals);
		addEventListener("onChanging", new EventListener(){
			public void onEvent(Event event) throws Exception {
				onChanging((InputEvent)event);
			}
		});
	}
		

	public void setDict(List<String> strs,Map<String,?> vals) {
		
		Collections.sort(strs, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}
		});
		dict = strs;
		values = vals;
		refresh(this.getRawText());
	}

	public void onChanging(InputEvent evt) {
		
		// Skipped when the change comes from picking an item, so the selection is not cleared and
		// the list is not rebuilt.
		if (!evt.isChangingBySelectBack()){
			setSelectedItem(null);
			refresh(evt.getValue());
		}
	}

	private void refresh(String val) {
		if(dict==null) return;
		val = val.toLowerCase().trim();
		int j=0;
		
		// find the first entry matching the prefix
		for(;j<dict.size();j++){
			if(dict.get(j).toLowerCase().startsWith(val))
				break;
		}

		// reuse existing items, append new ones, then drop the leftovers
		Iterator<Comboitem> it = new ArrayList<Comboitem>(getItems()).iterator();
		int cnt = maxComboItems;
		// Example: with dictionary [apple, Apricot, banana], typed "AP " and a limit of 1, the
		// text becomes "ap", j starts at 0 and only apple is shown. A limit of zero or less shows
		// nothing and removes all old items.
		while(--cnt>=0 && j < dict.size() && dict.get(j).toLowerCase().startsWith(val)){

			if (it != null && it.hasNext()) {
				String label = dict.get(j);
				Comboitem ci = it.next();
				ci.setLabel(label);
				if (values != null) ci.setValue(values.get(label));
			}
			else {
				it = null;
				String label = dict.get(j);
				Comboitem ci = new Comboitem(label);
				if (values != null) ci.setValue(values.get(label));
				ci.setParent(this);

			}
			j++;
		}
		while(it != null && it.hasNext()){
			// Removes the leftover item from the live item list and from the copy.
			getItems().remove(it.next());
			it.remove();
		}
	}

	/**
	 * Rebuilds the list for newText and selects the first item whose label equals it ignoring
	 * case; if none matches, nothing stays selected.
	 */
	public void updateText(String newText) {
		setSelectedItem(null);
		refresh(newText);
		for(Comboitem ci:getItems()) {
			if (ci.getLabel().equalsIgnoreCase(newText)) {
				setSelectedItem(ci);
				break;
			}	
		}
	}

}
