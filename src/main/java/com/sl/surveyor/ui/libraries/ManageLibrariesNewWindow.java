/*
 * Asks for the name of a new child under a given parent library and, when the page has a type
 * list, its library type. A NameConstraint checks the name against the parent's existing child
 * names and a list of characters. OK or Enter stores the trimmed name and the selected type as
 * window attributes and then detaches.
 */
package com.sl.surveyor.ui.libraries;

import com.sl.surveyor.libraries.SurveyorLibrary;
import com.sl.surveyor.ui.NameConstraint;
import com.sl.surveyor.ui.SurveyorForwardComposer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Textbox;

public class ManageLibrariesNewWindow extends SurveyorForwardComposer {

	private static final long serialVersionUID = 1L;
	private Textbox newItemTB;
	private Listbox libraryTypeLB;

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		// libraryTypeLB may be absent from the page, so the type list is optional; when present it
		// lists every LibraryType in declaration order with the first one preselected.
		if (libraryTypeLB != null) {
			for (SurveyorLibrary.LibraryType type : SurveyorLibrary.LibraryType.values()) {
				Listitem typeItem = new Listitem(type.name(), type);
				typeItem.setParent(libraryTypeLB);
			}

			libraryTypeLB.setSelectedIndex(0);
		}

		// The opener must pass a "parent" argument; iterating it yields its children, whose names
		// feed the duplicate check.
		SurveyorLibrary parent = (SurveyorLibrary) arg.get("parent");

		Collection<String> existingNames = new ArrayList<String>(parent.size());
		for (SurveyorLibrary lib : parent) {
			existingNames.add(lib.getName());
		}
		// When the constraint rejects the text, getValue in the OK handler throws
		// WrongValueException, which stops the handler before the window detaches.
		newItemTB.setConstraint(new NameConstraint(existingNames, Arrays.asList(new String[] {":", "/", "\\", "=", ";", ",", "'", "\t", "\"", ">", "<", "?", "|", "*"}), null));
		newItemTB.focus();
	}

	/**
	 * Pressing Enter in the textbox takes the same path as the OK button.
	 */
	public void onOK$newItemTB(Event ev) throws WrongValueException {
		onClick$okB(ev);
	}

	public void onClick$okB(Event ev) throws WrongValueException {
		// Surrounding spaces are trimmed, so the stored name can differ from the typed text.
		self.getAttributes().put("name", newItemTB.getValue().trim());

		if (libraryTypeLB != null) {
			Listitem selectedItem = libraryTypeLB.getSelectedItem();
			if (selectedItem != null) {
				self.getAttributes().put("type", selectedItem.getValue());
			}
		}

		self.detach();
	}

}
